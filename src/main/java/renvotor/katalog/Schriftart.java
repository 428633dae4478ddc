package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.TreeMap;

public class Schriftart extends RenvotorDBTable
{
  private int    schriftartNr;
  private String schriftartName;

  private static String tabName        = "tbl_schriftart";
  private static final String tabPfx          = " bsa";

  private static final String tSchriftartNr             = "t_schriftart_nr";
  private static final String tSchriftartName             = "t_schriftart_name";
   
  private static String schriftartSpalten[]  = { tSchriftartNr,
                                       tSchriftartName
                                       };

  public Schriftart()
  {
  }
  
  public Schriftart(ResultSet rs) throws Exception
  {
    leseDaten(rs);
  }
  
  /**
   * Reads columns by position, in the order of schriftartSpalten. Returns the next unread column
   * index, e.g. 3 after the two columns, so more columns can follow.
   */
  private int leseDaten(ResultSet rs) throws Exception
  { int i=1;
    gelesen        = true;
    schriftartNr   = rs.getInt(i++);
    schriftartName = rs.getString(i++);
    return i;
  } // leseDaten
  
  public static int getMaxSchriftartNr() throws Exception
  {
    int lSchriftartNr = 0;
    
    String lSql01 = "select max(" + tSchriftartNr + ") from " + getTabName();
    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_SENSITIVE,
                                                        ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = pSt01.executeQuery();
    // On an empty table max() yields SQL NULL, which getInt returns as 0, so callers get 0 rather
    // than an error.
    if(rs.next()) lSchriftartNr = rs.getInt(1);
    rs.close();
    pSt01.close();
    return lSchriftartNr;
  } // getMaxSchriftartNr
  
  
  /**
   * Returns two maps built from the same rows. Index 0 maps number to name and index 1 maps name
   * to number. Both start with the entry -1 / " Alle Schriftarten", whose leading space sorts it
   * before ordinary names and whose -1 sorts it before non-negative numbers. A row with a
   * duplicate name overwrites the earlier one in the name map, so the two maps can differ in size.
   */
  public static TreeMap[] leseMaps() throws Exception
  { // Schriftartliste als Maps aus der DB-Schriftarttabelle bilden
    TreeMap lMapKey  = new TreeMap();
    TreeMap lMapName = new TreeMap();
    
   
    // Neu aufbauen
    lMapKey.put(new Integer(-1), " Alle Schriftarten");
    lMapName.put(" Alle Schriftarten", new Integer(-1));
    
 
    String lSql01 = "select " +
                     getSpaltennamen(schriftartSpalten, tabPfx + ".") +
                     " from " + getTabName() + " " + tabPfx;
    
    // Liste aus DB holen

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_SENSITIVE,
                               ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = pSt01.executeQuery();
    while(rs.next())
    { Schriftart lSys = new Schriftart(rs);
      Integer lSchriftartNr = new Integer(lSys.getSchriftartNr());
      lMapKey.put(lSchriftartNr, lSys.getSchriftartName());
      lMapName.put(lSys.getSchriftartName(), lSchriftartNr);
    } // while
    rs.close();
    pSt01.close();

    TreeMap[] lMap = new TreeMap[2]; 
    lMap[0] = lMapKey;
    lMap[1] = lMapName;

    return lMap;
  } // leseMaps
  
  /**
   * The table name depends on the current library's suffix, so every query reads the table of the
   * library active at call time.
   */
  public static String getTabName() throws Exception
  {
    return (tabName + Bst.cTx.getAktLib().getTabSuffix());
  } // getTabName

  protected void insertDB() throws Exception
  { String lSql01 = "insert  into " + getTabName() + " (" +
                     getSpaltennamen(schriftartSpalten, "") +
                     ") " +
                     "values (" +
                     getInsertParams(schriftartSpalten) + ")";

    PreparedStatement pSt01 = RenvotorDB.prepareStatement(lSql01);
    int i=1;
    // The parameter order must match schriftartSpalten, as used to build the column list.
    pSt01.setInt(i++, schriftartNr);
    pSt01.setString(i++, schriftartName);
    pSt01.executeUpdate();
    pSt01.close();
  } // insertDB

  /**
   * Rows are never updated in place. Every call throws.
   */
  protected void updateDB() throws Exception
  { throw new RenvotorException("kein Update");
  } // updateDB
  
  public int  getSchriftartNr()
  {
    return schriftartNr;
  }

  public void setSchriftartNr(int pSchriftartNr)
  {
    this.schriftartNr = pSchriftartNr;
    // Marks the object as changed; setSchriftartName does the same.
    geaendert = true;
  } // setSchriftartNr

  public String  getSchriftartName()
  {
    return schriftartName;
  }

  public void setSchriftartName(String pSchriftartName)
  {
    this.schriftartName = pSchriftartName;
    geaendert = true;
  } // setSchriftartName



} // class Schriftart
