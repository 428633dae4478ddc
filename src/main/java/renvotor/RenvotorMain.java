/*
 * Starts the SWT desktop application: it reads start arguments, sets up logging, the context in
 * Bst.cTx and the database, then the display and shell, and builds the REST client. With "-upd" it
 * only checks the server version and exits with 1 when getNeueVersionLaden is true, otherwise 0.
 * Without it, it may log in automatically, shows the menu screen and runs the event loop until the
 * shell is disposed, then releases the REST client, display and fonts. Any Throwable prints a
 * message and exits with 1.
 */
package renvotor;

import renvotor.tools.BMenues;
import renvotor.tools.bild.DShell;
import renvotor.tools.db.RenvotorDB;

import org.eclipse.swt.widgets.Display;

public class RenvotorMain {

    public static void main(String[] args) {

        // Log level passed to initBst.
        int logStufe = 3;
        try {

            // Runs before any other step and before the Display is created.
            LoadSWT lSWT = new LoadSWT();
            lSWT.setSwt();

            Bst.startArgs = args;
            // An argument starting with Bst.argKat stores the rest, lowercased, in Bst.startKat;
            // one starting with "-upd" switches to update-check mode; all others are only printed.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                System.out.println("p1 = " + arg);
                if (arg.startsWith(Bst.argKat)) {
                    Bst.startKat = arg.substring(Bst.argKat.length()).toLowerCase();
                    System.out.println("StartKat = " + Bst.startKat);
                }
                if (arg.startsWith("-upd")) {
                    Bst.testForUpdate = true;
                    System.out.println("StartKat = " + Bst.startKat);
                }

            }

            Bst.istDialog = true;

            Bst.initBst("log.txt", logStufe);
            // Assigned to Bst.cTx before any later step, so code that logs through Bst.cTx, such
            // as RenvotorDownloadClient, finds it.
            Bst.cTx = new RenvotorContext();
            RenvotorContext cTx = Bst.cTx;
            cTx.leseSysProp();

            RenvotorDB.initDB();
            Bst.log(3, "Connect-DB o.k.");

            

            // SWT needs the Display before a shell can be built, so this order must be kept.
            cTx.display = new Display();
            cTx.aktShell = new DShell();
            cTx.initDialog();
            cTx.initDialogRenvotor();

            cTx.setLoginTyp(cTx.getNutzer().getLoginTypNr());
            cTx.leseAlleLibs(Bst.startKat);

            // initialer Start noch ohne Daten, dann Bibliothek laden:
            if (cTx.getAnzLibs() == 0) {
                // Runs only when nothing was read: it loads the libraries, reads them again with
                // the same start catalogue, commits, and sets the login type again.
                cTx.ladeLibs();
                cTx.leseAlleLibs(Bst.startKat);
                RenvotorDB.commit();
                cTx.setLoginTyp(cTx.getNutzer().getLoginTypNr());
            }

            // Both URLs are copied from the user record into the context; the REST client is built
            // from the context's REST URL.
            String lUrl = cTx.getNutzer().getRestUrl();
            cTx.setRestUrl(lUrl);
            lUrl = cTx.getNutzer().getDownloadUrl();
            cTx.setDownloadUrl(lUrl);

            lUrl = cTx.getRestUrl();
            Bst.restClient = new RenvotorRestClient(lUrl);
            boolean lRestVerbindungOK = cTx.testRestVerbindung();

            BMenues.createMenuMap();

            // In update mode the program exits here, before login and the event loop; the REST
            // client is destroyed only when a new version is loaded.
            if (Bst.testForUpdate) {
                int lUpdReturn = 0;
                if (lRestVerbindungOK) {
                    cTx.testRenvotorVersionPC();
                    if (cTx.getNeueVersionLaden()) {
                        cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                        Bst.restClient.destroy();
                        Bst.log(3, "Update Renvotor durchgeführt");
                        lUpdReturn = 1;
                    }
                }
                cTx.display.dispose();
                cTx.disposeFonts();
                Bst.log(3, "Ende Renvotor nach Test Update Renvotor");
                System.exit(lUpdReturn);
            }
            // am Renvotor-Server anmelden, nur wenn automatisch anmelden
            if ((cTx.getNutzer().getAnmelden() == 1) && cTx.istRestVerbindungOK()) {
                Bst.log(3, "anmelden...");
                boolean lIstAngemeldet = false;
                // For beide, a null or empty password uses login, otherwise loginMail; any other
                // type leaves the user not logged in.
                switch (cTx.getLoginTyp()) {
                case alt:
                    lIstAngemeldet = cTx.login();
                    break;
                case mail:
                    lIstAngemeldet = cTx.loginMail();
                    break;
                case beide:
                    String lPasswort = cTx.getNutzer().getPasswort();
                    if ((lPasswort == null) || (lPasswort.length() == 0)) {
                        lIstAngemeldet = cTx.login();
                    } else {
                        lIstAngemeldet = cTx.loginMail();
                    }
                    break;
                default:
                    break;
                }
                if (lIstAngemeldet) {
                    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                } else {
                    // A failed login still leads to the menu screen, after setArchivVorhanden.
                    cTx.setArchivVorhanden();
                    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                }
            } else {
                Bst.log(3, "nicht anmelden...");
                cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
            }

            Bst.log(3, "shell.open");

            cTx.getMaximiert();
            Bst.log(3, "start Schleife");

            cTx.aktShell.getShell().open();
            // When no event is pending the thread sleeps until woken, then checks the
            // background-download flag; clearing it before the message shows that message once per
            // finished download.
            while (!cTx.aktShell.getShell().isDisposed()) {
                if (!cTx.display.readAndDispatch()) {
                    Bst.cTx.display.sleep();
                    if (Bst.cTx.istDownloadBGBeendet()) {
                        Bst.log(5, "Download abgeschlossen - Nach display.sleep");
                        Bst.cTx.setDownloadBGBeendet(false);
                        Bst.cTx.zeigeDownloadEndeMeldung();
                    }
                }
            }
            Bst.log(5, "Ende Schleife");

            Bst.restClient.destroy();
            cTx.display.dispose();

            cTx.disposeFonts();
            Bst.log(3, "Ende Renvotor");
            System.exit(0);

        } catch (Throwable e) {
            e.printStackTrace();
            // The text joins class name, message and the cause's message (empty if there is no
            // cause); "Startphase" + 1 yields "Startphase1".
            String cn = e.getClass().getName() + " ";
            Throwable c = e.getCause();
            String cause = "";
            if (c != null) {
                cause = c.getMessage();
            }
            String fehler = cn + e.getMessage() + " " + cause + "\n" + "Startphase" + 1 + "\nRenvotor-Abbruch wg. Fehler!";
            System.out.println(fehler);
            System.exit(1);
        }
    }

}
