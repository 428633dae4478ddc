package renvotor.tools.db;

import renvotor.Bst;
import renvotor.tools.RenvotorException;

import java.sql.PreparedStatement;

/**
 * Basis der Zeilen-Klassen: merkt sich, ob eine Zeile aus der DB gelesen, geändert oder zum
 * Löschen markiert ist, und schreibt sie mit speichernDB() passend zurück.
 */
public abstract class RenvotorDBTable {

  protected boolean gelesen = false;
  protected boolean geaendert = false;
  protected boolean geloescht = false;

  public void delete() {

    geloescht = true;
  }

  /**
   * Gelöscht und gelesen: deleteDB(); geändert und gelesen: updateDB(); geändert und neu:
   * insertDB(); sonst nichts.
   */
  public void speichernDB() throws Exception {

    if (geloescht) {
      if (gelesen) {
        deleteDB();
        gelesen = false;
      }
    } else if (geaendert) {
      if (gelesen) {
        updateDB();
      } else {
        insertDB();
        gelesen = true;
      }
    }
    geaendert = false;
  }

  public boolean istGeaendert() {

    return geaendert;
  }

  protected abstract void insertDB() throws Exception;

  protected abstract void updateDB() throws Exception;

  protected void deleteDB() throws Exception {

    throw new RenvotorException("kein Delete");
  }

  protected void deleteDB(String pTab, String pSpalte, int pWert) throws Exception {

    String lSql = "delete from " + pTab + " where " + pSpalte + " = ?";
    Bst.log(5, "sql: " + lSql);
    PreparedStatement pSt = RenvotorDB.prepareStatement(lSql);
    pSt.setInt(1, pWert);
    pSt.executeUpdate();
    pSt.close();
  }

  protected void deleteDB(String pTab, String pSpalte1, int pWert1, String pSpalte2, int pWert2) throws Exception {

    String lSql = "delete from " + pTab + " where " + pSpalte1 + " = ? and " + pSpalte2 + " = ?";
    Bst.log(5, "sql: " + lSql);
    PreparedStatement pSt = RenvotorDB.prepareStatement(lSql);
    pSt.setInt(1, pWert1);
    pSt.setInt(2, pWert2);
    pSt.executeUpdate();
    pSt.close();
  }

  /**
   * Spaltenliste für select und insert: "p.a, p.b, ..." (pPrefix darf leer sein).
   */
  protected static String getSpaltennamen(String[] pSpalten, String pPrefix) {

    StringBuilder lSb = new StringBuilder();
    for (int i = 0; i < pSpalten.length; i++) {
      if (i > 0) {
        lSb.append(", ");
      }
      lSb.append(pPrefix).append(pSpalten[i]);
    }
    return lSb.toString();
  }

  /**
   * Ein Parameter "?" je Spalte: "?, ?, ...".
   */
  protected static String getInsertParams(String[] pSpalten) {

    StringBuilder lSb = new StringBuilder();
    for (int i = 0; i < pSpalten.length; i++) {
      lSb.append(i > 0 ? ", ?" : "?");
    }
    return lSb.toString();
  }
}
