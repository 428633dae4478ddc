/*
 * Maps one row of tbl_nutzer to an object and writes it back. Objects come from the id constructor
 * as new, unloaded users, or from a ResultSet row read by position in nutzerSpalten order;
 * leseNutzer builds that select for one id. Each setter stores the value, sets the field's own Upd
 * flag and the inherited geaendert flag. insertDB writes all seventeen columns, while updateDB
 * locks the row with select for update and writes only the columns whose Upd flag is set. The
 * order of nutzerSpalten, leseDaten, the insertDB parameters and the updateDB column indexes must
 * stay identical.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Sammlung von Daten, die sich auf einen Nutzer von 'renvotor' beziehen.
 * 
 */
public class Nutzer extends RenvotorDBTable {

  /**
   * Key column t_nutz_id; it has no Upd flag because updateDB never writes it and uses it only in
   * its where clause.
   */
  private int nutzID;

  private int nutzNr;
  /**
   * Each Upd flag is set to true only by the matching setter and is read by updateDB to choose
   * which columns to write.
   */
  private boolean nutzNrUpd;

  private int loginTypNr;
  private boolean loginTypNrUpd;

  private int anmelden;
  private boolean anmeldenUpd;

  private String anrede;
  private boolean anredeUpd;

  private String vorname;
  private boolean vornameUpd;

  private String nachname;
  private boolean nachnameUpd;

  private java.sql.Date geburtsdatum;
  private boolean geburtsdatumUpd;

  private String adrZeile1;
  private boolean adrZeile1Upd;

  private String adrZeile2;
  private boolean adrZeile2Upd;

  private String adrZeile3;
  private boolean adrZeile3Upd;

  private String adrZeile4;
  private boolean adrZeile4Upd;

  private String eMail;
  private boolean eMailUpd;

  private String passwort;
  private boolean passwortUpd;

  /**
   * Kept as a Timestamp, but the getter and setters work with java.sql.Date and convert through
   * the millisecond value, so the time of day is carried over.
   */
  private Timestamp lastOnlineUpdateDatum;
  private boolean lastOnlineUpdateDatumUpd;

  private String restUrl;
  private boolean restUrlUpd;
  
  private String downloadUrl;
  private boolean downloadUrlUpd;


  private static String tabName = "tbl_nutzer";
  /**
   * The leading space lets the prefix be concatenated directly, giving for example "tbl_nutzer  n"
   * and " n.t_nutz_id".
   */
  private static final String tabPfx = " n";

  /**
   * Position in this array is the JDBC column index (array index plus one) used by leseDaten,
   * insertDB and updateDB; entry 0 is the key.
   */
  private static String[] nutzerSpalten = new String[] {
    "t_nutz_id",
    "t_nutz_nr",
    "t_nutz_logintyp_nr",
    "t_nutz_anmelden",
    "t_nutz_anrede",
    "t_nutz_vorname",
    "t_nutz_nachname",
    "t_nutz_geburtsdatum",
    "t_nutz_adr_1",
    "t_nutz_adr_2",
    "t_nutz_adr_3",
    "t_nutz_adr_4",
    "t_nutz_email",
    "t_nutz_passwort",
    "t_nutz_last_online_datum",
    "t_rest_url",
    "t_download_url"
  };


  /**
   * Konstruktor für einen neuen Nutzer.
   * 
   * @param pNutzID
   */
  public Nutzer(int pNutzID) {

    nutzID = pNutzID;

    // Only the id is set; the other fields keep their defaults (0 or null) and no Upd flag is set.
    geaendert = true;

  }


  /**
   * Konstruktor für bereits in der Datenbank vorhandene Daten.
   * 
   * @param rs
   * @throws Exception
   */
  public Nutzer(ResultSet rs) throws Exception {

    // The row must hold the columns in nutzerSpalten order, as the select in leseNutzer delivers
    // them.
    leseDaten(rs);

  }


