/*
 * Holds one row of tbl_lib, keyed by media type number, and reads and writes it through JDBC using
 * the column list libSpalten. leseDaten, setzeWerte, insertDB and updateDB all rely on the
 * position order of that list. The static lese methods build one select over that list and turn
 * each row into a Lib. Every setter raises the inherited geaendert flag. leseSystematik and
 * leseSchriftart replace the default one-entry search choices with parallel name and number arrays
 * loaded from Systematik and Schriftart.
 */
package renvotor.katalog;

import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Eine Bibliothek je Medientyp (Schlüssel typWerkNr: 1 Daisy, 2 Braille, 3 Film) mit ihren
 * Adressen, dem geladenen Katalog und den Nachtragsdaten.
 */
public class Lib extends RenvotorDBTable {

  private int typWerkNr;
  private String libName;
  private String libKurzID;
  private String libKurzName;
  private String libAdr1;
  private String libAdr2;
  private String libEMail;
  private String libMailHost;
  private String libMailUser;
  private String libMailUserPW;
  private String libKatalogURL;
  private String libNutzungsordnungURL;
  private String libKatalogTitel;
  private Date libKatalogDatum;
  private Date libNachtragDatum;
  private Date libLetzterNachtragDatumVon;
  /**
   * Stored in a timestamp column, so unlike the other three dates it keeps the time of day.
   */
  private Date libKatalogURLDatum;
  /**
   * Kept in the database as the integer 1 or 0.
   */
  private boolean geladen;

  // Auswahllisten der Suche (Index 0 = alle):
  private String[] systematikValues = { " Alle Kategorien" };
  /**
   * Runs parallel to systematikValues: the number at index i belongs to the name at index i.
   */
  private int[] systematikNrArray = { -1 };
  /**
   * Keyed by the Integer category number and holding the name, as getSystematikName looks it up;
   * it stays empty until leseSystematik runs.
   */
  private TreeMap systematikMap = new TreeMap();
  private String[] schriftartValues = { " Alle Schriftarten" };
  private int[] schriftartNrArray = { -1 };

  private static String tabName = "tbl_lib";
  private static final String tabPfx = " l";

  /**
   * leseDaten, insertDB and updateDB use this order by position.
   */
  private static String[] libSpalten = new String[] {
    "t_typ_werk_nr",
    "t_lib_name",
    "t_lib_kurz_id",
    "t_lib_kurz_name",
    "t_lib_adr_1",
    "t_lib_adr_2",
    "t_lib_email",
    "t_lib_mail_host",
    "t_lib_mail_user",
    "t_lib_mail_user_pw",
    "t_lib_katalog_url",
    "t_lib_nutzungsordnung_url",
    "t_lib_katalog_titel",
    "t_lib_katalog_datum",
    "t_lib_nachtrag_datum",
    "t_lib_letzter_nachtrag_von",
    "t_lib_katalog_url_datum",
    "t_lib_geladen"
  };

  /**
   * Creates a new row with only its key set; the changed flag is raised so the object counts as
   * modified from the start.
   */
  public Lib(int pTypWerkNr) {

    typWerkNr = pTypWerkNr;
    geaendert = true;
  }

  /**
   * Builds a Lib from the current row of a result whose columns follow libSpalten.
   */
  public Lib(ResultSet rs) throws Exception {

    leseDaten(rs);
  }

  /**
   * Reads the columns by position, starting at 1, in libSpalten order, and returns the next unread
   * index, which is 19 after all 18 columns.
   */
  private int leseDaten(ResultSet rs) throws Exception {

    int i = 1;
    typWerkNr = rs.getInt(i++);
    libName = rs.getString(i++);
    libKurzID = rs.getString(i++);
    libKurzName = rs.getString(i++);
    libAdr1 = rs.getString(i++);
    libAdr2 = rs.getString(i++);
    libEMail = rs.getString(i++);
    libMailHost = rs.getString(i++);
    libMailUser = rs.getString(i++);
    libMailUserPW = rs.getString(i++);
    libKatalogURL = rs.getString(i++);
    libNutzungsordnungURL = rs.getString(i++);
    libKatalogTitel = rs.getString(i++);
    libKatalogDatum = rs.getDate(i++);
    libNachtragDatum = rs.getDate(i++);
    libLetzterNachtragDatumVon = rs.getDate(i++);
    // Turns the timestamp column into a Date with the same milliseconds; a SQL NULL stays null
    // instead of failing on getTime.
    Timestamp lTs = rs.getTimestamp(i++);
    libKatalogURLDatum = (lTs == null) ? null : new Date(lTs.getTime());
    // Only the value 1 counts as loaded; 0, any other number, or NULL (which getInt returns as 0)
    // gives false.
    geladen = rs.getInt(i++) == 1;
    gelesen = true;
    return i;
  }

