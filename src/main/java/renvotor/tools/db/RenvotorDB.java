/*
 * Opens the embedded HSQLDB database through `DriverManager` and keeps the connection in the
 * shared field `Bst.conn`, which every other method here and its callers go through. Auto-commit
 * is off, so writes only become permanent at `commit()` or `shutdown()`. `initDB()` must run
 * first: on a database without the user table it runs the `basisTabellen` statements, stores user
 * 1 and commits, then reads the user on every start. Each library gets its own set of load tables,
 * named by a base name plus `"_"` plus the library short ID; they are dropped and recreated
 * together.
 */
package renvotor.tools.db;

import renvotor.Bst;
import renvotor.katalog.Nutzer;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Zugang zur eingebetteten HSQLDB-Datenbank (jdbc:hsqldb: + Bst.dbFile): Anlegen des Schemas,
 * Statements, Commit, Shutdown und die Tabellen je Bibliothek.
 */
public class RenvotorDB {

  /**
   * Appended to each text column, so every such column is `varchar(4000)`.
   */
  private static final String txt = " varchar(4000)";

  /**
   * Run in array order, once, on a fresh database; each index follows its table. `lower_unaccent`
   * lowercases after `translate`, which replaces each character of the first string with the one
   * at the same position in the second, so both strings must stay aligned; for example `'Ölbaum'`
   * becomes `'olbaum'`.
   */
  private static final String[] basisTabellen = {
    "create table " + Bst.tbl_nutzer + " (t_nutz_id int primary key, t_nutz_nr int, t_nutz_logintyp_nr int,"
      + " t_nutz_anmelden int, t_nutz_anrede" + txt + ", t_nutz_vorname" + txt + ", t_nutz_nachname" + txt + ","
      + " t_nutz_geburtsdatum date, t_nutz_adr_1" + txt + ", t_nutz_adr_2" + txt + ", t_nutz_adr_3" + txt + ","
      + " t_nutz_adr_4" + txt + ", t_nutz_email" + txt + ", t_nutz_passwort" + txt + ","
      + " t_nutz_last_online_datum timestamp, t_rest_url" + txt + ", t_download_url" + txt + ")",
    "create table " + Bst.tbl_lib + " (t_typ_werk_nr int primary key, t_lib_name" + txt + ", t_lib_kurz_id" + txt + ","
      + " t_lib_kurz_name" + txt + ", t_lib_adr_1" + txt + ", t_lib_adr_2" + txt + ", t_lib_email" + txt + ","
      + " t_lib_mail_host" + txt + ", t_lib_mail_user" + txt + ", t_lib_mail_user_pw" + txt + ","
      + " t_lib_katalog_url" + txt + ", t_lib_nutzungsordnung_url" + txt + ", t_lib_katalog_titel" + txt + ","
      + " t_lib_katalog_datum date, t_lib_nachtrag_datum date, t_lib_letzter_nachtrag_von date,"
      + " t_lib_katalog_url_datum timestamp, t_lib_geladen int)",
    "create table " + Bst.tbl_profil + " (t_typ_werk_nr int, t_profli_nr int, t_profli_name" + txt + ","
      + " t_profli_bedarf int, t_profli_bedarf_offen int, t_profli_versandart" + txt + ", t_anz_ausleihen int,"
      + " t_anz_bestellungen int, primary key (t_typ_werk_nr, t_profli_nr))",
    "create table " + Bst.tbl_profil_bestellung + " (t_typ_werk_nr int, t_profli_nr int, t_katalog_nr int,"
      + " t_best_nr int, t_best_datum date, t_fam_nr int, t_fam_folge_nr int, t_best_zusatz" + txt + ","
      + " t_best_status" + txt + ", t_best_status_nr int, t_best_prio_nr int, t_ausleih_datum date,"
      + " t_mahn_datum date, t_name1" + txt + ", t_titel" + txt + ", t_spielzeit int, t_anz_band int)",
    "create index idx_profil_bestellung on " + Bst.tbl_profil_bestellung + " (t_typ_werk_nr, t_profli_nr, t_katalog_nr)",
    "create table " + Bst.tbl_offline_bestellung + " (t_typ_werk_nr int, t_katalog_nr int, t_best_datum date,"
      + " t_name1" + txt + ", t_titel" + txt + ")",
    "create index idx_offline_bestellung on " + Bst.tbl_offline_bestellung + " (t_typ_werk_nr, t_katalog_nr)",
    "create table " + Bst.tbl_archiv + " (t_ausleih_nr int primary key, t_typ_werk_nr int, t_katalog_nr int,"
      + " t_best_datum date, t_ausleih_datum date, t_end_datum date, t_name1" + txt + ", t_titel" + txt + ")",
    "create function lower_unaccent(p longvarchar) returns longvarchar language sql deterministic contains sql"
      + " return lower(translate(p, 'ÄÖÜäöüßÀÁÂÈÉÊËÌÍÎÏÒÓÔÙÚÛàáâèéêëìíîïòóôùúûçÇñÑ',"
      + " 'AOUaousAAAEEEEIIIIOOOUUUaaaeeeeiiiiooouuucCnN'))"
  };

