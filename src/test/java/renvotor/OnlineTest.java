/*
 * Drives the program through its server jobs (login by number or mail, online and download orders,
 * Mediathek lists, online search, password change and reset, logout, restart, registration,
 * session expiry) against the in-JVM library server. The tests run in @Order sequence and share
 * one program state: the login, orders and profile lists left by one test are what the next one
 * starts from. `cTx` is the only shared field, and the restart test replaces it. Whenever a test
 * points `Bst.restClient` at a throwaway server answering 401, it restores the real client in a
 * finally block.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.MeineDatenBild;
import renvotor.bilder.MenuBild;
import renvotor.bilder.TrefferBild;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorWerkDaisyXML;
import renvotor.katalog.Archiv;
import renvotor.katalog.OfflineBestellung;
import renvotor.katalog.ProfilBestellung;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpServer;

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
 * The jobs with the library's server: login, online orders, the Mediathek, online search,
 * passwords, logout, registration, and a session running out.
 */
@TestMethodOrder(OrderAnnotation.class)
class OnlineTest {

  /**
   * Program context shared by all tests; the restart test reassigns it, so later tests see the new
   * context.
   */
  private static RenvotorContext cTx;

  @BeforeAll
  static void start() throws Throwable {
    // Starts the stub server on a free port and the program with its catalogues pointed at that
    // port, so the status line can report a working connection.
    cTx = Programm.starteMitServer();
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    assertEquals("Online-Verbindung existiert.", Programm.status());
  }

  @AfterAll
  static void ende() {
    // The session-expiry test sets this property to -1; clearing it here keeps it from leaking
    // into other test classes in the same JVM.
    System.clearProperty("renvotor.server.sitzung.minuten");
    Programm.server.stop(0);
  }

  /**
   * Valid only while the main window shows the menu screen; the cast fails on any other screen.
   */
  private static MenuBild menu() throws Exception {
    return (MenuBild) Programm.maske();
  }

  /**
   * Types the term into the menu's quick-search field and runs the search over all fields, which
   * leaves the hit screen open.
   */
  private static void suche(String pBegriff) throws Exception {
    ((Text) Programm.feld("suchbegriffNrText")).setText(pBegriff);
    menu().schnellFindenAllesFkt();
  }

  private static void text(String pFeld, String pWert) throws Exception {
    ((Text) Programm.feld(pFeld)).setText(pWert);
  }

  /**
   * Throwaway server started by antwortetMit; it stays running until zurueckZumServer stops it.
   */
  private static HttpServer fremderServer;

  /** Points the program at a server that answers every request with pStatus; returns the client it used. */
  private static RenvotorRestClient antwortetMit(int pStatus) throws Exception {
    // Port 0 lets the system choose a free port, which is then read back to build the client's
    // URL.
    fremderServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    fremderServer.createContext("/", pAustausch -> {
      // A length of -1 sends the status with no body.
      pAustausch.sendResponseHeaders(pStatus, -1);
      pAustausch.close();
    });
    fremderServer.start();
    // The previous client is handed back so zurueckZumServer can restore it; callers do this in
    // finally so a failed assertion does not leave later tests on the 401 server.
    RenvotorRestClient lAlt = Bst.restClient;
    Bst.restClient = new RenvotorRestClient("http://localhost:" + fremderServer.getAddress().getPort() + "/rest");
    return lAlt;
  }

  private static void zurueckZumServer(RenvotorRestClient pClient) {
    Bst.restClient = pClient;
    fremderServer.stop(0);
  }

  /**
   * Renders the orders of one profile list as "catalogue number/priority/status" in stored order,
   * e.g. "[1001/0/50, 1006/10/50]", so one string compare checks numbers, priorities and states
   * together.
   */
  private static String liste(int pTyp, int pProfLiNr) throws Exception {
    ArrayList<String> lNr = new ArrayList<>();
    for (Object lB : ProfilBestellung.leseBestellungenInProfLi(pTyp, pProfLiNr, 0)) {
      ProfilBestellung lP = (ProfilBestellung) lB;
      lNr.add(lP.getKatalogNr() + "/" + lP.getPrioNr() + "/" + lP.getStatusNr());
    }
    return lNr.toString();
  }

