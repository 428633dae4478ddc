/*
 * Holds the program-wide state as static fields: media, mask and display numbers, table names,
 * colours, fonts, system-property keys and layout sizes. It also offers helpers for dates,
 * numbers, directories, logging and aborting. initBst must run first: it sets the default locale
 * to German, builds the locale-dependent date formats that getDatumStr, getAnzeigeDatumZeitStr and
 * log rely on, opens the log and creates the collator. Each message passes through log into a
 * 100-entry ring buffer. Depending on its level it is also written to the log file. sqlFehler and
 * both abbruch variants print that buffer, roll back conn when it is set, and can end the process
 * with System.exit.
 */
package renvotor;

import renvotor.tools.RenvotorCrypt;
import renvotor.tools.RenvotorProperties;
import renvotor.tools.SuchContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class Bst {

  /**
   * Context that getDaisyDir and sqlFehler query for the OS, the current library, the current work
   * type and message texts; it must be assigned before those methods run.
   */
  public static RenvotorContext cTx;
  public static String appliName = "RenvoTor";
  public static String appliVersion = "17.1.15";
  public static final int renvotor_erscheinungsjahr = 2017;

  // Werk-Medientypen:
  public static final int typWerkNrKein = 0;
  /**
   * The numbers 0 to 3 are used as indexes into typWerkStr, so typWerkNrBraille (2) maps to
   * "Braille"; a new type needs its text at the same position.
   */
  public static final int typWerkNrDaisy = 1;
  public static final int typWerkNrBraille = 2;
  public static final int typWerkNrFilm = 3;

  // besondere Medientypen:
  public static final String[] typWerkStr = { "", "Daisy", "Braille", "Film" };

  public static RenvotorRestClient restClient;

  public static final int downloadProfLiNr = 36;

  // Darstellungsmasken:
  public static final int keineMaske = 0;
  public static final int bMenuBildMaske = 1;
  public static final int suchMaske = 2;
  public static final int trefferMaske = 4;
  public static final int bestellungenMaske = 5;
  public static final int meineDatenMaske = 6;
  public static final int renvotorDialogMaske = 7;
  public static final int renvotorInfoMaske = 8;
  public static final int startbildMaske = 9;
  /**
   * maxMaskenNr lies one above the highest mask number, startbildMaske (9).
   */
  public static final int maxMaskenNr = 10;

  // Art der Darstellung:
  public static final int darstellungTabelle = 1;
  public static final int darstellungBestellungInDatei = 60;
  public static final int darstellungBestellungDirektMailen = 61;
  public static final int darstellungBestellungPerRest = 63;

  // Locale:
  public static Locale renvotorLocale;

  // Datums- und Zeitangaben:
  public static Date heute;
  public static Date unendlich;
  public static DateFormat df_ttmmjjjj;
  public static DateFormat df_ttmmmjjjj;
  public static DateFormat tf_hhmmss;
  public static DateFormat df_ttmmjjhhmm;
  /**
   * df_jjjjmmtthhmm keeps its fixed pattern; initBst replaces df_ttmmjjjjhhmm with a
   * locale-dependent date-time format.
   */
  public static DateFormat df_jjjjmmtthhmm = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
  public static DateFormat df_ttmmjjjjhhmm = new SimpleDateFormat("yyyy-MM-dd_HH-mm");

  // Programm-Start REST-Modus:
  public static boolean istREST = false;
  public static boolean istDialog = false;
  public static boolean istLadeDB = false;
  public static String libVerzeichnis = "kataloge";
  public static String argKat = "-kat:";
  public static String startKat = null;
  public static boolean testForUpdate = false;

  // Such-Kontext-Daten:
  public static SuchContext aktSC;
  public static SuchContext letzterSC;

  // Maximale Trefferanzahl bei Suche:
  public static final int maxTreffer = 2000;
  // Hierarchstufen Systematik
  public static final int systematikStufen = 3;
  // Hierarchstufen Systematik DZB:
  public static final int systematikStufenDZB = 3;
  // Datenbank-Verbindung:
  public static Connection conn = null;
  public static String dbKennung;
  public static String dbStandardKennung;
  public static String dbUserName = "sa";
  public static String dbPass = "";
  public static String dbFile = "file:db/renvotor";

  public static boolean sqlFehlerAbbrechen = true;

  // zentrale Datenbanktabellen:
  public static final String tbl_archiv = "tbl_archiv";
  public static final String tbl_profil_bestellung = "tbl_profil_bestellung";
  public static final String tbl_offline_bestellung = "tbl_offline_bestellung";
  public static final String tbl_werk = "tbl_werk";
  public static final String tbl_name2werk = "tbl_name2werk";
  public static final String tbl_familie = "tbl_familie";
  public static final String tbl_schriftart = "tbl_schriftart";
  public static final String tbl_systematik = "tbl_systematik";
  public static final String tbl_lib = "tbl_lib";
  public static final String tbl_nutzer = "tbl_nutzer";
  public static final String tbl_profil = "tbl_profil";

  // Farben:
  public static Color cBackground;
  public static Color cFocus;
  public static Color cHighlight;
  public static Color cSTable;
  public static Color cSBGTable;
  public static Color cSGruen;
  public static Color cSBlau;
  public static Color cSBraun;
  public static Color cSRot;
  public static int cSAlpha;

  // Font-Daten:
  public static Font statusFontBold;
  public static Font grosserFontButton;
  public static Font grosserFontCheckButton;
  public static Font grosserFontRadioButton;
  public static Font grosserFontCombo;
  public static Font grosserFontLabel;
  public static Font grosserFontText;
  public static Font grosserFontTable;
  public static Font grosserFontTableItem;
  public static Font grosserFontList;

  // Icon-Daten:
  public static HashMap iconMap;

  public static final String iconHomeStr = "Pfeil_Anfang.gif";
  public static final String iconEndStr = "Pfeil_Ende.gif";
  public static final String iconNextStr = "Pfeil_rechts.gif";
  public static final String iconPriorStr = "Pfeil_links.gif";
  public static final String iconHilfeStr = "Hilfe.gif";

  public static final int iconGroesse26 = 26;
  public static final int hilfeGroesse = 30;

  public static String[] startArgs;
  public static ClassLoader cl;

  // Name des Verzeichnisses, in dem die Properties liegen. Separator ist /
  public static final String propDir = "properties/";

  public static RenvotorProperties prop;
  public static RenvotorCrypt crypt;

  // Farben, Erscheinungsbild ect.:
  public static int lafNr = 0;
  public static int farbe = 0;

  // System-Properties:
  public static String userDirStr = "user.dir";
  /**
   * The ...Str fields hold system property keys, and the field next to each takes the value read
   * for it; initBst reads none of them, while LoadSWT passes osNameStr and javaArchStr straight to
   * System.getProperty.
   */
  public static URL userDirUrl;
  public static String userDir;

  public static String userHomeStr = "user.home";
  public static String userHome;

  public static String userLanguageStr = "user.language";
  public static String userLanguage;

  public static String userCountryStr = "user.country";
  public static String userCountry;

  public static String fileSeparatorStr = "file.separator";
  public static String fileSeparator;

  public static String lineSeparatorStr = "line.separator";
  public static String lineSeparator;

  public static String osNameStr = "os.name";
  public static String osName;

  public static String osArchStr = "os.arch";
  public static String osArch;

  public static String patchLevel;

  public static String javaVersionStr = "java.version";
  public static String javaVersion;

  /**
   * This JVM property reports the data model as "32" or "64", which LoadSWT turns into the x32 or
   * x64 part of the SWT folder name.
   */
  public static String javaArchStr = "sun.arch.data.model";
  public static String javaArch;

  public static String javaClassPathStr = "java.class.path";
  public static String javaClassPath;

  public static String accessBridgeStr = "javax.accessibility.screen_magnifier_present";
  public static String accessBridgeRet;
  public static boolean accessBridge = false;

  // Collator, für das Sortieren von Strings auf bestimmten Sprachen:
  public static Collator renvotorCollator;

  public static Locale[] sprachSupport;
  public static int sprache = 0;

  public static Locale deLocale = new Locale("de");

  // Ausgabe:

  // Zeichen für einen Seitenvorschub im Printstream:
  public static final char neueSeite = 12;
  // Zahl der Titel auf einer Seite:
  public static final int titelJeSeite = 26;
  // Zeilen auf einer Seite:
  public static final int zeilenJeSeite = 52;
  // maximale Anzahl Zeilen für den Hinweis:
  public static final int maxHinweisZeilen = 5;
  // Zeichen je Zeile;
  public static final int zeichenJeZeile = 55;
  // Neue Zeile:
  public static final String nl = "\r\n";
  /**
   * A single space followed by CR LF, so the line still carries one character.
   */
  public static final String leerZeile = " " + nl;

  // Größenangaben für Maske Bestellung mittels SWT:
  public static final int minHoeheBestellTable = 80;
  public static final int maxHoeheBestellTable = 220;

  // Größenangaben für Maske Archiv mittels SWT:
  public static final int minHoeheArchivTable = 230;
  public static final int maxHoeheArchivTable = 370;
  public static final int minHoeheDetailText = 150;
  public static final int maxHoeheDetailText = 210;
  public static final int minBreiteDetailText = 1200;

  // Größenangaben für Maske Trefferanzeige mittels SWT:
  public static final int minHoeheWerkTable = 230;
  public static final int maxHoeheWerkTable = 370;

  /**
   * Private so that no instance can be created; every member is static.
   */
  private Bst() {

    // Konstruktor, verboten
  }

  /**
   * Throws if the log file cannot be opened. With stufe 0 or less, logging stays off and the start
   * line below is not written.
   */
  public static void initBst(String logDatei, int stufe) throws Exception {

    renvotorLocale = new Locale("de", "DE");

    // The default locale has to be set before the getDateInstance, getTimeInstance and
    // Collator.getInstance calls below, because they take their patterns and rules from it.
    Locale.setDefault(renvotorLocale);

    // Datum ohne Zeit (Stunden, Minuten, Sekunden, ms = 0):
    Calendar lCal = Calendar.getInstance();
    int lHeuteYY = lCal.get(Calendar.YEAR);
    int lHeuteMM = lCal.get(Calendar.MONTH);
    int lHeuteDD = lCal.get(Calendar.DAY_OF_MONTH);

    // clear() resets hours, minutes, seconds and milliseconds, so heute is local midnight of the
    // current day; a start at 14:30 still gives 00:00 of that day.
    lCal.clear();
    lCal.set(lHeuteYY, lHeuteMM, lHeuteDD);
    heute = new Date(lCal.getTimeInMillis());

    // With the de_DE default, MEDIUM gives a numeric day.month.year form and LONG spells out the
    // month.
    df_ttmmjjjj = DateFormat.getDateInstance(DateFormat.MEDIUM);
    df_ttmmmjjjj = DateFormat.getDateInstance(DateFormat.LONG);

    tf_hhmmss = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    df_ttmmjjhhmm = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    // df_jjjjmmtthhmm keeps the sortable "yyyy-MM-dd_HH-mm" pattern; the display format
    // becomes the medium date plus short time format of the default locale.
    df_jjjjmmtthhmm = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
    df_ttmmjjjjhhmm = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    // logOpen must come before the first log call because it creates logBuffer and the file
    // stream; tf_hhmmss, which log uses for its timestamp, is already set above.
    logOpen(logDatei, stufe);
    Bst.log(1, "Start " + Bst.appliName + " Version " + Bst.appliVersion);
    renvotorCollator = Collator.getInstance();
  }

  /**
   * Unlike heute, the returned value keeps the current time of day.
   */
  public static Date getDatumZeit() {

    java.util.Date lUDate = new java.util.Date();
    return new Date(lUDate.getTime());
  }

  /**
   * Null yields an empty string instead of an exception, so empty date fields can be shown
   * directly.
   */
  public static String getDatumStr(Date pDatum) throws Exception {

    String lStr = null;

    if (pDatum != null) {
      lStr = df_ttmmjjjj.format(pDatum);
    } else {
      lStr = "";
    }
    return lStr;
  }

  /**
   * Produces yyyy-MM-dd_HH-mm text, which sorts chronologically as a plain string and contains no
   * spaces or colons.
   */
  public static String getDatumZeitStr() throws Exception {

    Date lDatum = new Date(Calendar.getInstance().getTimeInMillis());
    return df_jjjjmmtthhmm.format(lDatum);
  }

  public static String getDatumZeitStr(Date pDatum) throws Exception {

    if (pDatum == null) {
      return "";
    }

    return df_jjjjmmtthhmm.format(pDatum);
  }

  /**
   * Uses the locale display format and has no null check, so callers must pass a date.
   */
  public static String getAnzeigeDatumZeitStr(Date pDatum) throws Exception {

    return df_ttmmjjjjhhmm.format(pDatum);
  }

  public static long setStartPunkt() {

    return System.currentTimeMillis();
  }

  /**
   * Pairs with setStartPunkt: a start of 1000 ms and an end of 1250 ms logs "Zeitverbrauch: 250
   * ms" at level 5 and returns 250.
   */
  public static long setEndPunkt(long startMessung, String t) throws Exception {

    long endeMessung = System.currentTimeMillis();
    long dif = endeMessung - startMessung;
    Bst.log(5, "Zeitverbrauch: " + dif + " ms für " + t);
    return dif;
  }

  /**
   * Pads with leading zeros to at least five characters: 42 gives "00042", while 123456 stays
   * "123456".
   */
  public static String getNr5Stellig(long pNr) throws Exception {

    String lNr5Str = "" + pNr;

    // Werknummer 5-stellig mit führenden Nullen:
    while (lNr5Str.length() < 5) {
       lNr5Str = "0" + lNr5Str;
    }

    return lNr5Str;
  }

  /**
   * On a Mac the base is <userHome>/medibus/<library short name>/download; elsewhere it is a
   * "download" folder relative to the working directory. File.mkdir creates only one level, so
   * each level is checked and created in turn. Requires cTx and, on a Mac, userHome to be set.
   */
  public static File getDaisyDir() throws Exception {

    File lDaisyDir = null;

    if (cTx.istMac())  {
      File lUserDir = new File(userHome);
      File lMedibusDir = new File(lUserDir, "medibus");
      if (!lMedibusDir.exists()) {
        lMedibusDir.mkdir();
      }

      String lInst = cTx.getAktLib().getLibKurzName();
      File lInstDir = new File(lMedibusDir, lInst);
      if (!lInstDir.exists()) {
        lInstDir.mkdir();
      }

      lDaisyDir = new File(lInstDir, "download");

      // sonst download in einen Sub-Ordner des aktuellen Verzeichnisses:
    } else {
      lDaisyDir = new File("download");
    }

    if (!lDaisyDir.exists()) {
      lDaisyDir.mkdir();
    }

    // Only Daisy and film get their own subfolder; Braille and works without a type stay in the
    // base download folder.
    switch (cTx.getAktTypWerkNr()) {
      case typWerkNrDaisy :
        lDaisyDir = new File(lDaisyDir, "daisy");
        break;
      case typWerkNrFilm :
        lDaisyDir = new File(lDaisyDir, "film");
        break;
    }

    if (!lDaisyDir.exists()) {
      lDaisyDir.mkdir();
    }

    return lDaisyDir;
  }

  /**
   * Always "download/temp" relative to the working directory, independent of the OS and the
   * current library, created one level at a time.
   */
  public static File getDownloadTempDir() throws Exception {

    File lDownloadTempDir = new File("download");
    if (!lDownloadTempDir.exists()) {

      lDownloadTempDir.mkdir();
    }
    lDownloadTempDir = new File(lDownloadTempDir, "temp");

    if (!lDownloadTempDir.exists()) {

      lDownloadTempDir.mkdir();
    }
    return lDownloadTempDir;

  }

  // Logfile Handling:
  private static int logStufe = 0;
  /**
   * Log file stream; stays null until logOpen runs with a level above 0.
   */
  private static PrintStream aPrt = null;

  private static final int logBufferAnz = 100;
  private static String[] logBuffer;
  /**
   * Index of the next slot to write; it wraps to 0 so that the buffer works as a ring.
   */
  private static int aktLogBuffer = 0;

  /**
   * While logging is on, every message goes into the ring buffer whatever its level, but only
   * messages with p not above logStufe reach the file. With logStufe 3, log(5, ...) is only
   * buffered and log(1, ...) is buffered and written.
   */
  public static void log(int p, String t) throws Exception {

    if (logStufe > 0) {
      java.util.Date zeit = new java.util.Date();
      String lMsg = t + " " + tf_hhmmss.format(zeit);
      inLogBuffer(lMsg);

      if (logStufe >= p) {
        aPrt.println(lMsg);
      }
    }
  }

  /**
   * After 100 entries the index returns to 0, so the 101st message overwrites the first.
   */
  private static void inLogBuffer(String pMsg) throws Exception {

    logBuffer[aktLogBuffer++] = pMsg;
    if (aktLogBuffer >= logBuffer.length) {
       aktLogBuffer = 0;
    }
  }

  /**
   * If the slot at aktLogBuffer is already filled, the ring has wrapped and that slot holds the
   * oldest entry; otherwise output starts at 0. With three messages, aktLogBuffer is 3, slot 3 is
   * empty, and slots 0, 1 and 2 are printed before the loop meets lEnde.
   */
  public static void logBufferAusgeben() throws Exception {

    if (logStufe > 0) {
      aPrt.println(">>> Logbuffer Inhalt Start: <<<");

      // ab ältestem Eintrag ausgeben:
      int lEnde = aktLogBuffer;
      int lAnfang = aktLogBuffer;

      if (lAnfang >= logBuffer.length || logBuffer[lAnfang] == null) {
        // Buffer noch nicht einmal gefüllt:
        lAnfang = 0;
      }
      do {
        aPrt.println(logBuffer[lAnfang++]);
        if (lAnfang >= logBuffer.length) {
           lAnfang = 0;
        }
      } while (lAnfang != lEnde);

      aPrt.println(">>> Logbuffer Inhalt Ende: <<<");
    }

  }

  /**
   * Changes only the level; it creates neither the buffer nor the stream, which logOpen does.
   */
  public static void logStufe(int stufe) {

    logStufe = stufe;
  }

  /**
   * Each call with a level above 0 starts a fresh buffer and closes any earlier stream. new
   * FileOutputStream replaces the contents of an existing file of the same name.
   */
  public static void logOpen(String fileName, int stufe) throws Exception {

    logStufe = stufe;
    if (logStufe > 0) {
      logBuffer = new String[logBufferAnz];
      aktLogBuffer = 0;

      if (aPrt != null) {
        aPrt.close();
        aPrt = null;
      }

      aPrt = new PrintStream(new FileOutputStream(fileName));
      aPrt.println("log-file: " + fileName + " - logStufe = " + logStufe);
    }
  }

  /**
   * The message combines the text for key "ySQLFehler" with the SQL code, SQL state and driver
   * message. It is logged at level 3 and the buffer is dumped before the rollback. A failing
   * rollback ends the process through abbruch, and with pAbbruch set the process ends as well.
   * Only with pAbbruch false is the message returned to the caller.
   */
  public static String sqlFehler(String t, SQLException e, boolean pAbbruch) {

    String sqlState = e.getSQLState();
    int sqlCode = e.getErrorCode();
    String sqlMessage = e.getMessage();
    String meldung = cTx.gS("ySQLFehler") + "\nSQL-Error-Code: " + sqlCode + " SQL-State = " + sqlState + "\n" + sqlMessage;
    try {
      log(3, meldung);

      logBufferAusgeben();

      try {
        if (conn != null)
          conn.rollback();
      } catch (SQLException x) {
        abbruch("Fehler bei rollback() in sqlFehler", x);
      }

      if (pAbbruch) {
        abbruch("SQL-Fehler");
      }

    } catch (Exception ex) {
      abbruch(t, ex);
    }

    if (pAbbruch) {
      abbruch("SQL-Fehler");
    }

    return meldung;
  }

  /**
   * Writes the exception class, its message and its cause's message to both stdout and stderr,
   * rolls back, dumps the log buffer and exits with status 1. If any of these steps throws, it
   * still exits with 1, so it never returns normally.
   */
  public static void abbruch(String t, Throwable e) {

    try {
      e.printStackTrace();
      String cn = e.getClass().getName() + " ";
      String cause = "";
      Throwable c = e.getCause();

      if (c != null) {
        cause = c.getMessage();
      }

      String fehler = cn + e.getMessage() + " " + cause + "\n" + t + "\nRenvoTor-Abbruch wg. Fehler!";

      System.out.println(fehler);
      System.err.println(fehler);

      if (conn != null)
        conn.rollback();

      logBufferAusgeben();

      System.exit(1);

    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("Fehler in Bst.abbruch(t)");

      System.exit(1);
    }
  }

  /**
   * Unlike the variant with a Throwable, this one prints only to stdout, includes no exception
   * details and exits with status 0.
   */
  public static void abbruch(String t) {

    try {
      String fehler = t + "\nRenvoTor-Abbruch wg. Fehler!";

      System.out.println(fehler);

      if (conn != null)
        conn.rollback();

      logBufferAusgeben();

      System.exit(0);

    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("Fehler in Bst.abbruch(t)");

      System.exit(0);
    }
  }
} // end class
