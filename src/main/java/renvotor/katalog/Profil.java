/*
 * Holds one tbl_profil row per work type and partner library number, with demand, open demand,
 * shipping mode and counts of loans and orders. Rows are read by column position in profilSpalten
 * order, either all or for one work type, sorted by work type and then library number. New objects
 * are written by insertDB; updateDB always throws, so inside this class rows are written only by
 * insert and removed by deleteAll. getItem turns a profile into the text cells of a table row.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Sammlung von Daten zur "Selbstprüfung" der Partnerbibliothen
 * 
 *
 */
public class Profil extends RenvotorDBTable {

  private int typWerkNr;

  private int profLiNr;

  private String profLiName;

  private int bedarf;

  private int bedarfOffen;

  private String versandart;

  private int anzAusleihen;

  private int anzBestellungen;

  private static String tabName = "tbl_profil";
  private static final String tabPfx = " p";


  /**
   * Position in this array is the JDBC column index minus one for leseDaten and insertDB.
   */
  private static String[] profilSpalten = new String[] {
    "t_typ_werk_nr",
    "t_profli_nr",
    "t_profli_name",
    "t_profli_bedarf",
    "t_profli_bedarf_offen",
    "t_profli_versandart",
    "t_anz_ausleihen",
    "t_anz_bestellungen"
  };

  /**
   * Only the key and the name are set; the counts start at 0 and versandart at null.
   */
  public Profil(int pTypWerkNr, int pProfLiNr, String pProfLiName) {

    this.typWerkNr = pTypWerkNr;
    this.profLiNr = pProfLiNr;
    this.profLiName = pProfLiName;
    
    geaendert = true;
  }


  public Profil(ResultSet rs) throws Exception {

    leseDaten(rs);

  }


  /**
   * Reads columns 1 to 8 by position and returns 9, the first unread index.
   */
  private int leseDaten(ResultSet rs) throws Exception {

    int i = 1;

    typWerkNr = rs.getInt(i++);
    profLiNr = rs.getInt(i++);
    profLiName = rs.getString(i++);
    bedarf = rs.getInt(i++);
    bedarfOffen = rs.getInt(i++);
    versandart = rs.getString(i++);
    anzAusleihen = rs.getInt(i++);
    anzBestellungen = rs.getInt(i++);

    gelesen = true;
    
    return i;

  }


  // /////////////////////////////
  //
  // externe Methoden
  //
  // /////////////////////////////
  public static ArrayList leseAlleProfile() throws Exception {

    ArrayList lProfilListe = new ArrayList();

    // An empty table yields an empty list, never null.
    String lSql01 = "select " +
    getSpaltennamen(profilSpalten, tabPfx + ".") + " from " +
    tabName + " " + tabPfx + " order by t_typ_werk_nr, t_profli_nr";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
          ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

    ResultSet rs = pSt01.executeQuery();
    while (rs.next()) {

      Profil lProfil = new Profil(rs);

      lProfilListe.add(lProfil);

    }

    rs.close();
    pSt01.close();

    return lProfilListe;

  }


  public static ArrayList leseProfile(int pTypWerkNr) throws Exception {

    ArrayList lProfilListe = new ArrayList();

    // Same select as leseAlleProfile, limited to one work type; the sort then takes effect only on
    // t_profli_nr.
    String lSql01 = "select " +
    getSpaltennamen(profilSpalten, tabPfx + ".") + " from " +
    tabName + " " + tabPfx + " where t_typ_werk_nr = ?" +
    " order by t_typ_werk_nr, t_profli_nr";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, 
          ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    pSt01.setInt(1, pTypWerkNr);

    ResultSet rs = pSt01.executeQuery();
    while (rs.next()) {

      Profil lProfil = new Profil(rs);

      lProfilListe.add(lProfil);

    }

    rs.close();
    pSt01.close();

    return lProfilListe;

  }


  public static String getTabName() {

    return tabName;

  }


  protected void insertDB() throws Exception {

    String lSql01 = "insert " +
    " into " + tabName + " (" + getSpaltennamen(profilSpalten, "") +
    ") values (" + getInsertParams(profilSpalten) + ")";

    // The statement text is logged at level 5 before it runs.
    Bst.log(5, "SQL: " + lSql01);
    
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);

    int i = 1;

    pSt01.setInt(i++, typWerkNr);
    pSt01.setInt(i++, profLiNr);
    pSt01.setString(i++, profLiName);
    pSt01.setInt(i++, bedarf);
    pSt01.setInt(i++, bedarfOffen);
    pSt01.setString(i++, versandart);
    pSt01.setInt(i++, anzAusleihen);
    pSt01.setInt(i++, anzBestellungen);

    // The finally block closes the statement even when the insert fails.
    try {
      pSt01.executeUpdate();
    } finally {
      pSt01.close();
    }

  }


  /**
   * Every call throws, so a changed profile cannot be written back through updateDB.
   */
  protected void updateDB() throws Exception {

    throw new RenvotorException("Update?");

  }


  protected void deleteDB() throws Exception {

    super.deleteDB();

  }


  /**
   * Removes every profile of every work type.
   */
  public static void deleteAll() throws Exception {

    String lDelete = "delete from " + getTabName();
    Bst.log(5, "sql: " + lDelete);
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lDelete);
    pSt01.executeUpdate();
    pSt01.close();

  }


  public static void deleteAll(int pTypWerkNr) throws Exception {

    // The work type number is written into the SQL text instead of being bound as a parameter.
    String lDelete = "delete from " + getTabName() + " where t_typ_werk_nr = " + pTypWerkNr;
    Bst.log(5, "sql: " + lDelete);
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lDelete);
    pSt01.executeUpdate();
    pSt01.close();

  }


  public int getTypWerkNr() {

    return typWerkNr;

  }


  public int getProfLiNr() {

    return profLiNr;

  }


  public String getProfLiName() {

    return profLiName;

  }


  public int getBedarf() {

    return bedarf;

  }


  /**
   * The setters change only the in-memory value and do not set geaendert.
   */
  public void setBedarf(int pBedarf) {

    this.bedarf = pBedarf;

  }


  public int getBedarfOffen() {

    return bedarfOffen;

  }


  public void setBedarfOffen(int pBedarfOffen) {

    this.bedarfOffen = pBedarfOffen;

  }


  public String getVersandart() {

    return versandart;

  }


  public void setVersandart(String pVersandart) {

    this.versandart = pVersandart;

  }


  public int getAnzAusleihen() {

    return this.anzAusleihen;

  }


  public void setAnzAusleihen(int pAnzAusleihen) {

    this.anzAusleihen = pAnzAusleihen;

  }


  public int getAnzBestellungen() {

    return this.anzBestellungen;

  }


  public void setAnzBestellungen(int pAnzBestellungen) {

    this.anzBestellungen = pAnzBestellungen;

  }


  /**
   * Cells are type name, library name, demand, open demand, loans and orders; the numbers become
   * decimal text, so bedarf 3 gives "3". A typWerkNr outside the range of Bst.typWerkStr throws
   * ArrayIndexOutOfBoundsException.
   */
  public String[] getItem() throws Exception {

    // Werte für Tabelle holen
    String[] lItem = new String[] {
      Bst.typWerkStr[typWerkNr],
      profLiName,
      bedarf + "",
      bedarfOffen + "",
      anzAusleihen + "",
      anzBestellungen + ""
    };

    return lItem;

  }

}