  @Test
  @Order(1)
  void anmeldenMitNummerSendetDieOfflineBestellungen() throws Throwable {
    // Orders work 1006 while logged out, which leaves exactly one offline order waiting for the
    // next login.
    suche("1006");
    ((TrefferBild) Programm.maske()).alleWerkeBestellenFkt();
    ((TrefferBild) Programm.maske()).zurueckFkt();
    assertEquals(1, OfflineBestellung.getAnzOfflineBestellungen());

    menu().loginFkt();
    text("nutzerNummerText", "4711");
    text("vorNameText", "Erika");
    text("nachNameText", "Mustermann");
    // A birth date that does not match the reader, so this login must be refused.
    text("geburtsdatumText", "13.08.1964");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertFalse(cTx.istAngemeldet());

    menu().loginFkt();
    // Only the birth date is typed again; the number and names are left as the screen shows them.
    text("geburtsdatumText", "12.08.1964");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertTrue(cTx.istAngemeldet());
    assertTrue(cTx.istMitDownload());
    assertEquals(2, cTx.getProfilListe().size());
    // A successful login sends the offline order: the local count drops to 0 and 1006 appears in
    // list 1 with status 0.
    assertEquals(0, OfflineBestellung.getAnzOfflineBestellungen());
    assertEquals("[1006/0/0]", liste(1, 1));
    assertEquals(1, cTx.getNutzer().getAnmelden());
  }

  @Test
  @Order(2)
  void bestellenOnlineAuchFuerDenDownload() throws Throwable {
    suche("Mann");
    ((Table) Programm.feld("werkTable")).select(0);
    ((TrefferBild) Programm.maske()).werkBestellenFkt();
    ((TrefferBild) Programm.maske()).zurueckFkt();
    suche("1007");
    ((Table) Programm.feld("werkTable")).select(0);
    ((TrefferBild) Programm.maske()).werkFuerDaisyOnlineBestellenFkt();
    ((TrefferBild) Programm.maske()).zurueckFkt();

    // Both lists are refreshed from the server before reading, after which both orders show status
    // 50: list 1 holds the normal orders, list 36 the download order.
    cTx.aktualisierenBestListe(1, 1);
    cTx.aktualisierenBestListe(1, 36);
    assertEquals("[1001/0/50, 1006/0/50]", liste(1, 1));
    assertEquals("[1007/0/50]", liste(1, 36));

    // With every request answered by 401, both order kinds must report that nothing was ordered.
    RenvotorRestClient lClient = antwortetMit(401);
    try {
      suche("1002");
      ((Table) Programm.feld("werkTable")).select(0);
      ((TrefferBild) Programm.maske()).werkFuerDaisyOnlineBestellenFkt();
      assertEquals("0 Werke wurden bestellt.", Programm.letzterDialog());
      ((TrefferBild) Programm.maske()).werkBestellenFkt();
      assertEquals("0 Werke wurden bestellt.", Programm.letzterDialog());
      ((TrefferBild) Programm.maske()).zurueckFkt();
    } finally {
      zurueckZumServer(lClient);
    }
  }

  @Test
  @Order(3)
  void mediathekPrioritaetLoeschenArchivAktualisieren() throws Throwable {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    Table lProfile = Programm.feld("profilTable");
    Event lEnter = new Event();
    lEnter.character = SWT.CR;
    lProfile.select(1);
    // Enter on a profile row makes that list the active one, so row 1 gives list 36 and row 0
    // gives list 1 again.
    lProfile.notifyListeners(SWT.KeyDown, lEnter);
    assertEquals(36, cTx.getAktProfLiNr(1));
    // The table is read again from the current screen after each key press before it is used.
    lProfile = Programm.feld("profilTable");
    lProfile.select(0);
    lProfile.notifyListeners(SWT.KeyDown, lEnter);
    assertEquals(1, cTx.getAktProfLiNr(1));
    lProfile = Programm.feld("profilTable");
    lProfile.select(0);
    // A selection event fills the order table with the two orders of list 1.
    lProfile.notifyListeners(SWT.Selection, new Event());
    Table lBestellungen = Programm.feld("bestellTable");
    assertEquals(2, lBestellungen.getItemCount());
    lBestellungen.select(1);
    // Row 1 is work 1006 after the previous refresh, so its priority becomes 10 while 1001 stays
    // at 0.
    menu().bestellungHohePrioFkt();
    assertEquals("[1001/0/50, 1006/10/50]", liste(1, 1));

    lBestellungen = Programm.feld("bestellTable");
    lBestellungen.select(0);
    menu().deleteBestellungFkt();
    assertEquals("[1006/10/50]", liste(1, 1));

    // Sorting, switching to the archive and back, and refreshing must keep the login and the
    // remaining order unchanged.
    menu().bestSortNameTitelFkt();
    menu().zeigeArchivFkt();
    menu().zeigeProfilFkt();
    menu().aktualisierenFkt();
    assertTrue(cTx.istAngemeldet());
    assertEquals("[1006/10/50]", liste(1, 1));
  }

