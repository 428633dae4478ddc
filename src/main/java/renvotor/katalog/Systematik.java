/*
 * Maps one row of a per-library classification table to an object holding a number and a name, and
 * supplies static helpers that query that table. leseSystematik reads single rows by number,
 * leseMaps turns the whole table into a pair of lookup maps, and getMaxSystematikNr and deleteAll
 * work on the table as a whole. All SQL is built from the shared column array, so the column order
 * there fixes both the read order and the bind order. Table names come from getTabName, so every
 * query targets the table of the currently active library.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.TreeMap;

public class Systematik extends RenvotorDBTable
{
  private int    systematikNr;
  private String systematikName;

  private static String tabName        = "tbl_systematik";
  private static final String tabPfx          = " bs";

  private static final String tSystematikNr             = "t_systematik_nr";
  private static final String tSystematikName             = "t_systematik_name";
   
  /**
   * The order here drives the SELECT and INSERT column lists, and leseDaten and insertDB read and
   * bind by position in this same order, so adding or reordering a column means changing all three
   * together.
   */
  private static String systematikSpalten[]  = { tSystematikNr,
                                       tSystematikName
                                       };

  public Systematik()
  {
  }
  
  public Systematik(ResultSet rs) throws Exception
  {
    leseDaten(rs);
  }
  
  /**
   * Reads the current row starting at column 1 and returns the next unread column index, which is
   * 3 after both fields. The inherited gelesen flag marks the object as loaded from the database.
   */
  private int leseDaten(ResultSet rs) throws Exception
  { int i=1;
    gelesen        = true;
    systematikNr   = rs.getInt(i++);
    systematikName = rs.getString(i++);
    return i;
  } // leseDaten
  
  /**
   * Returns null when no row has the given number, and only the first matching row is used.
   */
  public static Systematik leseSystematik(int pSystematikNr) throws Exception
  { // nur 1 lesen

    Systematik lSys = null;
    
    String lSql01 = "select " +
                    getSpaltennamen(systematikSpalten, tabPfx + ".") +
                    " from " + getTabName() + " " + tabPfx +
                    " where " + tabPfx + "." + tSystematikNr + " = ?";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_SENSITIVE,
                                                         ResultSet.CONCUR_UPDATABLE);
    pSt01.setInt(1, pSystematikNr);
    ResultSet rs = pSt01.executeQuery();
    if(rs.next()) lSys = new Systematik(rs);
    rs.close();
    pSt01.close();
    return lSys;
  } // leseSystematik
  
  /**
   * On an empty table SQL max yields NULL, which getInt turns into 0, so callers get 0 rather than
   * an error.
   */
  public static int getMaxSystematikNr() throws Exception
  {
    int lSystematikNr = 0;
    
    String lSql01 = "select max(" + tSystematikNr + ") from " + getTabName();
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_SENSITIVE,
                                                        ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = pSt01.executeQuery();
    if(rs.next()) lSystematikNr = rs.getInt(1);
    rs.close();
    pSt01.close();
    return lSystematikNr;
  } // getMaxSystematikNr
  
  
  /**
   * Returns two maps: index 0 maps number to name, and index 1 maps name to number. Both start
   * with the entry -1 for all categories, and its leading space sorts it ahead of names starting
   * with letters in the name map. If two rows share a name, the row read later wins in the name
   * map.
   */
  public static TreeMap[] leseMaps() throws Exception
  { // Systematikliste als Maps aus der DB-Systematiktabelle bilden
    TreeMap lMapKey  = new TreeMap();
    TreeMap lMapName = new TreeMap();
    
   
    // Neu aufbauen
    lMapKey.put(new Integer(-1), " Alle Kategorien");
    lMapName.put(" Alle Kategorien", new Integer(-1));
    
 
    String lSql01 = "select " +
                     getSpaltennamen(systematikSpalten, tabPfx + ".") +
                     " from " + getTabName() + " " + tabPfx;
    
    // Liste aus DB holen

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_SENSITIVE,
                               ResultSet.CONCUR_UPDATABLE);
    try {
      ResultSet rs = pSt01.executeQuery();
      while(rs.next())
      { Systematik lSys = new Systematik(rs);
        Integer lSystematikNr = new Integer(lSys.getSystematikNr());
        lMapKey.put(lSystematikNr, lSys.getSystematikName());
        lMapName.put(lSys.getSystematikName(), lSystematikNr);
      } // while
      rs.close();
    } finally {
      pSt01.close();
    }

    TreeMap[] lMap = new TreeMap[2]; 
    lMap[0] = lMapKey;
    lMap[1] = lMapName;

    return lMap;
  } // leseMaps
  
  /**
   * Appends the suffix of the current library to the base name, so one class serves a separate
   * table per library. The suffix is fetched on every call, so switching the library redirects
   * later queries.
   */
  public static String getTabName() throws Exception
  {
    return (tabName + Bst.cTx.getAktLib().getTabSuffix());
  } // getTabName

  protected void insertDB() throws Exception
  { String lSql01 = "insert  into " + getTabName() + " (" +
                     getSpaltennamen(systematikSpalten, "") +
                     ") " +
                     "values (" +
                     getInsertParams(systematikSpalten) + ")";

    // Values are bound in the order of systematikSpalten, number first and then name.
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);
    int i=1;
    pSt01.setInt(i++, systematikNr);
    pSt01.setString(i++, systematikName);
    try {
      pSt01.executeUpdate();
    } finally {
      pSt01.close();
    }
  } // insertDB

  protected void updateDB() throws Exception
  { throw new RenvotorException("kein Update");
  } // updateDB
  
  protected void deleteDB() throws Exception
  { super.deleteDB();
  }
  
  /**
   * Removes every row, but only from the current library's table, because the name comes from
   * getTabName.
   */
  public static void deleteAll() throws Exception
  {
    // alle Systematik-Eintraege loeschen
    
    String lDelete = "delete from " + getTabName();
    Bst.log(5, "sql: " + lDelete);
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lDelete);
    pSt01.executeUpdate();
    pSt01.close();
  } // deleteAll
  
  public int  getSystematikNr()
  {
    return systematikNr;
  }

  public void setSystematikNr(int pSystematikNr)
  {
    this.systematikNr = pSystematikNr;
    // The inherited geaendert flag is set even when the new value equals the old one.
    geaendert = true;
  } // setSystematikNr

  public String  getSystematikName()
  {
    return systematikName;
  }

  public void setSystematikName(String pSystematikName)
  {
    this.systematikName = pSystematikName;
    geaendert = true;
  } // setSystematikName



} // class Systematik
