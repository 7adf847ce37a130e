/*
 * Checks that formatVenumForIec left-pads with '0' to nine characters, so "12345" gives
 * "000012345", keeps a nine-character venum unchanged, and throws MessageIECException for null,
 * empty and ten-character input.
 */
package com.zentanix.iec.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Règle du venum sur 9 caractères
 */
public class MessageIECUtilsTest {

  @Test
  public void formatVenumForIecCompleteA9CaracteresEtRefuseLesVenumsInvalides() throws MessageIECException {
    assertEquals("000012345", MessageIECUtils.formatVenumForIec("12345"));
    assertEquals("123456789", MessageIECUtils.formatVenumForIec("123456789"));
    for (String venum : new String[] { null, "", "1234567890" }) {
      try {
        MessageIECUtils.formatVenumForIec(venum);
        fail("Venum accepté : " + venum);
      } catch (MessageIECException e) {
        // attendu
      }
    }
  }
}
