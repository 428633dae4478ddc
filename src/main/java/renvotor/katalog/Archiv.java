/*
 * Maps rows of tbl_archiv to Archiv objects and back, one object per loan entry keyed by
 * ausleihNr. An entry is either built from date strings parsed with Bst.df_ttmmjjjj or read from a
 * ResultSet whose columns come in archivSpalten order. Static queries count loans, find the latest
 * end date of a work type, or load entries by loan number, by work type, or by work type and
 * catalogue number, each turning rows into objects through the ResultSet constructor. Inserting
 * writes the same eight columns by position, updating is refused, and deleting goes through the
 * inherited deleteDB by loan number.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class Archiv extends RenvotorDBTable {

//---- DB-Felder

// db:tblArchiv

    private int ausleihNr;
    private int typWerkNr;
    private int katalogNr;
    private Date bestDatum;
    private Date ausleihDatum;
    private Date endDatum;        // Termin für Rückgabe
    private String name1;
    private String titel;

    /**
     * getTabName returns this name unchanged, with no suffix appended, so every query here uses
     * the same table.
     */
    private static String tabName = "tbl_archiv";
    /**
     * The leading space lets the alias be concatenated directly after the table name; it also
     * serves as the column prefix passed to getSpaltennamen.
     */
    public static final String tabPfx = " ar";

    public static final String tAusleihNr = "t_ausleih_nr";
    public static final String tTypWerkNr = "t_typ_werk_nr";
    public static final String tKatalogNr = "t_katalog_nr";
    private static final String tBestDatum = "t_best_datum";
    private static final String tAusleihDatum = "t_ausleih_datum";
    private static final String tEndDatum = "t_end_datum";
    private static final String tName1 = "t_name1";
    private static final String tTitel = "t_titel";

    /**
     * This order fixes the column positions 1 to 8 that leseDaten reads and insertDB writes, so
     * reordering it means changing both methods by hand.
     */
    private static String[] archivSpalten = {
            tAusleihNr, tTypWerkNr, tKatalogNr, tBestDatum, tAusleihDatum, tEndDatum, tName1, tTitel
    };


    public Archiv() {
    }

    //
    // neuer Eintrag
    //
    public Archiv(int pAusleihNr, int pTypWerkNr, int pKatalogNr,
                  String pBestDatum, String pAusleihDatum, String pEndDatum)
            throws Exception {
        // name1 and titel stay null here and must be set afterwards; if any date string does not
        // match Bst.df_ttmmjjjj, parse throws and the constructor fails before geaendert is set.
        ausleihNr = pAusleihNr;
        typWerkNr = pTypWerkNr;
        katalogNr = pKatalogNr;
        java.util.Date lDatum;

        // The parsed java.util.Date is converted to java.sql.Date through its millisecond value so
        // it can be written with updateDate.
        lDatum = Bst.df_ttmmjjjj.parse(pBestDatum);
        bestDatum = new Date(lDatum.getTime());

        lDatum = Bst.df_ttmmjjjj.parse(pAusleihDatum);
        ausleihDatum = new Date(lDatum.getTime());

        lDatum = Bst.df_ttmmjjjj.parse(pEndDatum);
        endDatum = new Date(lDatum.getTime());

        // Marks the new entry as changed, while gelesen stays false because nothing came from the
        // database.
        geaendert = true;
    }

    // Eintrag von DB
    public Archiv(ResultSet rs) throws Exception {
        leseDaten(rs);
    }

    // Reihenfolge der DB-Felder: archivSpalten !!
