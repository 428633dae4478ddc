package renvotor;

import renvotor.stub.BibliotheksServer;
import renvotor.tools.BMenues;
import renvotor.tools.bild.BMaske;
import renvotor.tools.bild.DShell;
import renvotor.tools.db.RenvotorDB;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helper: starts the program in the test JVM the way RenvotorMain does (without its event
 * loop), in a fresh working directory with the repository's catalogues and manual, and answers the
 * program's message boxes and questions.
 */
public final class Programm {

  /** Texts of the message boxes and questions the program showed, in order. */
  public static final List<String> dialoge = new ArrayList<>();
  private static final ArrayDeque<Integer> antworten = new ArrayDeque<>();

  private Programm() {
  }

  /** The stand-in for the library's server, when a test started it. */
  public static HttpServer server;

  public static RenvotorContext starte() throws Throwable {

    return starte(0);
  }

  /**
   * Starts the stand-in for the library's server in this JVM on a free port, then the program,
   * whose sample libraries point at that port.
   */
  public static RenvotorContext starteMitServer() throws Throwable {

    int lPort;
    try (ServerSocket lSocket = new ServerSocket(0)) {
      lPort = lSocket.getLocalPort();
    }
    Path lProjekt = Path.of(System.getProperty("renvotor.projekt"));
    server = BibliotheksServer.starte(lPort, lProjekt.resolve("kataloge"), lProjekt.resolve("stubs").resolve("daten"));
    return starte(lPort);
  }

