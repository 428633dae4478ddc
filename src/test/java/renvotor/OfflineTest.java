/*
 * Drives the jobs needing no login through the masks and menus of one started program. The tests
 * run in `@Order` order and share state: the quick-search field, the current mask and the offline
 * orders carry over from one test to the next. The mail test starts a local GreenMail SMTP server
 * for its own duration. Test 5 ends and restarts the program and replaces `cTx`, which the later
 * tests then use.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.BestellBild;
import renvotor.bilder.MeineDatenBild;
import renvotor.bilder.MenuBild;
import renvotor.bilder.SuchBild;
import renvotor.bilder.TrefferBild;
import renvotor.katalog.OfflineBestellung;
import renvotor.katalog.Werk;
import renvotor.tools.SuchContext;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs without login: quick search and hit list, extended search, offline orders, orders by
 * file and mail, personal data, settings, help.
 */
@TestMethodOrder(OrderAnnotation.class)
class OfflineTest {

  /**
   * Replaced by the restarted context in test 5.
   */
  private static RenvotorContext cTx;

  @BeforeAll
  static void start() throws Throwable {
    cTx = Programm.starte();
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
  }

  private static MenuBild menu() throws Exception {
    return (MenuBild) Programm.maske();
  }

  /**
   * Writes the term into the quick-search field, which the menu search functions read.
   */
  private static void suche(String pBegriff) throws Exception {
    Text lFeld = Programm.feld("suchbegriffNrText");
    lFeld.setText(pBegriff);
  }

  @Test
  @Order(1)
  void schnellsucheUndTrefferliste() throws Throwable {
    // An empty term only produces a prompt, with no hit list.
    suche("");
    menu().schnellFindenAllesFkt();
    assertEquals("Bitte einen Suchbegriff eingeben.", Programm.letzterDialog());

    suche("Theodor");
    menu().schnellFindenNameFkt();
    TrefferBild lTreffer = (TrefferBild) Programm.maske();
    assertEquals("[Effi Briest, Der Schimmelreiter]", Programm.titel());
    lTreffer.sortTitelFkt();
    // Title order reverses the two hits; name-and-title order restores the first order.
    assertEquals("[Der Schimmelreiter, Effi Briest]", Programm.titel());
    lTreffer.sortNameTitelFkt();
    assertEquals("[Effi Briest, Der Schimmelreiter]", Programm.titel());
    // The back menu item reacts to the escape key.
    assertEquals(SWT.ESC, menuEintrag(cTx.gS("aZurueck")).getAccelerator());

    lTreffer.zurueckFkt();
    // A single letter gives more than two hits, so paging can be checked: the hit index is
    // zero-based, so the last one is the count minus one.
    suche("e");
    menu().schnellFindenTitelFkt();
    SuchContext lSC = Bst.aktSC;
    assertTrue(lSC.getAnzTreffer() > 2);
    ((TrefferBild) Programm.maske()).lastSeiteFkt();
    assertEquals(lSC.getAnzTreffer() - 1, lSC.getAktTrefferNr());
    ((TrefferBild) Programm.maske()).firstSeiteFkt();
    assertEquals(0, lSC.getAktTrefferNr());
    ((TrefferBild) Programm.maske()).zurueckFkt();
    assertTrue(Programm.maske() instanceof MenuBild);
  }

  @Test
  @Order(2)
  void erweiterteSuche() throws Throwable {
    menu().erweiterteSucheFkt();
    SuchBild lSuche = (SuchBild) Programm.maske();
    // Row fields come back as arrays, one element per search row.
    Text[] lBegriffe = Programm.feld("suchbegriffText");
    Combo[] lVerknuepfung = Programm.feld("logVerBox");
    Button[] lTitel = Programm.feld("titelCheck");
    Button[] lAutor = Programm.feld("autorCheck");
    lBegriffe[0].setText("Mann");
    lAutor[0].setSelection(true);
    lVerknuepfung[0].select(3);
    lBegriffe[1].setText("Zauberberg");
    lTitel[1].setSelection(true);
    lVerknuepfung[1].select(0);
    lSuche.zeigeTrefferFkt();
    // The author row and the title row, joined by the chosen links, leave these two works.
    assertEquals("[Die Buddenbrooks, Doktor Faustus]", Programm.titel());

    ((TrefferBild) Programm.maske()).erweiterteSucheZuletztFkt();
    assertTrue(Programm.maske() instanceof SuchBild);
    ((SuchBild) Programm.maske()).zurueckFkt();
  }

