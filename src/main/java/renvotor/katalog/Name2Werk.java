/*
 * Holds one name row of a work and reads or inserts it in a library's name table, whose name is
 * tbl_name2werk plus that library's suffix. The one-argument lese method, getAnzNamen and insertDB
 * take the current library from Bst.cTx, while the two-argument lese method accepts any suffix.
 * Rows are only inserted; updateDB throws.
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
 * Ein Name (Autor, Übersetzer, ...) eines Werks. Folge-Nr 1 ist der Hauptname. Die Tabelle trägt
 * die Endung der aktuellen Bibliothek.
 */
public class Name2Werk extends RenvotorDBTable {

    private int katalogNr;
    private int folgeNr;
    private String name;
    private String funktion;

    private static String tabName = "tbl_name2werk";
    private static final String tabPfx = " nw";

    private static final String tKatalogNr = "t_katalog_nr";
    private static final String tFolgeNr = "t_folge_nr";
    private static final String tName = "t_name";
    private static final String tFunktion = "t_funktion";

    /**
     * leseDaten and insertDB read and bind columns by position in this order.
     */
    private static String[] n2wSpalten = {
            tKatalogNr, tFolgeNr, tName, tFunktion
    };

    /**
     * Creates an empty name that the setters fill, marking it changed.
     */
    public Name2Werk() {
    }

    public Name2Werk(ResultSet rs) throws Exception {
        leseDaten(rs);
    }

    /**
     * Returns 5, the index after the four columns.
     */
    private int leseDaten(ResultSet rs) throws Exception {
        int i = 1;
        gelesen = true;
        katalogNr = rs.getInt(i++);
        folgeNr = rs.getInt(i++);
        name = rs.getString(i++);
        funktion = rs.getString(i++);
        return i;
    }

    /**
     * Die Namen eines Werks der aktuellen Bibliothek, nach Folge-Nr sortiert.
     */
    public static ArrayList leseAlleN2W(int pKatalogNr) throws Exception {
        // Delegates with the suffix of the current library, so the library active in Bst.cTx
        // decides which table is read.
        return leseAlleN2W(pKatalogNr, Bst.cTx.getAktLib().getTabSuffix());
    }

    public static ArrayList leseAlleN2W(int pKatalogNr, String pTabSuffix) throws Exception {
        ArrayList lListe = new ArrayList();
        // The suffix is joined into the SQL text as it is, not bound, so it must be a valid
        // table-name ending; only the catalogue number is a parameter. Rows come back ordered by
        // folge number.
        String lSql01 = "select " + getSpaltennamen(n2wSpalten, tabPfx + ".") +
                " from " + tabName + pTabSuffix + " " + tabPfx +
                " where " + tabPfx + "." + tKatalogNr + " = ?" +
                " order by " + tabPfx + "." + tFolgeNr;

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        pSt01.setInt(1, pKatalogNr);
        ResultSet rs = pSt01.executeQuery();
        while (rs.next()) {
            lListe.add(new Name2Werk(rs));
        }
        rs.close();
        pSt01.close();
        return lListe;
    }

    public static int getAnzNamen() throws Exception {
        int lAnz = 0;
        // Counts every row of the current library's table, not the names of one work; an empty
        // table gives 0.
        String lSql01 = "select count(*) from " + getTabName();
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);
        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {
            lAnz = rs.getInt(1);
        }
        rs.close();
        pSt01.close();
        return lAnz;
    }

    public static String getTabName() throws Exception {
        // Depends on Bst.cTx having a current library; the result changes when that library
        // switches.
        return tabName + Bst.cTx.getAktLib().getTabSuffix();
    }

    @Override
    protected void insertDB() throws Exception {
        // Always inserts into the current library's table; there is no suffix argument here.
        String lSql01 = "insert  into " + getTabName() + " (" +
                getSpaltennamen(n2wSpalten, "") + ") values (" +
                getInsertParams(n2wSpalten) + ")";
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);
        int i = 1;
        pSt01.setInt(i++, katalogNr);
        pSt01.setInt(i++, folgeNr);
        pSt01.setString(i++, name);
        pSt01.setString(i++, funktion);
        pSt01.executeUpdate();
        pSt01.close();
    }

    /**
     * Namen werden nur eingefügt, nie geändert.
     */
    @Override
    protected void updateDB() throws Exception {
        throw new RenvotorException("kein Update");
    }

    public int getKatalogNr() {
        return katalogNr;
    }

    public void setKatalogNr(int pKatalogNr) {
        katalogNr = pKatalogNr;
        geaendert = true;
    }

    public void setFolgeNr(int pFolgeNr) {
        folgeNr = pFolgeNr;
        geaendert = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
        geaendert = true;
    }

    public String getFunktion() {
        return funktion;
    }

    public void setFunktion(String s) {
        funktion = s;
        geaendert = true;
    }
}