  /**
   * Parallel to `ladeSpalten`: `createLadeTabellen` pairs the two arrays by index, so both need
   * the same length and order.
   */
  private static final String[] ladeTabellen = {
    Bst.tbl_werk, Bst.tbl_name2werk, Bst.tbl_familie, Bst.tbl_systematik, Bst.tbl_schriftart
  };

  /**
   * Only the name table has no primary key; `createLadeTabellen` adds its index separately.
   */
  private static final String[] ladeSpalten = {
    " (t_katalog_nr int primary key, t_fam_nr int, t_fam_folge_nr int, t_sortier_titel" + txt + ","
      + " t_titel" + txt + ", t_annotation longvarchar, t_systematik_nr int, t_systematik_name" + txt + ","
      + " t_verlag" + txt + ", t_ort_ersch" + txt + ", t_jahr_ersch" + txt + ", t_seitenzahl" + txt + ","
      + " t_isbn_nr" + txt + ", t_sprecher" + txt + ", t_produktionsort" + txt + ", t_inst_kurz" + txt + ","
      + " t_ausleihbar_seit date, t_aufsprachedatum date, t_produktionsjahr int, t_audio_spielzeit int,"
      + " t_anz_band int, t_schriftart_nr int, t_schriftart_name" + txt + ", t_film_originaltitel" + txt + ","
      + " t_film_erstsende_jahr int, t_film_fsk_nr int, t_film_code" + txt + ")",
    " (t_katalog_nr int, t_folge_nr int, t_name" + txt + ", t_funktion" + txt + ")",
    " (t_fam_nr int primary key, t_fam_titel" + txt + ")",
    " (t_systematik_nr int primary key, t_systematik_name" + txt + ")",
    " (t_schriftart_nr int primary key, t_schriftart_name" + txt + ")"
  };

  /**
   * Only static members, so no instances.
   */
  private RenvotorDB() {
  }

  /**
   * Öffnet die Datenbank, legt beim ersten Start das Schema und Nutzer 1 an und liest den Nutzer.
   */
  public static void initDB() throws Exception {

    // Every later call uses this shared connection; calling anything here before `initDB` finds
    // `Bst.conn` unset.
    Bst.conn = DriverManager.getConnection("jdbc:hsqldb:" + Bst.dbFile, Bst.dbUserName, Bst.dbPass);
    // Everything written from here on stays in an open transaction until `commit()`; `shutdown()`
    // also commits before closing.
    Bst.conn.setAutoCommit(false);

    // The user table marks an initialised database, so the schema and user 1 are created only on
    // the first start.
    if (!existiertTabelle(Bst.tbl_nutzer)) {
      Statement lSt = createStatement();
      for (String lSql : basisTabellen) {
        lSt.executeUpdate(lSql);
      }
      lSt.close();
      // User 1 is stored in the same transaction as the schema, and the following commit makes
      // both permanent together.
      new Nutzer(1).speichernDB();
      commit();
    }
    // Runs on every start, whether or not the schema was just created.
    Bst.cTx.leseNutzer();
  }

