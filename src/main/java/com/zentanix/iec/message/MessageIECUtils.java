package com.zentanix.iec.message;

import com.zentanix.iec.message.pojo.TypePhoto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Formatage du venum et sérialisation des messages IEC publiés dans le bus genericworker
 */
public class MessageIECUtils {

  // Longueur du venum attendue par l'IEC
  private static final int TAILLE_VENUM = 9;

  /**
   * Private so the holder of static methods is never instantiated.
   */
  private MessageIECUtils() {

  }

  /**
   * 
   * Formate le venum sur 9 caractères, complété à gauche par des '0'
   * 
   * @param venum
   * @return le venum sur 9 caractères
   * @throws MessageIECException si le venum est null, vide ou trop long
   */
  public static String formatVenumForIec(String venum) throws MessageIECException {
    // Rejects null, empty and anything over 9 characters. A 10-character venum fails instead of
    // being truncated.
    if (venum == null || venum.isEmpty() || venum.length() > TAILLE_VENUM) {
      throw new MessageIECException("Venum invalide : " + venum);
    }
    StringBuilder venum9 = new StringBuilder(TAILLE_VENUM);
    // Adds one '0' per missing character: "12345" gets four, giving "000012345". A 9-character
    // venum gets none.
    for (int i = venum.length(); i < TAILLE_VENUM; i++) {
      venum9.append('0');
    }
    return venum9.append(venum).toString();
  }