  /**
   * Werte einlesen.
   * 
   * @param rs
   * @return
   * @throws Exception
   */
  private int leseDaten(ResultSet rs) throws Exception {

    // JDBC columns start at 1; after the seventeen reads i is 18, the first unread index, which is
    // returned.
    int i = 1;

    this.nutzID = rs.getInt(i++);
    this.nutzNr = rs.getInt(i++);
    this.loginTypNr = rs.getInt(i++);
    this.anmelden = rs.getInt(i++);
    this.anrede = rs.getString(i++);
    this.vorname = rs.getString(i++);
    this.nachname = rs.getString(i++);
    this.geburtsdatum = rs.getDate(i++);
    this.adrZeile1 = rs.getString(i++);
    this.adrZeile2 = rs.getString(i++);
    this.adrZeile3 = rs.getString(i++);
    this.adrZeile4 = rs.getString(i++);
    this.eMail = rs.getString(i++);
    this.passwort = rs.getString(i++);
    this.lastOnlineUpdateDatum = rs.getTimestamp(i++);
    this.restUrl = rs.getString(i++);
    this.downloadUrl = rs.getString(i++);

    // Marks the object as filled from an existing row.
    gelesen = true;

    return i;

  }

  /**
   * Nutzer mit Nutzerid nutzID einlesen.
   * 
   * @param pNutzID
   * @return Daten des Nutzers
   * @throws Exception
   */
  public  static Nutzer leseNutzer(int pNutzID) throws Exception {

    Nutzer lNutzer = null;
    
    // Yields "select <prefixed columns> from tbl_nutzer  n where  n.t_nutz_id = ?"; the doubled
    // spaces do no harm in SQL.
    String lSql01 = "select " + 
    getSpaltennamen(nutzerSpalten, tabPfx + ".") + " from " +   
    tabName + " " + tabPfx + " where " + tabPfx + "." + 
    "t_nutz_id" + " = ?"; 
    
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
            ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    pSt01.setInt(1, pNutzID);
    
    ResultSet rs = pSt01.executeQuery();
    // Only the first matching row is used.
    if (rs.next()) {
        
      lNutzer = new Nutzer(rs);
        
      rs.close();
      pSt01.close();
      
      return lNutzer;
      
    }
    
    rs.close();
    pSt01.close();
    // No row for the id: both resources are closed before the exception naming the id is thrown.
    throw new RenvotorException("Kein Nutzer: " + pNutzID);

  }


  /**
   * Name der Tabelle.
   * 
   * @return Tabellenname, incl 'tbl_'
   */
  public static String getTabName() {

    return tabName;

  }

  /**
   * Nutzer in DB eintragen.
   * 
   * @throws Exception
   */
  protected void insertDB() throws Exception {

    // One placeholder per entry of nutzerSpalten, so the seventeen bindings below must follow the
    // same order.
    String lSql01 = "insert " +
    " into " + tabName + " (" + getSpaltennamen(nutzerSpalten, "") +
    ") values (" + getInsertParams(nutzerSpalten) + ")";

    Bst.log(3, "SQL: " + lSql01);
    
    PreparedStatement pst = RenvotorDB.prepareStatement(lSql01);

    int i = 1;

    pst.setInt(i++, nutzID);
    pst.setInt(i++, nutzNr);
    pst.setInt(i++, loginTypNr);
    pst.setInt(i++, anmelden);
    // Null strings and dates are passed on as they are, so the insert stores them as given.
    pst.setString(i++, anrede);
    pst.setString(i++, vorname);
    pst.setString(i++, nachname);
    pst.setDate(i++, geburtsdatum);
    pst.setString(i++, adrZeile1);
    pst.setString(i++, adrZeile2);
    pst.setString(i++, adrZeile3);
    pst.setString(i++, adrZeile4);
    pst.setString(i++, eMail);
    pst.setString(i++, passwort);
    pst.setTimestamp(i++, lastOnlineUpdateDatum);
    pst.setString(i++, restUrl);
    pst.setString(i++, downloadUrl);

    // The finally block closes the statement even when the insert fails; the exception still
    // propagates.
    try {
      pst.executeUpdate();
    } finally {
      pst.close();
    }

  }

