/*
 * Maps rows of a family table to Familie objects holding a number and a title. The table name is
 * tbl_familie plus the suffix from Bst.cTx.getAktLib().getTabSuffix(), evaluated on each call, so
 * the library active at call time decides which table is used. leseFamilie loads one entry by
 * number, getMaxFamNr reports the highest stored number, insertDB writes a new row with a
 * parameterised insert, and updateDB rewrites the title of an existing row through a locked,
 * updatable result set. The column order in famSpalten must match the positions used by leseDaten,
 * insertDB and updateDB.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Familie extends RenvotorDBTable {

//---- DB-Felder

    private int famNr;
    private String famTitel;

    // ---------------------------------------------------------
// statische Konstanten
// ---------------------------------------------------------


    private static String tabName = "tbl_familie";
    /**
     * The leading space lets the alias follow the table name directly; it also serves as the
     * column prefix.
     */
    private static final String tabPfx = " bf";
    private static final String tFamNr = "t_fam_nr";
    private static final String tFamTitel = "t_fam_titel";

    /**
     * The key comes first and the title second; updateDB relies on the key being column 1.
     */
    private static String[] famSpalten = {
            tFamNr, tFamTitel
    };


    // leerer Konstruktor
    public Familie() {
    }

    // Eintrag von der DB
    public Familie(ResultSet rs)
            throws Exception {
        leseDaten(rs);
    }

    // fülle einen Eintrag von DB
    // ---------------------------------------------------------
    private int leseDaten(ResultSet rs)
            throws Exception {
        // Columns are 1-based; after number and title the method returns 3, the next unread index.
        int i = 1;
        gelesen = true;

        famNr = rs.getInt(i++);
        famTitel = rs.getString(i++);

        return i;
    }

    // ---------------------------------------------------------
    public static Familie leseFamilie(int pFamNr)
            throws Exception {
        Familie lFam = null;
        // The table name is built inline the same way getTabName builds it, and the where clause
        // qualifies the key with the alias.
        String lSql01 =
                "select " + getSpaltennamen(famSpalten, Familie.tabPfx + ".") +
                        " from " + tabName + Bst.cTx.getAktLib().getTabSuffix() + " " + Familie.tabPfx + " where " +
                        Familie.tabPfx + "." +
                        Familie.tFamNr + " = ?";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

        pSt01.setInt(1, pFamNr);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {
            // Stays null when no family has this number.
            lFam = new Familie(rs);
        }

        rs.close();
        pSt01.close();

        return lFam;
    }


    // maximale Familiennummer
    // ---------------------------------------------------------
    public static int getMaxFamNr()
            throws Exception {
        int lFamNr = 0;
        // On an empty table max yields SQL NULL and getInt returns 0, so the result is 0 rather
        // than an error.
        String lSql01 =
                "select max(" + Familie.tFamNr + ") from " + getTabName();
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

        ResultSet rs = pSt01.executeQuery();
        if (rs.next()) {  // max gibt 1 Satz mit (eventuell nicht definiertem) Wert
            lFamNr = rs.getInt(1);
        }
        rs.close();
        pSt01.close();

        return lFamNr;
    }
// ---------------------------------------------------------
// geerbte Methoden
// ---------------------------------------------------------

    public static String getTabName() throws Exception {
        return tabName + Bst.cTx.getAktLib().getTabSuffix();
    }

    // ---------------------------------------------------------
    @Override
    protected void insertDB()
            throws
            Exception {
        // getInsertParams supplies one placeholder per column of famSpalten, and the values are
        // bound below in that same order.
        String lSql01 = "insert  into " + getTabName() + " (" +
                getSpaltennamen(famSpalten, "") + ") values (" +
                getInsertParams(famSpalten) + ")";
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);

        int i = 1;
        pSt01.setInt(i++, famNr);
        pSt01.setString(i++, famTitel);
        pSt01.executeUpdate();

        pSt01.close();
    }

    // ---------------------------------------------------------
    @Override
    protected void updateDB()
            throws
            Exception {
        // for update locks the selected row for the current transaction until the change is
        // written.
        String lSql01 = "select " + getSpaltennamen(famSpalten, "") + " from " + getTabName() +
                " where " + Familie.tFamNr + " = ?" +
                " for update ";

        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

        pSt01.setInt(1, famNr);

        // ScrollableResultSet
        ResultSet rs01 = pSt01.executeQuery();

        if (rs01.next()) {
            // entspricht famSpalten
            int i = 2;                           //  1. Spalte (i=1) ist der Schlüssel

            rs01.updateString(i++, famTitel);
            rs01.updateRow();
        } else {

            rs01.close();
            pSt01.close();
            // No row with this number exists, so there is nothing to update; the statement is
            // closed before the exception so it is not left open.
            throw new RenvotorException("kein Update?");
        }

        rs01.close();
        pSt01.close();

    }

    // ---------------------------------------------------------
    @Override
    protected void deleteDB()
            throws
            Exception {
        // Delegates to the parameterless inherited deleteDB; unlike Archiv, no table or key is
        // passed.
        super.deleteDB();
    }

    // ---------------------------------------------------------
    public static void deleteAll()
            throws
            Exception {

        // Deletes every row of the table belonging to the currently active library only.
        String lDelete = "delete from " + getTabName();
        Bst.log(5, "sql: " + lDelete);
        PreparedStatement pSt01 = RenvotorDB.prepareStatement(lDelete);

        pSt01.executeUpdate();
        pSt01.close();
    }

    // ---------------------------------------------------------
// Getter & Setter
// ---------------------------------------------------------

    public int getFamNr() {
        return famNr;
    }

    public void setFamNr(int pFamNr) {
        // Both setters mark the entry as changed, including a change of the key number.
        famNr = pFamNr;
        geaendert = true;
    }

    public String getFamTitel() {
        return famTitel;
    }

    public void setFamTitel(String s) {
        famTitel = s;
        geaendert = true;
    }

}