  @Test
  @Order(3)
  void offlineBestellenUndLoeschen() throws Throwable {
    suche("Mann");
    menu().schnellFindenAllesFkt();
    TrefferBild lTreffer = (TrefferBild) Programm.maske();
    ((Table) Programm.feld("werkTable")).select(0);
    lTreffer.werkBestellenFkt();
    assertEquals("1 Werke wurden bestellt.", Programm.letzterDialog());
    lTreffer.alleFamTitelBestellenFkt();
    // Ordering the family titles brings the total of offline orders to 3; the next step adds 2
    // more.
    assertEquals(3, OfflineBestellung.getAnzOfflineBestellungen());
    assertTrue(((Werk) Bst.aktSC.getTrefferliste().get(0)).istBestellt());
    lTreffer.alleWerkeBestellenFkt();
    assertEquals("2 Werke wurden bestellt.", Programm.letzterDialog());
    assertEquals(5, OfflineBestellung.getAnzOfflineBestellungen());

    lTreffer.bestellungenZeigenFkt();
    BestellBild lListe = (BestellBild) Programm.maske();
    ((Table) Programm.feld("bestellTable")).select(0);
    // Deletes the selected order; `deleteBestListeFkt` then clears the rest and returns to the
    // menu.
    lListe.deleteOfflineBestellungFkt();
    assertEquals(4, OfflineBestellung.getAnzOfflineBestellungen());
    lListe = (BestellBild) Programm.maske();
    lListe.deleteBestListeFkt();
    assertEquals(0, OfflineBestellung.getAnzOfflineBestellungen());
    assertTrue(Programm.maske() instanceof MenuBild);
  }

  @Test
  @Order(4)
  void bestellungPerMailNachDenPersoenlichenDaten() throws Throwable {
    // Listens on the standard SMTP port on localhost; it is stopped in `finally` so the port is
    // free again.
    GreenMail lMailServer = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    lMailServer.setUser("renvotor", "renvotor");
    lMailServer.start();
    try {
      suche("1005");
      menu().schnellFindenAllesFkt();
      ((TrefferBild) Programm.maske()).alleWerkeBestellenFkt();
      ((TrefferBild) Programm.maske()).bestellungenZeigenFkt();
      ((BestellBild) Programm.maske()).bestellungMailenFkt();
      // Mailing without personal data opens the personal-data mask instead.
      assertEquals("Bitte zuerst die persönlichen Daten eingeben.", Programm.letzterDialog());

      MeineDatenBild lDaten = (MeineDatenBild) Programm.maske();
      ((Text) Programm.feld("nutzerNummerText")).setText("4711");
      ((Text) Programm.feld("anredeText")).setText("Frau");
      ((Text) Programm.feld("vorNameText")).setText("Erika");
      ((Text) Programm.feld("nachNameText")).setText("Mustermann");
      ((Text) Programm.feld("adressZeile1Text")).setText("Heidestraße 17");
      ((Text) Programm.feld("adressZeile2Text")).setText("51147 Köln");
      ((Text) Programm.feld("eMailAdresseText")).setText("erika@localhost");
      lDaten.okFkt();

      BestellBild lBestellung = (BestellBild) Programm.maske();
      // The sender field is filled from the e-mail address just entered.
      assertEquals("erika@localhost", ((Text) Programm.feld("mailFromText")).getText());
      lBestellung.bestellungErstellenFkt();

      // Waits up to 5000 ms for one message; the dialog list is shown if it never arrives.
      assertTrue(lMailServer.waitForIncomingEmail(5000, 1), Programm.dialoge.toString());
      MimeMessage lMail = lMailServer.getReceivedMessages()[0];
      assertTrue(lMail.getSubject().contains("4711"), lMail.getSubject());
      String lText = GreenMailUtil.getBody(lMail);
      assertTrue(lText.contains("Schimmelreiter"), lText);
      // Sending clears the offline orders and returns to the menu.
      assertEquals(0, OfflineBestellung.getAnzOfflineBestellungen());
      assertTrue(Programm.maske() instanceof MenuBild);
    } finally {
      lMailServer.stop();
    }
  }