  /**
   * Geänderte Nutzerdaten spaltenweise fortschreiben.
   * 
   * @throws Exception
   */
  protected void updateDB() throws Exception {

    // No alias here, so the column names stay unprefixed; for update locks the row while its
    // values are changed.
    String lSql01 = "select " +
    getSpaltennamen(nutzerSpalten, "") +
    " from " + getTabName() + " where " + nutzerSpalten[0] + " = ?" +
    " for update ";

    // An updatable result set is required for the rs.updateXxx calls and updateRow below.
    PreparedStatement pSt = RenvotorDB.prepareStatement(lSql01, 
        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    
    pSt.setInt(1, nutzID);

    ResultSet rs = pSt.executeQuery();

    // i is advanced after every column whether or not it is written, so each field keeps its
    // position; if only eMail changed, i reaches 13 at eMail and only that column is set.
    if (rs.next()) {

      // Spalte 1 ist die Nutzer-ID und wird nicht geändert
      int i = 2;
      if (nutzNrUpd) {rs.updateInt(i, nutzNr);}
      i++;
      if (loginTypNrUpd) {rs.updateInt(i, loginTypNr);}
      i++;
      if (anmeldenUpd) {rs.updateInt(i, anmelden);}
      i++;
      if (anredeUpd) {rs.updateString(i, anrede);}
      i++;
      if (vornameUpd) {rs.updateString(i, vorname);}
      i++;
      if (nachnameUpd) {rs.updateString(i, nachname);}
      i++;
      if (geburtsdatumUpd) {rs.updateDate(i, geburtsdatum);}
      i++;
      if (adrZeile1Upd) {rs.updateString(i, adrZeile1);}
      i++;
      if (adrZeile2Upd) {rs.updateString(i, adrZeile2);}
      i++;
      if (adrZeile3Upd) {rs.updateString(i, adrZeile3);}
      i++;
      if (adrZeile4Upd) {rs.updateString(i, adrZeile4);}
      i++;
      if (eMailUpd) {rs.updateString(i, eMail);}
      i++;
      if (passwortUpd) {rs.updateString(i, passwort);}
      i++;
      if (lastOnlineUpdateDatumUpd) {rs.updateTimestamp(i, lastOnlineUpdateDatum);}
      i++;
      if (restUrlUpd) {rs.updateString(i, restUrl);}
      i++;
      if (downloadUrlUpd) {rs.updateString(i, downloadUrl);}
      i++;

      // Runs even when no Upd flag is set; the row is then written back with its current values.
      rs.updateRow();

      rs.close();
      pSt.close();        

    } else {

      rs.close();
      pSt.close();
      // No row for nutzID: resources are closed and the update is refused with an exception.
      throw new RenvotorException("kein Update?");
    }

  }


  protected void deleteDB() throws Exception {

    super.deleteDB();

  }


  /**
   * Nutzer-ID
   * 
   * @return Nutzer-ID
   */
  public int getNutzID() {

    return nutzID;

  }


  public int getNutzNr() {

    return this.nutzNr;

  }


  public void setNutzNr(int nutzNr) {

    this.nutzNr = nutzNr;
    this.nutzNrUpd = true;

    this.geaendert = true;

  }


  public int getLoginTypNr() {

    return loginTypNr;

  }


  /**
   * Loginart bestimmen
   * 
   * @param pLoginTypNr
   */
  public void setLoginTypNr(int pLoginTypNr) {

    this.loginTypNr = pLoginTypNr;

    this.loginTypNrUpd = true;
    geaendert = true;

  }


  /**
   * Kennzeichen, ob sich der Nutzer sofort anmelden kann
   * 
   * @return Anmelde-Kennzeichen
   */
  public int getAnmelden() {

    return anmelden;

  }


  public void setAnmelden(int anmelden) {

    this.anmelden = anmelden;

    this.anmeldenUpd = true;
    this.geaendert = true;

  }


  /**
   * The text getters for Anrede, Vorname, Nachname, address lines and e-mail return "" instead of
   * null; getPasswort, getRestUrl and getDownloadUrl return the stored value, which may be null.
   */
  public String getAnrede() {

    if (this.anrede == null) {

      return "";

    }
    return anrede;

  }


  public void setAnrede(String anrede) {

    this.anrede = anrede;

    this.anredeUpd = true;

    this.geaendert = true;

  }


  public String getVorname() {

    if (this.vorname == null) {

      return "";

    }
    return vorname;

  }


  public void setVorname(String vorname) {

    this.vorname = vorname;

    this.vornameUpd = true;

    this.geaendert = true;

  }


  public String getNachname() {

    if (this.nachname == null) {

      return "";

    }

    return nachname;

  }


  public void setNachname(String nachname) {

    this.nachname = nachname;

    this.nachnameUpd = true;

    this.geaendert = true;

  }


  /**
   * Geburtsdatum des Nutzers
   * 
   * @return Datum
   */
  public java.sql.Date getGeburtsdatum() {

    return geburtsdatum;

  }


  /**
   * Geburtsdatum setzen
   * 
   * @param pGeburtsdatum
   */
  public void setGeburtsdatum(java.sql.Date pGeburtsdatum) {

    this.geburtsdatum = pGeburtsdatum;

    this.geburtsdatumUpd = true;
    this.geaendert = true;

  }


  public String getAdrZeile1() {

    if (this.adrZeile1 == null) {

      return "";

    }
    return adrZeile1;

  }


  public void setAdrZeile1(String adrZeile1) {

    this.adrZeile1 = adrZeile1;

    this.adrZeile1Upd = true;

    this.geaendert = true;

  }


  public String getAdrZeile2() {

    if (this.adrZeile2 == null) {

      return "";

    }
    return adrZeile2;

  }


  public void setAdrZeile2(String adrZeile2) {

    this.adrZeile2 = adrZeile2;

    this.adrZeile2Upd = true;

    this.geaendert = true;

  }


  public String getAdrZeile3() {

    if (this.adrZeile3 == null) {

      return "";

    }
    return adrZeile3;

  }


  public void setAdrZeile3(String adrZeile3) {

    this.adrZeile3 = adrZeile3;

    this.adrZeile3Upd = true;

    this.geaendert = true;

  }


  public String getAdrZeile4() {

    if (this.adrZeile4 == null) {

      return "";

    }
    return adrZeile4;

  }


  public void setAdrZeile4(String adrZeile4) {

    this.adrZeile4 = adrZeile4;

    this.adrZeile4Upd = true;

    this.geaendert = true;

  }


  public String getEMail() {

    if (this.eMail == null) {

      return "";

    }
    return this.eMail;

  }


  public void setEMail(String eMail) {

    this.eMail = eMail;

    this.eMailUpd = true;

    this.geaendert = true;

  }


  public String getPasswort() {

    return this.passwort;

  }


  /**
   * Passwort setzen, mit Änderungsmeldung
   * 
   * @param pPasswort
   */
  public void setPasswort(String pPasswort) {

    this.passwort = pPasswort;

    this.passwortUpd = true;
    this.geaendert = true;

  }


  /**
   * Each call builds a new Date from the stored milliseconds; null stays null.
   */
  public java.sql.Date getLastOnlineUpdateDatum() {

    if (lastOnlineUpdateDatum == null) {
      return null;
    }

    return new java.sql.Date(lastOnlineUpdateDatum.getTime());

  }


  /**
   * Letztes Onlineupdate mit aktuellem Datum.
   * 
   * @throws Exception
   */
  public void setLastOnlineUpdateDatum() throws Exception {

    // The date from Bst.getDatumZeit goes through the overload below, so the Upd and geaendert
    // flags are set the same way.
    Date lJetzt = Bst.getDatumZeit();

    setLastOnlineUpdateDatum(lJetzt);

  }


  /**
   * Setzen des Datums des letzten Onlineupdates, mit
   * Änderungsmeldung.
   * 
   * @param pLastOnlineUpdateDatum
   * @throws Exception
   */
  public void setLastOnlineUpdateDatum(java.sql.Date pLastOnlineUpdateDatum) throws Exception {

    // Null clears the value, and the flag is set in both branches, so updateDB then writes null
    // into the column.
    if (pLastOnlineUpdateDatum == null) {

      this.lastOnlineUpdateDatum = null;

    } else {

      this.lastOnlineUpdateDatum = new Timestamp(pLastOnlineUpdateDatum.getTime());

    }

    this.lastOnlineUpdateDatumUpd = true;
    this.geaendert = true;

  }


  public String getRestUrl() {

    return this.restUrl;

  }


  public void setRestUrl(String pRestUrl) {

    this.restUrl = pRestUrl;

    this.restUrlUpd = true;
    this.geaendert = true;

  }
  
  public String getDownloadUrl() {

    return this.downloadUrl;

  }


  public void setDownloadUrl(String pDownloadUrl) {

    this.downloadUrl = pDownloadUrl;

    this.downloadUrlUpd = true;
    this.geaendert = true;

  }

}
