package renvotor;

import static org.junit.jupiter.api.Assertions.*;

import renvotor.bilder.MenuBild;
import renvotor.katalog.Lib;
import renvotor.katalog.Werk;

import java.io.File;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/** J1 start and J24 end: the first start sets everything up, the second finds it again. */
class StartTest {

  @Test
  void ersterStartRichtetAllesEinUndZweiterStartFindetEsWieder() throws Throwable {
    RenvotorContext cTx = Programm.starte();
    assertEquals(3, cTx.getAnzLibs());
    assertEquals("http://localhost:8080/rest", cTx.getRestUrl());
    assertFalse(cTx.istRestVerbindungOK());

    Programm.antworte(SWT.YES, SWT.OK);
    cTx.zeigeNeuesBild(1);
    assertEquals("Sollen Kataloge geladen werden?", Programm.dialoge.get(0));
    MenuBild lMenu = (MenuBild) Programm.maske();
    for (int lTyp = 1; lTyp <= 3; lTyp++) {
      assertTrue(Lib.leseLib(lTyp).istGeladen());
    }
    assertEquals(12, Werk.getAnzWerk());
    assertEquals("Keine Online-Verbindung.", Programm.status());

    Programm.antworte(SWT.OK, SWT.YES);
    lMenu.maximiertFkt();
    ((MenuBild) Programm.maske()).endeFkt();
    assertTrue(cTx.aktShell.getShell().isDisposed());
    assertTrue(new File("meine.renvotor.properties").exists());

    RenvotorContext lNeu = Programm.neustart();
    assertNotSame(cTx, lNeu);
    assertTrue(lNeu.getMaximiert());
    assertTrue(lNeu.getAktLib().istGeladen());
    assertEquals(12, Werk.getAnzWerk());
  }
}
