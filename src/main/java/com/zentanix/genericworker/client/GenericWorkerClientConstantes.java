/*
 * Holds the name of the properties file and the keys the client reads from it. An exchange key
 * joins the prefix, the lower-cased message type and the suffix, so type GPS looks up
 * genericWorker.gps.exchange.name.
 */
package com.zentanix.genericworker.client;

/**
 * Constantes
 */
public class GenericWorkerClientConstantes {

  // Fichier de configuration
  public static final String GW_CONF_PROPERTIES_FILE_NAME = "genericworker-client.properties";
  public static final String SERVEURS_LIST                = "genericWorker.rabbitmq.serveurs.list";
  public static final String RMQ_VIRTUAL_HOST            = "genericWorker.rabbitmq.virtualhost";
  public static final String RMQ_USER                     = "genericWorker.rabbitmq.user";
  public static final String RMQ_PASSWORD                 = "genericWorker.rabbitmq.password";
  public static final String FLUX_LIST                    = "genericWorker.flux.list";
  public static final String PREFIXE_FLUX                 = "genericWorker.";
  public static final String SUFFIXE_EXCHANGE             = ".exchange.name";

  /**
   * The constructor is private, so the class is never instantiated and only its static constants
   * are used.
   */
  private GenericWorkerClientConstantes() {

  }

}