// ---------------------------------------------------------
    private int leseDaten(ResultSet rs) throws Exception {
        // JDBC columns are 1-based, so reading starts at 1; after the eight fields the method
        // returns 9, the next unread index.
        int i = 1;
        gelesen = true;
        ausleihNr = rs.getInt(i++);
        typWerkNr = rs.getInt(i++);
        katalogNr = rs.getInt(i++);
        bestDatum = rs.getDate(i++);
        ausleihDatum = rs.getDate(i++);
        endDatum = rs.getDate(i++);
        name1 = rs.getString(i++);
        titel = rs.getString(i++);
        return i;
    }

    public static int getAnzArchivGesamt() throws Exception {
        // count always yields exactly one row, so 0 is returned only for an empty table.
        int lAnz = 0;

        String lSql01 = "select count(*) " +
                " from " + getTabName();

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {  // count gibt immer 1 Satz
            lAnz = rs.getInt(1);
        }

        rs.close();
        pSt01.close();

        return lAnz;
    }

    // wie oft wurde eine best. Art (Typ) von Werk ausgeliehen ?
    //
    public static int getAnzArchivGesamt(int pTypWerkNr) throws Exception {
        int lAnz = 0;

        // The work type is bound as a parameter; the column name comes from a constant.
        String lSql01 = "select count(*) " +
                " from " + getTabName() +
                " where " + tTypWerkNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pTypWerkNr);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {  // count gibt immer 1 Satz
            lAnz = rs.getInt(1);
        }

        rs.close();
        pSt01.close();

        return lAnz;
    }

    // wann muss eine best. Art (Typ) von Werk zurück gebaucht werden ?
    //
    public static Date getLastEndDatum(int pTypWerkNr) throws Exception {
        Date lEndDatum = null;

        // If no row has this work type, max yields SQL NULL and getDate returns null, so null is
        // returned rather than a date.
        String lSql01 = "select max(" + tEndDatum + ") " +
                " from " + getTabName() +
                " where " + tTypWerkNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pTypWerkNr);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {  // max gibt 1 Satz mit (eventuell nicht definiertem) Wert
            lEndDatum = rs.getDate(1);
        }

        rs.close();
        pSt01.close();

        return lEndDatum;
    }

    /**
     * Counts the loans of one specific item, identified by the pair of work type and catalogue
     * number; an item never lent gives 0.
     */
    public static int getAnzArchivWerk(int pTypWerkNr, int pKatalogNr) throws Exception {
        int lAnz = 0;

        String lSql01 = "select count(*) " +
                " from " + getTabName() +
                " where " + tTypWerkNr + " = ?"
                + " and " + tKatalogNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pTypWerkNr);
        pSt01.setInt(2, pKatalogNr);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {  // count gibt immer 1 Satz
            lAnz = rs.getInt(1);
        }
        rs.close();
        pSt01.close();
        return lAnz;
    }

    public static Archiv leseArchivMitAusleihNr(int pArchivNr) throws Exception {
        // Stays null when no row has this loan number; if several rows shared it, only the first
        // one is used.
        Archiv lArchiv = null;

        // Columns are selected in archivSpalten order so that the ResultSet constructor finds them
        // at positions 1 to 8.
        String lSql01 = "select " +
                getSpaltennamen(archivSpalten, Archiv.tabPfx + ".") +
                " from " + getTabName() + " " + Archiv.tabPfx + " where " +
                    Archiv.tAusleihNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pArchivNr);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {

            lArchiv = new Archiv(rs);
        }
        rs.close();
        pSt01.close();
        return lArchiv;
    }

    // lese alle Archiv-Einträge für ein Buch
    //
    public static ArrayList<Archiv> leseArchiv(int pTypWerkNr, int pKatalogNr) throws Exception {

        // An empty list, not null, is returned when no entry matches.
        ArrayList<Archiv> lListe = new ArrayList<>();

        String lSql01 = "select " +
                getSpaltennamen(archivSpalten, Archiv.tabPfx + ".") +
                " from " + getTabName() + " " + Archiv.tabPfx + " where " +
                Archiv.tTypWerkNr + " = ?" + " and " +
                Archiv.tKatalogNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pTypWerkNr);
        pSt01.setInt(2, pKatalogNr);

        ResultSet rs = pSt01.executeQuery();
        while (rs.next()) {
            Archiv lArchiv = new Archiv(rs);
            lListe.add(lArchiv);
        }
        rs.close();
        pSt01.close();
        return lListe;
    }

    // lese alle Archiv-Einträge für einen Typ von Werk, neueste Ausleihe zuerst
    //
    public static ArrayList<Archiv> leseArchivMitTypWerkNr(int pTypWerkNr) throws Exception {

        ArrayList<Archiv> lListe = new ArrayList<>();

        // Sorting by loan date descending puts the newest loan first; the order among rows with
        // equal dates is left to the database.
        String lSql01 = "select " +
                getSpaltennamen(archivSpalten, Archiv.tabPfx + ".") +
                " from " + getTabName() + " " + Archiv.tabPfx + " where " +
                Archiv.tTypWerkNr + " = ?" +
                " order by " + tAusleihDatum + " desc" ;

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        pSt01.setInt(1, pTypWerkNr);

        ResultSet rs = pSt01.executeQuery();
        while (rs.next()) {
            Archiv lArchiv = new Archiv(rs);
            lListe.add(lArchiv);
        }
        rs.close();
        pSt01.close();
        return lListe;
    }

