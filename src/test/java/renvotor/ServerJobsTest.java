/*
 * Runs the jobs that fetch data from the stub library server: loading supplements of new works,
 * borrowing, downloading and returning a DAISY book, playing an audio sample, checking download
 * file names, loading a catalogue from the net, and the program update check. The tests run in
 * @Order sequence on one shared context, and each starts from the state the previous one left. The
 * supplement and update tests set server properties, which ende clears. Background jobs are waited
 * for by pumping the SWT display in bounded loops.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.MeineDatenBild;
import renvotor.bilder.MenuBild;
import renvotor.bilder.TrefferBild;
import renvotor.katalog.Archiv;
import renvotor.katalog.Familie;
import renvotor.katalog.Lib;
import renvotor.katalog.Werk;
import renvotor.tools.RenvotorException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that fetch from the server: supplement, download, audio sample, catalogue from the net,
 * update.
 */
@TestMethodOrder(OrderAnnotation.class)
class ServerJobsTest {

  private static RenvotorContext cTx;

  /**
   * One program and server for all tests in this class; the tests depend on each other's login and
   * catalogue state.
   */
  @BeforeAll
  static void start() throws Throwable {
    cTx = Programm.starteMitServer();
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
  }

  @AfterAll
  static void ende() {
    // Set by the update test; cleared so later test classes see the server's default version.
    System.clearProperty("renvotor.server.version");
    System.clearProperty("renvotor.server.jar");
    Programm.server.stop(0);
  }

  private static MenuBild menu() throws Exception {
    return (MenuBild) Programm.maske();
  }

  private static void suche(String pBegriff) throws Exception {
    ((Text) Programm.feld("suchbegriffNrText")).setText(pBegriff);
    menu().schnellFindenAllesFkt();
  }

  @Test
  @Order(1)
  void neueWerkeVomServer() throws Throwable {
    menu().zeigeWerkeLetzterNachtragFkt();
    // Before any supplement is loaded, the program only reports that there is none.
    assertEquals("Es ist noch kein Nachtrag geladen", Programm.letzterDialog());

    menu().neueWerkeLadenFkt();
    assertTrue(Programm.maske() instanceof TrefferBild);
    assertEquals(10, Bst.aktSC.getAnzTreffer());
    assertTrue(Programm.titel().startsWith("[Nebel über der Elbe, Tod am Völkerschlachtdenkmal, Schatten über Plagwitz"), Programm.titel());
    Lib lDzb = Lib.leseLib(1);
    assertEquals("15.11.2026", Bst.getDatumStr(lDzb.getLibLetzterNachtragDatumVon()));
    // The supplement date must be yesterday: today minus 86400000 ms, one day.
    assertEquals(Bst.getDatumStr(new java.sql.Date(Bst.heute.getTime() - 86400000L)), Bst.getDatumStr(lDzb.getLibNachtragDatum()));
    assertEquals("Kommissar Keller ermittelt", Familie.leseFamilie(100002).getFamTitel());

    ((TrefferBild) Programm.maske()).zurueckFkt();
    menu().zeigeWerkeLetzterNachtragFkt();
    assertEquals(10, Bst.aktSC.getAnzTreffer());
    ((TrefferBild) Programm.maske()).zurueckFkt();

    // The Braille library has its own supplement with 2 works; switching back to DAISY afterwards
    // leaves the next test on the DAISY catalogue.
    menu().wechselnZuBrailleFkt();
    menu().neueWerkeLadenFkt();
    assertEquals("[Die Wilden Hühner, Blindenschrift im Alltag]", Programm.titel());
    assertEquals("Hamburg", Werk.leseWerk(2013).getOrtErsch());
    assertEquals("Die Wilden Hühner", Familie.leseFamilie(100102).getFamTitel());
    ((TrefferBild) Programm.maske()).zurueckFkt();
    menu().wechselnZuDaisyFkt();
  }

