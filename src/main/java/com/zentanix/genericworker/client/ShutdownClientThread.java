package com.zentanix.genericworker.client;

/**
 * Thread utilisé pour fermer la connexion avec RabbitMQ au shutdown
 */
public class ShutdownClientThread extends Thread {

  private GenericWorkerClientIEC client = null;

  /**
   * Constructeur
   * 
   * @param client
   */
  public ShutdownClientThread(GenericWorkerClientIEC client) {
    this.client = client;
  }

  @Override
  public void run() {
    // Runs at JVM exit; releaseConnection swallows close errors so shutdown is not interrupted.
    this.client.releaseConnection();
  }

}
