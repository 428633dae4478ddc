/*
 * Builds and drives the main screen: depending on the bild field it shows a start menu, a profile
 * view with order lists, or a loan archive, and each change of view sets bild and rebuilds the
 * mask through initMaskeUpdate and initMaske. The ...Fkt methods behind buttons and menu entries
 * read the selected row, ask for confirmation, call the REST client in Bst, update the local
 * database and redraw the tables. Slow work runs on a worker thread started inside
 * BusyIndicator.showWhile between zeigeWarteBild and disposeWarteBild, handing results back
 * through a SuchContext or StringBuffers. Book downloads run on a plain background thread
 * reporting through the shared context.
 */
package renvotor.bilder;

import renvotor.RenvotorContext;
import renvotor.RenvotorDownloadClient;
import renvotor.RenvotorRestClient;
import renvotor.Bst;
import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.interfaces.RenvotorFamilieXML;
import renvotor.interfaces.RenvotorFehlerXML;
import renvotor.interfaces.RenvotorNameFunktionXML;
import renvotor.interfaces.RenvotorResultBrailleXML;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorResultDownloadXML;
import renvotor.interfaces.RenvotorResultFamilieXML;
import renvotor.interfaces.RenvotorResultFilmXML;
import renvotor.interfaces.RenvotorTransferDateiXML;
import renvotor.interfaces.RenvotorWerkBrailleXML;
import renvotor.interfaces.RenvotorWerkDaisyXML;
import renvotor.interfaces.RenvotorWerkFilmXML;
import renvotor.katalog.Archiv;
import renvotor.katalog.Familie;
import renvotor.katalog.Lib;
import renvotor.katalog.Name2Werk;
import renvotor.katalog.OfflineBestellung;
import renvotor.katalog.Profil;
import renvotor.katalog.ProfilBestellung;
import renvotor.katalog.Schriftart;
import renvotor.katalog.Systematik;
import renvotor.katalog.Werk;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorException;
import renvotor.tools.SuchContext;
import renvotor.tools.bild.BMaskenFelder;
import renvotor.tools.db.RenvotorDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import javax.ws.rs.ClientErrorException;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Screen class with three views. Unqualified members not declared here, such as cTx, focus,
 * statusText, suchbegriffNrText, menuSet, modus, meldung and frage, come from the BMaskenFelder
 * superclass chain, and all action methods work through them.
 */
public class MenuBild extends BMaskenFelder {
    
    /**
     * Which view the next rebuild draws; always one of the three constants below. Action methods
     * change it and then call initMaskeUpdate, because initMaske reads it to choose the layout and
     * throws a RenvotorException for any other value.
     */
    private int bild;
    /**
     * View numbers: 1 is the start menu, 2 the profile view with orders, 3 the loan archive. The
     * constructor picks 1 or 2 from the login state; only zeigeArchivFkt sets 3.
     */
    private final static int bildMenu = 1;
    private final static int bildProfil = 2;
    private final static int bildArchiv = 3;

	/**
	 * Shows the date of the last online update in the profile view; left empty when the user
	 * record has no such date.
	 */
	private Text aktualisiertText;
	/**
	 * Rows are written in the order of cTx.getProfilListe(), so a selection index is used directly
	 * as an index into that list by selectProfil, zeigeProfilBestellungen and zeigeArchivFkt.
	 */
	private Table profilTable;
	private TableColumn[] profilTableColumns;
	/**
	 * Column titles; the array length sizes profilTableColumns, and each column's alignment and
	 * width are set one by one in createBild30Profile.
	 */
	private final String[] tabTitelProfil = {
			"Typ", "Name", "Bedarf", "Bedarf offen", "#Ausgeliehen", "#Bestellungen"};
	
	/**
	 * Order action buttons whose enabled state follows the selected order row. Download, return
	 * and explorer buttons exist only when cTx.istMitDownload() is true, and the play button only
	 * additionally on non-Mac systems with a Daisy player, so these fields can stay null.
	 */
	private Button buttonNormPrio;
	private Button buttonHohePrio;
	private Button buttonDelBest;
	private Button buttonDownload;
	private Button buttonDaisyOnlineZurueck;
	private Button buttonDaisyPlayBuch;
	private Button buttonDaisyOnlineExplorer;
	private Button buttonBestSortNameTitel;
    private Button buttonZeigeArchiv;
	
	/**
	 * Orders of the selected profile in the same order as the rows of bestellTable; every order
	 * action maps the table's selection index into this list, so zeigeProfilBestellungen always
	 * rebuilds both together.
	 */
	private ArrayList bestellListe;
	private Group groupBestTable;
	/**
	 * Caption text holding the order count, e.g. "1 Bestellung" or "3 Bestellungen"; the
	 * accessible name listener reads this field at query time, so it reports the count of the
	 * latest redraw.
	 */
	private String bestellTableStr;
	private Table bestellTable;
	private TableColumn[] bestellTableColumns;
	/**
	 * Nine columns; the width arrays in createBild40Bestellung hold the same nine entries in this
	 * order, and index 1, the title, is the column resized to absorb spare width.
	 */
	private final String[] tabTitelBestellung = {
        "Name", "Titel", "Familie", 
        "Status", "Nr.", "Prio", "Bestellt", "Ausleihe", "Bemerkung"};
	
    /**
     * Archive entries for the current work type, row for row parallel to archivTable.
     */
    private ArrayList archivListe;
    private Group groupArchivTable;
    private Table archivTable;
    private TableColumn[] archivTableColumns;
    /**
     * Five archive columns; index 1, the title, absorbs spare width on resize.
     */
    private final String[] tabTitelArchiv = { 
        "Name", "Titel", "Nr.",  "Ausleihe", "Rückgabe"};
    
    /**
     * Counters set by the worker thread in neueWerkeLadenStart and read on the UI thread after the
     * wait screen closes, for the closing message and the decision whether to list new works.
     */
    private int anzNeueFamilien;
    private int anzNeueWerke;
    /**
     * Name-to-number lookups for categories and fonts, loaded at the start of each supplement
     * import. The numbers beside them are the next free ids, starting one above the stored maximum
     * and raised each time insertKategorie or insertSchriftart creates a row.
     */
    private TreeMap systematikMap;
    private int aktSystematikNr;
    private TreeMap schriftartMap;
    private int aktSchriftartNr;
    
    /**
     * Menu table passed whole to createMenuSet and createMaskenMenuBar. It has four rows: the
     * first lists general settings and information entries, the last lists the actions of this
     * mask, and the two middle rows are empty. Entries are BMenues constants.
     */
    private int[][] menuTab = {
    
        { BMenues.mAktualisieren, BMenues.mZeigeWerkeLetzterNachtrag, BMenues.mDownloadInfo,
            BMenues.mNeueWerkeLaden, BMenues.mKatalogVomNetzLaden, BMenues.mKatalogEntladen,
            BMenues.mFensterMaximiert, BMenues.mUpdateBeiStart, BMenues.mZeigeEndeMeldung,
            BMenues.mZeigeAlleMeldungen, BMenues.mLoginDatenLoeschen, BMenues.mOnlineSuche,
            BMenues.mSetDaisyPlayer, BMenues.mPlayAutomatisch, BMenues.mGrosseSchrift,
            BMenues.mFarbenVerwendet, BMenues.mMeineDaten, BMenues.mAktuelles,
            BMenues.mNeuesInRenvoTor, BMenues.mToolbarTrenner, BMenues.mEnde}
        , {}, {}
        , { BMenues.mAbbrechen,
            BMenues.mWechselnZuDaisy, BMenues.mWechselnZuBraille, BMenues.mWechselnZuFilm,
            BMenues.mZurMediathek,
            BMenues.mBestellungNormPrio, BMenues.mBestellungHohePrio, BMenues.mBestellungLoeschen,
            BMenues.mDownload, BMenues.mDaisyOnlineZurueck, BMenues.mDaisyOnlineExplorer,
            BMenues.mDaisyPlayBuch,
            BMenues.mBestSortNameTitel, BMenues.mZeigeProfil, BMenues.mZeigeArchiv,
            BMenues.mLogin, BMenues.mLoginMail, BMenues.mLogout, BMenues.mChangePassword,
            BMenues.mRegistrieren,
            BMenues.mSchnellSuche, BMenues.mSchnellFindenAlles, BMenues.mSchnellFindenTitel,
            BMenues.mSchnellFindenName, BMenues.mErweiterteSuche, BMenues.mErweiterteSucheZuletzt,
            BMenues.mBestellungenZeigen, BMenues.mKatalogVomNetzLaden}
    };
    
    /**
     * Chooses the start view from the login state. A logged-in user gets the profile view; if the
     * context requests a profile refresh, the flag is cleared before reading, so each request is
     * tried only once even when it fails. Status status408 logs the user out with a timeout
     * message, any other non-OK status logs out with the status number; bild stays bildProfil in
     * both cases.
     */
    public MenuBild(String pTitel) throws Exception {
        super(pTitel);
        if (cTx.istAngemeldet()) {
            bild = bildProfil;
            if (cTx.getProfLiAktualisieren()) {
                cTx.setProfLiAktualisieren(false);
                int lStatus = Bst.restClient.leseProfil();
                if (lStatus != RenvotorRestClient.statusOK) {
                    if (lStatus == RenvotorRestClient.status408) {
                        cTx.setAngemeldet(false);
                        meldung("Zeitablauf - bitte neu anmelden (login)");
                    }
                    else {
                        cTx.setAngemeldet(false);
                        meldung("Verbindungsfehler: " + lStatus);
                    }
                }
            }
        }
        else {
            bild = bildMenu;
        }
    }

    public void createMaske() throws Exception {
        // The menu set is created from menuTab before the first draw, then the mask is drawn with
        // an empty message.
        menuSet = createMenuSet(menuTab, null);
        initMaske("");
    }
    
    /**
     * Rebuild entry used after actions that change data or view. In the profile and archive views
     * the profile is first read again from the server; status408 or any other failure logs the
     * user out, so the following draw sees istAngemeldet as false and shows the login buttons.
     * pModus is kept in modus and pMsg passed through.
     */
    protected void initMaskeUpdate(int pModus, String pMsg) throws Exception {
        cTx.shellToAltShell();
        modus = pModus;
        
        if (cTx.istAngemeldet() && (bild == bildProfil || bild == bildArchiv)) {
            int lStatus = Bst.restClient.leseProfil();
            if (lStatus != RenvotorRestClient.statusOK) {
                if (lStatus == RenvotorRestClient.status408) {
                    cTx.setAngemeldet(false);
                    meldung("Zeitablauf - bitte neu anmelden (login)");
                }
                else {
                    cTx.setAngemeldet(false);
                    meldung("Verbindungsfehler: " + lStatus);
                }
            }
        }

        initMaske(pMsg);
    }

    @Override
    protected void initMaske(Composite pParent, String pMsg) throws Exception {
        // Each view stacks its composites with FormAttachments: upper panels chain downward from
        // the top through lCLast, while the stretching panel is held by a bottom attachment to the
        // panel below, so it receives whatever height is left.
        FormLayout lFL = new FormLayout();
        pParent.setLayout(lFL);
        Control lCLast = null;
        
        // When the context flags a new program version, the new jar is downloaded and the database
        // and its connection are closed before returning, so no mask is built in this case.
        if (cTx.getNeueVersionLaden()) {
            downloadRenvotorJar();
            meldung("Eine neue Programmversion wurde übernommen. Renvotor wird beendet und wieder gestartet.");
            RenvotorDB.shutdown();
            Bst.conn.close();
            Bst.log(3, "DB-Connection geschlossen");
            cTx.speicherbelegung();
            return;
        }
        
        Composite lC10 = null;
        Composite lC30 = null;
        Composite lC40 = null;
        Composite lC60 = null;
        Composite lC70 = null;
        Composite lC80 = null;
        Composite lC90 = null;
        
        switch (bild) {
        case bildMenu:
            {
            // Start menu: stacked buttons, an optional search group, an empty filler and the
            // status line.
            lC10 = createBild10Schalter(pParent);
            if (cTx.getAnzLibs() > 0) {
               lC80 = createBild80Suchfelder(pParent);
            }
            // Empty row composite between the last upper panel and the status line; its bottom
            // attachment to lC90 lets it take up the leftover height.
            Composite lC90a = new Composite(pParent, SWT.NONE);
            RowLayout RL = new RowLayout(SWT.HORIZONTAL);
            lC90a.setLayout(RL); 
            
            lC90 = createBild90Status(pParent);
            
            configureLayout(lC10
                    , new FormAttachment(0, 0)
                    , new FormAttachment(0, 10)
                    , null
                    , null);
            lCLast = lC10;
            // The search group exists only when at least one library is known, so only then does
            // it join the chain; otherwise the filler attaches directly below the buttons.
            if (cTx.getAnzLibs() > 0) {
                configureLayout(lC80
                        , new FormAttachment(0, 0)
                        , new FormAttachment(lCLast, 20)
                        , new FormAttachment(100, 0)
                        , null);
                lCLast = lC80;
            }
            
           configureLayout(lC90a
                    , null
                    , new FormAttachment(lCLast, 0)
                    , null
                    , new FormAttachment(lC90, 0));
            lCLast = lC90a;
            
            // Status line pinned to the bottom edge at full width; the extra last argument selects
            // the six-argument configureLayout overload.
            configureLayout(lC90
                    , new FormAttachment(0, 0)
                    , null
                    , new FormAttachment(100, 0)
                    , new FormAttachment(100, 0)
                    , 600);
            }
            break;

        // Profile view from top to bottom: buttons, profiles, orders, last update, search and
        // status. Profiles must be built before orders, because createBild40Bestellung fills the
        // order table from the profile table's selection.
        case bildProfil:
            lC10 = createBild10Schalter(pParent);
            lC30 = createBild30Profile(pParent);
            lC40 = createBild40Bestellung(pParent);
            lC70 = createBild70Aktuell(pParent, bildAendern);
            if (cTx.getAnzLibs() > 0) {
               lC80 = createBild80Suchfelder(pParent);
            }
            lC90 = createBild90Status(pParent);

            configureLayout(lC10
                    , new FormAttachment(0)
                    , new FormAttachment(0, 10)
                    , null
                    , null);
            lCLast = lC10;
            configureLayout(lC30
                    , new FormAttachment(0, 0)
                    , new FormAttachment(lCLast, 5)
                    , new FormAttachment(100, 0)
                    , null);
            lCLast = lC30;
            // The order panel is the stretching area: it hangs 5 pixels below the profile panel
            // and ends 10 pixels above the update panel, which in turn is chained upward from the
            // search and status panels at the bottom.
            configureLayout(lC40
                    , new FormAttachment(0, 0)
                    , new FormAttachment(lCLast, 5)
                    , new FormAttachment(100, 0)
                    , new FormAttachment(lC70, -10));
            lCLast = lC40;
            configureLayout(lC70
                    , new FormAttachment(0, 0)
                    , null
                    , null
                    , new FormAttachment(lC80, -10));
            lCLast = lC70;
            configureLayout(lC80
                    , new FormAttachment(0, 0)
                    , null
                    , new FormAttachment(100, 0)
                    , new FormAttachment(lC90, -10));
            lCLast = lC80;
            configureLayout(lC90
                    , new FormAttachment(0, 0)
                    , null
                    , new FormAttachment(100, 0)
                    , new FormAttachment(100, 0));
            break;

        case bildArchiv:
            // Archive view: buttons, archive table, search and status; the archive panel stretches
            // between the buttons and the search group.
            lC10 = createBild10Schalter(pParent);
            lC60 = createBild60Archiv(pParent);
            if (cTx.getAnzLibs() > 0) {
               lC80 = createBild80Suchfelder(pParent);
            }
            lC90 = createBild90Status(pParent);

            configureLayout(lC10
                    , new FormAttachment(0, 0)
                    , new FormAttachment(0, 10)
                    , null
                    , null);
            lCLast = lC10;
            configureLayout(lC60
                    , new FormAttachment(0, 0)
                    , new FormAttachment(lCLast, 5)
                    , new FormAttachment(100, 0)
                    , new FormAttachment(lC80, -10));
            lCLast = lC60;
            configureLayout(lC80
                    , new FormAttachment(0, 0)
                    , null
                    , new FormAttachment(100, 0)
                    , new FormAttachment(lC90, -10));
            lCLast = lC80;
            configureLayout(lC90
                    , new FormAttachment(0, 0)
                    , null
                    , new FormAttachment(100, 0)
                    , new FormAttachment(100, 0));
            break;

        default:
            // Any bild value outside the three views stops the build with an exception.
            throw new RenvotorException("Bild: " + bild);
        }
      
        // The REST connection is tested only when it is not already known to be up; the result is
        // then reported in the status line.
        if (cTx.istRestVerbindungOK() == false) {
            cTx.testRestVerbindung();
        }
        if (cTx.istRestVerbindungOK()) {
            statusText.setText("Online-Verbindung existiert.");
        }
        else {
            statusText.setText("Keine Online-Verbindung.");
        }
        
        // Focus is applied before the menu bar is created; setFocus uses the control the builders
        // stored in focus, or the status line.
        setFocus();
        createMaskenMenuBar(menuTab);
    }

