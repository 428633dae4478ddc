/*
 * Holds one order row of tbl_profil_bestellung and moves it between JDBC and Java by column
 * position, following bestSpalten. The static methods list the orders of one profile list in one
 * of two sort orders and count how often a work is ordered. Instances are inserted and deleted but
 * never updated. getItem flattens one order into the nine text cells of a table row. Dates arrive
 * as dd.MM.yyyy strings and become SQL dates through parseDatum.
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

/**
 * Eine Bestellung in einer Profil-Liste des Servers (Kopie in tbl_profil_bestellung). Eine Zeile
 * ist durch Werkart, Profil-Liste und Katalognummer bestimmt; lokal eingetragene Bestellungen
 * haben die Bestell-Nr 0.
 */
public class ProfilBestellung extends RenvotorDBTable {

    private int typWerkNr;
    private int profLiNr;
    private int katalogNr;
    private int bestNr;
    private Date bestDatum;
    private int famNr;
    private int famFolgeNr;
    private String zusatz;
    private String status;
    private int statusNr;
    private int prioNr;
    private Date ausleihDatum;
    private Date mahnDatum;
    private String name1;
    private String titel;
    private int spielzeit;
    private int anzBand;

    private static String tabName = "tbl_profil_bestellung";
    private static final String tabPfx = " pb";

    /**
     * Column names used in several SQL strings are kept as constants; the rest appear only in
     * bestSpalten.
     */
    private static final String tTypWerkNr = "t_typ_werk_nr";
    private static final String tProfLiNr = "t_profli_nr";
    private static final String tKatalogNr = "t_katalog_nr";
    private static final String tBestDatum = "t_best_datum";
    private static final String tStatusNr = "t_best_status_nr";
    private static final String tName1 = "t_name1";
    private static final String tTitel = "t_titel";

    /**
     * leseDaten and insertDB address columns by position in this order.
     */
    private static String[] bestSpalten = {
            tTypWerkNr, tProfLiNr, tKatalogNr, "t_best_nr", tBestDatum, "t_fam_nr", "t_fam_folge_nr",
            "t_best_zusatz", "t_best_status", tStatusNr, "t_best_prio_nr", "t_ausleih_datum",
            "t_mahn_datum", tName1, tTitel, "t_spielzeit", "t_anz_band"
    };

    // Sortierung der Liste:
    public static final int sortNameTitel = 2;

    /**
     * Neue Bestellung; das Datum kommt als "dd.MM.yyyy" (null oder leer: kein Datum).
     */
    public ProfilBestellung(int pTypWerkNr, int pProfLiNr, int pKatalogNr, int pBestNr, String pBestDatum)
            throws Exception {
        // Sets only the three key fields, the order number and the date; every other field stays 0
        // or null until its setter runs.
        typWerkNr = pTypWerkNr;
        profLiNr = pProfLiNr;
        katalogNr = pKatalogNr;
        bestNr = pBestNr;
        // An unparsable date lets the parser's exception leave the constructor, so no object is
        // created.
        bestDatum = parseDatum(pBestDatum);
        geaendert = true;
    }

    /**
     * Builds an order from the current result row, whose columns must follow bestSpalten.
     */
    public ProfilBestellung(ResultSet rs) throws Exception {
        leseDaten(rs);
    }

    /**
     * Returns 18, the index after the seventeen columns.
     */
    private int leseDaten(ResultSet rs) throws Exception {
        int i = 1;
        gelesen = true;
        typWerkNr = rs.getInt(i++);
        profLiNr = rs.getInt(i++);
        katalogNr = rs.getInt(i++);
        bestNr = rs.getInt(i++);
        // A SQL NULL date stays null; a NULL integer column is read as 0.
        bestDatum = rs.getDate(i++);
        famNr = rs.getInt(i++);
        famFolgeNr = rs.getInt(i++);
        zusatz = rs.getString(i++);
        status = rs.getString(i++);
        statusNr = rs.getInt(i++);
        prioNr = rs.getInt(i++);
        ausleihDatum = rs.getDate(i++);
        mahnDatum = rs.getDate(i++);
        name1 = rs.getString(i++);
        titel = rs.getString(i++);
        spielzeit = rs.getInt(i++);
        anzBand = rs.getInt(i++);
        return i;
    }

