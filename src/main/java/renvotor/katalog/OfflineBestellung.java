package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Offline-Bestellungen, solange sie noch nicht übermittelt
 * sind.
 * 
 *
 */
public class OfflineBestellung extends RenvotorDBTable {

  /**
   * A stored order is identified by typWerkNr together with katalogNr, and both serve as the key
   * for reading and deleting.
   */
  private int typWerkNr;

  private int katalogNr;

  private java.sql.Date bestDatum;

  private String name1;

  private String titel;

  private static String tabName = "tbl_offline_bestellung";
  private static final String tabPfx = " ob";

  // Spaltennamen werden hier nachgenutzt!
  private static final String tTypWerkNr = "t_typ_werk_nr";
  private static final String tKatalogNr = "t_katalog_nr";
  private static final String tBestDatum = "t_best_datum";
  private static final String tName1 = "t_name1";
  private static final String tTitel = "t_titel";

  /**
   * leseDaten and insertDB rely on this column order by position.
   */
  private static String[] bestSpalten = new String[] {
    tTypWerkNr, tKatalogNr, tBestDatum, tName1, tTitel
  };

  /**
   * Konstruktor mit Werkart.
   * 
   * @param pTypWerkNr
   *          Kennziffer der Werkart
   */
  public OfflineBestellung(int pTypWerkNr) {

    // Only the type is set here. katalogNr stays 0 and the other fields stay null until their
    // setters are called.
    typWerkNr = pTypWerkNr;

    geaendert = true;

  }


  /**
   * Konstruktor für eine in der DB gespeicherte Bestellung
   * 
   * @param rs
   * @throws Exception
   */
  public OfflineBestellung(ResultSet rs) throws Exception {

    leseDaten(rs);

  }


  /**
   * Lesen der Daten aus dem ResultSet
   * 
   * @param rs
   * @return
   * @throws Exception
   */
  private int leseDaten(ResultSet rs) throws Exception {

    int i = 1;

    // gelesen is set before the columns are read, so it is already true if one of the getters
    // throws.
    gelesen = true;

    typWerkNr = rs.getInt(i++);
    katalogNr = rs.getInt(i++);
    bestDatum = rs.getDate(i++);
    name1 = rs.getString(i++);
    titel = rs.getString(i++);

    return i;

  }


  // /////////////////////////////
  //
  // Externe Methoden
  //
  // /////////////////////////////
  /**
   * Einlesen einer Bestellung
   * 
   * @param pTypWerkNr
   *          Kennziffer der Werkart
   * @param pKatalogNr
   *          Katalognummer
   * @return Bestellung oder null
   * @throws Exception
   */
  public static OfflineBestellung leseBestellung(int pTypWerkNr, int pKatalogNr) throws Exception {

    // Returns null when no order matches, unlike Nutzer.leseNutzer, which throws.
    OfflineBestellung lBest = null;

    String lSql01 = "select " +
    getSpaltennamen(bestSpalten, tabPfx + ".") +
    " from " + getTabName() + " " + tabPfx +
    " where " + tabPfx + "." + tTypWerkNr + " = ?" +
    " and " + tabPfx + "." + tKatalogNr + " = ?";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    pSt01.setInt(1, pTypWerkNr);
    pSt01.setInt(2, pKatalogNr);

    ResultSet rs = pSt01.executeQuery();
    if (rs.next()) {

      // Daten einlesen
      lBest = new OfflineBestellung(rs);

    }

    rs.close();
    pSt01.close();

    return (lBest);

  }


  /**
   * Anzahl der am Betreuer-PC zur externen Bearbeitung stehenden
   * Bestellungen
   * 
   * @return Anzahl
   * @throws Exception
   */
  public static int getAnzOfflineBestellungen() throws Exception {

    int lAnz = 0;

    String lSql01 = "select count(*) " +
    " from " + getTabName();

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = pSt01.executeQuery();

    // count(*) without grouping yields one row, so this is the table's row count, and it is 0 for
    // an empty table.
    if (rs.next()) {

      lAnz = rs.getInt(1);

    }
    rs.close();
    pSt01.close();

    return (lAnz);

  }


  /**
   * Einlesen der vom Betreuerpc extern zu bearbeitenden Bestellungen
   * 
   * @return Liste der gespeicherten Bestellungen
   * @throws Exception
   */
  public static ArrayList leseBestellungen() throws Exception {

    // The list holds OfflineBestellung objects and is empty, not null, when the table has no rows.
    ArrayList lListe = new ArrayList();

    String lSql01 = "select " +
    getSpaltennamen(bestSpalten, tabPfx + ".") +
    " from " + getTabName() + " " + tabPfx;

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = pSt01.executeQuery();

    while (rs.next()) {

      OfflineBestellung lBest = new OfflineBestellung(rs);

      lListe.add(lBest);

    }

    rs.close();
    pSt01.close();

    return (lListe);

  }