    /**
     * Fills the top button area whose content depends on the number of libraries, the first-start
     * flag, login state and login type. Buttons are laid out in a row in the profile and archive
     * views and stacked in a column on the start menu. Returns the packed composite for the
     * caller's FormLayout.
     */
    private Composite createBild10Schalter(Composite pParent) throws Exception {
        Composite lC10 = new Composite(pParent, SWT.NONE);
       
        if (bild == bildProfil || bild == bildArchiv) {
            lC10.setLayout(new RowLayout(SWT.HORIZONTAL));
        }
        else {
            lC10.setLayout(new RowLayout(SWT.VERTICAL));
        }
        Button lButton = null;
        
        if (cTx.getAnzLibs() > 0) {
            
            // Only while the erstmals flag is set: offer a supplement import when it is overdue,
            // and offer to import any catalog zip files waiting in the catalog directory.
            if (cTx.istErstmals()) {

                Bst.log(5, "Test auf Updates");
                // neueWerkeHinweis is true when the last supplement lies more than 30 days back;
                // Enter in the hint text starts neueWerkeLadenFkt, and the text claims the focus.
                if (cTx.getUpdateBeiStart() && neueWerkeHinweis()) {
                Text lNeueWerkeLadenText = createText(lC10, SWT.BORDER | SWT.WRAP | SWT.MULTI, "", false);
                lNeueWerkeLadenText.setText("Sie haben seit längerer Zeit keine neuen Werke geladen.\n" +
                        "Betätigen Sie die Enter-Taste, damit neue Werke geladen werden.");
                lNeueWerkeLadenText.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.keyCode == SWT.CR) {
                            neueWerkeLadenFkt();
                        }
                    }
                });
                focus = lNeueWerkeLadenText;
                }
                
                // getKatLadeListe returns only libraries not yet loaded that have a matching zip
                // file; after one confirmation each is imported in turn, and leseAlleLibs is then
                // passed the short id of the library active before the imports.
                File lKatalogDir = new File(Bst.userDir, Bst.libVerzeichnis);
                if (lKatalogDir.exists()) {
                    ArrayList lLibListe = getKatLadeListe(lKatalogDir);
                    if (lLibListe.size() > 0) {
                        String lMsg = "Sollen Kataloge geladen werden?";
                        int ret = frage(lMsg, "Katalog laden");
                        if (ret == SWT.YES) {
                            Lib lAltLib = cTx.getAktLib();
                            
                            for (int i = 0; i < lLibListe.size(); i++) {
                                Lib lLib = (Lib)lLibListe.get(i);
                                // Zip name and directory prefix follow the pattern renvotor_<short
                                // id>.zip and renvotor_<short id>/, the same pattern
                                // katalogLadenFkt and getKatLadeListe use.
                                String lZipFileName = "renvotor_" + lLib.getLibKurzID() + ".zip";
                                File lZipFile = new File(lKatalogDir, lZipFileName);
                                String lKatalogZipDir = "renvotor_" + lLib.getLibKurzID() + "/";
                                
                                cTx.setKatalogZumLaden("renvotor_", lZipFile, lLib);
                                katalogLadenStart(lKatalogZipDir, lLib);
                            }
                            meldung("Kataloge geladen");
                            cTx.leseAlleLibs(lAltLib.getLibKurzID());
                        }
                    }
                }
            }
            
            // The quick-search label is extended with the current work type and, for online
            // search, with " online"; for a Daisy catalog searched online the button reads its
            // label plus " Daisy online". It takes the focus unless the hint text already did.
            lButton = createActionButton(lC10, BMenues.mSchnellSuche); // schnell finden
            String lText = null;
            String lOnline = null;
            if (cTx.istOnlineSuche()) {
                lOnline = " online";
            }
            else {
                lOnline = "";
            }
            switch(Bst.cTx.getAktTypWerkNr()) {
            case Bst.typWerkNrDaisy: lText = " Daisy"; break;
            case Bst.typWerkNrBraille: lText = " Braille"; break;
            case Bst.typWerkNrFilm: lText = " Hörfilm"; break;
            }
            lButton.setText(lButton.getText() + lText + lOnline);
            if (focus == null) {
                focus = lButton;
            }
            if (Bst.cTx.istAngemeldet()) {
                createActionButton(lC10, BMenues.mZurMediathek); // zur Mediathek
            }
            // Extended search is offered only for offline search on a loaded local catalog; the
            // repeat button appears only once a previous extended search context exists in
            // Bst.letzterSC.
            if (cTx.istOnlineSuche() == false
                    && cTx.getAktLib().istGeladen()) {
                lButton = createActionButton(lC10, BMenues.mErweiterteSuche); // erweiterte Suche
                if (Bst.letzterSC != null) {
                    lButton = createActionButton(lC10, BMenues.mErweiterteSucheZuletzt); // erweiterte Suche zuletzt
                }
            }

            // Switch buttons appear only with more than one library, one for each other work type
            // for which getLibNrMitTypWerkNr finds a library; -1 from it means none exists.
            if (cTx.getAnzLibs() > 1) {
                if (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrDaisy) {
                    if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrDaisy) != -1) {
                        lButton = createActionButton(lC10, BMenues.mWechselnZuDaisy); // daisy
                    }
                }
                if (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrBraille) {
                    if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrBraille) != -1) {
                        lButton = createActionButton(lC10, BMenues.mWechselnZuBraille); // braille
                    }
                }
                if (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrFilm) {
                    if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrFilm) != -1) {
                        lButton = createActionButton(lC10, BMenues.mWechselnZuFilm); // film
                    }
                }
            }
            // Logged in: logout, plus password change only when the current library's short name
            // equals one fixed value. Logged out: the login buttons allowed by the login type,
            // then registration.
            if (Bst.cTx.istAngemeldet()) {
                createActionButton(lC10, BMenues.mLogout); // abmelden
                if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
                    createActionButton(lC10, BMenues.mChangePassword);
                }
            }
            else {
                switch (cTx.getLoginTyp()) {
                case beide:
                    createActionButton(lC10, BMenues.mLogin); // anmeldenAltLogin
                    createActionButton(lC10, BMenues.mLoginMail); // anmeldenMailLogin
                    break;
                case alt:
                    createActionButton(lC10, BMenues.mLogin); // anmeldenAltLogin
                    break;
                case mail:
                    createActionButton(lC10, BMenues.mLoginMail); // anmeldenMailLogin
                    break;
                default:
                    break;
                }
                createActionButton(lC10, BMenues.mRegistrieren); // registrieren
            }
            // The offline order list button appears only when offline orders are stored.
            if (OfflineBestellung.getAnzOfflineBestellungen() != 0) {
                lButton = createActionButton(lC10, BMenues.mBestellungenZeigen); // Offline-Merkliste
            }
        }
        else {
            // es ist kein Katalog geladen
            Text lLadenText = createText(lC10, SWT.BORDER | SWT.WRAP | SWT.MULTI, "", false);
            // Without any library the only action is loading a catalog, by Enter in this text or
            // by the button below; the text claims the focus.
            lLadenText.setText("Es ist kein Renvotor-Katalog geladen.\n" +
                    "Betätigen Sie die Enter-Taste, damit der Katalog geladen wird.");
            lLadenText.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR) {
                        katalogLadenFkt();
                    }
                }
            });
            
            lButton = createActionButton(lC10, BMenues.mKatalogLaden); // Katalog laden

            focus = lLadenText;
        }

        // Packing gives the composite its preferred size before FormLayout places it.
        lC10.pack();
        return lC10;
    }

    /**
     * Reads the profile lists for the current work type into the context and builds a titled table
     * of them. Enter and double-click call selectProfil to make the row the active order target; a
     * plain selection change only reloads the order table. The row of the active list is
     * preselected, falling back to row 0.
     */
    private Composite createBild30Profile(Composite pParent) throws Exception {
        Composite lC30 = new Composite(pParent, SWT.NONE);
       
        FormLayout lFL = new FormLayout();
        lC30.setLayout(lFL);
        
        cTx.setProfilListe(Profil.leseProfile(cTx.getAktTypWerkNr()));
        ArrayList lProfilListe = cTx.getProfilListe();
        int lAnzProfile = lProfilListe.size();

        // Caption with singular or plural, e.g. 1 gives "1 Profil" and 3 gives "3 Profile"; a
        // final copy is needed for the accessible name listener.
        String lTitelStr = null;
        if (lAnzProfile == 1) {
            lTitelStr = lAnzProfile + " Profil";
        }
        else {
            lTitelStr = lAnzProfile + " Profile";
        }
        final String lProfilTitelStr = lTitelStr;
        Group lCProfilTable = new Group(lC30, SWT.SHADOW_NONE);
        lCProfilTable.setText(lTitelStr);
        if (cTx.getGrosseSchrift()) {
            lCProfilTable.setFont(Bst.grosserFontLabel);
        }
        FormLayout lFLgPT = new FormLayout();
        lCProfilTable.setLayout(lFLgPT);
        
        // Inner group attached 5 pixels below the top and filling the outer group; its GridLayout
        // makes the table's heightHint of 70 pixels take effect.
        Group lCProfilGroup = new Group(lCProfilTable, SWT.SHADOW_NONE);
        configureLayout(lCProfilGroup
                , new FormAttachment(0)
                , new FormAttachment(0, 5)
                , new FormAttachment(100)
                , new FormAttachment(100));
        GridLayout lGL = new GridLayout();
        lCProfilGroup.setLayout(lGL);

        profilTable = createTableSingle(lCProfilGroup, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 70;
        profilTable.setLayoutData(gridData);
        // Screen readers receive the caption, with the profile count, as the table's name.
        Accessible lProfilAccessible = profilTable.getAccessible(); 
        lProfilAccessible.addAccessibleListener(new AccessibleAdapter() { 
            public void getName(AccessibleEvent e) {
                super.getName(e);
                e.result = lProfilTitelStr;
            }
        });
        
        int lCol = 0;
        profilTableColumns = new TableColumn[tabTitelProfil.length];
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.LEFT, tabTitelProfil[lCol], 60);
        lCol++;
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.LEFT, tabTitelProfil[lCol], 220);
        lCol++;
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.RIGHT, tabTitelProfil[lCol], 120);
        lCol++;
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.RIGHT, tabTitelProfil[lCol], 120);
        lCol++;
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.RIGHT, tabTitelProfil[lCol], 120);
        lCol++;
        profilTableColumns[lCol] = createTableColumn(profilTable, SWT.RIGHT, tabTitelProfil[lCol], 120);
        lCol++;

        // Finds the active list of the current work type; if no row matches, row 0 stays selected.
        int lAktProfil = 0;
        String lItem[];
        TableItem lTI;
        for (int i = 0; i < lProfilListe.size(); i++) {
            Profil lProfil = (Profil)lProfilListe.get(i);
            if (lProfil.getTypWerkNr() == cTx.getAktTypWerkNr()
                    && lProfil.getProfLiNr() == cTx.getAktProfLiNr(cTx.getAktTypWerkNr())) {
                lAktProfil = i;
            }
            lItem = lProfil.getItem();
            lTI = createTableItem(profilTable, SWT.NONE);
            lTI.setText(lItem);
        }
        profilTable.setSize(1200, 160);
        lCProfilGroup.pack();
        lCProfilTable.pack();
        configureLayout(lCProfilTable
            , new FormAttachment(0, 0)
            , new FormAttachment(0, 10)
            , new FormAttachment(100, 0)
            , null);
        
        // Selecting needs at least one row; showSelection scrolls the row into view.
        if (lProfilListe.size() > 0) {
            profilTable.setSelection(lAktProfil);
            profilTable.showSelection();
        }
        profilTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                try {
                    if (e.character == SWT.CR) {
                        selectProfil();
                    }
                } catch (Exception kEx) {
                    Bst.abbruch(kEx.toString());
                }
            }
        });
        profilTable.addListener(SWT.MouseDoubleClick, new Listener() {
            public void handleEvent(Event event) {
                try {
                    selectProfil();
                } catch (Exception e) {
                    Bst.abbruch("", e);
                }
            }
        });
        
        // Selection changes reload the orders with sort type 1, not with the sort type stored in
        // the context.
        profilTable.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    zeigeProfilBestellungen(1);
                } catch (Exception e) {
                    Bst.abbruch("", e);
                }
            }
        });
        
        lC30.pack();
        return lC30;
    }

    /**
     * Makes the selected profile list the target for new orders of its work type and confirms this
     * with a message. Nothing changes when no row is selected, and list number 24 is refused with
     * a message.
     */
    private void selectProfil() throws Exception {
        int lSel = profilTable.getSelectionIndex();
        if (lSel == -1) {
            meldung("Keine Profilauswahl");
            return;
        }
        Profil lProfil = (Profil)cTx.getProfilListe().get(lSel);
        int lTypWerkNr = lProfil.getTypWerkNr();
        int lProfLiNr = lProfil.getProfLiNr();
        if (lProfLiNr == 24) {
            meldung("Die Weihnachtsliste kann nicht selektiert werden.");
            return;
        }
        cTx.setAktProfLiNr(lTypWerkNr, lProfLiNr);
        meldung("Bestellungen für " + Bst.typWerkStr[lTypWerkNr] + " werden in " + lProfil.getProfLiName() + " eingetragen");
    }
    
    /**
     * Builds the order table and its button bar. Requires profilTable to exist, because
     * zeigeProfilBestellungen(1) near the end reads its selection to fill the rows. Row selection
     * drives which buttons are enabled, and Del on the table deletes the selected order.
     */
    private Composite createBild40Bestellung(Composite pParent) throws Exception {
        Control lCLast = null;
        
        Composite lC40 = new Composite(pParent, SWT.NONE);
        FormLayout lFL = new FormLayout();
        lC40.setLayout(lFL);
        
        groupBestTable = new Group(lC40, SWT.SHADOW_NONE);
        FormLayout lFLgBT = new FormLayout();
        groupBestTable.setLayout(lFLgBT);

        Group lCBestGroup = new Group(groupBestTable, SWT.SHADOW_NONE);
        configureLayout(lCBestGroup
                , new FormAttachment(0)
                , new FormAttachment(0, 5)
                , new FormAttachment(100)
                , new FormAttachment(100));
        GridLayout lGL = new GridLayout();
        lCBestGroup.setLayout(lGL);

        bestellTable = createTableSingle(lCBestGroup, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // Table height follows the screen height: below 768 pixels the minimum, from 768 to 907
        // pixels the minimum plus the excess over 768, e.g. 800 gives minimum plus 32, from 908
        // pixels on the maximum.
        int lBildschirmHoehe = cTx.display.getBounds().height;
        if (lBildschirmHoehe < 768) {
            gridData.heightHint = Bst.minHoeheBestellTable;
        }
        else if (lBildschirmHoehe < 908) {
            gridData.heightHint = Bst.minHoeheBestellTable + (cTx.display.getBounds().height - 768);
        }
        else {
            gridData.heightHint = Bst.maxHoeheBestellTable;
        }
        bestellTable.setLayoutData(gridData);
        
        int lCol = 0;
        bestellTableColumns = new TableColumn[tabTitelBestellung.length];
        // Column widths depend on the font size; both arrays add up to 1000 pixels.
        int [] lBreiteCol = null;
        if (cTx.getGrosseSchrift()) {
            lBreiteCol = new int[] {172, 227, 100, 107, 65, 42, 94, 94, 99};
        }
        else {
            lBreiteCol = new int[] {180, 337, 91, 80, 65, 34, 70, 70, 73};
        }
        int lSumme = 0;
        for (int breite : lBreiteCol) {
            lSumme += breite;
        }
        int lSumBreiteCol = lSumme;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.RIGHT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;
        bestellTableColumns[lCol] = createTableColumn(bestellTable, SWT.LEFT, tabTitelBestellung[lCol], lBreiteCol[lCol]);
        lCol++;

        // die Titelspalte nimmt die restliche Breite ein
        int lBreiteTitelSpalte = lBreiteCol[1];
        // Only the title column flexes: on resize it gets the client width minus table trim and
        // vertical scrollbar, minus the fixed width of all other columns. With normal font the
        // others sum to 663, so a usable width of 1079 gives a title column of 416 pixels.
        lCBestGroup.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle area = lCBestGroup.getClientArea();
                ScrollBar vBar = bestellTable.getVerticalBar();
                int width = area.width - bestellTable.computeTrim(0, 0, 0, 0).width - vBar.getSize().x;
                bestellTableColumns[1].setWidth(width - (lSumBreiteCol - lBreiteTitelSpalte));
                bestellTable.setSize(area.width, area.height);
            }
        });
        
        // Enables buttons for the selected order: a borrowed order allows neither priority change
        // nor delete; otherwise delete is on and exactly one priority button, NormPrio when
        // getPrioNr() is 10 or more, HohePrio below 10.
        bestellTable.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    int i = bestellTable.getSelectionIndex();
                    if (i != -1) {
                        ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(i);
                        
                        if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
                            setButtonEnabled(BMenues.mBestellungNormPrio, buttonNormPrio, false);
                            setButtonEnabled(BMenues.mBestellungHohePrio, buttonHohePrio, false);
                            setButtonEnabled(BMenues.mBestellungLoeschen, buttonDelBest, false);
                        }
                        else {
                            setButtonEnabled(BMenues.mBestellungLoeschen, buttonDelBest, true);
                            if (lBest.getPrioNr() >= 10) {
                                setButtonEnabled(BMenues.mBestellungNormPrio, buttonNormPrio, true);
                                setButtonEnabled(BMenues.mBestellungHohePrio, buttonHohePrio, false);
                            }
                            else {
                                setButtonEnabled(BMenues.mBestellungNormPrio, buttonNormPrio, false);
                                setButtonEnabled(BMenues.mBestellungHohePrio, buttonHohePrio, true);
                            }
                        }
                        // download der Daisy-Bücher
                        int lSel = profilTable.getSelectionIndex();
                        if (lSel != -1) {
                            Profil lProfil = (Profil)cTx.getProfilListe().get(lSel);
                            int lProfLiNr = lProfil.getProfLiNr();
                            if (lProfLiNr == Bst.downloadProfLiNr) {
                                if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusWartet) {
                                    setButtonEnabled(BMenues.mDownload, buttonDownload, false);
                                    if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                                        setButtonEnabled(BMenues.mDaisyPlayBuch, buttonDaisyPlayBuch, false);
                                    }
                                    setButtonEnabled(BMenues.mDaisyOnlineExplorer, buttonDaisyOnlineExplorer, false);
                                }
                                else {
                                    setButtonEnabled(BMenues.mDownload, buttonDownload, true);
                                    if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                                        setButtonEnabled(BMenues.mDaisyPlayBuch, buttonDaisyPlayBuch, false);
                                    }
                                    setButtonEnabled(BMenues.mDaisyOnlineExplorer, buttonDaisyOnlineExplorer, false);
                                }
                                if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
                                    setButtonEnabled(BMenues.mDaisyOnlineZurueck, buttonDaisyOnlineZurueck, true);
                                    if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                                        setButtonEnabled(BMenues.mDaisyPlayBuch, buttonDaisyPlayBuch, true);
                                    }
                                    setButtonEnabled(BMenues.mDaisyOnlineExplorer, buttonDaisyOnlineExplorer, true);
                                }
                                else {
                                    setButtonEnabled(BMenues.mDaisyOnlineZurueck, buttonDaisyOnlineZurueck, false);
                                    if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                                        setButtonEnabled(BMenues.mDaisyPlayBuch, buttonDaisyPlayBuch, false);
                                    }
                                    setButtonEnabled(BMenues.mDaisyOnlineExplorer, buttonDaisyOnlineExplorer, false);
                                }
                            }
                            else {
                                setButtonEnabled(BMenues.mDownload, buttonDownload, false);
                                setButtonEnabled(BMenues.mDaisyOnlineZurueck, buttonDaisyOnlineZurueck, false);
                                if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                                    setButtonEnabled(BMenues.mDaisyPlayBuch, buttonDaisyPlayBuch, false);
                                }
                                setButtonEnabled(BMenues.mDaisyOnlineExplorer, buttonDaisyOnlineExplorer, false);
                            }
                        }
                    }                
                } catch (Exception e) {
                    Bst.abbruch("", e);
                }
            }
        });
        
        // Fills the table now; the accessible name listener registered next reads bestellTableStr,
        // which this call sets.
        zeigeProfilBestellungen(1);
        
        Accessible lBestellAccessible = bestellTable.getAccessible(); 
        lBestellAccessible.addAccessibleListener(new AccessibleAdapter() { 
            public void getName(AccessibleEvent e) {
                super.getName(e);
                e.result = bestellTableStr;
            }
        });
        // Del on the table runs the delete action, which still asks for confirmation.
        bestellTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                try {
                    if (e.character == SWT.DEL) {
                        deleteBestellungFkt();
                    }
                } catch (Exception kEx) {
                    Bst.abbruch(kEx.toString());
                }
            }
        });
        lCBestGroup.pack();
        groupBestTable.pack();
        
        // liste collects the buttons in keyboard tab order, which differs from the visual
        // FormLayout order once the download buttons are added.
        Composite lCButtons = new Composite(lC40, SWT.NONE);
        ArrayList liste = new ArrayList();
        FormLayout lFlButtons = new FormLayout();
        lCButtons.setLayout(lFlButtons);
        
        buttonNormPrio = createActionButton(lCButtons, BMenues.mBestellungNormPrio);
        buttonHohePrio = createActionButton(lCButtons, BMenues.mBestellungHohePrio);
        buttonDelBest = createActionButton(lCButtons, BMenues.mBestellungLoeschen);
        liste.add(buttonNormPrio);
        liste.add(buttonHohePrio);
        liste.add(buttonDelBest);
        
        configureLayout(buttonNormPrio, new FormAttachment(0), new FormAttachment(0), null, null);
        lCLast = buttonNormPrio;
        configureLayout(buttonHohePrio, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null);
        lCLast = buttonHohePrio;
        configureLayout(buttonDelBest, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null);
        lCLast = buttonDelBest;
        
        // Play and explorer buttons exist only with download support; play additionally needs a
        // non-Mac system with a Daisy player.
        if (cTx.istMitDownload()) {
            if (!cTx.istMac() && cTx.mitDaisyPlayer()) {
                buttonDaisyPlayBuch = createActionButton(lCButtons, BMenues.mDaisyPlayBuch);
                liste.add(buttonDaisyPlayBuch);
                configureLayout(buttonDaisyPlayBuch, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null); 
                lCLast = buttonDaisyPlayBuch;
            }
            buttonDaisyOnlineExplorer = createActionButton(lCButtons, BMenues.mDaisyOnlineExplorer);
            liste.add(buttonDaisyOnlineExplorer);
            configureLayout(buttonDaisyOnlineExplorer, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null); 
            lCLast = buttonDaisyOnlineExplorer;
        }
        buttonBestSortNameTitel = createActionButton(lCButtons, BMenues.mBestSortNameTitel);
        buttonZeigeArchiv = createActionButton(lCButtons, BMenues.mZeigeArchiv);
        liste.add(buttonBestSortNameTitel);
        liste.add(buttonZeigeArchiv);
        configureLayout(buttonBestSortNameTitel, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null); 
        lCLast = buttonBestSortNameTitel;
        configureLayout(buttonZeigeArchiv, new FormAttachment(lCLast, 3), new FormAttachment(0), null, null); 
        lCLast = buttonZeigeArchiv;
        
        // Download sits 40 pixels right of the last button and return directly below it,
        // left-aligned. In tab order Download follows Delete and return precedes Sort, giving
        // NormPrio, HohePrio, Delete, Download, Play, Explorer, Return, Sort, Archive when all
        // exist.
        if (cTx.istMitDownload()) {
            buttonDownload = createActionButton(lCButtons, BMenues.mDownload);
            buttonDaisyOnlineZurueck = createActionButton(lCButtons, BMenues.mDaisyOnlineZurueck);
            liste.add(liste.indexOf(buttonDelBest) + 1, buttonDownload);
            liste.add(liste.indexOf(buttonBestSortNameTitel), buttonDaisyOnlineZurueck);
            
            configureLayout(buttonDownload, new FormAttachment(lCLast, 40), new FormAttachment(0), null, null);
            lCLast = buttonDownload;
            configureLayout(buttonDaisyOnlineZurueck, new FormAttachment(lCLast, 0, SWT.LEFT), new FormAttachment(lCLast, 3), null, null);
        }
        
        Control listArr[] = new Control[liste.size()];
        listArr = (Control[])liste.toArray(listArr);
        
        // The tab list replaces the default creation order for keyboard navigation.
        lCButtons.setTabList(listArr);
        
        // The button bar sits on the bottom edge aligned with the table group, and the group ends
        // 10 pixels above it, so the table takes the remaining height.
        configureLayout(lCButtons
                , new FormAttachment(groupBestTable, 0, SWT.LEFT)
                , null
                , null
                , new FormAttachment(100));
        
        configureLayout(groupBestTable
                , new FormAttachment(0, 0)
                , new FormAttachment(0, 10)
                , new FormAttachment(100, 0)
                , new FormAttachment(lCButtons, -10));
        lC40.pack();
        return lC40;
    }

    /**
     * Builds the archive table for the current work type with the same height rules as the order
     * table and one button back to the profile view. The archive table takes the focus.
     */
    private Composite createBild60Archiv(Composite pParent) throws Exception {
        Composite lC60 = new Composite(pParent, SWT.NONE);
        FormLayout lFL = new FormLayout();
        lC60.setLayout(lFL);
        
        groupArchivTable = new Group(lC60, SWT.SHADOW_NONE);
        FormLayout lFlgAT = new FormLayout();
        groupArchivTable.setLayout(lFlgAT);

        Group lCArchivGroup = new Group(groupArchivTable, SWT.SHADOW_NONE);
        configureLayout(lCArchivGroup
                , new FormAttachment(0)
                , new FormAttachment(0, 5)
                , new FormAttachment(100)
                , new FormAttachment(100));
        GridLayout lGL = new GridLayout();
        lCArchivGroup.setLayout(lGL);

        archivTable = createTableSingle(lCArchivGroup, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        int lBildschirmHoehe = cTx.display.getBounds().height;
        if (lBildschirmHoehe < 768) {
            gridData.heightHint = Bst.minHoeheArchivTable;
        }
        else if (lBildschirmHoehe < 908) {
            gridData.heightHint = Bst.minHoeheArchivTable + (cTx.display.getBounds().height - 768);
        }
        else {
            gridData.heightHint = Bst.maxHoeheArchivTable;
        }
        archivTable.setLayoutData(gridData);
        
        int lCol = 0;
        archivTableColumns = new TableColumn[tabTitelArchiv.length];
        
        int [] lBreiteCol = null;
        // Both font sizes use the same widths, summing to 910; the four fixed columns take 510, so
        // on resize the title column gets the usable width minus 510.
        if (cTx.getGrosseSchrift()) {
            lBreiteCol = new int[] {240, 400, 70, 100, 100};
        }
        else {
            lBreiteCol = new int[] {240, 400, 70, 100, 100};
        }
        int lSumme = 0;
        for (int breite : lBreiteCol) {
            lSumme += breite;
        }
        int lSumBreiteCol = lSumme;

        archivTableColumns[lCol] = createTableColumn(archivTable, SWT.LEFT, tabTitelArchiv[lCol], lBreiteCol[lCol]);
        lCol++;
        archivTableColumns[lCol] = createTableColumn(archivTable, SWT.LEFT, tabTitelArchiv[lCol], lBreiteCol[lCol]);
        lCol++;
        archivTableColumns[lCol] = createTableColumn(archivTable, SWT.RIGHT, tabTitelArchiv[lCol], lBreiteCol[lCol]);
        lCol++;
        archivTableColumns[lCol] = createTableColumn(archivTable, SWT.LEFT, tabTitelArchiv[lCol], lBreiteCol[lCol]);
        lCol++;
        archivTableColumns[lCol] = createTableColumn(archivTable, SWT.LEFT, tabTitelArchiv[lCol], lBreiteCol[lCol]);
        lCol++;

        // die Titelspalte nimmt die restliche Breite ein
        int lBreiteTitelSpalte = lBreiteCol[1];
        lCArchivGroup.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle area = lCArchivGroup.getClientArea();
                ScrollBar vBar = archivTable.getVerticalBar();
                int width = area.width - archivTable.computeTrim(0, 0, 0, 0).width - vBar.getSize().x;
                archivTableColumns[1].setWidth(width - (lSumBreiteCol - lBreiteTitelSpalte));
                archivTable.setSize(area.width, area.height);
            }
        });
        
        // Entries are read for the current work type only, whatever profile was selected before.
        archivListe = Archiv.leseArchivMitTypWerkNr(cTx.getAktTypWerkNr());
        
        int lAnzArchiv = archivListe.size();
        String lTitelStr = null;
        // Caption with singular or plural: 1 gives "1 Archiveintrag", any other count "n
        // Archiveinträge", also used as the accessible name.
        if (lAnzArchiv == 1) {
            lTitelStr = lAnzArchiv + " Archiveintrag";
        }
        else {
            lTitelStr = lAnzArchiv + " Archiveinträge";
        }
        groupArchivTable.setText(lTitelStr);
        if (cTx.getGrosseSchrift()) {
            groupArchivTable.setFont(Bst.grosserFontLabel);
        }
        final String lArchivTableStr = lTitelStr;
        Accessible lArchivAccessible = archivTable.getAccessible(); 
        lArchivAccessible.addAccessibleListener(new AccessibleAdapter() { 
            public void getName(AccessibleEvent e) {
                super.getName(e);
                e.result = lArchivTableStr;
            }
        });
        
        String lItem[];
        TableItem lTI;
        // The archive table always claims the focus, replacing any choice made by
        // createBild10Schalter, and createBild80Suchfelder only claims it in the profile view.
        focus = archivTable;
        for (int i = 0; i < archivListe.size(); i++) {
            Archiv lArchiv = (Archiv)archivListe.get(i);
            lItem = lArchiv.getItem();
            lTI = createTableItem(archivTable, SWT.NONE);
            lTI.setText(lItem);
        }
        lCArchivGroup.pack();
        groupArchivTable.pack();
        
        Composite lCButtons = new Composite(lC60, SWT.NONE);
        RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
        lCButtons.setLayout(lRl);
        createActionButton(lCButtons, BMenues.mZeigeProfil); // zeigeProfilFkt
        
        configureLayout(lCButtons
                , new FormAttachment(groupArchivTable, 0, SWT.LEFT)
                , null
                , null
                , new FormAttachment(100, 0));
        
        configureLayout(groupArchivTable
                , new FormAttachment(0, 0)
                , new FormAttachment(0, 10)
                , new FormAttachment(100, 0)
                , new FormAttachment(lCButtons, -10));
        lC60.pack();
        return lC60;
    }

    /**
     * Three-column row: label, read-only text with the last online update formatted by
     * Bst.getAnzeigeDatumZeitStr, and the refresh button.
     */
    private Composite createBild70Aktuell(Composite pParent, boolean aendern) throws Exception {
        
        Composite lC70 = new Composite(pParent, SWT.NONE);
        GridLayout lGL = new GridLayout(3, false);
        lC70.setLayout(lGL);
        
        Label lLabel = createLabel(lC70, SWT.LEFT, "Aktualisiert");
        GridData lSpalte1 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        lSpalte1.widthHint = 100;
        lLabel.setLayoutData(lSpalte1);
        
        aktualisiertText = createText(lC70, SWT.BORDER, "", false);
        
        java.sql.Date lDatum = cTx.getNutzer().getLastOnlineUpdateDatum();
        if (lDatum == null) {
            aktualisiertText.setText("");
        }
        else {
            aktualisiertText.setText("Letzte Aktualisierung vom " + Bst.getAnzeigeDatumZeitStr(lDatum));
        }
        GridData lSpalte2 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        lSpalte2.widthHint = 700;
        aktualisiertText.setLayoutData(lSpalte2);
        
        Button lAktualisiertButton = createActionButton(lC70, BMenues.mAktualisieren);  // aktualisieren   
        GridData lSpalte3 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        lSpalte3.widthHint = 150;
        lAktualisiertButton.setLayoutData(lSpalte3);
       
        lC70.pack();
        return lC70;
    }


     /**
      * Search group: a labelled input line and a row of three buttons for searching all fields,
      * titles or names. Enter in the input fires SWT.DefaultSelection and runs the all-field
      * search. In the profile view the input takes the focus unless an earlier builder already
      * claimed it.
      */
     private Group createBild80Suchfelder(Composite pParent) throws Exception {
        Group lC80 = new Group(pParent, SWT.SHADOW_NONE);
        lC80.setText(cTx.gS("sSuchwort"));
        if (cTx.getGrosseSchrift()) {
            lC80.setFont(Bst.grosserFontLabel);
        }
        Control lCLast = null;
       
        FormLayout lFL = new FormLayout();
        lC80.setLayout(lFL);

        final Label lSuchbegriffNrLabel = createLabel(lC80, SWT.LEFT, cTx.gS("mBegriffNr"));
        configureLayout(lSuchbegriffNrLabel
                , new FormAttachment(0, 0)
                , new FormAttachment(0, 10)
                , null
                , null);

        suchbegriffNrText = createText(lC80, SWT.BORDER, "", true);
        Point lSSize = suchbegriffNrText.getSize();
        lSSize.y = 300;
        suchbegriffNrText.setSize(lSSize);
        suchbegriffNrText.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event e) {
                schnellFindenAllesFkt();
            }
        });

        configureLayout(suchbegriffNrText
                , new FormAttachment(lSuchbegriffNrLabel, 10)
                , new FormAttachment(0, 10)
                , new FormAttachment(100, 0)
                , null);
        lCLast = suchbegriffNrText;
        
        if (bild == bildProfil) {
            if (focus == null) {
                focus = suchbegriffNrText;
            }
        }
        
        Button lSchnellfindenAlles = createActionButton(lC80, BMenues.mSchnellFindenAlles);
        configureLayout(lSchnellfindenAlles
                , new FormAttachment(0, 0)
                , new FormAttachment(lCLast, 15)
                , null
                , null);
        Button lSchnellfindenTitel = createActionButton(lC80, BMenues.mSchnellFindenTitel);
        configureLayout(lSchnellfindenTitel
                , new FormAttachment(lSchnellfindenAlles, 10)
                , new FormAttachment(lCLast, 15)
                , null
                , null);
        Button lSchnellfindenName = createActionButton(lC80, BMenues.mSchnellFindenName);
        configureLayout(lSchnellfindenName
                , new FormAttachment(lSchnellfindenTitel, 10)
                , new FormAttachment(lCLast, 15)
                , null
                , null);
        
        return lC80;
    }

    /**
     * Refills the profile rows from the list already in the context, without reading it again, and
     * selects the row matching pTypWerkNr and pProfLiNr, or row 0 when none matches. Used after
     * loans and returns, once the worker has refreshed the list.
     */
    public void zeigeProfile(int pTypWerkNr, int pProfLiNr) throws Exception {
        ArrayList lProfilListe = cTx.getProfilListe();

        profilTable.removeAll();
        
        int lAktProfil = 0;
        String lItem[];
        TableItem lTI;
        for (int i = 0; i < lProfilListe.size(); i++) {
            Profil lProfil = (Profil)lProfilListe.get(i);
            if (lProfil.getTypWerkNr() == pTypWerkNr && lProfil.getProfLiNr() == pProfLiNr) {
                lAktProfil = i;
            }
            lItem = lProfil.getItem();
            lTI = new TableItem(profilTable, SWT.NONE);
            lTI.setText(lItem);
        }
        profilTable.setSelection(lAktProfil);
    }

    /**
     * Reloads the order rows for the selected profile, sorted by pBestSortTyp. A profile of
     * another work type is refused and the stored selection, cTx.getAktProfilInd, is restored;
     * otherwise its index becomes the stored one. Nothing happens when the context holds no
     * profiles.
     */
    public void zeigeProfilBestellungen(int pBestSortTyp) throws Exception {
        ArrayList lProfilListe = cTx.getProfilListe();
        if (lProfilListe.size() == 0) {
            return;
        }
        int i = profilTable.getSelectionIndex();
        Profil lProfil = (Profil)lProfilListe.get(i);
        int lTypWerkNr = lProfil.getTypWerkNr();
        if (lTypWerkNr != cTx.getAktTypWerkNr()) {
            cTx.meldung("Dieses Profil gehört nicht zum aktuellen Werktyp.");
            profilTable.setSelection(cTx.getAktProfilInd());
            return;           
        }
        // Storing the index here is what the type check above restores to on the next refused
        // selection.
        cTx.setAktProfilInd(i);
        
        bestellTable.removeAll();

        if (i == -1) {
            bestellTableStr = "Keine Bestellungen"; 
            groupBestTable.setText(bestellTableStr);
            return;
        }
        int lProfLiNr = lProfil.getProfLiNr();
        // The order list and the table rows are rebuilt from the same read, keeping selection
        // indexes aligned.
        bestellListe = ProfilBestellung.leseBestellungenInProfLi(lTypWerkNr, lProfLiNr, pBestSortTyp);
        int lAnzBest = bestellListe.size();
        if (lAnzBest == 1) {
            bestellTableStr = lAnzBest + " Bestellung"; 
        }
        else {
            bestellTableStr = lAnzBest + " Bestellungen";
        }
        groupBestTable.setText(bestellTableStr);
        
        if (cTx.getGrosseSchrift()) {
            groupBestTable.setFont(Bst.grosserFontLabel);
        }

        String lItem[];
        TableItem lTI;
        for (i = 0; i < bestellListe.size(); i++) {
            ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(i);
            lItem = lBest.getItem();
            lTI = createTableItem(bestellTable, SWT.NONE);
            lTI.setText(lItem);
        }
    }

    /**
     * Sets the selected order back to normal priority on the server. Needs a selected, not
     * borrowed order and a confirmation whose text gets name and title as arguments 0 and 1. A
     * non-OK status other than status408 shows a failure; status408 logs out and rebuilds. On
     * success the local order list is refreshed and redrawn with the stored sort type.
     */
    public void bestellungNormPrioFkt() {
        try {
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
                meldung("ausgeliehene Bestellungen können nicht geändert werden");
                bestellTable.setFocus();
                return;
            }
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            Object[] lArgs = {lName, lWerkTitel};
            String lMsg = MessageFormat.format(cTx.gS("ySollBestNormPrio"), lArgs);
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes != SWT.YES) {
                bestellTable.setFocus();
                return;
            }
            // The last argument false requests normal priority; bestellungHohePrioFkt passes true.
            int lStatus = Bst.restClient.bestWerkPrio(lBest.getTypWerkNr(), lBest.getProfLiNr(), lBest.getKatalogNr(), false);
            
            if (lStatus != RenvotorRestClient.statusOK) {
                if (lStatus != RenvotorRestClient.status408) {
                    bestellTable.setFocus();
                    meldung("Die Bestellung konnte nicht geändert werden");
                    return;
                }
                if (lStatus == RenvotorRestClient.status408) {
                    cTx.setAngemeldet(false);
                    meldung("Zeitablauf - bitte neu anmelden (login)");
                    initMaskeUpdate(0, "");
                    return;
                }
            }
            
            // The local order list is refreshed from the server before redrawing, so the table
            // shows the new priority.
            cTx.aktualisierenBestListe(lBest.getTypWerkNr(), lBest.getProfLiNr());
            meldung("Die Bestellung wurde geändert");
            zeigeProfilBestellungen(cTx.getBestSortTyp());
            bestellTable.setFocus();
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Same flow as bestellungNormPrioFkt, but requests high priority and uses its own confirmation
     * text.
     */
    public void bestellungHohePrioFkt() {
        try {
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
                meldung("ausgeliehene Bestellungen können nicht geändert werden");
                bestellTable.setFocus();
                return;
            }
            
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            Object[] lArgs = {lName, lWerkTitel};
            String lMsg = MessageFormat.format(cTx.gS("ySollBestHohePrio"), lArgs);
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes != SWT.YES) {
                bestellTable.setFocus();
                return;
            }
            
            int lStatus = Bst.restClient.bestWerkPrio(lBest.getTypWerkNr(), lBest.getProfLiNr(), lBest.getKatalogNr(), true);
            
            if (lStatus != RenvotorRestClient.statusOK) {
                if (lStatus != RenvotorRestClient.status408) {
                    meldung("Die Bestellung konnte nicht geändert werden");
                    bestellTable.setFocus();
                    return;
                }
                if (lStatus == RenvotorRestClient.status408) {
                    cTx.setAngemeldet(false);
                    meldung("Zeitablauf - bitte neu anmelden (login)");
                    initMaskeUpdate(0, "");
                    return;
                }
            }
            
            cTx.aktualisierenBestListe(lBest.getTypWerkNr(), lBest.getProfLiNr());
            meldung("Die Bestellung wurde geändert");
            zeigeProfilBestellungen(cTx.getBestSortTyp());
            bestellTable.setFocus();
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Deletes the selected order on the server and then locally. delBestWerk returns either a
     * RenvotorFehlerXML, whose text is shown and ends the action, or an Integer status. On OK the
     * local record is deleted, saved and committed before the redraw; status400 reports failure;
     * status408 logs out and rebuilds.
     */
    public void deleteBestellungFkt() {
        try {
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            if (lBest.getStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
                meldung("ausgeliehene Bestellungen können nicht gelöscht werden");
                bestellTable.setFocus();
                return;
            }
            
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            Object[] lArgs = {lName, lWerkTitel};
            String lMsg = MessageFormat.format(cTx.gS("ySollBuchGeloescht"), lArgs);
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes != SWT.YES) {
                bestellTable.setFocus();
                return;
            }
            
            RenvotorFehlerXML lRenvotorFehler = null;
            Object lRet = Bst.restClient.delBestWerk(lBest.getTypWerkNr(), lBest.getProfLiNr(), lBest.getKatalogNr());
            int lStatus = -1;
            lMsg = "";
            
            if (lRet instanceof RenvotorFehlerXML) {
                lRenvotorFehler = (RenvotorFehlerXML)lRet;
                lStatus = lRenvotorFehler.getStatusNr();
                lMsg = lRenvotorFehler.getFehlertext();
                meldung(lMsg);
                bestellTable.setFocus();
                return;
            }
            lStatus = ((Integer)lRet).intValue();
            
            if (lStatus == RenvotorRestClient.statusOK) {
                // Local deletion follows only a confirmed server deletion, so both sides stay in
                // step.
                lBest.delete();
                lBest.speichernDB();
                RenvotorDB.commit();
                meldung("Die Bestellung wurde gelöscht");
                zeigeProfilBestellungen(cTx.getBestSortTyp());
                bestellTable.setFocus();
                return;
            }
            else if (lStatus == RenvotorRestClient.status400) {
                meldung("Die Bestellung konnte nicht gelöscht werden");
                bestellTable.setFocus();
                return;
            }
            else if (lStatus == RenvotorRestClient.status408) {
                cTx.setAngemeldet(false);
                meldung("Zeitablauf - bitte neu anmelden (login)");
                initMaskeUpdate(0, "");
                return;
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void schnellSucheFkt() {
        try {
            // Puts the cursor into the search line of the search group.
            suchbegriffNrText.setFocus();
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void schnellFindenAllesFkt() {
        try {
            // Each quick search stores a fresh SuchContext of its search type for the current work
            // type in Bst.aktSC, the shared current search, and hands it to schnellFinden.
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypSchnellAlles);
            schnellFinden(Bst.aktSC);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    public void schnellFindenTitelFkt() {
        try {
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypSchnellTitel);
            schnellFinden(Bst.aktSC);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    public void schnellFindenNameFkt() {
        try {
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypSchnellName);
            schnellFinden(Bst.aktSC);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Copies the input text into the context and dispatches to the REST search or the local search
     * by the online-search setting; an empty input only shows a message.
     */
    public void schnellFinden(SuchContext pSC) throws Exception {
        String lSB = suchbegriffNrText.getText();
        
        if (lSB.length() == 0) {
            meldung(cTx.gS("mKeinSuchfeld"));
            return;
        }
        pSC.setSuchbegriffNr(lSB);
        if (cTx.istOnlineSuche()) {
            ermittleTrefferRest(pSC);
        }
        else {
           ermittleTrefferSchnell(pSC); 
        }
    }

    /**
     * Runs the local catalog search on a worker thread while the wait screen shows, then routes by
     * result: error text, no hits, or the hit list mask with pSC. The error fields are cleared
     * first because pSC can be a reused context still holding an earlier message.
     */
    private void ermittleTrefferSchnell(final SuchContext pSC) throws Exception {
        if (cTx.getAktLib().istGeladen() == false) {
            meldung("Lokale Suche ist nicht möglich, Katalog ist nicht geladen.");
            return;
        }
        pSC.setFehlermeldung(null);
        pSC.setZuVieleTreffer(false);
        // BusyIndicator.showWhile runs this runnable on the UI thread; it only starts the worker
        // and returns. The worker ends with warteDone and display.wake(), which rouses the UI
        // thread if it sleeps waiting for events; pSC is read only after disposeWarteBild.
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        try { 
                        // Suche
                        if (pSC.getSuchtyp() == SuchContext.suchtypLetzterNachtrag) {
                            Werk.leseWerkNachtrag(pSC);
                        }
                        else {
                            Werk.leseWerk(pSC); 
                        }
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild(Bst.appliName + " ermittelt Daten");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();

        String lMsg = pSC.getFehlermeldung();
        if (lMsg != null) {
            // A too-many-hits result is shown as is; any other error is shown with the search term
            // so the user can check it.
            if (pSC.getZuVieleTreffer()) {
                meldung(lMsg);
            }
            else {
                meldung("Zugriffsfehler - bitte Suchbegriff überprüfen\n"
                        + pSC.getSuchbegriffNr() + " \n" + lMsg);
            }
            return; // bleibt im aktuellen Bild
        }
        
        int lAnzTreffer = pSC.getAnzTreffer();
        // No hits keeps the current view; after a last-supplement search the mask is also rebuilt.
        if (lAnzTreffer == 0) {
            meldung(cTx.gS("sKeineTreffer"));
            if (pSC.getSuchtyp() == SuchContext.suchtypLetzterNachtrag) {
                initMaskeUpdate(0, ""); 
            }
            return; // bleibt im aktuellen Bild
        }

        cTx.zeigeNeuesBild(Bst.trefferMaske, pSC); // Liste der Treffer
    }

    
    /**
     * Lists the works of the most recent supplement import, using its start date stored by
     * neueWerkeLadenStart; without that date it only shows a message and rebuilds.
     */
    public void zeigeWerkeLetzterNachtragFkt() {
        try {
            if (cTx.getAktLib().getLibLetzterNachtragDatumVon() == null) {
                meldung("Es ist noch kein Nachtrag geladen");
                initMaskeUpdate(0, "");
                return;
            }
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypLetzterNachtrag);
            Bst.aktSC.setNachtragDatumVon(cTx.getAktLib().getLibLetzterNachtragDatumVon());
            ermittleTrefferSchnell(Bst.aktSC);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Online version of the quick search. The search type selects the field name sent to
     * sucheKatalog: "all", "titel" or "nachname". A ClientErrorException or any other Exception
     * becomes the error message in pSC and is shown after the wait; any other Throwable goes to
     * Bst.abbruch.
     */
    private void ermittleTrefferRest(final SuchContext pSC) throws Exception {
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        pSC.setFehlermeldung(null);
                        try {
                        switch (pSC.getSuchtyp()) {
                        
                        case SuchContext.suchtypSchnellAlles:
                            pSC.result = Bst.restClient.sucheKatalog("all", pSC);
                            break;
                        case SuchContext.suchtypSchnellTitel:
                            pSC.result = Bst.restClient.sucheKatalog("titel", pSC);
                            break;
                        case SuchContext.suchtypSchnellName:
                            pSC.result = Bst.restClient.sucheKatalog("nachname", pSC);
                            break;
                        }
                        } catch (ClientErrorException cex) {
                            pSC.setFehlermeldung(cex.getMessage());
                        } catch (Exception e) {
                            pSC.setFehlermeldung(e.getMessage());
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild(Bst.appliName + " ermittelt Daten");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();
        
        if (pSC.getFehlermeldung() != null) {
            meldung("Fehler: " + pSC.getFehlermeldung());
            return;
        }
        // The hit count comes from the REST result object stored in pSC.result, not from pSC as in
        // the local search.
        int lAnzTreffer = pSC.result.getAnzTreffer();
        if (lAnzTreffer == 0) {
            meldung(cTx.gS("sKeineTreffer"));
            return;
        }
        cTx.zeigeNeuesBild(Bst.trefferMaske, pSC); // Suchtreffer
    }

    /**
     * Makes Daisy the current work type, drops the current search context, which was built for the
     * old type, and opens a fresh menu mask.
     */
    public void wechselnZuDaisyFkt() {
        try {
            Bst.cTx.setAktTypWerkNr(Bst.typWerkNrDaisy);
            Bst.aktSC = null;
            meldung("Wechsel zu Daisy");
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Same as the Daisy switch, for Braille.
     */
    public void wechselnZuBrailleFkt() {
        try {
            Bst.cTx.setAktTypWerkNr(Bst.typWerkNrBraille);
            Bst.aktSC = null;
            meldung("Wechsel zu Braille");
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Same as the Daisy switch, for films.
     */
    public void wechselnZuFilmFkt() {
        try {
            Bst.cTx.setAktTypWerkNr(Bst.typWerkNrFilm);
            Bst.aktSC = null;
            meldung("Wechsel zu Film");
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Back on this mask means ending the program, including endeFkt's confirmations.
     */
    @Override
    public void zurueckFkt() {
        try {
            endeFkt();
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * From the archive it returns to the profile view with a rebuild; in the other views it only
     * moves the focus to the profile table.
     */
    public void zurMediathekFkt() {
        try {
            if (bild == bildArchiv) {
                bild = bildProfil;
                initMaskeUpdate(0, "");
            }
            else {
                profilTable.setFocus();
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Switches to the profile view and rebuilds it, rereading the profile from the server.
     */
    public void zeigeProfilFkt() {
        try {
            bild = bildProfil;
            initMaskeUpdate(0, "");
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Switches to the archive view. If the selected profile belongs to another work type, a
     * message explains that the archive of the current type is shown instead.
     */
    public void zeigeArchivFkt() {
        try {
            ArrayList lProfilListe = cTx.getProfilListe();
            int i = profilTable.getSelectionIndex();
            if (i != -1) {
                Profil lProfil = (Profil)lProfilListe.get(i);
                int lTypWerkNr = lProfil.getTypWerkNr();
                if (lTypWerkNr != cTx.getAktTypWerkNr()) {
                    cTx.meldung("Das Archiv des aktuellen Werktyps wird angezeigt. Um das andere Archiv zu sehen, wechseln Sie bitte in den anderen Werktyp");
                }
            }
            bild = bildArchiv;
            
            initMaskeUpdate(0, "");
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Cancel reopens a fresh menu mask.
     */
    public void abbrechenFkt() {
        try {
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    public void loginFkt() {
        try {
            // Login needs a server connection; testRestVerbindung runs only when the connection is
            // not already known to be up.
            if (cTx.istRestVerbindungOK() == false && cTx.testRestVerbindung() == false) {
                meldung("Login ist nicht möglich, keine Verbindung zum Server");
                return;
            }
            Bst.log(5, "loginFkt");
            // The user data mask opens in plain login mode.
            cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.LOGIN)); // login
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    public void loginMailFkt() {
        try {
            if (cTx.istRestVerbindungOK() == false && cTx.testRestVerbindung() == false) {
                meldung("Login ist nicht möglich, keine Verbindung zum Server");
                return;
            }
            Bst.log(5, "loginMailFkt");
            // The user data mask opens in mail login mode.
            cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.LOGIN_MAIL)); // login
         }
         catch (Throwable t) {
            Bst.abbruch("", t);    
         }
    }
    
    /**
     * Opens the user data mask in password change mode, again only with a server connection.
     */
    public void changePWFkt() {
        try {
            if (cTx.istRestVerbindungOK() == false && cTx.testRestVerbindung() == false) {
                meldung("Passwort kann nicht geändert werden, keine Verbindung zum Server");
                return;
            }
            Bst.log(5, "changePWFkt");
            cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.CHANGE_PW)); // login
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
       
    /**
     * Logs out on the server, clears login state and user data in the context and deletes the
     * local tables holding online data, then draws a fresh menu mask.
     */
    public void logoutFkt() {
        try {
            Bst.restClient.logout();
            Bst.cTx.setAngemeldet(false);
            cTx.setNutzerNichtAnmelden();
            RenvotorDB.deleteOnlineTabellen(true);
            meldung("Abgemeldet");
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void registrierenFkt() {
        try {
            // When the current library's short name equals one fixed value, registration is a web
            // form opened in the browser and the method ends there.
            if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
                cTx.startIE("http://www.dzb.de/index.php?site_id=2.2.1&r=b");
                meldung("Die Registrierung wird in einem anderen Fenster Angezeigt.\n" +
                        "Füllen Sie das formular aus und kehren Sie danach zu diesem Bild zurück.");
                return;
            }
            
            if (cTx.testRestVerbindung() == false) {
                meldung("Eine Registrierung ist nicht möglich, keine Verbindung zum Server");
                return;
            }

            // Otherwise, after a connection test, a user who already has a user number is sent to
            // login, any other to the registration mode of the user data mask.
            int lRet = frage("Haben Sie bereits eine Nutzernummer?", "Registrierung");
            if (lRet == SWT.YES) {
                loginFkt();
            }
            else {
                cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.REGISTER)); // login    
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void erweiterteSucheFkt() {
        try {
            // A fresh extended search context for the current work type becomes the shared current
            // search before the search mask opens.
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypErweitert);
            cTx.zeigeNeuesBild(Bst.suchMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void erweiterteSucheZuletztFkt() {
        try {
            // The previous extended search context becomes the current one before the search mask
            // opens.
            Bst.aktSC = Bst.letzterSC;
            cTx.zeigeNeuesBild(Bst.suchMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void bestellungenZeigenFkt() {
        try {
            // Opens the mask listing stored offline orders.
            cTx.zeigeNeuesBild(Bst.bestellungenMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    public void meineDatenFkt() {
        try {
            // With both login types, a user without stored password gets the plain user data mask,
            // any other the mail login mode; the old type always gets the plain mask and the mail
            // type the mail login mode.
            switch (cTx.getLoginTyp()) {
            case beide:
                String lPasswort = cTx.getNutzer().getPasswort();
                if (lPasswort == null || lPasswort.length() == 0) {
                    cTx.zeigeNeuesBild(Bst.meineDatenMaske);
                }
                else {
                    cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.LOGIN_MAIL));
                }
                break;
                    
            case alt:
                cTx.zeigeNeuesBild(Bst.meineDatenMaske);
                break;
            case mail:
                cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(MeineDatenBild.LOGIN_MAIL));
                break;
            default:
                break;
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    public void aktualisierenFkt() {
        try {
            // Refresh rereads the profile in the profile and archive views and rebuilds the mask.
            initMaskeUpdate(0, "");
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Shows program version and, when a library exists, its name, catalog title and date,
     * supplement date and the counts of works and names; the counts stay 0 while the catalog is
     * not loaded.
     */
    public void aktuellesFkt() {
        try {
            int lAnzWerk = 0;
            int lAnzNamen = 0;
            String lNachtragText = null;
            if (cTx.getAnzLibs() > 0) {
                if (cTx.getAktLib().istGeladen()) {
                    lAnzWerk = Werk.getAnzWerk();
                    lAnzNamen = Name2Werk.getAnzNamen();
                }
                // Without a supplement date the supplement line is left out of the message.
                if (cTx.getAktLib().getLibNachtragDatum() == null) {
                    lNachtragText = "";
                }
                else {
                    lNachtragText = "\nNachtrag bis: " + Bst.getDatumStr(cTx.getAktLib().getLibNachtragDatum());
                }
                meldung(Bst.appliName + " Version " + Bst.appliVersion + "\n"
                                + cTx.getAktLib().getLibName() + "\n"
                                + cTx.getAktLib().getLibKatalogTitel() + " Datum " 
                                + Bst.getDatumStr(cTx.getAktLib().getLibKatalogDatum())
                                + lNachtragText
                                + "\nAnzahl Titel: " + lAnzWerk
                                + "\nAnzahl Namen: " + lAnzNamen);
            }
            else {
                meldung(Bst.appliName + " Version " + Bst.appliVersion);
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Reports the background download's status text and work name, which downloadFkt and
     * downloadEinzelnBG keep up to date.
     */
    public void downloadInfoFkt() {
        try {
            if (cTx.istDownloadBGAktiv()) {
                meldung(cTx.getDownloadStatusText() + "\n" +
                        cTx.getDownloadStatusWerk());
            }
            else {
                meldung("Derzeit läuft kein Download");
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Imports one waiting catalog zip from the catalog directory. With several candidates the user
     * chooses one; with one it is taken directly. After a confirmation showing the zip path, the
     * import runs on a worker thread, the library list is reread and the menu mask reopens.
     */
    public void katalogLadenFkt() {
        try {
            File lKatalogDir = new File(Bst.userDir, Bst.libVerzeichnis);
            if (!lKatalogDir.exists()) {
                meldung("Katalog kann nicht geladen werden, Verzeichnis existiert nicht: " + lKatalogDir.getPath());
                return;
            }
            ArrayList lLibListe = getKatLadeListe(lKatalogDir);
            Lib lLib = null;
            if (lLibListe.size() == 0) {
                meldung("Es steht kein Katalog zu Laden bereit");
                return;
            }
            if (lLibListe.size() != 1) {
                String[] lStrArray = new String[lLibListe.size()];
                for (int i = 0; i < lLibListe.size(); i++) {
                    lLib = (Lib)lLibListe.get(i);
                    lStrArray[i] = lLib.getLibKurzID() + " - " + lLib.getLibName();
                }
                String lHinweis = "Welcher Katalog soll geladen werden?";
                int[] lAuswahlArray = cTx.zeigeAuswahl(lHinweis, lStrArray);
                // zeigeAuswahl may give null, an empty array or -1 as first entry; each counts as
                // no choice.
                if (lAuswahlArray == null || lAuswahlArray.length < 1 || lAuswahlArray[0] == -1) {
                    meldung(cTx.gS("yKeineAuswahl"));
                    return;
                }
                lLib = (Lib)lLibListe.get(lAuswahlArray[0]);
            }
            else {
                // es wurde nur einer gefunden
                lLib = (Lib)lLibListe.get(0);
            }
            String lZipFileName = "renvotor_" + lLib.getLibKurzID() + ".zip";
            File lZipFile = new File(lKatalogDir, lZipFileName);
            
            String lMsg = "Lade Katalog von\n" + lZipFile.getAbsolutePath();
            int ret = frage(lMsg, "Katalog laden");
            if (ret != SWT.YES) {
                return;
            }
            
            Lib lAltLib = cTx.getAktLib();
            String lKatalogZipDir = "renvotor_" + lLib.getLibKurzID() + "/";
            
            cTx.setKatalogZumLaden("renvotor_", lZipFile, lLib);
            katalogLadenStart(lKatalogZipDir, lLib);

            meldung("Katalog geladen: " + lLib.getLibKurzID());
            // leseAlleLibs receives the short id of the library that was active before the import.
            cTx.leseAlleLibs(lAltLib.getLibKurzID());
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Reduces the unloaded libraries to those with a zip file in pKatalogDir. It walks backwards
     * so that remove(i) never shifts an element not yet checked; with [A, B, C] and no files for A
     * and C, index 2 and then index 0 are removed, leaving [B].
     */
    private ArrayList getKatLadeListe(File pKatalogDir) throws Exception {
        ArrayList lLibListe = Lib.leseAlleNichtGeladenenLibs();
        cTx.log(5, "Nicht geladene Kataloge: " + lLibListe.size());
        String lZipFileName;
        File lZipFile;
        Lib lLib = null;
        for (int i = lLibListe.size() - 1; i >= 0; i--) {
            lLib = (Lib)lLibListe.get(i);
            lZipFileName = "renvotor_" + lLib.getLibKurzID() + ".zip";
            cTx.log(5, "Nicht geladene: " + lZipFileName);
            lZipFile = new File(pKatalogDir, lZipFileName);
            cTx.log(5, "Zip: " + lZipFile.getPath());
            
            if (!lZipFile.exists()) {
                cTx.log(3, "Existiert Nicht: " + lZipFileName);
                lLibListe.remove(i);
            }
        }
        return lLibListe;
    }

    /**
     * Imports one catalog zip into new load tables for the library, then stores the zip's
     * modification time as the library's catalog URL date, which getKatalogURL compares with the
     * server's date. The erstmals flag is set again, which createBild10Schalter checks on the next
     * draw.
     */
    private void katalogLadenStart(final String pKatalogZipDir, final Lib pLib) throws Exception {
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            RenvotorDB.createLadeTabellen(pLib.getLibKurzID());
                            cTx.leseXML(pKatalogZipDir, 
                                    "katalog_" + pLib.getLibKurzID() + ".xml");
                            Bst.log(3, "Katalog geladen " + pKatalogZipDir);
                            // kataloginfo aktualisieren
                            String lZipFileName = "renvotor_" + pLib.getLibKurzID() + ".zip";
                            File lKatalogDir = new File(Bst.userDir, Bst.libVerzeichnis);
                            File lZipFile = new File(lKatalogDir, lZipFileName);
                            // katalogVomNetzLadenStart sets a downloaded zip's time to the
                            // server's Last-Modified, so a catalog fetched from the net and
                            // imported here stores the server date.
                            java.sql.Date lKatalogDate = new java.sql.Date(lZipFile.lastModified());
                            pLib.setLibKatalogURLDatum(lKatalogDate);
                            pLib.speichernDB();
                            RenvotorDB.commit();
                            cTx.setErstmals(true);
                        } catch (Exception e) {
                            Bst.abbruch("", e);
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild("Katalogdaten werden geladen für " + pLib.getLibKurzID() + " - bitte Geduld");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();
    }
    
    /**
     * Downloads the current library's catalog zip when the server offers a newer one. The catalog
     * directory is created if missing; an existing zip must be writable, otherwise its directory
     * must be. After a confirmation showing the server date, the zip is fetched on a worker
     * thread, the library list is reread and the menu reopens.
     */
    public void katalogVomNetzLadenFkt() {
        try {
            Lib lLib = cTx.getAktLib();
            URLConnection lUrlConn = getKatalogURL(lLib);
            if (lUrlConn == null) {
                meldung("Es ist kein neuer Katalog verfügbar");
                return;
            }
            File lKatalogDir = new File(Bst.userDir, Bst.libVerzeichnis);
            if (!lKatalogDir.exists()) {
                lKatalogDir.mkdir();
                if (!lKatalogDir.exists()) {
                    meldung("Katalog kann nicht geladen werden, Verzeichnis existiert nicht: " + lKatalogDir.getPath());
                    return;
                }
            }
            String lZipFileName = "renvotor_" + lLib.getLibKurzID() + ".zip";
            File lZipFile = new File(lKatalogDir, lZipFileName);
            if (lZipFile.exists()) {
                if (!lZipFile.canWrite()) {
                    meldung("Die Katalogdatei kann nicht erstellt werden");
                    return;
                }
            }
            else {
                if (!lZipFile.getParentFile().canWrite()) {
                    meldung("Verzeichnis ist nicht beschreibbar: " + lZipFile.getParent());
                    return;
                }
            }
            // The server's Last-Modified value shown in the question is the same one getKatalogURL
            // used to decide the catalog is new.
            Date lNeuDate = new java.sql.Date(lUrlConn.getLastModified());
            
            String lMsg = "Es ist ein Katalog vom " + Bst.getDatumStr(lNeuDate) + " verfügbar.\n";
            
            int ret = frage(lMsg + "Soll dieser Katalog vom Internet geladen werden?", "Katalog laden");
            if (ret != SWT.YES) {
                return;
            }
            katalogVomNetzLadenStart(lUrlConn, lZipFile, lLib);
            meldung("Katalog geladen: " + lLib.getLibKurzID());
            cTx.leseAlleLibs(lLib.getLibKurzID());
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Returns an open connection only when the library's catalog URL can be opened, reports
     * content type application/zip in any letter case and is newer than the stored catalog URL
     * date; otherwise null. Any exception while building the URL or opening the connection is
     * caught and ends in null.
     */
    private URLConnection getKatalogURL(Lib pLib) throws Exception {
        URLConnection lUrlConn = null;

        String lURLString = pLib.getLibKatalogURL();
        Bst.log(3, "URL: " + lURLString);
        try {
            URL lUrl = new URL(lURLString);
            lUrlConn = lUrl.openConnection();
        } 
        catch (Exception e) {
        }
        if (lUrlConn == null) {
            Bst.log(3, "Keine Internetverbindung / Falscher URL: " + lURLString);
            return null;
        }
        
        String lZIPTyp = "application/zip";
        String lTyp = lUrlConn.getContentType();
        if (lTyp == null) {
            Bst.log(3, "Keine Internetverbindung / Falscher URL: " + lURLString);
            return null;
        }
        if (lZIPTyp.equals(lTyp.toLowerCase()) == false) {
            Bst.log(3, "Falscher Content-Typ: " + lUrlConn.getContentType() + "\n" + "keine Zip-Datei zum Download");
            return null;
        }
        
        // With no stored date any zip counts as new; with a stored date equal to the server's
        // date, before() is false and null is returned.
        java.sql.Date lLastKatalogDate = pLib.getLibKatalogURLDatum();
        Date lNeuDate = new java.sql.Date(lUrlConn.getLastModified());
        
        if (lLastKatalogDate != null) {
            if (lLastKatalogDate.before(lNeuDate) == false) {
                return null;
            }
        }
        Bst.log(3, "Neuer Katalog Datum: "
                + Bst.getDatumZeitStr(lLastKatalogDate) + " / " + Bst.getDatumZeitStr(lNeuDate));
        return lUrlConn;
    }
    
    /**
     * Copies the zip byte by byte from the connection's URL into pZipFile; both streams are closed
     * in finally, also when the copy fails.
     */
    private void katalogVomNetzLadenStart(final URLConnection pUrlConn, final File pZipFile,  
            final Lib pLib) throws Exception {
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            InputStream lIs = pUrlConn.getURL().openStream();
                            FileOutputStream lFos = null;
                            try {
                                lFos = new FileOutputStream(pZipFile);
                                int lOneChar;
                                while ((lOneChar = lIs.read()) != -1) {
                                    lFos.write(lOneChar);
                                }
                            } finally {
                                lIs.close();
                                if (lFos != null)
                                    lFos.close();
                            }
                            // The file takes the server's Last-Modified time, which
                            // katalogLadenStart later stores as the catalog URL date.
                            pZipFile.setLastModified(pUrlConn.getLastModified());
                        } catch (Exception e) {
                            Bst.abbruch("", e);
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
              }
        };
        cTx.zeigeWarteBild("Katalogdaten werden vom Internet geladen - bitte Geduld");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();
    }
    
    /**
     * True when the catalog is loaded and its supplement date lies more than 30 days back: a date
     * 45 days ago qualifies, one 20 days ago does not. False when the catalog is not loaded or has
     * no supplement date.
     */
    private boolean neueWerkeHinweis() throws Exception {
        Lib lLib = cTx.getAktLib();
        
        if (lLib.istGeladen()) {
            java.sql.Date lDatumVon = lLib.getLibNachtragDatum();
        
            GregorianCalendar lCal = new GregorianCalendar();
            lCal.add(Calendar.DATE, -30);
            java.sql.Date lVorEinemMonat = new java.sql.Date(lCal.getTimeInMillis());
            if (lDatumVon != null && lVorEinemMonat.after(lDatumVon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports works added to the server catalog between the stored supplement date and yesterday.
     * If yesterday still lies before the stored date the catalog counts as current. The search
     * context carries the date range and a starting family number before the worker import runs.
     */
    public void neueWerkeLadenFkt() {
        try {
            Lib lLib = cTx.getAktLib();
            java.sql.Date lDatumVon = lLib.getLibNachtragDatum();
            if (lDatumVon == null) {
                meldung("Es ist kein Renvotor-Katalog geladen.");
                return;
            }
        
            GregorianCalendar lCal = new GregorianCalendar();
            lCal.add(Calendar.DATE, -1);
            java.sql.Date lGestern = new java.sql.Date(lCal.getTimeInMillis());
            if (lGestern.before(lDatumVon)) {
                meldung("Der Katalog ist aktuell.");
                return;
            }
            String lMsg = "Sollen für den Katalog " + lLib.getLibKurzID() + " neue Werke eingespielt werden?" +
                    "\nvon: " + Bst.getDatumStr(lDatumVon) + 
                    " bis: " + Bst.getDatumStr(lGestern);
            int ret = frage(lMsg, "Neue Werke laden");
            if (ret != SWT.YES) {
                return;
            }
            Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypSchnellAlles);

            // Starting family number: one above the highest local family, or 0 when the current
            // library's short name equals one fixed value.
            int lMinFamNr = Familie.getMaxFamNr();
            
            if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
                lMinFamNr = 0;
            }
            else {
                lMinFamNr++;
            }
            
            Bst.aktSC.setFamNr(lMinFamNr);
            Bst.aktSC.setNachtragDatumVon(lDatumVon);
            Bst.aktSC.setNachtragDatumBis(lGestern);
            
            neueWerkeLadenStart(lLib, Bst.aktSC);
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Worker import in two paged passes: families first, then works of the context's work type.
     * Both loops request page 1, stop at once when the result reports 0 pages, and stop after the
     * page whose number equals the page count, so 3 pages mean calls for pages 1, 2 and 3. Only
     * records not yet stored locally are created and counted.
     */
    private void neueWerkeLadenStart(final Lib pLib, final SuchContext pSC) throws Exception {
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        pSC.setFehlermeldung(null);
                        try {
                            // Index 1 of the returned maps serves as name-to-number lookup in
                            // insertKategorie and insertSchriftart; the next free numbers start
                            // one above the stored maximum.
                            TreeMap[] lSystematikMaps = Systematik.leseMaps();
                            systematikMap = lSystematikMaps[1];
                            aktSystematikNr = Systematik.getMaxSystematikNr();
                            aktSystematikNr++;
                            
                            TreeMap[] lSchriftartMaps = Schriftart.leseMaps();
                            schriftartMap = lSchriftartMaps[1];
                            aktSchriftartNr = Schriftart.getMaxSchriftartNr();
                            aktSchriftartNr++;
                            
                            int lSeiteNr = 1;
                            anzNeueFamilien = 0;
                            while (true) {
                                pSC.result = Bst.restClient.sucheFamilie(pSC, lSeiteNr);
                                if (pSC.result.getAnzSeiten() == 0) {
                                    break;
                                }
                                RenvotorFamilieXML lTF;
                                ArrayList lTL = ((RenvotorResultFamilieXML)pSC.result).getTrefferliste();
                                for (int i = 0; i < lTL.size(); i++) {
                                    lTF = (RenvotorFamilieXML)lTL.get(i);
                                    int lFamNr = (int)lTF.getFamNr();
                                    Familie lFam = Familie.leseFamilie(lFamNr);
                                    // A family is created only when its number is not stored yet,
                                    // so repeated imports over the same range add nothing twice.
                                    if (lFam == null) {
                                        lFam = new Familie();
                                        lFam.setFamNr(lFamNr);
                                        lFam.setFamTitel(lTF.getTitel());
                                        lFam.speichernDB();
                                        anzNeueFamilien++;
                                    }
                                }
                                if (pSC.result.getAnzSeiten() == lSeiteNr) {
                                    break;
                                }
                                lSeiteNr++;
                            }
                            lSeiteNr = 1;
                            anzNeueWerke = 0;
                            while (true) {
                                pSC.result = Bst.restClient.sucheNachtrag(pSC, lSeiteNr);
                                if (pSC.result.getAnzSeiten() == 0) {
                                    break;
                                }
                                ArrayList lTL = null;
                                // The work list is read through the result class of the current
                                // work type, since each type has its own result and record
                                // classes.
                                switch(pSC.getTypWerkNr()) {
                                case Bst.typWerkNrDaisy: 
                                    lTL = ((RenvotorResultDaisyXML)pSC.result).getTrefferliste(); break;
                                case Bst.typWerkNrBraille:
                                    lTL = ((RenvotorResultBrailleXML)pSC.result).getTrefferliste(); break;
                                case Bst.typWerkNrFilm: 
                                    lTL = ((RenvotorResultFilmXML)pSC.result).getTrefferliste(); break;
                                }

                                Werk lWerk = null;
                                for (int i = 0; i < lTL.size(); i++) {
                                    switch(pSC.getTypWerkNr()) {
                                    case Bst.typWerkNrDaisy:
                                        RenvotorWerkDaisyXML lTD = (RenvotorWerkDaisyXML)lTL.get(i); 
                                        int lKatalogNr = (int)lTD.getKatalogNr();
                                        // Existing catalog numbers are skipped; only new works get
                                        // their names stored and are counted.
                                        lWerk = Werk.leseWerk(lKatalogNr);
                                        if (lWerk == null) {
                                            Bst.log(5, "Neu-D: "+ lKatalogNr);
                                            lWerk = nachtragNeuesWerkDaisy(lTD);
                                            RenvotorNameFunktionXML[] lNamenFunktion = lTD.getNamenFunktion();
                                            nachtragNeueNamen(lKatalogNr, lNamenFunktion);
                                            anzNeueWerke++;
                                        }
                                        break;
                                    case Bst.typWerkNrBraille:
                                        RenvotorWerkBrailleXML lTB = (RenvotorWerkBrailleXML)lTL.get(i);
                                        lKatalogNr = (int)lTB.getKatalogNr();
                                        lWerk = Werk.leseWerk(lKatalogNr);
                                        if (lWerk == null) {
                                            Bst.log(5, "Neu-B: "+ lKatalogNr);
                                            lWerk = nachtragNeuesWerkBraille(lTB);
                                            RenvotorNameFunktionXML[] lNamenFunktion = lTB.getNamenFunktion();
                                            nachtragNeueNamen(lKatalogNr, lNamenFunktion);
                                            anzNeueWerke++;
                                        }
                                        break;
                                    case Bst.typWerkNrFilm: 
                                        RenvotorWerkFilmXML lTF = (RenvotorWerkFilmXML)lTL.get(i);
                                        lKatalogNr = (int)lTF.getKatalogNr();
                                        lWerk = Werk.leseWerk(lKatalogNr);
                                        if (lWerk == null) {
                                            Bst.log(5, "Neu-F: "+ lKatalogNr);
                                            lWerk = nachtragNeuesWerkFilm(lTF);
                                            RenvotorNameFunktionXML[] lNamenFunktion = lTF.getNamenFunktion();
                                            nachtragNeueNamen(lKatalogNr, lNamenFunktion);
                                            anzNeueWerke++;
                                        }
                                        break;
                                    }
                                }
                                if (pSC.result.getAnzSeiten() == lSeiteNr) {
                                    break;
                                }
                                lSeiteNr++;
                            }
                            
                            // mit Namen und Familien Commit durchführen
                            pLib.setLibLetzterNachtragDatumVon(pSC.getNachtragDatumVon());
                            // The range just imported moves into the library: its start becomes
                            // the last-supplement start used by zeigeWerkeLetzterNachtragFkt, its
                            // end the supplement date from which the next import begins.
                            pLib.setLibNachtragDatum(pSC.getNachtragDatumBis());
                            pLib.speichernDB();
                            RenvotorDB.commit();
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild(Bst.appliName + " übernimmt neue Werke");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();

        // The worker clears pSC's error message first, so a text here can only come from the
        // context after the import.
        if (pSC.getFehlermeldung() != null) {
            meldung("Fehler: " + pSC.getFehlermeldung());
            initMaskeUpdate(0, "");
            return;
        }
        
        meldung("Neue Werke wurden eingespielt\n" + anzNeueFamilien + " neue Familien und" +
                "\n" + anzNeueWerke + " neue Werke wurden übernommen.");
        // With new works the supplement list is shown at once, which ends in a hit list or a
        // rebuild; without new works the mask is rebuilt.
        if (anzNeueWerke > 0) {
            zeigeWerkeLetzterNachtragFkt();
        }
        else {
            initMaskeUpdate(0, "");
        }
    }
   
    /**
     * Stores one name-to-work link per entry with its sequence number and function. The rows are
     * saved but not committed here; the commit comes with the next new category or font or at the
     * end of the import.
     */
    public void nachtragNeueNamen(int pKatalogNr, RenvotorNameFunktionXML[] pNamenFunktion) throws Exception {
        Name2Werk lN2W;
        for (int i = 0; i < pNamenFunktion.length; i++) {
            RenvotorNameFunktionXML lN2WXml = pNamenFunktion[i];
            lN2W = new Name2Werk();
            lN2W.setKatalogNr(pKatalogNr);
            lN2W.setFolgeNr(lN2WXml.getLfdNr());
            lN2W.setName(lN2WXml.getName());
            lN2W.setFunktion(lN2WXml.getFunktion());
            lN2W.speichernDB();
        }
    }
    
    /**
     * Builds and saves a local work from a Daisy record. The category name is mapped to a number
     * through insertKategorie, creating it if new. The page count is stored as text. The recording
     * date is parsed only when longer than 8 characters, and a parse result of null leaves the
     * date null.
     */
    public Werk nachtragNeuesWerkDaisy(RenvotorWerkDaisyXML pTD) throws Exception {
        int lKatalogNr = (int)pTD.getKatalogNr();
        Werk lWerk = new Werk();
        lWerk.setKatalogNr(lKatalogNr);
        lWerk.setFamNr((int)pTD.getFamNr());
        
        lWerk.setFamFolgeNr(pTD.getFamFolgeNr());
        lWerk.setSortierTitel(pTD.getSortierTitel());
        String s = pTD.getTitel();
        // Titles are cut to 400 characters: a 450-character title keeps characters 0 to 399, a
        // 399-character title stays whole.
        if (s.length() > 399) {
            lWerk.setTitel(s.substring(0, 400));
        }
        else {
            lWerk.setTitel(s);
        }
        lWerk.setVerlag(pTD.getVerlag());
        lWerk.setOrtErsch(pTD.getOrtErsch());
        lWerk.setJahrErsch(pTD.getJahrErsch());
        lWerk.setSeitenzahl("" + pTD.getSeitenzahl());
        lWerk.setAnnotation(pTD.getAnnotation());
        s = pTD.getSystematikName();
        int lSystematikNr = insertKategorie(s);
        lWerk.setSystematikNr(lSystematikNr);
        lWerk.setSystematikName(s);
        lWerk.setIsbnNr(pTD.getIsbnNr());
        lWerk.setProduktionsOrt(pTD.getProduktionsort());
        lWerk.setInstKurz(pTD.getInstKurz());
        s = pTD.getAusleihbarSeit(); // TT.MM.JJJJ
        String lDatum = null;
        // Loanable-since comes as DD.MM.YYYY or as a bare year, which becomes 1 January of that
        // year, e.g. "2019" becomes "01.01.2019" before parsing.
        if (s.length() == 4) {
            lDatum = "01.01." + s;
        }
        else {
            lDatum = s;
        }
        java.util.Date lJavaDate = Bst.df_ttmmjjjj.parse(lDatum);
        java.sql.Date lSQLDate = null;
        if (lJavaDate != null) {
            lSQLDate = new java.sql.Date(lJavaDate.getTime());
        }
        lWerk.setAusleihbarSeit(lSQLDate);
        s = pTD.getAufsprachedatum(); // TT.MM.JJJJ
        if (s != null && s.length() > 8) {
            lJavaDate = Bst.df_ttmmjjjj.parse(s);
            lSQLDate = null;
            if (lJavaDate != null) {
                lSQLDate = new java.sql.Date(lJavaDate.getTime());
            }
            lWerk.setAufspracheDatum(lSQLDate);
        }
        lWerk.setSprecher(pTD.getSprecher());
        lWerk.setSpielzeit(pTD.getSpielzeit());

        lWerk.speichernDB();
        return lWerk;
    }
    
    /**
     * Same mapping for Braille records, plus the printing place stored as production place, the
     * print year, the number of volumes and a font name mapped to a number through
     * insertSchriftart.
     */
    public Werk nachtragNeuesWerkBraille(RenvotorWerkBrailleXML pTB) throws Exception {
        int lKatalogNr = (int)pTB.getKatalogNr();
        Werk lWerk = new Werk();
        lWerk.setKatalogNr(lKatalogNr);
        lWerk.setFamNr((int)pTB.getFamNr());
        
        lWerk.setFamFolgeNr(pTB.getFamFolgeNr());
        lWerk.setSortierTitel(pTB.getSortierTitel());
        String s = pTB.getTitel();
        if (s.length() > 399) {
            lWerk.setTitel(s.substring(0, 400));
        }
        else {
            lWerk.setTitel(s);
        }
        lWerk.setVerlag(pTB.getVerlag());
        lWerk.setOrtErsch(pTB.getOrtErsch());
        lWerk.setJahrErsch(pTB.getJahrErsch());
        lWerk.setSeitenzahl("" + pTB.getSeitenzahl());
        lWerk.setAnnotation(pTB.getAnnotation());
        s = pTB.getSystematikName();
        int lSystematikNr = insertKategorie(s);
        lWerk.setSystematikNr(lSystematikNr);
        lWerk.setSystematikName(s);
        lWerk.setIsbnNr(pTB.getIsbnNr());
        s = pTB.getAusleihbarSeit(); // TT.MM.JJJJ
        String lDatum = null;
        if (s.length() == 4) {
            lDatum = "01.01." + s;
        }
        else {
            lDatum = s;
        }
        java.util.Date lJavaDate = Bst.df_ttmmjjjj.parse(lDatum);
        java.sql.Date lSQLDate = null;
        if (lJavaDate != null) {
            lSQLDate = new java.sql.Date(lJavaDate.getTime());
        }
        lWerk.setAusleihbarSeit(lSQLDate);
        lWerk.setProduktionsOrt(pTB.getDruckort());
        lWerk.setDruckJahr(pTB.getDruckjahr());
        s = pTB.getSchriftart();
        lWerk.setSchriftartName(s);
        int lSchriftartNr = insertSchriftart(s);
        lWerk.setSchriftartNr(lSchriftartNr);
        
        lWerk.setAnzBand(pTB.getAnzBaende());

        lWerk.speichernDB();
        return lWerk;
    }
    
    /**
     * Same mapping for film records, with film fields such as play time, original title, first
     * broadcast year, age rating number and film code instead of publisher and page data.
     */
    public Werk nachtragNeuesWerkFilm(RenvotorWerkFilmXML pTF) throws Exception {
        int lKatalogNr = (int)pTF.getKatalogNr();
        Werk lWerk = new Werk();
        lWerk.setKatalogNr(lKatalogNr);
        lWerk.setFamNr((int)pTF.getFamNr());
        
        lWerk.setFamFolgeNr(pTF.getFamFolgeNr());
        lWerk.setSortierTitel(pTF.getSortierTitel());
        String s = pTF.getTitel();
        if (s.length() > 399) {
            lWerk.setTitel(s.substring(0, 400));
        }
        else {
            lWerk.setTitel(s);
        }
        lWerk.setJahrErsch(pTF.getJahrErsch());
        lWerk.setAnnotation(pTF.getAnnotation());
        s = pTF.getSystematikName();
        int lSystematikNr = insertKategorie(s);
        lWerk.setSystematikNr(lSystematikNr);
        lWerk.setSystematikName(s);
        lWerk.setInstKurz(pTF.getInstKurz());
        s = pTF.getAusleihbarSeit(); // TT.MM.JJJJ
        String lDatum = null;
        if (s.length() == 4) {
            lDatum = "01.01." + s;
        }
        else {
            lDatum = s;
        }
        java.util.Date lJavaDate = Bst.df_ttmmjjjj.parse(lDatum);
        java.sql.Date lSQLDate = null;
        if (lJavaDate != null) {
            lSQLDate = new java.sql.Date(lJavaDate.getTime());
        }
        lWerk.setAusleihbarSeit(lSQLDate);
        lWerk.setSpielzeit(pTF.getSpielzeit());
        lWerk.setOriginalTitel(pTF.getOriginaltitel());
        lWerk.setErstsendejahr(pTF.getErstsendejahr());
        lWerk.setFskNr(pTF.getFskNr());
        lWerk.setFilmCode(pTF.getFilmCode());

        lWerk.speichernDB();
        return lWerk;
    }
    
    /**
     * Cuts the category path to at most lMaxStufen levels and returns its number, creating, saving
     * and committing a category with the next free number when the map lacks it. With "A/B/C/D"
     * and 2 levels, the slash at 1 raises lAnz from 0 to 1, the slash at 3 meets lAnz == 1 and
     * keeps "A/B". A path with fewer slashes than levels stays whole.
     */
    private int insertKategorie(String pSystematikName) throws Exception {
        int lPos = 0;
        String lSystematikName = pSystematikName; 
        int lAnz = 0;
        
        int lMaxStufen = Bst.systematikStufen;
        // A different level limit applies when the current library's short name equals one fixed
        // value.
        if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
            lMaxStufen = Bst.systematikStufenDZB;
        }

        // Systematikname auf höchstens lMaxStufen Stufen kürzen
        while (true) {
            int lSlashPos = pSystematikName.indexOf("/", lPos);
            if (lSlashPos == -1) {
                break;
            }
            lPos = lSlashPos + 1;
            if (lAnz++ == lMaxStufen - 1) {
                lSystematikName = pSystematikName.substring(0, lPos - 1);
                break;
            }
        }
        
        Integer lSystematikNr = (Integer)systematikMap.get(lSystematikName);
        if (lSystematikNr == null) {
            Systematik lSys = new Systematik();
            lSys.setSystematikNr(aktSystematikNr++);
            lSys.setSystematikName(lSystematikName);
            lSys.speichernDB();
            lSystematikNr = new Integer(lSys.getSystematikNr());
            RenvotorDB.commit();
            // The map entry makes later works with the same category reuse the number within this
            // import.
            systematikMap.put(lSystematikName, lSystematikNr);
        }
        return lSystematikNr.intValue();
    }

    /**
     * Returns the font's number, creating, saving and committing a new font with the next free
     * number when the map lacks the name; the map entry lets later works reuse it.
     */
    private int insertSchriftart(String pSchriftartName) throws Exception {
        Integer lSchriftartNr = (Integer)schriftartMap.get(pSchriftartName);
        if (lSchriftartNr == null) {
            Schriftart lSchrift = new Schriftart();
            lSchrift.setSchriftartNr(aktSchriftartNr++);
            lSchrift.setSchriftartName(pSchriftartName);
            lSchrift.speichernDB();
            lSchriftartNr = new Integer(lSchrift.getSchriftartNr());
            RenvotorDB.commit();
            schriftartMap.put(pSchriftartName, lSchriftartNr);
        }
        return lSchriftartNr.intValue();
    }

    /**
     * Lets the user pick a loaded catalog, warns that personal notes for it are deleted, then
     * drops its tables on a worker thread, rereads the libraries and reopens the menu mask.
     */
    public void katalogEntladenFkt() {
        try {
            Lib lLib = null;
            ArrayList lLibListe = Lib.leseAlleGeladenenLibs();
            String[] lStrArray = new String[lLibListe.size()];
            for (int i = 0; i < lLibListe.size(); i++) {
                lLib = (Lib)lLibListe.get(i);
                lStrArray[i] = lLib.getLibKurzID() + " - " + lLib.getLibName();
            }
            String lHinweis = "Welcher Katalog soll entladen werden?";
            int[] lAuswahlArray = cTx.zeigeAuswahl(lHinweis, lStrArray);
            if (lAuswahlArray == null || lAuswahlArray.length < 1 || lAuswahlArray[0] == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                return;
            }
            lLib = (Lib)lLibListe.get(lAuswahlArray[0]);
            
            String lMsg = "Soll der Katalog " + lLib.getLibKurzID() + " wirklich entladen werden?"
            + "\nAchtung: Persönliche Notizen für diesen Katalog werden beim Entladen gelöscht."
            + "\nExportieren Sie die persönlichen Notizen, wenn Sie diese noch benötigen.";

            int ret = frage(lMsg, "Katalog entladen");
            if (ret != SWT.YES) {
                return;
            }
            katalogEntladenStart(lLib);

            meldung("Katalog entladen: " + lLib.getLibKurzID());
            cTx.leseAlleLibs(lLib.getLibKurzID());
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Drops the library's load tables, marks it as not loaded, saves and commits, while the wait
     * screen shows.
     */
    private void katalogEntladenStart(final Lib pLib) throws Exception {
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            RenvotorDB.dropLadeTabellen(pLib.getLibKurzID());
                            pLib.setGeladen(false);
                            pLib.speichernDB();
                            Bst.log(3, "Katalog entladen " + pLib.getLibKurzID());

                            RenvotorDB.commit();
                        } catch (Exception e) {
                            Bst.abbruch("", e);
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild("Katalogdaten werden entladen - bitte Geduld");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();
    }

    /**
     * Borrows the selected Daisy order on the server if needed and starts its background download.
     * Refused while a download runs. On the worker, ausleiheDaisyWerk returns a download result,
     * an error object or an Integer status. OK and status202 refresh profile and order lists;
     * status400 and unknown statuses fill lFehler1 and keep the mask, status408 fills lFehler2,
     * logs out and rebuilds.
     */
    public void downloadFkt() {
        try {
            if (cTx.istDownloadBGAktiv()) {
                meldung("Diese Funktion ist derzeit nicht zulässig, Ein Download läuft");
                return;
            }            
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            final ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            // Folder suffix "_<name>, <title>", made usable as a file name by replaceFileName;
            // downloadEinzelnBG appends it to getNr5Stellig of the catalog number.
            String lTempOrdnerZusatz = "_" + lName + ", " + lWerkTitel;
            lTempOrdnerZusatz = cTx.replaceFileName(lTempOrdnerZusatz.trim());
            final String lOrdnerZusatz = lTempOrdnerZusatz;

            String lArgs[] = {lName, lWerkTitel};
            String lMsg = null;
            // The question asks for a loan unless the order is already borrowed or in download
            // preparation, where it asks only for the download.
            if (lBest.getStatusNr() != RenvotorBestellungXML.bestStatusAusgeliehen
                    && lBest.getStatusNr() != RenvotorBestellungXML.bestStatusDownloadVorbereitung) {
                lMsg = MessageFormat.format(cTx.gS("ySollWerkAusleihe"), lArgs);
            }
            else {
                lMsg = MessageFormat.format(cTx.gS("ySollWerkDownload"), lArgs);
            }
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes != SWT.YES) {
                bestellTable.setFocus();
                return;
            }
            // The work name is stored for downloadInfoFkt's status report.
            cTx.setDownloadStatusWerk(lName + " - " + lWerkTitel);
            final StringBuffer lMeldung = new StringBuffer();
            final StringBuffer lFehler1 = new StringBuffer();
            final StringBuffer lFehler2 = new StringBuffer();

            Runnable lLongJob = new Runnable() {
                public void run() {
                    Thread lThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                cTx.log(3, "Start Download: " + lBest.getKatalogNr());
                                Object lRet = Bst.restClient.ausleiheDaisyWerk(lBest.getTypWerkNr()
                                        , lBest.getProfLiNr()
                                        , lBest.getKatalogNr());
                               cTx.log(5, "lRet: " + lRet);
    
                                RenvotorResultDownloadXML lResult = null;
                                RenvotorFehlerXML lRenvotorFehler = null;
                                int lResultKatalogNr = 0;
                                int lResultMB = 0;
                                int lResultAnzDateien = 0;
                                int lStatus = RenvotorRestClient.statusOK;
                                if (lRet instanceof RenvotorResultDownloadXML) {
                                    lResult = (RenvotorResultDownloadXML)lRet;
                                    cTx.setDownloadResult(lResult);
                                    lResultKatalogNr = lResult.getKatalogNr();
                                    lResultMB = lResult.getAnzMB();
                                    lResultAnzDateien = lResult.getAnzDateien();
                                }
                                else if (lRet instanceof RenvotorFehlerXML) {
                                    lRenvotorFehler = (RenvotorFehlerXML)lRet;
                                    lStatus = lRenvotorFehler.getStatusNr();
                                }
                                else {
                                    lStatus = ((Integer)lRet).intValue();
                                }
                    
                                // For status202 the download result is overwritten with lResult,
                                // which is always null then, since a result object leaves the
                                // status at OK; downloadEinzelnBG then polls the server until the
                                // loan is ready.
                                if (lStatus == RenvotorRestClient.statusOK || lStatus == RenvotorRestClient.status202) { 
                                    cTx.aktualisierenProfilListe(lBest.getTypWerkNr());
                                    cTx.aktualisierenBestListe(lBest.getTypWerkNr(), lBest.getProfLiNr());
                                    if (lStatus == RenvotorRestClient.status202) {
                                        cTx.setDownloadResult(lResult);
                                    }
                                }
                                else if (lStatus == RenvotorRestClient.status400) {
                                    lFehler1.append("Download ist nicht möglich - Status: " + lStatus);
                                }
                                else if (lStatus == RenvotorRestClient.status408) {
                                    cTx.setAngemeldet(false);
                                    lFehler2.append("Zeitablauf - bitte neu anmelden (login)");
                                }
                                else if (lRenvotorFehler == null) {
                                    lFehler1.append("Download ist nicht möglich - Status: " + lStatus);
                                }
                                else {
                                    lFehler1.append(lRenvotorFehler.getFehlertext());
                                }
                                lMeldung.append("download status: " + lStatus 
                                   + " Nr: " + lResultKatalogNr 
                                   + " / " + lResultAnzDateien + " Dateien "
                                   + " / " + lResultMB + " MB");
                            } catch (Exception e) {
                                Bst.abbruch("", e);
                            } catch (Throwable t) {
                                Bst.abbruch("", t);
                            }
                            cTx.warteDone();
                            cTx.display.wake(); 
                        }
                    });
                    lThread.start();
                }
            };
            cTx.zeigeWarteBild("Die Ausleihe / der Download wird vorbereitet - bitte Geduld");
            BusyIndicator.showWhile(cTx.display, lLongJob);
            cTx.disposeWarteBild();
        
            // Errors are read only after the wait screen closes, since the worker writes them into
            // the StringBuffers.
            if (lFehler1.length() > 0) {
                meldung(lFehler1.toString());
                zeigeProfile(lBest.getTypWerkNr(), lBest.getProfLiNr());
                zeigeProfilBestellungen(cTx.getBestSortTyp());
                bestellTable.setFocus();
                return;
            }
            if (lFehler2.length() > 0) {
                meldung(lFehler2.toString());
                initMaskeUpdate(0, "");
                return;
            }
            
            
            zeigeProfile(lBest.getTypWerkNr(), lBest.getProfLiNr());
            zeigeProfilBestellungen(cTx.getBestSortTyp());
            bestellTable.setFocus();
            
            // An existing book folder triggers a question; declining keeps it and ends. Otherwise
            // the loop deletes whatever getDownloadDir returns and asks again until the returned
            // folder does not exist.
            File lDaisyDir = Bst.getDaisyDir();
            String lOrdnername = Bst.getNr5Stellig(lBest.getKatalogNr());
            File lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
            if (lWerkDir.exists()) {
                lRes = frage("Soll der Download noch einmal durchgeführt werden? Das Buch ist bereits auf Ihrem Rechner gespeichert unter:\n"
                        + lWerkDir.getAbsolutePath(), cTx.gS("dBestellung"));
                if (lRes != SWT.YES) {
                    return;
                }
            }
            do {
                if (lWerkDir.exists()) {
                    Bst.log(3, ("delete: " + lWerkDir.getPath()));
                    FileUtils.deleteDirectory(lWerkDir);
                }
                lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
            } while (lWerkDir.exists());
            
            // Hands over to the background download, passing the auto-play setting.
            downloadEinzelnBG(lBest.getTypWerkNr(), lBest.getProfLiNr(), lBest.getKatalogNr(), lBest.getBestNr(), 
                    lDaisyDir, lOrdnerZusatz, cTx.getPlayAutomatisch());
            
            meldung("Der Download ist im Hintergrund gestartet, \n" + 
            "mit Alt+I wird angezeigt, wieviele Dateien bereits heruntergeladen sind.");
            
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Downloads all files of a borrowed book on a plain thread while the UI stays usable; progress
     * goes to the context's status text. The active flag is set before the thread starts and
     * cleared, with the finished flag set, on completion, when no loan arrives and on any
     * Exception.
     */
    public void downloadEinzelnBG(final int pTypWerkNr, final int pProfLiNr, final int pKatalogNr, final int pBestNr, 
       final File pDaisyDir, final String pOrdnerZusatz, final boolean pPlay) throws Exception {
        cTx.log(5, "downloadEinzeln start");
        cTx.setDownloadBGAktiv(true);
        
        final StringBuffer lMeldung = new StringBuffer();
        final StringBuffer lFehler1 = new StringBuffer();

        Runnable lLongJob = new Runnable() {
            public void run() {
                RenvotorDownloadClient lDownloadClient = null;

                try {
                    cTx.log(3, "download run start");
                    // Without a stored download result the loan is polled every 5 seconds, up to
                    // 70 times, about 350 seconds, until a result object arrives; that result is
                    // stored and the lists refreshed.
                    if (cTx.getDownloadResult() == null) {
                        cTx.log(3, "Warte auf Ende Ausleihe");
                        cTx.setDownloadStatusText("Die Ausleihe des Werkes wird abgewartet");
                        for (int i = 0; i < 70; i++) {
                            Thread.sleep(5000);
                            Object lRet = Bst.restClient.ausleiheDaisyWerk(pTypWerkNr
                                    , pProfLiNr
                                    , pKatalogNr);
                            cTx.log(5, "lRet: " + lRet);
                            RenvotorResultDownloadXML lResult = null;
                            int lStatus = RenvotorRestClient.statusOK;
                            cTx.log(3, "lStatus w: " + lStatus);
                            if (lRet instanceof RenvotorResultDownloadXML) {
                                lResult = (RenvotorResultDownloadXML)lRet;
                                cTx.setDownloadResult(lResult);
                                cTx.aktualisierenProfilListe(pTypWerkNr);
                                cTx.aktualisierenBestListe(pTypWerkNr, pProfLiNr);
                                break;
                            }                    
                        }
                    }
                    // No result after polling ends the download with a message and a log entry on
                    // the server.
                    if (cTx.getDownloadResult() == null) {
                        cTx.log(3, "Ausleihe/Download nicht möglich!");
                        String lLogMsg = "Fehler bei ausleihe von: " + cTx.getNutzer().getNutzNr()
                            + " " + pKatalogNr;
                        cTx.infoLogServer(lLogMsg);

                        String lMsg = "Fehler bei Ausleihe/Download für Katalog-Nr: " + pKatalogNr;
                        lMeldung.append(lMsg);
                        cTx.setDownloadStatusText(lMsg);
                        cTx.log(3, "downloadBG Ende " + lMsg);
                        cTx.setDownloadBGAktiv(false);
                        cTx.setDownloadBGBeendet(true);
                        return;
                    }
                    
                    String lUrlPFX = cTx.getDownloadResult().getUrlPFX();
                    int lSigelNr = cTx.getDownloadResult().getSigelNr();
                    Bst.log(5, "UrlPFX: " + lUrlPFX + " SigelNr: " + lSigelNr);
                    
                    RenvotorTransferDateiXML[] lDateiArray = cTx.getDownloadResult().getTransferDateien();
                    int lAnzDateien = cTx.getDownloadResult().getAnzDateien();
                    long lAnzBytes = cTx.getDownloadResult().getAnzBytes();
                    
                    // Size in MB rounded up: 1,500,000 bytes gives (1,500,000 + 1,048,575) /
                    // 1,048,576 = 2.
                    long lMB = (lAnzBytes + 1024*1024 - 1) / (1024*1024);
                    long lAnzBytesErledigt = 0;
                    String lLogMsg = "Start Download von: " + cTx.getNutzer().getNutzNr()
                    + " " + lSigelNr + "/" + pKatalogNr + " - " + pOrdnerZusatz;
                    cTx.infoLogServer(lLogMsg);
                    cTx.setDownloadStatusText("Datei 1 von " + lAnzDateien + " wird heruntergeladen - 0% erledigt");

                    String lUrl = cTx.getDownloadUrl();
                    lDownloadClient = new RenvotorDownloadClient(lUrl);

                    String lOrdnername = Bst.getNr5Stellig(pKatalogNr);
                    
                    // The book folder is built directly from getNr5Stellig of the catalog number
                    // plus the suffix; an old folder of that exact name is deleted first, then
                    // created empty.
                    File lWerkDir = new File(pDaisyDir, lOrdnername + pOrdnerZusatz);
                    if (lWerkDir.exists()) {
                        Bst.log(5, "Delete2? " + lWerkDir.getPath());
                        FileUtils.deleteDirectory(lWerkDir);
                    }
                    lWerkDir.mkdir();
                    Bst.log(3, "Angelegt: " + lWerkDir.getPath());

                    long lFertigProzent = 0;
                    boolean lPlayerStarten = true;
                    long lAnzMP3Bytes = 0;
                    // der Player wird gestartet, sobald so viele mp3-Bytes geladen sind
                    long lMinMP3Bytes = 1500000L;

                    // Percent before each file is bytes done over total bytes in integer math:
                    // after 1,000,000 of 3,000,000 bytes the status shows 33%. The first file
                    // always shows 0%.
                    for (int i = 0; i < lAnzDateien; i++) {
                        if (lAnzBytesErledigt > 0) {
                            lFertigProzent = (100 * lAnzBytesErledigt) / lAnzBytes;
                        }
                        String lStatusText = "Datei " + (i + 1) + " von " + lAnzDateien 
                            + " wird heruntergeladen - " + lFertigProzent + "% erledigt";
                        cTx.setDownloadStatusText(lStatusText);
                        cTx.log(5, "erledigt: " + i + " "  + lAnzBytesErledigt + " von:  " + lAnzBytes + " = " + lFertigProzent + "%");
                        String lDateiName = lDateiArray[i].getName();
                        cTx.log(5, "Download:" + lDateiName + " = " + lDateiArray[i].getAnzahlBytes());
                        // Each server-supplied file name must resolve inside the book folder
                        // before it is downloaded into it.
                        pruefeDateiImOrdner(lWerkDir, lDateiName);
                        File lFile = lDownloadClient.downloadDaisyRange(lSigelNr, pTypWerkNr, pKatalogNr, pBestNr, 
                            lWerkDir, lDateiName, true);
                        lAnzBytesErledigt += lDateiArray[i].getAnzahlBytes();
                        if (lDateiName.endsWith(".mp3")) {
                            lAnzMP3Bytes += lDateiArray[i].getAnzahlBytes(); 
                            Bst.log(5, "mp3: " + lAnzMP3Bytes + " / " + lMinMP3Bytes 
                            + " " + lFile.getName() + " " + pPlay + " " + lPlayerStarten);
                        }
                        // The player is started once, after more than 1,500,000 bytes of .mp3
                        // files are in, only if ncc.html exists by then; the flag is cleared
                        // either way, so there is a single attempt.
                        if (pPlay && lPlayerStarten && lAnzMP3Bytes > lMinMP3Bytes) {
                            Bst.log(3, "Start Player von Download: " + lAnzMP3Bytes);
                            lPlayerStarten = false;
                            File lNccFile = new File(lWerkDir, "ncc.html");
                            if (lNccFile.exists()) {
                                startDaisyPlayer(lNccFile);
                            }
                        }
                    }
                    lLogMsg = "Ende Download von: " + cTx.getNutzer().getNutzNr()
                    + " " + pKatalogNr + " - " + lAnzDateien + " Dateien, " + lMB + " MB";
                    cTx.infoLogServer(lLogMsg);
                    String lMsg = "Der Download ist abgeschlossen für Katalog-Nr: " + pKatalogNr
                            + ". Sie finden das Verzeichnis hier:\n" + lWerkDir.getAbsolutePath();
                    lMeldung.append(lMsg);
                    // The download client is destroyed after the last file, before the flags are
                    // reset.
                    lDownloadClient.destroy();
                    cTx.setDownloadStatusText(lMsg + "\nAktualisieren Sie die Mediathek mit F5");
                    cTx.log(3, "downloadBG Ende " + lMsg);
                    cTx.setDownloadBGAktiv(false);
                    cTx.setDownloadBGBeendet(true);
                
                } catch (Exception e) {
                    // On any Exception the message is logged on the server, the client destroyed
                    // when it was created and the flags reset, so downloadFkt accepts a new
                    // download.
                    try {
                        String lMsg = e.getMessage();
                        lMeldung.append(lMsg);
                        String lLogMsg = "Fehler bei Download von: " + cTx.getNutzer().getNutzNr()
                        + " " + lMsg;
                        cTx.infoLogServer(lLogMsg);
                        if (lDownloadClient != null) {
                            lDownloadClient.destroy();
                        }
                        cTx.log(3, "downloadBG Ende " + lMsg);
                        cTx.setDownloadBGAktiv(false);
                        cTx.setDownloadBGBeendet(true);
                        cTx.setDownloadStatusText("Der download ist fehlerhaft beendet");
                    } catch (Exception e2) {
                        Bst.abbruch("", e2);
                    }
                } catch (Throwable t) {
                    Bst.abbruch("", t);
                }
            }
        };
        
        // Started without BusyIndicator or wait screen; the method returns at once while the
        // thread runs.
        new Thread(lLongJob).start();

        if (lFehler1.length() > 0) {
            return;
        }
    }
    
    /**
     * Downloads the current program jar into a lib directory relative to the working directory
     * under a fixed name while the wait screen shows; the URL comes from the user record, and the
     * download client is destroyed in finally.
     */
    public void downloadRenvotorJar() throws Exception {
        cTx.log(3, "downloadRenvotorJar start");
        Runnable lLongJob = new Runnable() {
            public void run() {
                Thread lThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            RenvotorDownloadClient lDownloadClient = null;
                            String lUrl = cTx.getNutzer().getDownloadUrl();
                            lDownloadClient = new RenvotorDownloadClient(lUrl);

                            File lLibDir = new File("lib");
                            lLibDir.mkdir();
                            try {
                                lDownloadClient.downloadRenvotorJar(lLibDir, 
                                        "Renvotor_aktuell.jar", true);
                            } finally {
                                lDownloadClient.destroy();
                            }
                        } catch (Exception e) {
                            Bst.abbruch("", e);
                        } catch (Throwable t) {
                            Bst.abbruch("", t);
                        }
                        cTx.warteDone();
                        cTx.display.wake(); 
                    }
                });
                lThread.start();
            }
        };
        cTx.zeigeWarteBild("Eine neue Programmversion wird geladen - bitte Geduld");
        BusyIndicator.showWhile(cTx.display, lLongJob);
        cTx.disposeWarteBild();
     }
    
    /**
     * Returns a borrowed Daisy book on the server and deletes its local folder. Refused during a
     * running download. An error object's text and status400 go to lFehler1, shown as a message;
     * status408 goes to lFehler2, which logs out and rebuilds; success shows a message and redraws
     * profiles and orders.
     */
    public void daisyOnlineZurueckFkt() {
        try {
            if (cTx.istDownloadBGAktiv()) {
                meldung("Diese Funktion ist derzeit nicht zulässig, Ein Download läuft");
                return;
            }            
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            final ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);

            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            String lArgs[] = {lName, lWerkTitel};
            String lMsg = MessageFormat.format(cTx.gS("ySollWerkDaisyOnlineZurueck"), lArgs);
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes != SWT.YES) {
                bestellTable.setFocus();
                return;
            }
            
            final StringBuffer lMeldung = new StringBuffer();
            final StringBuffer lFehler1 = new StringBuffer();
            final StringBuffer lFehler2 = new StringBuffer();

            Runnable lLongJob = new Runnable() {
                public void run() {
                    Thread lThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                RenvotorFehlerXML lRenvotorFehler = null;
                                Object lRet = Bst.restClient.daisyOnlineWerkZurueck(lBest.getTypWerkNr()
                                        , lBest.getProfLiNr()
                                        , lBest.getKatalogNr());
                                int lStatus = -1;
                                String lMsg = "";
                                
                                if (lRet instanceof RenvotorFehlerXML) {
                                    lRenvotorFehler = (RenvotorFehlerXML)lRet;
                                    lStatus = lRenvotorFehler.getStatusNr();
                                    lFehler1.append(lRenvotorFehler.getFehlertext());
                                }
                                else {
                                    lStatus = ((Integer)lRet).intValue();
                                }
                                cTx.log(3, "lStatus: " + lStatus);
                                
                                // Download-Dir löschen
                                File lDaisyDir = Bst.getDaisyDir();
                                String lOrdnername = Bst.getNr5Stellig(lBest.getKatalogNr());
                                File lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
                                do {
                                    if (lWerkDir.exists()) {
                                        Bst.log(3, ("delete: " + lWerkDir.getPath()));
                                        FileUtils.deleteDirectory(lWerkDir);
                                    }
                                    lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
                                } while (lWerkDir.exists());

                                cTx.aktualisierenProfilListe(lBest.getTypWerkNr());
                                cTx.aktualisierenBestListe(lBest.getTypWerkNr(), lBest.getProfLiNr());
                                if (lStatus == RenvotorRestClient.status400) {
                                    lFehler1.append("Rückgabe ist nicht möglich");
                                }
                                if (lStatus == RenvotorRestClient.status408) {
                                    cTx.setAngemeldet(false);
                                    lFehler2.append("Zeitablauf - bitte neu anmelden (login)");
                                }
                                if (lStatus > RenvotorRestClient.status408) {
                                    lFehler2.append(lMsg);
                                }
                                if (lStatus == RenvotorRestClient.statusOK) {
                                    lMeldung.append("Rückgabe war erfolgreich");
                                }
                                else {
                                    lMeldung.append("Rückgabe Status: " + lStatus);
                                }
                            } catch (Exception e) {
                                Bst.abbruch("", e);
                            } catch (Throwable t) {
                                Bst.abbruch("", t);
                            }
                            cTx.warteDone();
                            cTx.display.wake(); 
                        }
                    });
                    lThread.start();
                }
            };
            cTx.zeigeWarteBild("Die Rückgabe wird durchgeführt - bitte Geduld");
            BusyIndicator.showWhile(cTx.display, lLongJob);
            cTx.disposeWarteBild();
        
            // Errors are read only after the wait screen closes, since the worker writes them into
            // the StringBuffers.
            if (lFehler1.length() > 0) {
                meldung(lFehler1.toString());
                return;
            }
            if (lFehler2.length() > 0) {
                meldung(lFehler2.toString());
                initMaskeUpdate(0, "");
                return;
            }
            meldung(lMeldung.toString());
            
            zeigeProfile(lBest.getTypWerkNr(), lBest.getProfLiNr());
            zeigeProfilBestellungen(cTx.getBestSortTyp());
            bestellTable.setFocus();
            
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Opens the file explorer on the Daisy base directory, not the book folder, but only when the
     * book folder exists. Refused during a running download. The confirmation and closing message
     * appear only when all messages are enabled.
     */
    public void daisyOnlineExplorerFkt() {
        try {
            if (cTx.istDownloadBGAktiv()) {
                meldung("Diese Funktion ist derzeit nicht zulässig, Ein Download läuft");
                return;
            }            
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            final ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            File lDaisyDir = Bst.getDaisyDir();
            String lOrdnername = Bst.getNr5Stellig(lBest.getKatalogNr());
            File lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
            if (!lWerkDir.exists()) {
                meldung("Dieses Werk ist nicht auf Ihren Rechner heruntergeladen.\n" 
                            + lName + " - " + lWerkTitel);
                bestellTable.setFocus();
                return;
            }

            if (cTx.getZeigeAlleMeldungen()) {
                String lMsg = "Soll der Explorer gestartet werden für:\n" +
                  lName + " - " + lWerkTitel;
                int lRes = frage(lMsg, "Download");
                if (lRes != SWT.YES) {
                    bestellTable.setFocus();
                    return;
                }
            }
            cTx.startExplorer(lDaisyDir);
            if (cTx.getZeigeAlleMeldungen()) {
                meldung("Der Explorer ist gestartet.");
            }
            bestellTable.setFocus();
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Throws unless pDateiName, resolved against the canonical folder, lies strictly inside it:
     * "a.mp3" passes, "../x" leaves the folder, "." resolves to the folder itself. Canonical paths
     * resolve ".." and symbolic links first, and Path.startsWith compares whole name elements, so
     * a sibling folder whose name merely begins with the folder's name does not pass.
     */
    private void pruefeDateiImOrdner(File pOrdner, String pDateiName) throws Exception {
        File lOrdner = pOrdner.getCanonicalFile();
        File lDatei = new File(lOrdner, pDateiName).getCanonicalFile();
        if (lDatei.equals(lOrdner) || !lDatei.toPath().startsWith(lOrdner.toPath())) {
            throw new RenvotorException("Ungültiger Dateiname: " + pDateiName);
        }
    }

    /**
     * Shows a message when the context cannot start the player for the given ncc.html.
     */
    private void startDaisyPlayer(File pNccFile) throws Exception {
        if (!cTx.startDaisyPlayer(pNccFile)) {
            meldung("Der Daisy-Player kann nicht gestartet werden");
        }
    }
    
    /**
     * Plays the selected order's downloaded book; both the book folder and its ncc.html must
     * exist, otherwise a message names the work.
     */
    public void daisyPlayBuchFkt() {
        try {
            int lSel = bestellTable.getSelectionIndex();
            if (lSel == -1) {
                meldung(cTx.gS("yKeineAuswahl"));
                bestellTable.setFocus();
                return;
            }
            final ProfilBestellung lBest = (ProfilBestellung)bestellListe.get(lSel);
            String lWerkTitel = lBest.getTitel();
            String lName = lBest.getName1();
            File lDaisyDir = Bst.getDaisyDir();
            String lOrdnername = Bst.getNr5Stellig(lBest.getKatalogNr());
            File lWerkDir = RenvotorContext.getDownloadDir(lDaisyDir, lOrdnername);
            if (!lWerkDir.exists()) {
                meldung("Dieses Werk ist nicht auf Ihren Rechner heruntergeladen.\n" 
                            + lName + " - " + lWerkTitel);
                bestellTable.setFocus();
                return;
            }
            File lNccFile = new File(lWerkDir, "ncc.html");
            if (!lNccFile.exists()) {
                meldung("Dieses Werk kann nicht abgespielt werden.\n" 
                        + lName + " - " + lWerkTitel);
                bestellTable.setFocus();
                return;
            }
            startDaisyPlayer(lNccFile);
            bestellTable.setFocus();
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles auto-play for downloads and stores it in the properties; switching on requires a
     * Daisy player. The message is chosen from the old value before toggling.
     */
    public void playAutomatischFkt() {
        try {
            String lMsg = null;
            if (cTx.getPlayAutomatisch()) {
                lMsg = "Umschalten auf nicht play automatisch";
            }
            else {
                if (cTx.mitDaisyPlayer() == false) {
                    meldung("Es ist kein Daisy-Player vorhanden, automatisches Abspielen kann nicht aktiviert werden.");
                    return;
                }
                lMsg = "Umschalten auf play automatisch";
             }
            cTx.setPlayAutomatisch(!cTx.getPlayAutomatisch());
            Bst.prop.setPlayAutomatisch(cTx.getPlayAutomatisch());
            meldung(lMsg);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Only switching on maximizes the shell directly; switching off changes the stored setting.
     * The new value is saved and the menu mask redrawn.
     */
    public void maximiertFkt() {
        try {
            String lMsg = null;
            if (cTx.getMaximiert()) {
                lMsg = "Umschalten auf nicht maximierte Darstellung";
            }
            else {
                Bst.cTx.aktShell.setMaximized(true);
                lMsg = "Umschalten auf maximierte Darstellung";
             }
            cTx.setMaximiert(!cTx.getMaximiert());
            Bst.prop.setAnzeige(cTx.getMaximiert());
            meldung(lMsg);
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Toggles the new-works hint at start and saves it; createBild10Schalter checks it together
     * with neueWerkeHinweis.
     */
    public void updateBeiStartFkt() {
        try {
            String lMsg = null;
            if (cTx.getUpdateBeiStart()) {
                lMsg = "Beim Start von Renvotor nicht auf neue titel hinweisen";
            }
            else {
                lMsg = "Beim Start von Renvotor auf neue Werke hinweisen";
            }
            cTx.setUpdateBeiStart(!cTx.getUpdateBeiStart());
            Bst.prop.setUpdateBeiStart(cTx.getUpdateBeiStart());
            meldung(lMsg);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Toggles the end confirmation used by endeFkt and saves it.
     */
    public void zeigeEndeMeldungFkt() {
        try {
            String lMsg = null;
            if (cTx.getZeigeEndeMeldung()) {
                lMsg = "Beim Ende von Renvotor keine Abfrage zeigen";
            }
            else {
                lMsg = "Beim Ende von Renvotor Abfrage zeigen";
            }
            cTx.setZeigeEndeMeldung(!cTx.getZeigeEndeMeldung());
            Bst.prop.setEndeMeldung(cTx.getZeigeEndeMeldung());
            meldung(lMsg);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles showing all messages and saves it; the explorer action reads it to decide on its
     * confirmation and closing message.
     */
    public void zeigeAlleMeldungenFkt() {
        try {
            String lMsg = null;
            if (cTx.getZeigeAlleMeldungen()) {
                lMsg = "Nur wichtige Meldungen zeigen";
            }
            else {
                lMsg = "Alle Meldungen zeigen";
            }
            cTx.setZeigeAlleMeldungen(!cTx.getZeigeAlleMeldungen());
            Bst.prop.setAlleMeldungen(cTx.getZeigeAlleMeldungen());
            meldung(lMsg);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles between REST and local search for the quick search; not saved to the properties,
     * then the menu mask is redrawn so the button label follows.
     */
    public void onlineSucheFkt() {
        try {
            String lMsg = null;
            if (cTx.istOnlineSuche()) {
                lMsg = "Offline Suche";
            }
            else {
                lMsg = "Online Suche (REST)";
            }
            cTx.setOnlineSuche(!cTx.istOnlineSuche());
            meldung(lMsg);
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles styled text for the detail view; not saved to the properties.
     */
    public void detailStyledTextFkt() {
        try {
            String lMsg = null;
            if (cTx.istDetailStyledText()) {
                lMsg = "Detail ohne styled Text darstellen";
            }
            else {
                lMsg = "Detail mit styled Text darstellen";
            }
            cTx.setDetailStyledText(!cTx.istDetailStyledText());
            meldung(lMsg);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles large font, saves it and redraws, since column widths and captions are chosen from
     * it during the build.
     */
    public void grosseSchriftFkt() {
        try {
            String lMsg = null;
            if (cTx.getGrosseSchrift()) {
                lMsg = "Normale Schrift";
            }
            else {
                lMsg = "Große Schrift";
            }
            cTx.setGrosseSchrift(!cTx.getGrosseSchrift());
            Bst.prop.setGrosseSchrift(cTx.getGrosseSchrift());
            meldung(lMsg);
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Toggles colour use, saves it and redraws the menu mask.
     */
    public void farbenVerwendetFkt() {
        try {
            String lMsg = null;
            if (cTx.getFarbenVerwendet()) {
                lMsg = "Farben werden nicht angezeigt";
            }
            else {
                lMsg = "Farben werden angezeigt";
            }
            cTx.setFarbenVerwendet(!cTx.getFarbenVerwendet());
            Bst.prop.setFarbenVerwendet(cTx.getFarbenVerwendet());
            meldung(lMsg);
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }  catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Toggles deleting login data at logout, saves it and redraws the menu mask.
     */
    public void loginDatenLoeschenFkt() {
        try {
            String lMsg = null;
            if (cTx.getLoginDatenLoeschen()) {
                lMsg = "Logindaten bei Logout nicht löschen";
            }
            else {
                lMsg = "Logindaten bei Logout löschen";
            }
            cTx.setLoginDatenLoeschen(!cTx.getLoginDatenLoeschen());
            Bst.prop.setLoginDatenLoeschen(cTx.getLoginDatenLoeschen());
            meldung(lMsg);
            cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Lets the user pick the player executable and stores its path in the properties only if the
     * file exists. The second setFilterPath replaces the first, so the dialog starts in the user's
     * home directory.
     */
    public void setDaisyPlayerFkt() {
        try {
            FileDialog lDialog = new FileDialog(cTx.aktShell.getShell(), SWT.OPEN);
            lDialog.setFilterNames(new String[] {"exe-Dateien", "Alle Dateien (*.*)"});
            lDialog.setFilterExtensions(new String[] {"*.exe", "*.*"});
            lDialog.setFilterPath("c:\\"); // Windows
            lDialog.setFilterPath(Bst.userHome);
            lDialog.setFileName("AMIS.exe");
            String lName = lDialog.open();
            if (lName == null) {
                meldung("Kein Daisy-Player gefunden");
                return;
            }
            File lPlayerFile = new File(lName);
            if (lPlayerFile.exists()) {
                meldung("Player: " + lPlayerFile);
                Bst.prop.setDaisyPlayerPfad(lName);
                 }
            else {
                meldung("Player existiert nicht: " + lName);
                   }
            }
            catch (Throwable t) {
                Bst.abbruch("", t);    
            }
    }

    /**
     * Windows only, and only when no player path is stored: builds a default path from the first
     * three characters of an absolute path in the working directory, the drive root such as "C:\",
     * plus a fixed install path, and stores it if that file exists.
     */
    private void initDaisyPlayerPfad() throws Exception {
        if (cTx.istLinux() || cTx.istMac()) {
            return;
        }
        String lPlayerPfad = Bst.prop.getDaisyPlayerPfad();
        if (lPlayerPfad == null) {
            boolean lX64 = true;
            File lInstPfad = new File("player64");
            if (lInstPfad.exists()) {
                lX64 = true;
            }
            if (lX64) {
                lPlayerPfad = lInstPfad.getAbsolutePath().substring(0, 3) + "Program Files (x86)\\AMIS\\AMIS.exe";
            }
            else {
                lPlayerPfad = lInstPfad.getAbsolutePath().substring(0, 3) + "Program Files\\AMIS\\AMIS.exe";
            }
            File lPlayerFile = new File(lPlayerPfad);
            if (lPlayerFile.exists()) {
                cTx.log(3, "Player: " + lPlayerPfad);
                Bst.prop.setDaisyPlayerPfad(lPlayerPfad);
             }
            else {
                cTx.log(3, "Player existiert nicht: " + lPlayerPfad);
               }
        }
    }

    /**
     * Ends the program after up to two confirmations: the general one when enabled, and one more
     * when a background download is running, which would be cut off. Properties are written and
     * the database and its connection closed before the shell ends.
     */
    public void endeFkt() {
        try {
            int lRet = SWT.YES;
            if (cTx.getZeigeEndeMeldung()) {
                lRet = frage(cTx.gS("yRenvoTorEnde"), cTx.gS("yApplEnde"));
            }
            if (lRet == SWT.YES) {
                if (cTx.istDownloadBGAktiv()) {
                    lRet = frage("Ein Download läuft noch, wird bei Ende abgebrochen - trotz dem Ende", cTx.gS("yApplEnde"));
                }
                if (lRet != SWT.YES) {
                    return;
                }
                Bst.prop.schreibeProp();
                RenvotorDB.shutdown();
                Bst.conn.close();
                Bst.log(3, "DB-Connection geschlossen");
                cTx.speicherbelegung();
                endeShell();
            }
            else {
                cTx.log(5, "doch kein Ende");
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }

    }

    /**
     * The profile view has its own help page; the menu and archive views share another.
     */
    @Override
    public void zeigeHilfe() {
        try {
            if (bild == bildProfil) {
                cTx.zeigeInfoBild("mediathek.html");
            }
            else {
                cTx.zeigeInfoBild("menu.html");
            }
        }
        catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Shows the page describing what is new in the program.
     */
    public void neuesFkt() {
        try {
            cTx.zeigeInfoBild("neues.html");
        }
        catch (Throwable t) {
            Bst.abbruch("", t);    
        }
    }
    /**
     * Stores name-title sorting in the context, so later redraws by the order actions keep it,
     * then redraws the order table.
     */
    public void bestSortNameTitelFkt() {
        try {           
            cTx.setBestSortTyp(ProfilBestellung.sortNameTitel); 
            zeigeProfilBestellungen(cTx.getBestSortTyp());
            bestellTable.setFocus();
        }  catch (Exception e) {
            Bst.abbruch("", e);
        }
    }
     
    /**
     * Gives focus to the control a builder stored in focus, or to the status line when none did,
     * then clears focus so the next build starts without a choice.
     */
    private void setFocus() throws Exception {
        if (focus == null) {
            focus = statusText;
        }
        focus.setFocus();
        focus = null;
    }

}