  /**
   * 
   * Sérialisation du message GPS
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeGPS(String venum, Date date, double longitude, double latitude, String fournisseur,
           String idFournisseur, String infos, int qualite, Integer numeroSapHRConducteur, Integer numeroSapHRCoconducteur,
           Float kilometre, int evenement, Double altitude, String etat_Tachygraphe) throws MessageIECException {
    // The key names and their order form the message read by the receiver. This key is
    // "etat_Tachygraphe", while serializeGPSTT writes "etatTachygraphe".
    return serialize("venum", venum, "date", date, "longitude", longitude, "latitude", latitude, "fournisseur", fournisseur,
        "idFournisseur", idFournisseur, "infos", infos, "qualite", qualite, "numeroSapHRConducteur", numeroSapHRConducteur,
        "numeroSapHRCoconducteur", numeroSapHRCoconducteur, "kilometre", kilometre, "evenement", evenement,
        "altitude", altitude, "etat_Tachygraphe", etat_Tachygraphe);
  }

  /**
   * 
   * Sérialisation du message GPS pour le portail : même contenu que le message GPS
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeGPSPortail(String venum, Date date, double longitude, double latitude, String fournisseur,
           String idFournisseur, String infos, int qualite, Integer numeroSapHRConducteur, Integer numeroSapHRCoconducteur,
           Float kilometre, int evenement, Double altitude, String etat_Tachygraphe) throws MessageIECException {
    // Delegates entirely, so any change to the GPS field list also changes the portal message.
    return serializeGPS(venum, date, longitude, latitude, fournisseur, idFournisseur, infos, qualite, numeroSapHRConducteur,
        numeroSapHRCoconducteur, kilometre, evenement, altitude, etat_Tachygraphe);
  }

  /**
   * 
   * Sérialisation du message GPS pour T&T
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeGPSTT(String venum, Date date, double longitude, double latitude, String fournisseur,
           String idFournisseur, String tmsSource, String infos, int qualite, Integer numeroSapHRConducteur,
           Integer numeroSapHRCoconducteur, Float kilometre, int evenement, Double altitude, String etatTachygraphe,
           String idOrder, int retrieveOrderType) throws MessageIECException {
    // Has the GPS fields plus tmsSource after idFournisseur, and idOrder and retrieveOrderType at
    // the end.
    return serialize("venum", venum, "date", date, "longitude", longitude, "latitude", latitude, "fournisseur", fournisseur,
        "idFournisseur", idFournisseur, "tmsSource", tmsSource, "infos", infos, "qualite", qualite,
        "numeroSapHRConducteur", numeroSapHRConducteur, "numeroSapHRCoconducteur", numeroSapHRCoconducteur,
        "kilometre", kilometre, "evenement", evenement, "altitude", altitude, "etatTachygraphe", etatTachygraphe,
        "idOrder", idOrder, "retrieveOrderType", retrieveOrderType);
  }

  /**
   * 
   * Sérialisation du message Consommation
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeConso(String venum, Integer numeroSapHRConducteur, Date date, float litre, float kilometre,
           int evenement, Integer jauge, String commentaire) throws MessageIECException {
    // Primitive arguments are boxed into the Object varargs: float becomes Float and int becomes
    // Integer. Receivers must cast to those types, not Double or Long.
    return serialize("venum", venum, "numeroSapHRConducteur", numeroSapHRConducteur, "date", date, "litre", litre,
        "kilometre", kilometre, "evenement", evenement, "jauge", jauge, "commentaire", commentaire);
  }

  /**
   * 
   * Sérialisation du message Event
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeEvent(String venum, String refConducteur, Date date, String action, long idMessage,
           String evenement, Map<String, String> mapValeurs, List<TypePhoto> listPhotos, String nomFournisseur,
           Double longitude, Double latitude, Float kilometre, String retourActivite) throws MessageIECException {
    // mapValeurs and listPhotos are written with their contents, so every element must be
    // Serializable. Otherwise writeObject throws NotSerializableException, which is reported as
    // MessageIECException.
    return serialize("venum", venum, "refConducteur", refConducteur, "date", date, "action", action, "idMessage", idMessage,
        "evenement", evenement, "mapValeurs", mapValeurs, "listPhotos", listPhotos, "nomFournisseur", nomFournisseur,
        "longitude", longitude, "latitude", latitude, "kilometre", kilometre, "retourActivite", retourActivite);
  }

  /**
   * 
   * Sérialisation du message Activité
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeActivity(String venum, Integer numeroSapHRConducteur, Date date, int activity,
           Double longitude, Double latitude, Float kilometre) throws MessageIECException {
    return serialize("venum", venum, "numeroSapHRConducteur", numeroSapHRConducteur, "date", date, "activity", activity,
        "longitude", longitude, "latitude", latitude, "kilometre", kilometre);
  }

  /**
   * 
   * Sérialisation du message Device
   * 
   * @return le message sérialisé
   * @throws MessageIECException
   */
  public static byte[] serializeDevice(String venum, Date date, String nomFournisseur, boolean appairage,
           String modeAppairage, String materiel1, String materiel2) throws MessageIECException {
    return serialize("venum", venum, "date", date, "nomFournisseur", nomFournisseur, "appairage", appairage,
        "modeAppairage", modeAppairage, "materiel1", materiel1, "materiel2", materiel2);
  }

  /**
   * 
   * Sérialise (ObjectOutputStream) la map ordonnée des champs du message
   * 
   * @param nomsEtValeurs nom du champ suivi de sa valeur, pour chaque champ
   * @return le message sérialisé
   * @throws MessageIECException
   */
  private static byte[] serialize(Object... nomsEtValeurs) throws MessageIECException {
    // Insertion order is kept, so fields come out in argument order. A repeated name overwrites
    // the earlier value and keeps the earlier position.
    Map<String, Object> message = new LinkedHashMap<>();
    // Arguments must come in name/value pairs with String names. An odd count throws
    // ArrayIndexOutOfBoundsException at i + 1, and a non-String name throws ClassCastException.
    for (int i = 0; i < nomsEtValeurs.length; i += 2) {
      message.put((String) nomsEtValeurs[i], nomsEtValeurs[i + 1]);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream is closed, and so flushed, before toByteArray runs. Reading the bytes inside the
    // block could miss buffered data.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(message);
    } catch (IOException e) {
      // Any IOException, including one caused by a non-serializable field value, is wrapped.
      throw new MessageIECException("Erreur sérialisation du message", e);
    }
    return bytes.toByteArray();
  }
}
