/*
 * Drives catalogue handling through the menu mask of one started program: loading a catalogue from
 * an archive and searching it, the info dialog, switching media types, unloading and reloading.
 * The tests run in the order given by `@Order` and rely on each other's state; for example, test 2
 * reads the catalogue loaded in test 1, and test 4 expects the braille catalogue loaded in test 3.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.MenuBild;
import renvotor.katalog.Lib;
import renvotor.katalog.Werk;
import renvotor.tools.SuchContext;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;

/** Load a catalogue, catalogue info, switch media type, unload a catalogue. */
@TestMethodOrder(OrderAnnotation.class)
class KatalogTest {

  /**
   * One context shared by all ordered tests.
   */
  private static RenvotorContext cTx;

  @BeforeAll
  static void start() throws Throwable {
    cTx = Programm.starte();
    Programm.antworte(SWT.NO);
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    // Precondition: the first library starts without a loaded catalogue.
    assertFalse(Lib.leseLib(1).istGeladen());
  }

  private static MenuBild menu() throws Exception {
    return (MenuBild) Programm.maske();
  }

  /**
   * Searches the current media type through the number search field and returns the hit count
   * without going through the mask.
   */
  private static int suche(String pBegriff) throws Exception {
    SuchContext lSC = new SuchContext(cTx.getAktTypWerkNr(), 1);
    lSC.setSuchbegriffNr(pBegriff);
    Werk.leseWerk(lSC);
    return lSC.getAnzTreffer();
  }

  @Test
  @Order(1)
  void katalogAusZipLadenUndDarinSuchen() throws Throwable {
    menu().neueWerkeLadenFkt();
    // Fetching new works without a loaded catalogue ends in this message.
    assertEquals("Es ist kein Renvotor-Katalog geladen.", Programm.letzterDialog());
    Programm.antworte(0, SWT.YES, SWT.OK, SWT.NO);
    menu().katalogLadenFkt();
    assertTrue(Programm.dialoge.contains("Katalog geladen: dzb"));
    Lib lDzb = Lib.leseLib(1);
    assertTrue(lDzb.istGeladen());
    assertFalse(Lib.leseLib(2).istGeladen());
    assertEquals("Hörbuchkatalog 2026", lDzb.getLibKatalogTitel());
    assertEquals("15.11.2026", Bst.getDatumStr(lDzb.getLibNachtragDatum()));
    assertEquals(3, suche("Mann"));
    // The lower-case term still finds a hit.
    assertEquals(1, suche("lübecker"));
    assertEquals(1, suche("1004"));
    assertEquals(3, suche("100001"));

    // Clears the category of work 1004 in the library's own work table; the search must still find
    // it afterwards.
    try (java.sql.PreparedStatement lOhneKategorie = Bst.conn.prepareStatement(
        "update tbl_werk" + lDzb.getTabSuffix() + " set t_systematik_name = null where t_katalog_nr = ?")) {
      lOhneKategorie.setInt(1, 1004);
      lOhneKategorie.executeUpdate();
    }
    assertEquals(1, suche("1004"));
  }

  @Test
  @Order(2)
  void aktuellesZeigtTitelDatumUndZahlen() throws Throwable {
    menu().aktuellesFkt();
    String lInfo = Programm.dialoge.get(Programm.dialoge.size() - 1);
    // The info dialog is the last message shown.
    assertTrue(lInfo.contains("Hörbuchkatalog 2026 Datum 01.11.2026"), lInfo);
    assertTrue(lInfo.contains("Nachtrag bis: 15.11.2026"), lInfo);
    assertTrue(lInfo.contains("Anzahl Titel: 12\nAnzahl Namen: 13"), lInfo);
  }

  @Test
  @Order(3)
  void wechselZuBrailleUndFilm() throws Throwable {
    // Braille is media type 2 with library `"bhb"`, whose catalogue is still empty here.
    menu().wechselnZuBrailleFkt();
    assertEquals(2, cTx.getAktTypWerkNr());
    assertEquals("bhb", cTx.getAktLib().getLibKurzID());
    menu().aktuellesFkt();
    assertTrue(Programm.dialoge.get(Programm.dialoge.size() - 1).contains("Anzahl Titel: 0"));

    Programm.antworte(0, SWT.YES, SWT.OK, SWT.NO);
    menu().katalogLadenFkt();
    assertEquals(3, suche("Potter"));
    // After switching through film back to media type 1, the first catalogue is still searchable.
    menu().wechselnZuFilmFkt();
    assertEquals(3, cTx.getAktTypWerkNr());
    menu().wechselnZuDaisyFkt();
    assertEquals(1, cTx.getAktTypWerkNr());
    assertEquals(3, suche("Mann"));
  }

  @Test
  @Order(4)
  void katalogEntladenUndWiederLaden() throws Throwable {
    Programm.antworte(0, SWT.YES, SWT.OK, SWT.NO);
    // Unloading one library leaves the other loaded.
    menu().katalogEntladenFkt();
    assertTrue(Programm.dialoge.contains("Katalog entladen: dzb"));
    assertFalse(Lib.leseLib(1).istGeladen());
    assertTrue(Lib.leseLib(2).istGeladen());

    Programm.antworte(0, SWT.YES, SWT.OK, SWT.NO);
    menu().katalogLadenFkt();
    assertTrue(Lib.leseLib(1).istGeladen());
    assertEquals(3, suche("Mann"));
  }
}
