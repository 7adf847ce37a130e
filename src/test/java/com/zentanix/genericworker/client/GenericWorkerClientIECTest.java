/*
 * Integration tests that publish each message type through the IEC client against a local RabbitMQ
 * broker and check what arrives. Setup declares, for each type, a durable fanout exchange named by
 * the client and a server-named queue bound to it, recorded in queues. Each test reads back with
 * recevoir or lire. Every test consumes the messages it publishes, so a queue is empty when the
 * next test starts, which unVenumInvalideNePublieRien relies on.
 */
package com.zentanix.genericworker.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.zentanix.iec.message.MessageIECException;
import com.zentanix.iec.message.pojo.TypePhoto;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publication des messages dans le bus genericworker, contre le serveur RabbitMQ local
 */
public class GenericWorkerClientIECTest {

  private static final Logger   LOGGER = LoggerFactory.getLogger(GenericWorkerClientIECTest.class);
  /**
   * Keys passed to getExchangeName; setup builds one exchange and one queue per entry.
   */
  private static final String[] TYPES  = { "GPS", "GPS_PORTAIL", "GPS_TT", "CONSO", "EVENT", "ACTIVITY", "DEVICE" };
  /**
   * Fixed instant, so the deserialized Date compares equal to it, since Date.equals compares
   * milliseconds.
   */
  private static final Date     DATE   = new Date(1700000000000L);

  /**
   * Type to server-named queue, filled in setup and read by recevoir.
   */
  private static final Map<String, String> queues = new HashMap<>();
  private static GenericWorkerClientIEC    client;
  private static Connection                connexion;
  private static Channel                   canal;