  /** The first hit row's value under the column pTitel. */
  private static String zelle(String pTitel) throws Exception {
    // Looks the column up by header text rather than position, and throws an AssertionError
    // carrying the missing title when no header matches.
    Table lTabelle = Programm.feld("werkTable");
    for (int i = 0; i < lTabelle.getColumnCount(); i++) {
      if (pTitel.equals(lTabelle.getColumn(i).getText())) {
        return lTabelle.getItem(0).getText(i);
      }
    }
    throw new AssertionError(pTitel);
  }

  @Test
  @Order(4)
  void onlineSucheBeimServer() throws Throwable {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    menu().onlineSucheFkt();
    // The search switch toggles, so the last step of this test turns online search off again.
    assertTrue(cTx.istOnlineSuche());
    ((Text) Programm.feld("suchbegriffNrText")).setText("Mann");
    menu().schnellFindenNameFkt();
    // The first hit row must show the same values as the first work in the server's result.
    assertEquals(3, Bst.aktSC.result.getAnzTreffer());
    RenvotorWerkDaisyXML lWerk = (RenvotorWerkDaisyXML) ((RenvotorResultDaisyXML) Bst.aktSC.result).getTrefferliste().get(0);
    assertEquals(lWerk.getSystematikName(), zelle("Systematik"));
    assertEquals("" + lWerk.getKatalogNr(), zelle("Nr."));
    assertEquals(lWerk.getSprecher(), zelle("Sprecher"));
    assertEquals("" + lWerk.getSpielzeit(), zelle("Dauer"));
    ((TrefferBild) Programm.maske()).zurueckFkt();

    ((Text) Programm.feld("suchbegriffNrText")).setText("e");
    menu().schnellFindenAllesFkt();
    // 22 hits at 20 per page give 2 pages: 20 works on page 1 and 2 on page 2.
    assertEquals(22, Bst.aktSC.result.getAnzTreffer());
    assertEquals(2, Bst.aktSC.result.getAnzSeiten());
    assertEquals(20, ((RenvotorResultDaisyXML) Bst.aktSC.result).getTrefferliste().size());
    ((TrefferBild) Programm.maske()).nextSeiteFkt();
    assertEquals(2, Bst.aktSC.result.getAktSeiteNr());
    assertEquals(2, ((RenvotorResultDaisyXML) Bst.aktSC.result).getTrefferliste().size());
    ((TrefferBild) Programm.maske()).nextSeiteFkt();
    // Paging forward on the last page stays on page 2.
    assertEquals(2, Bst.aktSC.result.getAktSeiteNr());
    ((TrefferBild) Programm.maske()).firstSeiteFkt();
    assertEquals(1, Bst.aktSC.result.getAktSeiteNr());
    ((TrefferBild) Programm.maske()).zurueckFkt();
    menu().onlineSucheFkt();
    assertFalse(cTx.istOnlineSuche());
  }

  @Test
  @Order(5)
  void passwortAendernAbmeldenUndMitMailAnmelden() throws Throwable {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    menu().changePWFkt();
    text("passwortText", "geheim");
    text("passwortNeu1Text", "sesam");
    text("passwortNeu2Text", "sesam");
    ((MeineDatenBild) Programm.maske()).okFkt();

    menu().logoutFkt();
    assertFalse(cTx.istAngemeldet());
    assertEquals(0, cTx.getNutzer().getAnmelden());
    // Logout clears the login flag and the local order list; the orders come back from the server
    // at the next login.
    assertTrue(ProfilBestellung.leseBestellungenInProfLi(1, 1, 0).isEmpty());

    menu().loginMailFkt();
    text("eMailAdresseText", "erika@localhost");
    text("passwortText", "geheim");
    ((MeineDatenBild) Programm.maske()).okFkt();
    // The old password is refused after the change.
    assertFalse(cTx.istAngemeldet());
    menu().loginMailFkt();
    text("passwortText", "sesam");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertTrue(cTx.istAngemeldet());
    // The order and its priority of 10 are read back from the server.
    assertEquals("[1006/10/50]", liste(1, 1));
  }