  public static Lib leseLib(int pTypWerkNr) throws Exception {

    // Returns the first Lib with this type number, or null if tbl_lib has no such row.
    ArrayList lListe = leseLibs(" where " + tabPfx + ".t_typ_werk_nr = ?", pTypWerkNr);
    return lListe.isEmpty() ? null : (Lib) lListe.get(0);
  }

  public static ArrayList leseAlleLibs() throws Exception {

    // The value -1 tells leseLibs to bind no parameter, which matches the empty where clause.
    return leseLibs("", -1);
  }

  public static ArrayList leseAlleGeladenenLibs() throws Exception {

    return leseLibs(" where " + tabPfx + ".t_lib_geladen = ?", 1);
  }

  public static ArrayList leseAlleNichtGeladenenLibs() throws Exception {

    return leseLibs(" where " + tabPfx + ".t_lib_geladen = ?", 0);
  }

  private static ArrayList leseLibs(String pWhere, int pWert) throws Exception {

    ArrayList lListe = new ArrayList();
    // For leseLib(2), this becomes a select of the libSpalten columns with the l. prefix from
    // tbl_lib l where l.t_typ_werk_nr = ? order by l.t_typ_werk_nr, and 2 is bound below.
    String lSql01 = "select " + getSpaltennamen(libSpalten, tabPfx + ".") + " from " + tabName + " " + tabPfx
        + pWhere + " order by " + tabPfx + ".t_typ_werk_nr";
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    // The value -1 means the SQL has no placeholder, so any where clause passed in needs a real
    // value other than -1.
    if (pWert != -1) {
      pSt01.setInt(1, pWert);
    }
    ResultSet rs = pSt01.executeQuery();
    while (rs.next()) {
      lListe.add(new Lib(rs));
    }
    rs.close();
    pSt01.close();
    return lListe;
  }

  public static String getTabName() {

    return tabName;
  }

  protected void insertDB() throws Exception {

    // The placeholders follow libSpalten, so parameter 1 is the key and setzeWerte fills
    // parameters 2 to 18.
    String lSql01 = "insert into " + tabName + " (" + getSpaltennamen(libSpalten, "") + ") values ("
        + getInsertParams(libSpalten) + ")";
    PreparedStatement pSt = RenvotorDB.prepareStatement(lSql01);
    pSt.setInt(1, typWerkNr);
    setzeWerte(pSt, 2);
    pSt.executeUpdate();
    pSt.close();
  }

  /**
   * Schreibt die ganze Zeile (außer dem Schlüssel) zurück.
   */
  protected void updateDB() throws Exception {

    // Builds a "column = ?" pair for every column except the key at index 0, giving 17
    // placeholders numbered 1 to 17.
    StringBuilder lSet = new StringBuilder();
    for (int i = 1; i < libSpalten.length; i++) {
      lSet.append(i > 1 ? ", " : "").append(libSpalten[i]).append(" = ?");
    }
    String lSql01 = "update " + tabName + " set " + lSet + " where " + libSpalten[0] + " = ?";
    PreparedStatement pSt = RenvotorDB.prepareStatement(lSql01);
    setzeWerte(pSt, 1);
    // The key takes the last placeholder: libSpalten has 18 entries, so after setzeWerte fills 1
    // to 17, the key goes into parameter 18.
    pSt.setInt(libSpalten.length, typWerkNr);
    // Any row count other than one raises a RenvotorException, for example 0 when no row has this
    // type number.
    if (pSt.executeUpdate() != 1) {
      throw new RenvotorException("kein Update?");
    }
    pSt.close();
  }

