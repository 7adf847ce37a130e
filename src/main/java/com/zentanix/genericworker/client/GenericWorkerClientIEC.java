package com.zentanix.genericworker.client;

import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.GW_CONF_PROPERTIES_FILE_NAME;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.PREFIXE_FLUX;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.RMQ_PASSWORD;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.RMQ_USER;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.RMQ_VIRTUAL_HOST;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.SERVEURS_LIST;
import static com.zentanix.genericworker.client.GenericWorkerClientConstantes.SUFFIXE_EXCHANGE;

import com.zentanix.iec.message.MessageIECException;
import com.zentanix.iec.message.MessageIECUtils;
import com.zentanix.iec.message.pojo.TypePhoto;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;

/**
 * Classe principale permettant de publier les messages dans le bus genericworker
 */
public class GenericWorkerClientIEC {

  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly constructed
   * instance to another thread.
   */
  private static volatile GenericWorkerClientIEC _instance = null;

  // Gestion du fichier de configuration
  private PropertiesConfiguration confGWRabbitMQ = null;

  // Variables de connexion à RabbitMQ
  private final ConnectionFactory rabbitMQConnectionFactory;
  private Connection              currentRabbitMQConnection = null;
  private Channel                 currentRabbitMQChannel    = null;

  /**
   * 
   * Constructeur
   * 
   * @throws GenericWorkerClientException
   */
  private GenericWorkerClientIEC() throws GenericWorkerClientException {
    try {
      // The file name is resolved by commons-configuration, not as a fixed path; a missing file
      // fails construction, so getInstance keeps throwing and never caches a half-built client.
      this.confGWRabbitMQ = new PropertiesConfiguration(GW_CONF_PROPERTIES_FILE_NAME);
    } catch (ConfigurationException e) {
      throw new GenericWorkerClientException("Fichier de configuration " + GW_CONF_PROPERTIES_FILE_NAME
               + " inexistant", e);
    }

    // Paramètres de connexion RabbitMQ
    this.rabbitMQConnectionFactory = new ConnectionFactory();
    // Missing keys give null credentials to the factory; nothing is checked here, so bad settings
    // only surface at the first connection attempt.
    this.rabbitMQConnectionFactory.setUsername(this.confGWRabbitMQ.getString(RMQ_USER));
    this.rabbitMQConnectionFactory.setPassword(this.confGWRabbitMQ.getString(RMQ_PASSWORD));
    this.rabbitMQConnectionFactory.setVirtualHost(this.confGWRabbitMQ.getString(RMQ_VIRTUAL_HOST));

    // on ajoute au shutdown un hook qui permet de ferme proprement la
    // connexion à RabbitMQ
    // Registered once per instance; since the constructor only runs inside getInstance, a single
    // hook releases the shared connection at JVM exit.
    Runtime.getRuntime().addShutdownHook(new ShutdownClientThread(this));
  }

  /**
   * 
   * getInstance de GenericWorkerClientIEC
   * 
   * @return
   * @throws GenericWorkerClientException
   */
  public static GenericWorkerClientIEC getInstance()
             throws GenericWorkerClientException {
    // First check without locking keeps the common path cheap; the second check inside the lock
    // stops two threads both building an instance and adding two shutdown hooks.
    if (_instance == null) {
      synchronized (GenericWorkerClientIEC.class) {
        if (_instance == null) {
          _instance = new GenericWorkerClientIEC();
        }
      }
    }
    return _instance;
  }

  /**
   * 
   * Récupère la connexion RabbitMQ ou crée la connexion si elle est null ou
   * fermée
   * 
   * @return
   * @throws GenericWorkerClientException
   */
  private Connection getRMQConnection() throws GenericWorkerClientException {
    // The connection is opened lazily and reopened if closed by the broker or the network, so
    // callers never need to reconnect themselves.
    if (this.currentRabbitMQConnection == null || !this.currentRabbitMQConnection.isOpen()) {
      // The lock is the class monitor, shared with getInstance and getRMQChannel, so connection
      // and channel creation are serialized together.
      synchronized (GenericWorkerClientIEC.class) {
        if (this.currentRabbitMQConnection == null || !this.currentRabbitMQConnection.isOpen()) {
          // Each entry is given to Address as one string; the list order is the order passed to
          // newConnection.
          List<String> serveursRMQ = Arrays.asList(this.confGWRabbitMQ.getStringArray(SERVEURS_LIST));

          // An absent or empty key yields an empty array, so the failure is reported here instead
          // of inside the client library.
          if (serveursRMQ.isEmpty()) {
            throw new GenericWorkerClientException("Pas de serveur RabbitMQ configuré");
          }

          List<Address> addresses = new ArrayList<>();
          for (String serveur : serveursRMQ) {
            addresses.add(new Address(serveur));
          }
          try {
            // One connection over the full address list lets the factory try the next server when
            // one cannot be reached.
            this.currentRabbitMQConnection = this.rabbitMQConnectionFactory.newConnection(addresses.toArray(new Address[0]));
          } catch (IOException | TimeoutException e) {
            throw new GenericWorkerClientException("Erreur connexion serveurs RabbitMQ " + serveursRMQ.toString(), e);
          }
        }
      }
    }
    return this.currentRabbitMQConnection;
  }