  @Test
  @Order(2)
  void daisyBuchLeihenLadenUndZurueckgeben() throws Throwable {
    menu().loginFkt();
    ((Text) Programm.feld("nutzerNummerText")).setText("4711");
    ((Text) Programm.feld("vorNameText")).setText("Erika");
    ((Text) Programm.feld("nachNameText")).setText("Mustermann");
    ((Text) Programm.feld("geburtsdatumText")).setText("12.08.1964");
    ((MeineDatenBild) Programm.maske()).okFkt();
    // After login, work 1007 is ordered for download, which puts it on the download list.
    suche("1007");
    ((Table) Programm.feld("werkTable")).select(0);
    ((TrefferBild) Programm.maske()).werkFuerDaisyOnlineBestellenFkt();
    ((TrefferBild) Programm.maske()).zurueckFkt();

    waehleDownloadListe();
    menu().downloadFkt();
    // Pumps SWT events for up to 30 s until the background download ends, sleeping 20 ms only when
    // no event was waiting.
    for (long lEnde = System.currentTimeMillis() + 30000; !cTx.istDownloadBGBeendet() && System.currentTimeMillis() < lEnde;) {
      if (!cTx.display.readAndDispatch()) {
        Thread.sleep(20);
      }
    }
    assertTrue(cTx.istDownloadBGBeendet());
    // The flag is reset before the end message is shown.
    cTx.setDownloadBGBeendet(false);
    cTx.zeigeDownloadEndeMeldung();
    File lOrdner = new File("download/daisy/01007_Suskind, Patrick, Das Parfum");
    assertTrue(new File(lOrdner, "ncc.html").exists(), Programm.dialoge.toString());
    // The mp3 in the download folder must be as large as the stub's file, so a cut-off download
    // fails here.
    assertEquals(Files.size(Path.of(System.getProperty("renvotor.projekt"), "stubs/daten/daisy/1007/01007.mp3")),
        new File(lOrdner, "01007.mp3").length());
    renvotor.katalog.ProfilBestellung lLeihe = (renvotor.katalog.ProfilBestellung) renvotor.katalog.ProfilBestellung.leseBestellungenInProfLi(1, 36, 0).get(0);
    // Fetches ncc.html again for the same order into the same folder; the call must return that
    // file.
    File lNcc = new RenvotorDownloadClient(cTx.getDownloadUrl()).downloadDaisyRange(cTx.getDownloadResult().getSigelNr(), 1, 1007,
        lLeihe.getBestNr(), lOrdner, "ncc.html", true);
    assertEquals(new File(lOrdner, "ncc.html"), lNcc);
    assertTrue(lNcc.exists());
    menu().aktualisierenFkt();

    menu().downloadInfoFkt();
    assertEquals("Derzeit läuft kein Download", Programm.letzterDialog());

    waehleDownloadListe();
    // Returning the book deletes its folder, empties download list 36 after a refresh, and records
    // one archive entry for 1007 ending today.
    menu().daisyOnlineZurueckFkt();
    assertFalse(lOrdner.exists());
    cTx.aktualisierenBestListe(1, 36);
    assertTrue(renvotor.katalog.ProfilBestellung.leseBestellungenInProfLi(1, 36, 0).isEmpty());
    menu().aktualisierenFkt();
    assertEquals(1, Archiv.getAnzArchivWerk(1, 1007));
    assertEquals(Bst.getDatumStr(Bst.heute), Bst.getDatumStr(Archiv.getLastEndDatum(1)));
  }

  private static void waehleDownloadListe() throws Exception {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    Table lProfile = Programm.feld("profilTable");
    // Row 1 of the profile table is the download list; the selection event fills the order table
    // before its first row is chosen.
    lProfile.select(1);
    lProfile.notifyListeners(SWT.Selection, new Event());
    ((Table) Programm.feld("bestellTable")).select(0);
  }