  private static boolean existiertTabelle(String pTab) throws Exception {

    DatabaseMetaData lMeta = Bst.conn.getMetaData();
    // Upper-cased because HSQLDB stores unquoted identifiers in upper case. The `"TABLE"` filter
    // leaves views out.
    ResultSet rs = lMeta.getTables(null, null, pTab.toUpperCase(), new String[] { "TABLE" });
    // True when at least one matching table row is found.
    boolean lDa = rs.next();
    rs.close();
    return lDa;
  }

  /**
   * Like the other wrappers, returns a statement the caller must close.
   */
  public static PreparedStatement prepareStatement(String pSql) throws Exception {

    return Bst.conn.prepareStatement(pSql);
  }

  public static PreparedStatement prepareStatement(String pSql, int pTyp, int pConcurrency) throws Exception {

    return Bst.conn.prepareStatement(pSql, pTyp, pConcurrency);
  }

  public static Statement createStatement() throws Exception {

    return Bst.conn.createStatement();
  }

  public static void commit() throws Exception {

    Bst.conn.commit();
  }

  /**
   * Ohne den Commit verwirft SHUTDOWN die offene Transaktion.
   */
  public static void shutdown() throws Exception {

    commit();
    Statement lSt = createStatement();
    // After `SHUTDOWN` the database is closed, so `Bst.conn` cannot be used until `initDB` opens a
    // new connection.
    lSt.execute("SHUTDOWN");
    lSt.close();
  }

  /**
   * Legt die fünf Tabellen einer Bibliothek neu an (alte Reste eines abgebrochenen Ladens werden
   * vorher entfernt).
   */
  public static void createLadeTabellen(String pLibKurzID) throws Exception {

    // Dropping first keeps `create` from failing on tables left by an earlier load.
    dropLadeTabellen(pLibKurzID);
    Statement lSt = createStatement();
    for (int i = 0; i < ladeTabellen.length; i++) {
      // For short ID `"dzb"` each table is named `ladeTabellen[i] + "_dzb"`; HSQLDB keeps cached
      // tables on disk rather than wholly in memory.
      lSt.executeUpdate("create cached table " + ladeTabellen[i] + "_" + pLibKurzID + ladeSpalten[i]);
    }
    // The name table has no primary key, so lookups by work and sequence rely on this index.
    lSt.executeUpdate("create index idx_" + Bst.tbl_name2werk + "_" + pLibKurzID + " on "
        + Bst.tbl_name2werk + "_" + pLibKurzID + " (t_katalog_nr, t_folge_nr)");
    lSt.close();
  }

  public static void dropLadeTabellen(String pLibKurzID) throws Exception {

    Statement lSt = createStatement();
    for (String lTab : ladeTabellen) {
      // `if exists` lets this pass for a library that was never loaded.
      lSt.executeUpdate("drop table " + lTab + "_" + pLibKurzID + " if exists");
    }
    lSt.close();
  }

  /**
   * Leert Profile und Bestellungen des Servers; mit pAlles auch das Archiv.
   */
  public static void deleteOnlineTabellen(boolean pAlles) throws Exception {

    Statement lSt = createStatement();
    // The archive is kept unless `pAlles` is set.
    lSt.executeUpdate("delete from " + Bst.tbl_profil_bestellung);
    lSt.executeUpdate("delete from " + Bst.tbl_profil);
    if (pAlles) {
      lSt.executeUpdate("delete from " + Bst.tbl_archiv);
    }
    lSt.close();
  }

  public static void deleteOnlineBestellung(int pTypWerkNr, int pProfLiNr) throws Exception {

    // Removes all orders of one list of one library.
    PreparedStatement pSt = prepareStatement("delete from " + Bst.tbl_profil_bestellung
        + " where t_typ_werk_nr = ? and t_profli_nr = ?");
    pSt.setInt(1, pTypWerkNr);
    pSt.setInt(2, pProfLiNr);
    pSt.executeUpdate();
    pSt.close();
  }

  public static void deleteProfile(int pTypWerkNr) throws Exception {

    // Deletes only the profiles; their rows in the order table stay until `deleteOnlineBestellung`
    // or `deleteOnlineTabellen` removes them.
    PreparedStatement pSt = prepareStatement("delete from " + Bst.tbl_profil + " where t_typ_werk_nr = ?");
    pSt.setInt(1, pTypWerkNr);
    pSt.executeUpdate();
    pSt.close();
  }
}