  public static String getTabName() throws Exception {

    return tabName;

  }


  // /////////////////////////////
  //
  // Eintragen
  //
  // /////////////////////////////
  /**
   * Bestellung in DB eintragen
   * 
   * @throws Exception
   */
  protected void insertDB() throws Exception {

    String lSql01 = "insert " +
    " into " + getTabName() + " (" + getSpaltennamen(bestSpalten, "") +
    ") values (" + getInsertParams(bestSpalten) + ")";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);

    int i = 1;

    pSt01.setInt(i++, typWerkNr);
    pSt01.setInt(i++, katalogNr);
    pSt01.setDate(i++, bestDatum);
    pSt01.setString(i++, name1);
    pSt01.setString(i++, titel);

    try {
      pSt01.executeUpdate();
    } finally {
      pSt01.close();
    }

  }


  /**
   * Update ist nicht unterstützt
   * 
   * @throws Exception
   */
  protected void updateDB() throws Exception {

    // Stored orders cannot be changed here, because updateDB always throws.
    throw new RenvotorException("kein Update");

  }


  protected void deleteDB() throws Exception {

    // Deletes only the row with this object's type and catalogue number.
    super.deleteDB(getTabName(), tTypWerkNr, typWerkNr, tKatalogNr, katalogNr);

  }


  /**
   * Löschen aller Bestellungen
   * 
   * @throws Exception
   */
  public static void deleteAlleBestellungen() throws Exception {

    // Löschen aller Bestellungen
    String lSql01 = "delete " + " from " + getTabName();

    // The SQL is fixed and has no parameters, so a plain Statement carries it. It removes every
    // row without a condition.
    Statement pSt01 = RenvotorDB.createStatement();

    Bst.cTx.log(5, lSql01);

    pSt01.executeUpdate(lSql01);

    pSt01.close();

  }


  // /////////////////////////////
  //
  // Get / Set Methoden
  //
  // /////////////////////////////
  public int getTypWerkNr() {

    return this.typWerkNr;

  }


  public int getKatalogNr() {

    return this.katalogNr;

  }


  public String getKatalogNrStr() {

    // The number is turned into plain decimal text, so 123 gives "123".
    return "" + this.katalogNr;

  }


  public void setKatalogNr(int pKatalogNr) {

    this.katalogNr = pKatalogNr;

    geaendert = true;

  }


  public java.sql.Date getBestDatum() {

    return this.bestDatum;

  }


  public void setBestDatum(java.sql.Date pBestDatum) {

    this.bestDatum = pBestDatum;

    geaendert = true;

  }


  public String getName1() {

    return name1;

  }


  public void setName1(String pName1) {

    this.name1 = pName1;

  }


  public String getTitel() {

    return titel;

  }


  public void setTitel(String pTitel) {

    this.titel = pTitel;

  }


  // /////////////////////////////
  //
  // Verschiedene Methoden
  //
  // /////////////////////////////
  /**
   * Werte für Tabellenanzeige holen
   * 
   * @return Werkart, Name1, Titel, Katalognummer, Bestelldatum
   * @throws Exception
   */
  public String[] getItem() throws Exception {

    // Werte für Tabelle holen
    String[] lItem = new String[] {
      Bst.typWerkStr[typWerkNr],
      name1,
      titel,
      getKatalogNrStr(),
      Bst.getDatumStr(bestDatum)
    };

    // typWerkNr is used directly as an index into Bst.typWerkStr, so a value outside that array
    // makes this method throw.
    return lItem;

  }


  /**
   * Bestelldetails für Anzeige ausgeben
   * 
   * @param pKurzName
   *          Fremder Kürzel
   * @return Details des bestellten Werks
   * @throws Exception
   */
  public StringBuffer getDetail(String pKurzName) throws Exception {

    // Details für die Anzeige speichern
    StringBuffer lsb = null;
    // The work is read before the type is checked, so the lookup also happens for types other than
    // Daisy and Braille.
    Werk lWerk = Werk.leseWerk(typWerkNr, katalogNr);

    switch (typWerkNr) {

    case Bst.typWerkNrDaisy:
      lsb = lWerk.getDetailDaisy(pKurzName);
      break;

    case Bst.typWerkNrBraille:
      lsb = lWerk.getDetailBraille();
      break;

      // For any other type the result is null. pKurzName is used only for Daisy.
      default:
      break;
    }

    return lsb;

  }

}