  private static RenvotorContext starte(int pServerPort) throws Throwable {

    Path lArbeit = Path.of(System.getProperty("user.dir"));
    Path lProjekt = Path.of(System.getProperty("renvotor.projekt"));
    for (String lAlt : new String[] { "db", "log.txt", "meine.renvotor.properties", "download", "kataloge", "handbuch" }) {
      loesche(lArbeit.resolve(lAlt));
    }
    for (String lDir : new String[] { "kataloge", "handbuch" }) {
      Files.createDirectories(lArbeit.resolve(lDir));
      try (Stream<Path> lDateien = Files.list(lProjekt.resolve(lDir))) {
        for (Path lDatei : (Iterable<Path>) lDateien::iterator) {
          Files.copy(lDatei, lArbeit.resolve(lDir).resolve(lDatei.getFileName()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
    if (pServerPort != 0) {
      Path lZip = lArbeit.resolve("kataloge").resolve("bibliothek.zip");
      String lXml;
      try (ZipFile lZipFile = new ZipFile(lZip.toFile())) {
        lXml = new String(lZipFile.getInputStream(lZipFile.getEntry("bibliothek.xml")).readAllBytes(), StandardCharsets.UTF_8);
      }
      try (ZipOutputStream lAus = new ZipOutputStream(Files.newOutputStream(lZip))) {
        lAus.putNextEntry(new ZipEntry("bibliothek.xml"));
        lAus.write(lXml.replace("localhost:8080", "localhost:" + pServerPort).getBytes(StandardCharsets.UTF_8));
      }
    }
    return neustart();
  }

  /** The start sequence of RenvotorMain on the current working directory, up to its first screen. */
  public static RenvotorContext neustart() throws Throwable {

    Bst.startArgs = new String[0];
    Bst.istDialog = true;
    Bst.initBst("log.txt", 3);
    Bst.cTx = new RenvotorContext();
    RenvotorContext cTx = Bst.cTx;
    cTx.leseSysProp();
    RenvotorDB.initDB();
    cTx.display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
    beantworteDialoge(cTx.display);
    cTx.aktShell = new DShell();
    cTx.initDialog();
    cTx.initDialogRenvotor();
    cTx.setLoginTyp(cTx.getNutzer().getLoginTypNr());
    cTx.leseAlleLibs(Bst.startKat);
    if (cTx.getAnzLibs() == 0) {
      cTx.ladeLibs();
      cTx.leseAlleLibs(Bst.startKat);
      RenvotorDB.commit();
      cTx.setLoginTyp(cTx.getNutzer().getLoginTypNr());
    }
    cTx.setRestUrl(cTx.getNutzer().getRestUrl());
    cTx.setDownloadUrl(cTx.getNutzer().getDownloadUrl());
    Bst.restClient = new RenvotorRestClient(cTx.getRestUrl());
    cTx.testRestVerbindung();
    BMenues.createMenuMap();
    if ((cTx.getNutzer().getAnmelden() == 1) && cTx.istRestVerbindungOK()) {
      String lPasswort = cTx.getNutzer().getPasswort();
      switch (cTx.getLoginTyp()) {
        case alt:
          cTx.login();
          break;
        case mail:
          cTx.loginMail();
          break;
        case beide:
          if ((lPasswort == null) || (lPasswort.length() == 0)) {
            cTx.login();
          } else {
            cTx.loginMail();
          }
          break;
        default:
          break;
      }
    }
    return cTx;
  }

  /**
   * The answers (SWT.YES, SWT.NO, SWT.OK, or the row to choose in a selection) for the next
   * questions, messages and selections, in order.
   */
  public static void antworte(Integer... pAntworten) {

    antworten.clear();
    antworten.addAll(List.of(pAntworten));
  }

  /**
   * While a message box of the program is open, closes it with the next planned answer (yes or
   * OK when none is planned), as if that button had been pressed.
   */
  private static void beantworteDialoge(final Display pDisplay) throws Exception {

    final Method lGet = Display.class.getDeclaredMethod("getModalDialog");
    lGet.setAccessible(true);
    final Field lHandle = MessageBox.class.getDeclaredField("handle");
    lHandle.setAccessible(true);
    pDisplay.timerExec(100, new Runnable() {
      public void run() {
        try {
          Object lDialog = lGet.invoke(pDisplay);
          if (lDialog instanceof MessageBox) {
            dialoge.add(((MessageBox) lDialog).getMessage());
            int lJa = (((MessageBox) lDialog).getStyle() & SWT.YES) != 0 ? SWT.YES : SWT.OK;
            Integer lAntwort = antworten.isEmpty() ? Integer.valueOf(lJa) : antworten.poll();
            OS.g_signal_emit_by_name(lHandle.getLong(lDialog), OS.response, lAntwort.longValue());
          }
          for (Shell lShell : pDisplay.getShells()) {
            if ("Bitte ausw\u00e4hlen".equals(lShell.getText()) && lShell.isVisible()) {
              waehle(lShell, antworten.poll().intValue());
            }
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        pDisplay.timerExec(100, this);
      }
    });
  }

  /** Chooses row pZeile of the selection dialog and presses Ok. */
  private static void waehle(Composite pDialog, int pZeile) {

    for (Control lKind : pDialog.getChildren()) {
      if (lKind instanceof org.eclipse.swt.widgets.List) {
        ((org.eclipse.swt.widgets.List) lKind).select(pZeile);
      } else if (lKind instanceof Button && "Ok".equals(((Button) lKind).getText())) {
        lKind.notifyListeners(SWT.Selection, new Event());
        return;
      } else if (lKind instanceof Composite) {
        waehle((Composite) lKind, pZeile);
      }
    }
  }

  /** The screen the main window shows now. */
  public static BMaske maske() throws Exception {

    Field lFrame = RenvotorContext.class.getDeclaredField("frame");
    Field lNr = RenvotorContext.class.getDeclaredField("aktMaskeNr");
    lFrame.setAccessible(true);
    lNr.setAccessible(true);
    return (BMaske) ((Object[]) lFrame.get(Bst.cTx))[lNr.getInt(Bst.cTx)];
  }

  /** The text of the current screen's status line. */
  public static String status() throws Exception {

    return ((org.eclipse.swt.widgets.Text) feld("statusText")).getText();
  }

  /** A field (a widget, a list) of the current screen. */
  @SuppressWarnings("unchecked")
  public static <T> T feld(String pName) throws Exception {

    Object lMaske = maske();
    for (Class<?> lKlasse = lMaske.getClass(); lKlasse != null; lKlasse = lKlasse.getSuperclass()) {
      try {
        Field lFeld = lKlasse.getDeclaredField(pName);
        lFeld.setAccessible(true);
        return (T) lFeld.get(lMaske);
      } catch (NoSuchFieldException e) {
        // in the superclass
      }
    }
    throw new NoSuchFieldException(pName);
  }

  /** The titles of the current hit list. */
  public static String titel() throws Exception {

    ArrayList<String> lTitel = new ArrayList<>();
    for (Object lWerk : Bst.aktSC.getTrefferliste()) {
      lTitel.add(((renvotor.katalog.Werk) lWerk).getTitel());
    }
    return lTitel.toString();
  }

  /** The last message or question the program showed. */
  public static String letzterDialog() {

    return dialoge.get(dialoge.size() - 1);
  }

  private static void loesche(Path pPfad) throws Exception {

    if (Files.exists(pPfad)) {
      try (Stream<Path> lAlle = Files.walk(pPfad)) {
        lAlle.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }
}
