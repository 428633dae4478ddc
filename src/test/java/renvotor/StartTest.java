/*
 * Runs the program through its start and end with the Programm test helper and checks what
 * survives a restart, then loads icons through a swapped class loader. The tests run in the order
 * set by @Order. Both tests work on static program state such as Bst.cl and Bst.iconMap.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.MenuBild;
import renvotor.katalog.Lib;
import renvotor.katalog.Werk;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start and end: the first start sets everything up, the second finds it again. */
@TestMethodOrder(OrderAnnotation.class)
class StartTest {

  @Test
  @Order(1)
  void ersterStartRichtetAllesEinUndZweiterStartFindetEsWieder() throws Throwable {
    RenvotorContext cTx = Programm.starte();
    assertEquals(3, cTx.getAnzLibs());
    assertEquals("http://localhost:8080/rest", cTx.getRestUrl());
    assertFalse(cTx.istRestVerbindungOK());

    // The answers are queued before the menu screen is shown. The catalogue question is answered
    // YES.
    Programm.antworte(SWT.YES, SWT.OK);
    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    assertEquals("Sollen Kataloge geladen werden?", Programm.dialoge.get(0));
    MenuBild lMenu = (MenuBild) Programm.maske();
    // Catalogue types 1 to 3 match the three libraries counted at start.
    for (int lTyp = 1; lTyp <= 3; lTyp++) {
      assertTrue(Lib.leseLib(lTyp).istGeladen());
    }
    assertEquals(12, Werk.getAnzWerk());
    assertEquals("Keine Online-Verbindung.", Programm.status());

    // Queued before endeFkt, so the closing dialogs find their answers.
    Programm.antworte(SWT.OK, SWT.YES);
    lMenu.maximiertFkt();
    ((MenuBild) Programm.maske()).endeFkt();
    assertTrue(cTx.aktShell.getShell().isDisposed());
    assertTrue(new File("meine.renvotor.properties").exists());

    // The restart reads the properties file written on exit, which is how the maximised flag comes
    // back.
    RenvotorContext lNeu = Programm.neustart();
    assertNotSame(cTx, lNeu);
    assertTrue(lNeu.getMaximiert());
    assertTrue(lNeu.getAktLib().istGeladen());
    assertEquals(12, Werk.getAnzWerk());
  }

  @Test
  @Order(2)
  void iconsAusEinemOrdnerMitLeerzeichenUndDatumImDateinamenformat() throws Throwable {
    Path lBilder = Files.createDirectories(Path.of("mit Leerzeichen", "images"));
    // The icon is read through the original loader before Bst.cl is swapped.
    try (InputStream lIcon = Bst.cl.getResource("images/" + Bst.iconHilfeStr).openStream()) {
      Files.copy(lIcon, lBilder.resolve(Bst.iconHilfeStr), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    ClassLoader lAlt = Bst.cl;
    // The parent is null, so only the folder whose path contains a space is searched, and
    // "images/…" resolves inside it.
    Bst.cl = new URLClassLoader(new URL[] { lBilder.getParent().toUri().toURL() }, null);
    try {
      // ladeIcons is private, so it is called by reflection.
      Method lLade = RenvotorContext.class.getDeclaredMethod("ladeIcons");
      lLade.setAccessible(true);
      lLade.invoke(Bst.cTx);
    } finally {
      // Restored in finally, so a failing call does not leave later code on the temporary loader.
      Bst.cl = lAlt;
    }
    assertEquals(java.util.Set.of(Bst.iconHilfeStr), Bst.iconMap.keySet());

    // Calendar months count from zero, so 11 is December.
    assertEquals("2026-12-17_09-05", Bst.getDatumZeitStr(new java.sql.Date(
        new java.util.GregorianCalendar(2026, 11, 17, 9, 5).getTimeInMillis())));
  }
}