    /**
     * Both null and the empty string mean no date; any other text must match the pattern of
     * Bst.df_ttmmjjjj.
     */
    private static Date parseDatum(String pDatum) throws Exception {
        if (pDatum == null || pDatum.length() == 0) {
            return null;
        }
        // The parsed java.util.Date becomes a java.sql.Date with the same milliseconds.
        return new Date(Bst.df_ttmmjjjj.parse(pDatum).getTime());
    }

    /**
     * Die Bestellungen einer Profil-Liste; pSortTyp 2 nach Name und Titel, sonst nach Status und
     * Bestelldatum.
     */
    public static ArrayList leseBestellungenInProfLi(int pTypWerkNr, int pProfLiNr, int pSortTyp) throws Exception {
        ArrayList lListe = new ArrayList();
        // A pSortTyp of 2 gives order by pb.t_name1, pb.t_titel; any other value, for example 1 or
        // 0, falls back to status number and then order date.
        String lOrder = (pSortTyp == sortNameTitel)
                ? tabPfx + "." + tName1 + ", " + tabPfx + "." + tTitel
                : tabPfx + "." + tStatusNr + ", " + tabPfx + "." + tBestDatum;
        String lSql01 = "select " + getSpaltennamen(bestSpalten, tabPfx + ".") +
                " from " + tabName + " " + tabPfx +
                " where " + tabPfx + "." + tTypWerkNr + " = ?" +
                " and " + tabPfx + "." + tProfLiNr + " = ?" +
                " order by " + lOrder;
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pSt01.setInt(1, pTypWerkNr);
        pSt01.setInt(2, pProfLiNr);
        ResultSet rs = pSt01.executeQuery();
        while (rs.next()) {
            lListe.add(new ProfilBestellung(rs));
        }
        rs.close();
        pSt01.close();
        return lListe;
    }

