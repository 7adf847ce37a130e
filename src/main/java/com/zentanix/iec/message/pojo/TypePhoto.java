/*
 * Serializable photo carried in the Event message's photo list: a name and raw byte content,
 * written to and read back from the message map.
 */
package com.zentanix.iec.message.pojo;

import java.io.Serializable;

/**
 * Photo jointe à un message Event
 */
public class TypePhoto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String nom;
  private byte[] contenu;

  public String getNom() {
    return this.nom;
  }

  public void setNom(String nom) {
    this.nom = nom;
  }

  public byte[] getContenu() {
    return this.contenu;
  }

  public void setContenu(byte[] contenu) {
    this.contenu = contenu;
  }
}