  /**
   * Setzt die Spalten 2 bis n der Reihe nach ab dem Parameter pAb.
   */
  private void setzeWerte(PreparedStatement pSt, int pAb) throws Exception {

    // The seventeen values must match libSpalten from index 1 on; a column added there needs a
    // line here at the same position.
    int i = pAb;
    pSt.setString(i++, libName);
    pSt.setString(i++, libKurzID);
    pSt.setString(i++, libKurzName);
    pSt.setString(i++, libAdr1);
    pSt.setString(i++, libAdr2);
    pSt.setString(i++, libEMail);
    pSt.setString(i++, libMailHost);
    pSt.setString(i++, libMailUser);
    pSt.setString(i++, libMailUserPW);
    pSt.setString(i++, libKatalogURL);
    pSt.setString(i++, libNutzungsordnungURL);
    pSt.setString(i++, libKatalogTitel);
    pSt.setDate(i++, libKatalogDatum);
    pSt.setDate(i++, libNachtragDatum);
    pSt.setDate(i++, libLetzterNachtragDatumVon);
    // The date is widened back to a Timestamp for the timestamp column; null stays null.
    pSt.setTimestamp(i++, libKatalogURLDatum == null ? null : new Timestamp(libKatalogURLDatum.getTime()));
    pSt.setInt(i++, geladen ? 1 : 0);
  }

  /**
   * Liest die Kategorien der Bibliothek für die Auswahl der erweiterten Suche.
   */
  public void leseSystematik() throws Exception {

    // lMaps[0] becomes the number-to-name lookup. lMaps[1] supplies names and numbers in name
    // order for the two parallel arrays, which replace the defaults, so whatever index 0 now holds
    // comes from the map.
    TreeMap[] lMaps = Systematik.leseMaps();
    systematikMap = lMaps[0];
    systematikValues = getValues(lMaps[1]);
    systematikNrArray = getNrArray(lMaps[1]);
  }

  public void leseSchriftart() throws Exception {

    // Only lMaps[1] is used here; no lookup map is kept for this list.
    TreeMap[] lMaps = Schriftart.leseMaps();
    schriftartValues = getValues(lMaps[1]);
    schriftartNrArray = getNrArray(lMaps[1]);
  }

  private static String[] getValues(TreeMap pNameMap) {

    // A TreeMap iterates its keys in sorted order, so the names come out sorted and line up with
    // getNrArray over the same map.
    return (String[]) pNameMap.keySet().toArray(new String[pNameMap.size()]);
  }

  private static int[] getNrArray(TreeMap pNameMap) {

    int[] lNr = new int[pNameMap.size()];
    int i = 0;
    for (Iterator lIt = pNameMap.entrySet().iterator(); lIt.hasNext();) {
      // Each value must be an Integer, or the cast throws ClassCastException.
      lNr[i++] = ((Integer) ((Map.Entry) lIt.next()).getValue()).intValue();
    }
    return lNr;
  }

  public String[] getSystematikValues() {

    return systematikValues;
  }

  public int getKategorieNrArray(int pInd) {

    // pInd is an index into the choice list, not a category number; an index past the end throws
    // ArrayIndexOutOfBoundsException.
    return systematikNrArray[pInd];
  }

  public String[] getSchriftartValues() {

    return schriftartValues;
  }

  public int getSchriftartNrArray(int pInd) {

    return schriftartNrArray[pInd];
  }

  public String getSystematikName(int pSystematikNr) {

    // Returns null for a number not in the map, and always returns null before leseSystematik has
    // run, since the map starts empty.
    return (String) systematikMap.get(Integer.valueOf(pSystematikNr));
  }

  public boolean mitMailSupport() {

    // Mail support needs only a non-empty mail host; the user and password are not checked.
    return (libMailHost != null) && (libMailHost.length() > 0);
  }

