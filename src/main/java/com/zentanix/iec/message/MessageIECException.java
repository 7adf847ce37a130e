package com.zentanix.iec.message;

/**
 * Exception du formatage et de la sérialisation des messages IEC
 */
public class MessageIECException extends Exception {

  private static final long serialVersionUID = 1L;

  public MessageIECException(String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying failure, such as the IOException raised during serialization, as the
   * cause.
   */
  public MessageIECException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
