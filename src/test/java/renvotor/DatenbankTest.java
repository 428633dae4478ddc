/*
 * Checks the row classes against the database opened by `Programm.starte()`. It covers three
 * things: a catalogue URL timestamp keeps its time of day, `speichernDB()` writes only changed
 * rows and removes deleted ones, and orders of one list can be read in two sort orders and deleted
 * one at a time.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.katalog.Archiv;
import renvotor.katalog.Lib;
import renvotor.katalog.ProfilBestellung;
import renvotor.tools.db.RenvotorDB;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the row classes that loading, the Mediathek and the catalogue check rest on. */
class DatenbankTest {

  @BeforeAll
  static void start() throws Throwable {
    // Started once for the class, so rows written by one test are still there for the others.
    Programm.starte();
  }

  @Test
  void katalogUrlDatumBehaeltDieUhrzeit() throws Exception {
    Lib lLib = Lib.leseLib(1);
    // A value with a nonzero time of day; the column is a `timestamp`, and a `date` column would
    // lose this part.
    Date lZeit = new Date(1_700_000_123_000L);
    lLib.setLibKatalogURLDatum(lZeit);
    lLib.speichernDB();
    // Committed before rereading so the value comes back from the stored row.
    RenvotorDB.commit();
    assertEquals(lZeit.getTime(), Lib.leseLib(1).getLibKatalogURLDatum().getTime());
  }

  @Test
  void unveraenderteZeileWirdNichtGeschriebenGeloeschteWirdEntfernt() throws Exception {
    Archiv lNeu = new Archiv(77, 1, 1001, "01.10.2026", "02.10.2026", "30.10.2026");
    lNeu.setTitel("Die Buddenbrooks");
    lNeu.speichernDB();
    // Read back from the database, so `speichernDB` on this unchanged row writes nothing.
    Archiv lGelesen = Archiv.leseArchivMitAusleihNr(77);
    lGelesen.speichernDB();
    lGelesen.delete();
    // The row was read, so delete followed by save issues a database delete.
    lGelesen.speichernDB();
    assertNull(Archiv.leseArchivMitAusleihNr(77));
  }

  @Test
  void bestellungenEinerListeSortiertUndEinzelnGeloescht() throws Exception {
    // Each row holds catalogue number, name and status number.
    String[][] lDaten = { { "1003", "Mann, Thomas", "20" }, { "1004", "Fontane, Theodor", "50" }, { "1005", "Storm, Theodor", "90" } };
    for (String[] lD : lDaten) {
      ProfilBestellung lB = new ProfilBestellung(1, 7, Integer.parseInt(lD[0]), 0, "01.12.2026");
      lB.setName1(lD[1]);
      lB.setStatusNr(Integer.parseInt(lD[2]));
      lB.speichernDB();
    }
    // Same work in a second list, so the per-work count below is 2.
    new ProfilBestellung(1, 36, 1003, 0, null).speichernDB();

    assertEquals("[1003, 1004, 1005]", nummern(ProfilBestellung.leseBestellungenInProfLi(1, 7, 0)));
    // Sort mode 2 orders by name: Fontane (1004), Mann (1003), Storm (1005).
    assertEquals("[1004, 1003, 1005]", nummern(ProfilBestellung.leseBestellungenInProfLi(1, 7, 2)));
    assertEquals(2, ProfilBestellung.getAnzBestWerk(1, 1003));

    ProfilBestellung lErste = (ProfilBestellung) ProfilBestellung.leseBestellungenInProfLi(1, 7, 0).get(0);
    assertEquals("Mann, Thomas", lErste.getItem()[0]);
    // Index 0 holds the name; index 7 is an empty string, not null, for these rows.
    assertEquals("", lErste.getItem()[7]);
    lErste.delete();
    lErste.speichernDB();
    assertEquals("[1004, 1005]", nummern(ProfilBestellung.leseBestellungenInProfLi(1, 7, 0)));
    assertEquals(1, ProfilBestellung.getAnzBestWerk(1, 1003));
  }

  /**
   * Turns the list into its catalogue numbers in list order so the order can be compared as one
   * string.
   */
  private static String nummern(ArrayList pListe) {
    ArrayList<Integer> lNr = new ArrayList<>();
    for (Object lB : pListe) {
      lNr.add(((ProfilBestellung) lB).getKatalogNr());
    }
    return lNr.toString();
  }
}