    /**
     * Wie oft ein Werk in allen Profil-Listen seiner Werkart bestellt ist.
     */
    public static int getAnzBestWerk(int pTypWerkNr, int pKatalogNr) throws Exception {
        int lAnz = 0;
        // Counts over every profile list, because only type and catalogue number are filtered; the
        // table name is used here without the alias.
        String lSql01 = "select count(*) from " + tabName +
                " where " + tTypWerkNr + " = ? and " + tKatalogNr + " = ?";
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);
        pSt01.setInt(1, pTypWerkNr);
        pSt01.setInt(2, pKatalogNr);
        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {
            lAnz = rs.getInt(1);
        }
        rs.close();
        pSt01.close();
        return lAnz;
    }

    @Override
    protected void insertDB() throws Exception {
        // Binds all seventeen columns in bestSpalten order; a column added to that list needs its
        // value here at the same position.
        String lSql01 = "insert  into " + tabName + " (" + getSpaltennamen(bestSpalten, "") +
                ") values (" + getInsertParams(bestSpalten) + ")";
        PreparedStatement pSt = RenvotorDB.prepareStatement(lSql01);
        int i = 1;
        pSt.setInt(i++, typWerkNr);
        pSt.setInt(i++, profLiNr);
        pSt.setInt(i++, katalogNr);
        pSt.setInt(i++, bestNr);
        pSt.setDate(i++, bestDatum);
        pSt.setInt(i++, famNr);
        pSt.setInt(i++, famFolgeNr);
        pSt.setString(i++, zusatz);
        pSt.setString(i++, status);
        pSt.setInt(i++, statusNr);
        pSt.setInt(i++, prioNr);
        pSt.setDate(i++, ausleihDatum);
        pSt.setDate(i++, mahnDatum);
        pSt.setString(i++, name1);
        pSt.setString(i++, titel);
        pSt.setInt(i++, spielzeit);
        pSt.setInt(i++, anzBand);
        pSt.executeUpdate();
        pSt.close();
    }

    /**
     * Bestellungen werden nur eingefügt und gelöscht, nie geändert.
     */
    @Override
    protected void updateDB() throws Exception {
        throw new RenvotorException("kein Update");
    }

    @Override
    protected void deleteDB() throws Exception {
        // The order number and date are not part of the match, so every row with the same type,
        // profile list and catalogue number is removed; the affected row count is not checked.
        String lSql01 = "delete from " + tabName + " where " + tTypWerkNr + " = ? and " +
                tProfLiNr + " = ? and " + tKatalogNr + " = ?";
        PreparedStatement pSt = RenvotorDB.prepareStatement(lSql01);
        pSt.setInt(1, typWerkNr);
        pSt.setInt(2, profLiNr);
        pSt.setInt(3, katalogNr);
        pSt.executeUpdate();
        pSt.close();
    }

    /**
     * Werte für die Tabelle: Name, Titel, Familie, Status, Nr., Prio, Bestellt, Ausleihe, Bemerkung.
     */
    public String[] getItem() throws Exception {
        // A famNr of 0 stands for no family and gives an empty cell; famNr 12 with famFolgeNr 3
        // gives "12/3".
        String lFamilie = (famNr == 0) ? "" : famNr + "/" + famFolgeNr;
        // The nine cells must stay in the order of the column list above; the catalogue number
        // fills the Nr. column, and null texts become empty strings.
        String[] lItem = {
                getTextNotNull(name1), getTextNotNull(titel), lFamilie, getTextNotNull(status),
                "" + katalogNr, "" + prioNr, Bst.getDatumStr(bestDatum), Bst.getDatumStr(ausleihDatum),
                getTextNotNull(zusatz)
        };
        return lItem;
    }

    /**
     * Keeps table cells from showing the text null.
     */
    private static String getTextNotNull(String s) {
        return (s == null) ? "" : s;
    }

    public int getTypWerkNr() {
        return typWerkNr;
    }

    public int getProfLiNr() {
        return profLiNr;
    }

    public int getKatalogNr() {
        return katalogNr;
    }

    public int getBestNr() {
        return bestNr;
    }

    public int getStatusNr() {
        return statusNr;
    }

    /**
     * Like every setter, it raises geaendert; updateDB throws for this class, so changed values
     * are written only by insertDB.
     */
    public void setStatusNr(int pStatusNr) {
        statusNr = pStatusNr;
        geaendert = true;
    }

    public int getPrioNr() {
        return prioNr;
    }

    public void setPrioNr(int pPrioNr) {
        prioNr = pPrioNr;
        geaendert = true;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String s) {
        name1 = s;
        geaendert = true;
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String s) {
        titel = s;
        geaendert = true;
    }

    public void setFamNr(int pFamNr) {
        famNr = pFamNr;
        geaendert = true;
    }

    public void setFamFolgeNr(int pFamFolgeNr) {
        famFolgeNr = pFamFolgeNr;
        geaendert = true;
    }

    public void setZusatz(String s) {
        zusatz = s;
        geaendert = true;
    }

    public void setStatus(String s) {
        status = s;
        geaendert = true;
    }

    /**
     * Uses the same dd.MM.yyyy parsing as the constructor; null or empty clears the date.
     */
    public void setAusleihDatum(String pDatum) throws Exception {
        ausleihDatum = parseDatum(pDatum);
        geaendert = true;
    }

    public void setMahnDatum(String pDatum) throws Exception {
        // Follows the same rules as setAusleihDatum.
        mahnDatum = parseDatum(pDatum);
        geaendert = true;
    }

    public void setSpielzeit(int pSpielzeit) {
        spielzeit = pSpielzeit;
        geaendert = true;
    }

    public void setAnzBand(int pAnzBand) {
        anzBand = pAnzBand;
        geaendert = true;
    }
}