  @Test
  @Order(5)
  void persoenlicheDatenUndEinstellungenBleibenBisZumNaechstenStart() throws Throwable {
    menu().meineDatenFkt();
    ((Text) Programm.feld("geburtsdatumText")).setText("12.08.1964");
    ((Text) Programm.feld("vorNameText")).setText("Erika Maria");
    ((MeineDatenBild) Programm.maske()).okFkt();

    // Toggling inverts the setting, so the expected value is the inverse of the current one,
    // whatever the starting value.
    boolean lAlleMeldungen = !cTx.getZeigeAlleMeldungen();
    // Firing `Selection` acts like clicking the menu item.
    menuEintrag(cTx.gS("aGrosseSchrift")).notifyListeners(SWT.Selection, new Event());
    menuEintrag(cTx.gS("aZeigeAlleMeldungen")).notifyListeners(SWT.Selection, new Event());
    assertTrue(cTx.getGrosseSchrift());
    assertEquals(lAlleMeldungen, cTx.getZeigeAlleMeldungen());
    assertTrue(menuEintrag(cTx.gS("aGrosseSchrift")).getSelection());
    assertEquals(lAlleMeldungen, menuEintrag(cTx.gS("aZeigeAlleMeldungen")).getSelection());

    menu().endeFkt();
    // Ending the program writes the settings file that the restart reads back.
    assertTrue(Files.readString(Path.of("meine.renvotor.properties")).contains("grosseSchrift=true"));
    RenvotorContext lNeu = Programm.neustart();
    assertTrue(lNeu.getGrosseSchrift());
    assertEquals(lAlleMeldungen, lNeu.getZeigeAlleMeldungen());
    assertEquals("Erika Maria", lNeu.getNutzer().getVorname());
    assertEquals("12.08.1964", Bst.getDatumStr(lNeu.getNutzer().getGeburtsdatum()));
    assertEquals(4711, lNeu.getNutzer().getNutzNr());
    // Later tests use the new context, starting from the menu mask.
    cTx = lNeu;
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
  }

  /**
   * Looks only at the items directly inside each top-level menu, and fails with the missing text.
   */
  private static MenuItem menuEintrag(String pText) {
    for (MenuItem lGruppe : cTx.aktShell.getShell().getMenuBar().getItems()) {
      Menu lMenu = lGruppe.getMenu();
      for (MenuItem lEintrag : lMenu.getItems()) {
        if (pText.equals(lEintrag.getText())) {
          return lEintrag;
        }
      }
    }
    throw new AssertionError(pText);
  }

  @Test
  @Order(6)
  void hilfeZurMaskeUndNeues() throws Throwable {
    suche("Momo");
    menu().schnellFindenAllesFkt();
    // Opens the help window, whose URL `hilfe` reads.
    Programm.maske().zeigeHilfe();
    String lSeite = hilfe();
    assertTrue(lSeite.endsWith("handbuch/treffer.html"), lSeite);
    ((TrefferBild) Programm.maske()).zurueckFkt();
    menu().neuesFkt();
    lSeite = hilfe();
    assertTrue(lSeite.endsWith("handbuch/neues.html"), lSeite);
  }

  @Test
  @Order(7)
  void brailleTrefferNachDruckortSortieren() throws Throwable {
    menu().wechselnZuBrailleFkt();
    suche("Goethe");
    menu().schnellFindenNameFkt();
    assertEquals("[Die Leiden des jungen Werthers, Faust. Der Tragödie erster Teil]", Programm.titel());
    // Sorting by print place reverses the two hits.
    menuEintrag(cTx.gS("aSortDruckort")).notifyListeners(SWT.Selection, new Event());
    assertEquals("[Faust. Der Tragödie erster Teil, Die Leiden des jungen Werthers]", Programm.titel());
  }

  /**
   * Returns the URL of the open help window and disposes of that window, so the next call finds
   * the next one.
   */
  private static String hilfe() {
    for (Shell lShell : cTx.display.getShells()) {
      if ("Info".equals(lShell.getText()) && !lShell.isDisposed()) {
        org.eclipse.swt.browser.Browser lBrowser = finde(lShell);
        String lUrl = lBrowser.getUrl();
        lShell.dispose();
        return lUrl;
      }
    }
    throw new AssertionError("kein Hilfefenster");
  }

  /**
   * Depth-first search of the child widgets; returns the first browser found, or null if there is
   * none.
   */
  private static org.eclipse.swt.browser.Browser finde(org.eclipse.swt.widgets.Composite pParent) {
    for (org.eclipse.swt.widgets.Control lKind : pParent.getChildren()) {
      if (lKind instanceof org.eclipse.swt.browser.Browser) {
        return (org.eclipse.swt.browser.Browser) lKind;
      }
      if (lKind instanceof org.eclipse.swt.widgets.Composite) {
        org.eclipse.swt.browser.Browser lB = finde((org.eclipse.swt.widgets.Composite) lKind);
        if (lB != null) {
          return lB;
        }
      }
    }
    return null;
  }
}