// ---------------------------------------------------------
// geerbte Methoden
// ---------------------------------------------------------

    public static String getTabName() throws Exception {
        return tabName;
    }

    // ---------------------------------------------------------
    @Override
    protected void insertDB()
            throws
            Exception {

        // The rows for this loan number are selected only to obtain an updatable result set whose
        // insert row has its columns in archivSpalten order; the rows themselves are never read.
        String lSql01 = "select " + getSpaltennamen(archivSpalten, Archiv.tabPfx + ".") +
                " from " + getTabName() + " " + tabPfx + " where " +
                Archiv.tAusleihNr + " = " + ausleihNr;
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = pSt01.executeQuery();

        rs.moveToInsertRow();

        // Values are set by position, so this sequence must follow archivSpalten exactly, e.g.
        // index 4 is t_best_datum.
        int i = 1;
        rs.updateInt(i++, ausleihNr);
        rs.updateInt(i++, typWerkNr);
        rs.updateInt(i++, katalogNr);
        rs.updateDate(i++, bestDatum);
        rs.updateDate(i++, ausleihDatum);
        rs.updateDate(i++, endDatum);
        rs.updateString(i++, name1);
        rs.updateString(i++, titel);

        rs.insertRow();                // jetzt wirds in die DB geschrieben

        rs.close();
        pSt01.close();
    }

    @Override
    protected void updateDB()
            throws
            Exception {

        // Stored entries cannot be changed; they can only be inserted or deleted.
        throw new RenvotorException("kein Update");
    }

    @Override
    protected void deleteDB()
            throws
            Exception {
        // The inherited helper receives table, key column and key value, so exactly the rows with
        // this loan number are removed.
        super.deleteDB(getTabName(), tAusleihNr, ausleihNr);
    }

    /**
     * Same value as ausleihNr, the key used by leseArchivMitAusleihNr and deleteDB.
     */
    public int getArchivNr() {
        return ausleihNr;
    }  // Eintragsnummer für Archiv

    // ---------------------------------------------------------
    public static void deleteAll() throws Exception {
        // Removes every row of the table with no condition; the statement is logged at level 5
        // before it runs.
        String lDelete = "delete from " + getTabName();
        Bst.log(5, "sql: " + lDelete);
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lDelete);

        pSt01.executeUpdate();
        pSt01.close();
    }

    // ---------------------------------------------------------
// Getter & Setter
// ---------------------------------------------------------

    public int getTypWerkNr() {
        return typWerkNr;
    }

    public int getKatalogNr() {
        return katalogNr;
    }

    public void setKatalogNr(int pKatalogNr) {
        // Setters for the catalogue number and the two dates also mark the entry as changed.
        katalogNr = pKatalogNr;
        geaendert = true;
    }

    public Date getAusleihDatum() {
        return ausleihDatum;
    }

    public void setAusleihDatum(Date d) {
        ausleihDatum = d;
        geaendert = true;
    }

    public Date getEndDatum() {
        return endDatum;
    }

    public void setEndDatum(Date d) {
        endDatum = d;
        geaendert = true;
    }

    public String getName1(){return name1;}
    public void setName1(String s){name1 = s;}

    public String getTitel(){return titel;}
    public void setTitel(String s){
        // Titles longer than 400 characters are cut, so a 450-character title keeps its first 400;
        // null is stored as null.
        if (s != null && s.length() > 400) {
            titel = s.substring(0, 400);
        } else {
            titel = s;
        }
    }

    public String[] getItem() throws Exception {
        // Row order is name, title, catalogue number as text and the two dates formatted by
        // Bst.getDatumStr, e.g. katalogNr 17 becomes "17".
        String[] lItem = {
                name1, titel, "" + katalogNr,
                Bst.getDatumStr(ausleihDatum), Bst.getDatumStr(endDatum)
        };
        return lItem;
    }

}
