/*
 * Checked exception the client throws when configuration, connection, channel creation,
 * serialization or publishing fails, carrying a message, a cause or both.
 */
package com.zentanix.genericworker.client;

/**
 * Exception du GenericWorkerClient
 */
public class GenericWorkerClientException extends Exception {

  private static final long serialVersionUID = 9185786440398015975L;

  public GenericWorkerClientException() {
    super();
  }

  public GenericWorkerClientException(String msg) {
    super(msg);
  }

  public GenericWorkerClientException(Throwable ex) {
    super(ex);
  }

  public GenericWorkerClientException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
