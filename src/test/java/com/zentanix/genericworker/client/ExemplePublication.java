/*
 * Command-line example that publishes one GPS message through GenericWorkerClientIEC and reads it
 * back. It declares the exchange that getExchangeName gives for GPS and binds a temporary queue to
 * it before publishing. It then polls that queue and deserializes the body as a map, printing each
 * field in order. The venum, longitude and latitude come from args[0], args[1] and args[2].
 */
package com.zentanix.genericworker.client;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exemple : publie un message GPS puis le relit sur une queue liée à l'exchange GPS
 * 
 * Arguments : venum longitude latitude
 */
public class ExemplePublication {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExemplePublication.class);

  public static void main(String[] args) throws Exception {
    GenericWorkerClientIEC client = null;
    try (Connection connexion = new ConnectionFactory().newConnection()) {
      client = GenericWorkerClientIEC.getInstance();

      // Comme le generic worker : l'exchange GPS et une queue liée à lui
      Channel canal = connexion.createChannel();
      String exchange = client.getExchangeName("GPS");
      canal.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, true);
      // The queue must exist and be bound before publishing, because a fanout exchange drops
      // messages that no queue receives.
      String queue = canal.queueDeclare().getQueue();
      canal.queueBind(queue, exchange, "");

      client.publishGPSMessage(args[0], new Date(), Double.parseDouble(args[1]), Double.parseDouble(args[2]), "exemple", "1",
          "", 1, null, null, null, 0, null, null, LOGGER);

      GetResponse reponse = null;
      // Up to 100 tries 50 ms apart wait about 5 seconds; with auto-ack, basicGet returns null
      // while the queue is empty.
      for (int essai = 0; essai < 100 && reponse == null; essai++) {
        Thread.sleep(50);
        reponse = canal.basicGet(queue, true);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(reponse.getBody()))) {
        System.out.println("Message GPS publié sur l'exchange " + exchange + " :");
        for (Map.Entry<?, ?> champ : ((Map<?, ?>) in.readObject()).entrySet()) {
          System.out.println("  " + champ.getKey() + " = " + champ.getValue());
        }
      }
    } catch (GenericWorkerClientException e) {
      System.err.println(e.getMessage() + " : " + e.getCause());
      System.exit(1);
    } finally {
      // client stays null when newConnection or getInstance throws first, so only a client
      // actually obtained releases its connection.
      if (client != null) {
        client.releaseConnection();
      }
    }
  }
}