  /**
   * 
   * Récupère le canal RabbitMQ ou le crée si il est null ou fermé
   * 
   * @return
   * @throws GenericWorkerClientException
   */
  private Channel getRMQChannel() throws GenericWorkerClientException {
    // A single channel is shared by every publish call and recreated only when null or closed, for
    // instance after a channel-level error; publishMessage serializes the publishes made on it.
    if (this.currentRabbitMQChannel == null || !this.currentRabbitMQChannel.isOpen()) {
      synchronized (GenericWorkerClientIEC.class) {
        if (this.currentRabbitMQChannel == null || !this.currentRabbitMQChannel.isOpen()) {
          try {
            // Goes through getRMQConnection so a dropped connection is reopened before the new
            // channel is created.
            this.currentRabbitMQChannel = this.getRMQConnection().createChannel();
          } catch (IOException e) {
            throw new GenericWorkerClientException("Erreur création channel RabbitMQ ", e);
          }
        }
      }
    }
    return this.currentRabbitMQChannel;
  }

  /**
   * 
   * Release la connexion et le canal si nécessaires
   * 
   */
  public void releaseConnection() {
    // Channel is closed before its connection; closing the connection first would leave the
    // channel close to fail.
    if (this.currentRabbitMQChannel != null && this.currentRabbitMQChannel.isOpen()) {
      try {
        // Close errors are ignored on purpose: this also runs from the shutdown hook, where there
        // is nothing left to recover.
        this.currentRabbitMQChannel.close();
      } catch (IOException | TimeoutException e) {
      }
    }
    if (this.currentRabbitMQConnection != null && this.currentRabbitMQConnection.isOpen()) {
      try {
        this.currentRabbitMQConnection.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * 
   * Récupère le nom de l'exchange pour le message de type demandé
   * 
   * @param typeMessage
   * @return le nom de l'exchange
   * @throws GenericWorkerClientException
   */
  public String getExchangeName(String typeMessage)
             throws GenericWorkerClientException {
    // Lower-casing lets callers pass "GPS_PORTAIL" while the configuration key stays
    // "genericWorker.gps_portail.exchange.name".
    String exchangeNameProperty = PREFIXE_FLUX + typeMessage.toLowerCase() + SUFFIXE_EXCHANGE;
    String exchangeName = this.confGWRabbitMQ.getString(exchangeNameProperty);
    // A message type with no configured exchange fails before any connection is opened.
    if (exchangeName == null) {
      throw new GenericWorkerClientException("Erreur configuration exchange pour le message de type : " + typeMessage);
    }
    return exchangeName;
  }

  /**
   * 
   * Publication d'un message sérialisé
   * 
   * @param typeMessage
   * @param messageBody
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishMessage(String typeMessage, byte[] messageBody, Logger logger)
             throws GenericWorkerClientException {
    String exchangeName = this.getExchangeName(typeMessage);
    logger.trace("Envoi du message sur l'exchange " + exchangeName);

    // Taken only after the exchange is resolved, so configuration errors never open a connection.
    Channel channel = this.getRMQChannel();
    AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
    // Per-message TTL in milliseconds: 604800000 = 7 × 24 × 3600 × 1000, seven days.
    builder.expiration("604800000");
    builder.contentType("application/octet-stream");
    // Delivery mode 2 marks the message persistent so durable queues keep it across a broker
    // restart.
    builder.deliveryMode(2);
    AMQP.BasicProperties properties = builder.build();
    try {
      // Empty routing key: delivery depends only on how queues are bound to the exchange.
      // The channel is shared by every thread; the RabbitMQ client requires publishes on one channel
      // not to run concurrently.
      synchronized (channel) {
        channel.basicPublish(exchangeName, "", properties, messageBody);
      }
      logger.debug("Publication message sur l'exchange " + exchangeName + " OK");
    } catch (IOException e) {
      // Failure is wrapped but the channel is kept; if the broker closed it, the next call sees it
      // closed and opens a new one.
      throw new GenericWorkerClientException("Erreur publication message sur l'exchange " + exchangeName, e);
    }
  }

  /**
   * 
   * Publication du message GPS
   * 
   * @param venum
   * @param date
   * @param longitude
   * @param latitude
   * @param fournisseur
   * @param idFournisseur
   * @param infos
   * @param qualite
   * @param numeroSapHRConducteur
   * @param numeroSapHRCoconducteur
   * @param kilometre
   * @param evenement
   * @param altitude
   * @param etat_Tachygraphe
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishGPSMessage(String venum, Date date, double longitude, double latitude, String fournisseur,
           String idFournisseur, String infos, int qualite, Integer numeroSapHRConducteur, Integer numeroSapHRCoconducteur, Float kilometre,
           int evenement, Double altitude, String etat_Tachygraphe, Logger logger) throws GenericWorkerClientException {

    logger.trace("Sérialisation du message GPS");
    byte[] messageBody = null;
    try {
      // The venum is reformatted before serialization; formatting errors surface as
      // MessageIECException and are wrapped below.
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeGPS(venum9, date, longitude, latitude, fournisseur, idFournisseur, infos,
          qualite, numeroSapHRConducteur, numeroSapHRCoconducteur, kilometre, evenement, altitude, etat_Tachygraphe);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message GPS", e);
    }

    // "GPS" selects the exchange key "genericWorker.gps.exchange.name".
    this.publishMessage("GPS", messageBody, logger);
  }

  /**
   * 
   * Publication du GPS dans le portail
   * 
   * @param venum
   * @param date
   * @param longitude
   * @param latitude
   * @param fournisseur
   * @param idFournisseur
   * @param infos
   * @param qualite
   * @param numeroSapHRConducteur
   * @param numeroSapHRCoconducteur
   * @param kilometre
   * @param evenement
   * @param altitude
   * @param etat_Tachygraphe
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishGPSMessagePortail(String venum, Date date, double longitude, double latitude,
           String fournisseur, String idFournisseur, String infos, int qualite, Integer numeroSapHRConducteur,
           Integer numeroSapHRCoconducteur, Float kilometre, int evenement, Double altitude, String etat_Tachygraphe,
           Logger logger)
           throws GenericWorkerClientException {

    logger.trace("Sérialisation du message GPS");
    byte[] messageBody = null;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeGPSPortail(venum9, date, longitude, latitude, fournisseur, idFournisseur, infos,
          qualite, numeroSapHRConducteur, numeroSapHRCoconducteur, kilometre, evenement, altitude, etat_Tachygraphe);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message GPS", e);
    }

    // Same inputs as publishGPSMessage, but a separate serializer and exchange.
    this.publishMessage("GPS_PORTAIL", messageBody, logger);
  }

  /**
   * 
   * Publication du GPS dans T&T
   * 
   * @param venum
   * @param date
   * @param longitude
   * @param latitude
   * @param fournisseur
   * @param idFournisseur
   * @param tmsSource
   * @param infos
   * @param qualite
   * @param numeroSapHRConducteur
   * @param numeroSapHRCoconducteur
   * @param kilometre
   * @param evenement
   * @param altitude
   * @param etatTachygraphe
   * @param logger
   * @param idOrder
   * @param retrieveOrderType
   * @throws GenericWorkerClientException
   */
  public void publishGPSMessageTT(String venum, Date date, double longitude, double latitude, String fournisseur, String idFournisseur,
           String tmsSource, String infos, int qualite, Integer numeroSapHRConducteur, Integer numeroSapHRCoconducteur, Float kilometre,
           int evenement, Double altitude, String etatTachygraphe, Logger logger, String idOrder, int retrieveOrderType)
           throws GenericWorkerClientException {

    logger.trace("Sérialisation du message GPS pour T&T");
    byte[] messageBody;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      // idOrder and retrieveOrderType are only used in this T&T variant.
      messageBody = MessageIECUtils.serializeGPSTT(venum9, date, longitude, latitude, fournisseur,
          idFournisseur, tmsSource, infos, qualite, numeroSapHRConducteur, numeroSapHRCoconducteur,
          kilometre, evenement, altitude, etatTachygraphe, idOrder, retrieveOrderType);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message GPS", e);
    }

    this.publishMessage("GPS_TT", messageBody, logger);
  }

  /**
   * Publication du message Consommation
   * 
   * @param venum
   * @param numeroSapHRConducteur
   * @param date
   * @param litre
   * @param kilometre
   * @param evenement
   * @param jauge
   * @param commentaire
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishConsoMessage(String venum, Integer numeroSapHRConducteur, Date date, float litre, float kilometre,
           int evenement,
           Integer jauge, String commentaire, Logger logger) throws GenericWorkerClientException {
    logger.trace("Sérialisation du message Conso");
    byte[] messageBody = null;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeConso(venum9, numeroSapHRConducteur, date, litre, kilometre, evenement, jauge,
              commentaire);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message Conso", e);
    }

    this.publishMessage("CONSO", messageBody, logger);
  }

  /**
   * Publication du message Event
   * 
   * @param venum
   * @param refConducteur
   * @param date
   * @param action
   * @param idMessage
   * @param evenement
   * @param mapValeurs
   * @param nomFournisseur
   * @param longitude
   * @param latitude
   * @param kilometre
   * @param retourActivite
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishEventMessage(String venum, String refConducteur, Date date, String action, long idMessage,
           String evenement, Map<String, String> mapValeurs, String nomFournisseur,
           Double longitude, Double latitude, Float kilometre, String retourActivite, Logger logger)
           throws GenericWorkerClientException {
    // Keeps the older signature without photos by passing a null photo list.
    this.publishEventMessage(venum, refConducteur, date, action, idMessage, evenement, mapValeurs, null, nomFournisseur, longitude,
        latitude, kilometre, retourActivite, logger);
  }

  /**
   * Publication du message Event
   * 
   * @param venum
   * @param refConducteur
   * @param date
   * @param action
   * @param idMessage
   * @param evenement
   * @param mapValeurs
   * @param listPhotos
   * @param nomFournisseur
   * @param longitude
   * @param latitude
   * @param kilometre
   * @param retourActivite
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishEventMessage(String venum, String refConducteur, Date date, String action, long idMessage,
           String evenement, Map<String, String> mapValeurs, List<TypePhoto> listPhotos, String nomFournisseur,
           Double longitude, Double latitude, Float kilometre, String retourActivite, Logger logger)
           throws GenericWorkerClientException {
    logger.trace("Sérialisation du message Event");
    byte[] messageBody = null;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeEvent(venum9, refConducteur, date, action, idMessage, evenement, mapValeurs,
              listPhotos, nomFournisseur, longitude, latitude, kilometre, retourActivite);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message Event", e);
    }

    // Each publish method differs only in serializer and type; the type string must match a
    // configured flux key.
    this.publishMessage("EVENT", messageBody, logger);
  }

  /**
   * Publication du message Activité
   * 
   * @param venum
   * @param numeroSapHRConducteur
   * @param date
   * @param activity
   * @param longitude
   * @param latitude
   * @param kilometre
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishActivityMessage(String venum, Integer numeroSapHRConducteur, Date date, int activity, Double longitude,
           Double latitude, Float kilometre, Logger logger) throws GenericWorkerClientException {
    logger.trace("Sérialisation du message Activité");
    byte[] messageBody = null;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeActivity(venum9, numeroSapHRConducteur, date, activity, longitude, latitude, kilometre);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur sérialisation du message Activité", e);
    }

    this.publishMessage("ACTIVITY", messageBody, logger);
  }

  /**
   * Publication d'un message de type Device
   * 
   * @param venum
   * @param date
   * @param nomFournisseur
   * @param appairage
   * @param modeAppairage
   * @param materiel1
   * @param materiel2
   * @param logger
   * @throws GenericWorkerClientException
   */
  public void publishDeviceMessage(String venum, Date date, String nomFournisseur,
           boolean appairage, String modeAppairage, String materiel1, String materiel2, Logger logger)
           throws GenericWorkerClientException {
    logger.trace("Serialisation du message Device");
    byte[] messageBody = null;
    try {
      String venum9 = MessageIECUtils.formatVenumForIec(venum);
      messageBody = MessageIECUtils.serializeDevice(venum9, date, nomFournisseur, appairage, modeAppairage, materiel1, materiel2);
    } catch (MessageIECException e) {
      throw new GenericWorkerClientException("Erreur serialisation du message Device", e);
    }

    this.publishMessage("DEVICE", messageBody, logger);
  }
}