  @Test
  @Order(3)
  void hoerprobeVomServer() throws Throwable {
    try (InputStream lProbe = Bst.restClient.getDaisyProbe(1, 1001)) {
      byte[] lKopf = lProbe.readNBytes(3);
      // The sample must start as an MP3 does: with an ID3 tag or with a frame sync byte of 0xFF.
      assertTrue(lKopf[0] == 'I' && lKopf[1] == 'D' && lKopf[2] == '3' || (lKopf[0] & 0xFF) == 0xFF);
    }
    // Work 1004 has no sample, and then the client returns null.
    assertNull(Bst.restClient.getDaisyProbe(1, 1004));

    suche("1001");
    ((Table) Programm.feld("werkTable")).select(0);
    ((TrefferBild) Programm.maske()).daisyHoerprobeFkt();
    long lStart = System.currentTimeMillis();
    // Keeps events flowing for at least 1.5 s, then until the sample stops, with 20 s as the upper
    // bound.
    for (long lEnde = lStart + 20000; (cTx.istProbeAktiv() || System.currentTimeMillis() < lStart + 1500)
        && System.currentTimeMillis() < lEnde;) {
      cTx.display.readAndDispatch();
      Thread.sleep(20);
    }
    ((TrefferBild) Programm.maske()).daisyHoerprobeStopFkt();
    assertFalse(cTx.istProbeAktiv());
    ((TrefferBild) Programm.maske()).zurueckFkt();
  }

  @Test
  @Order(4)
  void dateinamenDerDownloadsBleibenImOrdner() throws Throwable {
    Method lPruefe = MenuBild.class.getDeclaredMethod("pruefeDateiImOrdner", File.class, String.class);
    lPruefe.setAccessible(true);
    File lOrdner = new File("download");
    // A plain file name inside the folder passes without an exception.
    lPruefe.invoke(menu(), lOrdner, "ncc.html");
    for (String lName : new String[] { "../log.txt", "", "unter/../../x" }) {
      // Names that leave the folder, and the empty name, must be refused; reflection wraps the
      // RenvotorException in InvocationTargetException.
      InvocationTargetException lFehler = assertThrows(InvocationTargetException.class, () -> lPruefe.invoke(menu(), lOrdner, lName));
      assertTrue(lFehler.getCause() instanceof RenvotorException, lName);
    }
  }

  @Test
  @Order(5)
  void neuerKatalogVomNetz() throws Throwable {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    menu().katalogVomNetzLadenFkt();
    assertEquals("Katalog geladen: dzb", Programm.letzterDialog());

    menu().logoutFkt();
    // Queues row 0 for the selection dialog, then yes, OK and no for the questions of the unload
    // job.
    Programm.antworte(0, SWT.YES, SWT.OK, SWT.NO);
    menu().katalogEntladenFkt();
    assertFalse(Lib.leseLib(1).istGeladen());
    Programm.antworte(SWT.YES, SWT.OK, SWT.NO);
    menu().katalogLadenFkt();
    assertNotNull(Werk.leseWerk(1013));
    menu().katalogVomNetzLadenFkt();
    // The catalogue is already current, so a second load from the net finds nothing new.
    assertEquals("Es ist kein neuer Katalog verfügbar", Programm.letzterDialog());
  }

  @Test
  @Order(6)
  void updateNurBeiAndererVersion() throws Throwable {
    // Without a server version property no update is offered, and a server version equal to the
    // program's own gives none either.
    cTx.testRenvotorVersionPC();
    assertFalse(cTx.getNeueVersionLaden());
    System.setProperty("renvotor.server.version", Bst.appliVersion);
    cTx.testRenvotorVersionPC();
    assertFalse(cTx.getNeueVersionLaden());

    Path lJar = Path.of(System.getProperty("renvotor.projekt"), "kataloge", "renvotor_dzb.zip");
    // A different version plus a jar path makes the check offer an update.
    System.setProperty("renvotor.server.version", "17.1.16");
    System.setProperty("renvotor.server.jar", lJar.toString());
    cTx.testRenvotorVersionPC();
    assertTrue(cTx.getNeueVersionLaden());
    // Showing the menu screen after the check installs the update: the jar in lib must equal the
    // offered file, and the main shell must be disposed.
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    assertArrayEquals(Files.readAllBytes(lJar), Files.readAllBytes(Path.of("lib", "Renvotor_aktuell.jar")));
    assertTrue(cTx.aktShell.getShell().isDisposed());
    File lNeu = new RenvotorDownloadClient(cTx.getDownloadUrl()).downloadRenvotorJar(new File("lib"), "Renvotor_aktuell.jar", true);
    assertEquals(new File("lib", "Renvotor_aktuell.jar"), lNeu);
    assertTrue(lNeu.exists());
  }
}