  /**
   * Endung der Tabellen dieser Bibliothek, z.B. "_dzb" für tbl_werk_dzb.
   */
  public String getTabSuffix() {

    // The short id goes in unchanged, so it must be set before table names for this library are
    // built; Name2Werk appends this suffix to its table name.
    return "_" + libKurzID;
  }

  public int getTypWerkNr() {

    return typWerkNr;
  }

  public boolean istGeladen() {

    return geladen;
  }

  public void setGeladen(boolean pGeladen) {

    // Every setter raises geaendert, even when the new value equals the old one.
    geladen = pGeladen;
    geaendert = true;
  }

  public String getLibName() {

    return libName;
  }

  public void setLibName(String pLibName) {

    libName = pLibName;
    geaendert = true;
  }

  public String getLibKurzID() {

    return libKurzID;
  }

  public void setLibKurzID(String pLibKurzID) {

    libKurzID = pLibKurzID;
    geaendert = true;
  }

  public String getLibKurzName() {

    return libKurzName;
  }

  public void setLibKurzName(String pLibKurzName) {

    libKurzName = pLibKurzName;
    geaendert = true;
  }

  public String getLibAdr1() {

    return libAdr1;
  }

  public void setLibAdr1(String pLibAdr1) {

    libAdr1 = pLibAdr1;
    geaendert = true;
  }

  public String getLibAdr2() {

    return libAdr2;
  }

  public void setLibAdr2(String pLibAdr2) {

    libAdr2 = pLibAdr2;
    geaendert = true;
  }

  public String getLibEMail() {

    return libEMail;
  }

  public void setLibEMail(String pLibEMail) {

    libEMail = pLibEMail;
    geaendert = true;
  }

  public String getLibMailHost() {

    return libMailHost;
  }

  public void setLibMailHost(String pLibMailHost) {

    libMailHost = pLibMailHost;
    geaendert = true;
  }

  public String getLibMailUser() {

    return libMailUser;
  }

  public void setLibMailUser(String pLibMailUser) {

    libMailUser = pLibMailUser;
    geaendert = true;
  }

  public String getLibMailUserPW() {

    return libMailUserPW;
  }

  public void setLibMailUserPW(String pLibMailUserPW) {

    libMailUserPW = pLibMailUserPW;
    geaendert = true;
  }

  public String getLibKatalogURL() {

    return libKatalogURL;
  }

  public void setLibKatalogURL(String pLibKatalogURL) {

    libKatalogURL = pLibKatalogURL;
    geaendert = true;
  }

  public String getLibNutzungsordnungURL() {

    return libNutzungsordnungURL;
  }

  public void setLibNutzungsordnungURL(String pLibNutzungsordnungURL) {

    libNutzungsordnungURL = pLibNutzungsordnungURL;
    geaendert = true;
  }

  public String getLibKatalogTitel() {

    return libKatalogTitel;
  }

  public void setLibKatalogTitel(String pLibKatalogTitel) {

    libKatalogTitel = pLibKatalogTitel;
    geaendert = true;
  }

  public Date getLibKatalogDatum() {

    return libKatalogDatum;
  }

  public void setLibKatalogDatum(Date pLibKatalogDatum) {

    libKatalogDatum = pLibKatalogDatum;
    geaendert = true;
  }

  public Date getLibNachtragDatum() {

    return libNachtragDatum;
  }

  public void setLibNachtragDatum(Date pLibNachtragDatum) {

    libNachtragDatum = pLibNachtragDatum;
    geaendert = true;
  }

  public Date getLibLetzterNachtragDatumVon() {

    return libLetzterNachtragDatumVon;
  }

  public void setLibLetzterNachtragDatumVon(Date pLibLetzterNachtragDatumVon) {

    libLetzterNachtragDatumVon = pLibLetzterNachtragDatumVon;
    geaendert = true;
  }

  public Date getLibKatalogURLDatum() {

    return libKatalogURLDatum;
  }

  public void setLibKatalogURLDatum(Date pLibKatalogURLDatum) {

    // Only the milliseconds of this Date are kept; setzeWerte turns them into a Timestamp, so the
    // time of day survives the write.
    libKatalogURLDatum = pLibKatalogURLDatum;
    geaendert = true;
  }
}