  /**
   * Comme le generic worker : un exchange fanout durable par type, et une queue liée à chacun
   */
  @BeforeClass
  public static void declarerExchangesEtQueues() throws Exception {
    client = GenericWorkerClientIEC.getInstance();
    // A ConnectionFactory left at its defaults connects to the local host on the default port.
    connexion = new ConnectionFactory().newConnection();
    canal = connexion.createChannel();
    for (String type : TYPES) {
      String exchange = client.getExchangeName(type);
      canal.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, true);
      // queueDeclare() without arguments makes an exclusive, auto-delete queue with a
      // server-chosen name, removed when connexion closes; binding it before any publish keeps the
      // fanout exchange from dropping test messages.
      String queue = canal.queueDeclare().getQueue();
      canal.queueBind(queue, exchange, "");
      queues.put(type, queue);
    }
  }

  @AfterClass
  public static void fermer() throws Exception {
    // Releases the client's own connection, then the test connection, which also removes the
    // exclusive queues.
    client.releaseConnection();
    connexion.close();
  }

  /**
   * Attend au plus 5 secondes le prochain message de la queue liée à l'exchange du type
   */
  private static GetResponse recevoir(String type) throws Exception {
    // 100 tries with a 50 ms pause give the 5-second limit; auto-ack removes each message from the
    // queue as it is returned.
    for (int essai = 0; essai < 100; essai++) {
      GetResponse reponse = canal.basicGet(queues.get(type), true);
      if (reponse != null) {
        return reponse;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("Aucun message reçu pour le type " + type);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> lire(String type) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(recevoir(type).getBody()))) {
      // Unchecked cast: the body is expected to be a Java-serialized map from field name to value.
      return (Map<String, Object>) in.readObject();
    }
  }

  /**
   * Le message contient le venum sur 9 caractères, puis les arguments donnés, dans l'ordre
   */
  private static void verifier(Map<String, Object> message, Object... valeurs) {
    // Checked on its own so a padding error reports the venum itself rather than the whole list.
    assertEquals(valeurs[0], message.get("venum"));
    // Compares values in insertion order, so a missing, reordered or differently boxed field
    // fails; for instance 42L must arrive as a Long, not an Integer.
    assertEquals(Arrays.asList(valeurs), new ArrayList<>(message.values()));
  }

  @Test
  public void getInstanceDonneLeMemeClientEtGetExchangeNameLExchangeConfigure() throws Exception {
    assertSame(client, GenericWorkerClientIEC.getInstance());
    assertEquals("genericworker.gps_portail", client.getExchangeName("GPS_PORTAIL"));
    try {
      client.getExchangeName("INCONNU");
      fail("Type inconnu accepté");
    } catch (GenericWorkerClientException e) {
      // attendu
    }
  }

  @Test
  public void publishMessagePublieLesOctetsPersistantsPourSeptJours() throws Exception {
    client.publishMessage("DEVICE", new byte[] { 1, 2, 3 }, LOGGER);
    GetResponse reponse = recevoir("DEVICE");
    assertArrayEquals(new byte[] { 1, 2, 3 }, reponse.getBody());
    // 604800000 ms is 7 × 24 × 3600 × 1000, seven days; delivery mode 2 marks the message
    // persistent.
    assertEquals("604800000", reponse.getProps().getExpiration());
    assertEquals("application/octet-stream", reponse.getProps().getContentType());
    assertEquals(Integer.valueOf(2), reponse.getProps().getDeliveryMode());
  }

  @Test
  public void publishGPSMessage() throws Exception {
    client.publishGPSMessage("12345", DATE, 2.35, 48.85, "fournisseur", "id", "infos", 3, 11, 12, 1500.5f, 4, 35.0, "tachy",
        LOGGER);
    // "12345" has five characters, so four zeros pad it to "000012345".
    verifier(lire("GPS"), "000012345", DATE, 2.35, 48.85, "fournisseur", "id", "infos", 3, 11, 12, 1500.5f, 4, 35.0, "tachy");
  }

  @Test
  public void publishGPSMessagePortail() throws Exception {
    // Null Integer and Double arguments are expected to stay in the map as null values, keeping
    // their place in the order.
    client.publishGPSMessagePortail("67", DATE, 2.35, 48.85, "fournisseur", "id", "infos", 3, 11, null, 1500.5f, 4, null,
        "tachy", LOGGER);
    verifier(lire("GPS_PORTAIL"), "000000067", DATE, 2.35, 48.85, "fournisseur", "id", "infos", 3, 11, null, 1500.5f, 4, null,
        "tachy");
  }

  @Test
  public void publishGPSMessageTT() throws Exception {
    client.publishGPSMessageTT("12345", DATE, 2.35, 48.85, "fournisseur", "id", "tms", "infos", 3, 11, 12, 1500.5f, 4, 35.0,
        "tachy", LOGGER, "commande", 2);
    // idOrder and retrieveOrderType come after the logger in the call but are expected last in the
    // message, after the tachygraph state.
    verifier(lire("GPS_TT"), "000012345", DATE, 2.35, 48.85, "fournisseur", "id", "tms", "infos", 3, 11, 12, 1500.5f, 4, 35.0,
        "tachy", "commande", 2);
  }

  @Test
  public void publishConsoMessage() throws Exception {
    client.publishConsoMessage("12345", 11, DATE, 80.5f, 1500.5f, 4, 75, "plein", LOGGER);
    verifier(lire("CONSO"), "000012345", 11, DATE, 80.5f, 1500.5f, 4, 75, "plein");
  }

  @Test
  @SuppressWarnings("unchecked")
  public void publishEventMessageAvecEtSansPhotos() throws Exception {
    Map<String, String> mapValeurs = Collections.singletonMap("cle", "valeur");
    TypePhoto photo = new TypePhoto();
    photo.setNom("photo.jpg");
    photo.setContenu(new byte[] { 4, 5 });
    client.publishEventMessage("12345", "ref", DATE, "action", 42L, "evt", mapValeurs, Collections.singletonList(photo),
        "fournisseur", 2.35, 48.85, 1500.5f, "retour", LOGGER);
    Map<String, Object> message = lire("EVENT");
    // TypePhoto defines no equals, so the deserialized photo is taken out of the map and checked
    // field by field before the ordered comparison of the rest.
    TypePhoto recue = ((List<TypePhoto>) message.remove("listPhotos")).get(0);
    assertEquals("photo.jpg", recue.getNom());
    assertArrayEquals(new byte[] { 4, 5 }, recue.getContenu());
    verifier(message, "000012345", "ref", DATE, "action", 42L, "evt", mapValeurs, "fournisseur", 2.35, 48.85, 1500.5f, "retour");

    // The overload without a photo list is expected to put a null listPhotos entry in the same
    // position.
    client.publishEventMessage("12345", "ref", DATE, "action", 42L, "evt", mapValeurs, "fournisseur", 2.35, 48.85, 1500.5f,
        "retour", LOGGER);
    verifier(lire("EVENT"), "000012345", "ref", DATE, "action", 42L, "evt", mapValeurs, null, "fournisseur", 2.35, 48.85, 1500.5f,
        "retour");
  }

  @Test
  public void publishActivityMessage() throws Exception {
    client.publishActivityMessage("12345", 11, DATE, 2, 2.35, 48.85, 1500.5f, LOGGER);
    verifier(lire("ACTIVITY"), "000012345", 11, DATE, 2, 2.35, 48.85, 1500.5f);
  }

  @Test
  public void publishDeviceMessage() throws Exception {
    client.publishDeviceMessage("12345", DATE, "fournisseur", true, "auto", "boitier", "tablette", LOGGER);
    verifier(lire("DEVICE"), "000012345", DATE, "fournisseur", true, "auto", "boitier", "tablette");
  }

  @Test
  public void unVenumInvalideNePublieRien() throws Exception {
    try {
      // Ten characters exceed the nine-character venum limit, so formatting fails before anything
      // is published; the client exception is expected to wrap the MessageIECException.
      client.publishActivityMessage("1234567890", 11, DATE, 2, 2.35, 48.85, 1500.5f, LOGGER);
      fail("Venum de 10 caractères accepté");
    } catch (GenericWorkerClientException e) {
      assertTrue(e.getCause() instanceof MessageIECException);
    }
    // Le message suivant est le premier de la queue : rien n'a été publié avant lui
    client.publishActivityMessage("1", 11, DATE, 2, 2.35, 48.85, 1500.5f, LOGGER);
    // Had the failed call published anything, this read would return that message instead; "1"
    // pads to "000000001".
    assertEquals("000000001", lire("ACTIVITY").get("venum"));
  }

  @Test
  public void releaseConnectionFermeLaConnexionRouverteALaPublicationSuivante() throws Exception {
    client.publishMessage("DEVICE", new byte[] { 1 }, LOGGER);
    recevoir("DEVICE");
    // Reads the client's private connection field by reflection to check that releaseConnection
    // closes it.
    Field champ = GenericWorkerClientIEC.class.getDeclaredField("currentRabbitMQConnection");
    champ.setAccessible(true);
    Connection avant = (Connection) champ.get(client);
    client.releaseConnection();
    assertFalse(avant.isOpen());
    // Publishing after release is expected to open a new connection, since the message still
    // arrives.
    client.publishMessage("DEVICE", new byte[] { 2 }, LOGGER);
    assertArrayEquals(new byte[] { 2 }, recevoir("DEVICE").getBody());
  }
}