  @Test
  @Order(6)
  void naechsterStartMeldetSichSelbstAn() throws Throwable {
    menu().endeFkt();
    // neustart logs in by itself when the user's login flag is 1 and the REST connection works;
    // the flag is still set from the mail login.
    cTx = Programm.neustart();
    assertTrue(cTx.istAngemeldet());
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
  }

  @Test
  @Order(7)
  void passwortZuruecksetzen() throws Throwable {
    menu().logoutFkt();
    menu().loginMailFkt();
    text("eMailAdresseText", "max@localhost");
    ((MeineDatenBild) Programm.maske()).resetPWFkt();
    text("eMailAdresseText", "max@localhost");
    text("passwortText", "geheim");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertFalse(cTx.istAngemeldet());
  }

  @Test
  @Order(8)
  void registrierenBeiDerFilmBibliothek() throws Throwable {
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    menu().wechselnZuFilmFkt();
    // Queues OK and then No for the next two dialogs, the first of which the library switch may
    // raise.
    Programm.antworte(SWT.OK, SWT.NO);
    menu().registrierenFkt();
    text("regAnredeText", "Herr");
    text("regVorNameText", "Karl");
    text("regNachNameText", "Neumann");
    text("regGeburtsdatumText", "03.03.1970");
    text("regTelefonText", "0341 123456");
    text("regEMailAdresseText", "karl@localhost");
    text("regStrasseText", "Ringstraße 1");
    text("regPlzText", "04109");
    text("regOrtText", "Leipzig");
    ((org.eclipse.swt.widgets.Button) Programm.feld("regFilmCheckButton")).setSelection(true);
    ((org.eclipse.swt.widgets.Button) Programm.feld("regOkCheckButton")).setSelection(true);
    ((MeineDatenBild) Programm.maske()).okFkt();
    // The message list is passed along so a failure shows every dialog that was seen.
    assertTrue(Programm.dialoge.contains("Registrierungswunsch ist übermittelt"), Programm.dialoge.toString());
  }

  @Test
  @Order(9)
  void abgelaufeneSitzungMeldetAb() throws Throwable {
    menu().wechselnZuDaisyFkt();
    menu().loginFkt();
    text("nutzerNummerText", "4711");
    text("vorNameText", "Erika");
    text("nachNameText", "Mustermann");
    text("geburtsdatumText", "12.08.1964");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertTrue(cTx.istAngemeldet());
    // A negative session length makes the server treat the session as expired, so the next refresh
    // is refused and the program logs out.
    System.setProperty("renvotor.server.sitzung.minuten", "-1");
    menu().aktualisierenFkt();
    assertFalse(cTx.istAngemeldet());
    assertEquals("Zeitablauf - bitte neu anmelden (login)", Programm.letzterDialog());
  }

  @Test
  @Order(10)
  void leserOhneBestelllisteMeldetSichAn() throws Throwable {
    // Restores normal session length before the next login.
    System.clearProperty("renvotor.server.sitzung.minuten");
    // The dialog count before the login; an equal count afterwards proves that a reader without
    // order lists logs in without any message.
    int lDialoge = Programm.dialoge.size();
    menu().loginMailFkt();
    text("eMailAdresseText", "lena@localhost");
    text("passwortText", "geheim");
    ((MeineDatenBild) Programm.maske()).okFkt();
    assertTrue(cTx.istAngemeldet());
    assertTrue(cTx.getProfilListe().isEmpty());
    assertEquals(lDialoge, Programm.dialoge.size(), Programm.dialoge.toString());
    menu().logoutFkt();
  }

  @Test
  @Order(11)
  void passwortNurBeiErfolgGeaendert() throws Throwable {
    // The 401 server must make both the password change and the reset fail with the same error,
    // and the dialog text must say the password is unchanged.
    RenvotorRestClient lClient = antwortetMit(401);
    try {
      menu().changePWFkt();
      text("passwortText", "geheim");
      text("passwortNeu1Text", "sesam");
      text("passwortNeu2Text", "sesam");
      ((MeineDatenBild) Programm.maske()).okFkt();
      assertEquals("Fehler: Verbindungsfehler: 401\nIhr Passwort ist nicht geändert", Programm.letzterDialog());

      menu().loginMailFkt();
      text("eMailAdresseText", "max@localhost");
      ((MeineDatenBild) Programm.maske()).resetPWFkt();
      assertEquals("Fehler: Verbindungsfehler: 401\nIhr Passwort ist nicht geändert", Programm.letzterDialog());
    } finally {
      zurueckZumServer(lClient);
    }
  }
}
