/*
 * Builds and fills the main window's search-result table for whichever work type is active (Daisy,
 * Braille or Film), and holds the widgets and user data the subclasses use. createWerkTabelle
 * sizes the table from the screen height, delegates to one of three column builders, then hooks a
 * resize listener and, outside online search, a column-click sort listener. Each builder fills
 * werkTableColumns and werkTableSortMap, which the two listeners then read, so a builder must run
 * before either listener fires. Personal data is copied from cTx's user object into plain fields
 * by lesePersoenlicheDaten, and the getters only return those copies. zeigeTRStatus and
 * getWerkDetail turn a single Werk into status and detail text.
 */
package renvotor.tools.bild;

import renvotor.Bst;
import renvotor.interfaces.RenvotorWerkBrailleXML;
import renvotor.interfaces.RenvotorWerkDaisyXML;
import renvotor.interfaces.RenvotorWerkFilmXML;
import renvotor.katalog.Familie;
import renvotor.katalog.Werk;
import renvotor.tools.BMenues;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Verwaltung aller GUI-Elemente im Haupt-Fenster
 *
 */
public abstract class BMaskenFelder extends BMaske {

    /**
     * Both display-mode values are plain protected state; nothing in this class reads or writes
     * them.
     */
    protected int darstellung;
    protected int letzteDarstellung;
    /**
     * Text-Element fuer Anzeige der gefundenen Titel
     */
    protected Text suchbegriffNrText;
    /**
     * Text-Element fuer Anzeige der eingegebenen Suchbegriffe
     */
    protected Text[] suchbegriffText;
    /**
     * Four localized labels for the operator boxes, with the end entry first. These initializers
     * run after BMaske's constructor returns, so cTx must already be usable at that point or
     * construction fails.
     */
    protected final String[] logVerStr = {cTx.gS("sLogEnde"),
            cTx.gS("sLogUnd"), cTx.gS("sLogOder"),
            cTx.gS("sLogAberNicht")};

    /**
     * Holds only the end label, for an operator box where no further term may follow.
     */
    protected final String[] logVerStrEnde = {cTx.gS("sLogEnde")};

    /**
     * One operator box per search term, pairing with suchbegriffText by index.
     */
    protected Combo[] logVerBox;

    /**
     * Text-Element fuer Suche in Notizen
     */
    protected Text suchNotizText;

    /**
     * Element fuer Auswahl Suche auszgeliehene Ware
     */
    protected Button archivRadioNein, archivRadioNur, archivRadioNicht;

    /**
     * Element fuer Auswahl Suche im Titel
     */
    protected Button[] titelCheck;

    /**
     * Element fuer Auswahl Suche im Inhalt
     */
    protected Button[] inhaltCheck;

    /**
     * Per-term check boxes that work alongside titelCheck and inhaltCheck.
     */
    protected Button[] autorCheck, sprecherCheck;

    protected Combo kategorieBox;

    protected Combo minZeitBox;

    protected Combo maxZeitBox;

    protected Combo vonProdBox;

    protected Combo bisProdBox;

    protected Combo vonErschBox;

    protected Combo bisErschBox;

    protected Combo schriftartBox;

    protected Text maxAnzBandText;

    /**
     * Tabelle fuer Anzeige gefundener Werke
     */
    protected Table werkTable;
    /**
     * Filled by whichever createWerkTable* builder ran last; the resize and sort listeners index
     * into it by column position.
     */
    protected TableColumn[] werkTableColumns;

    /**
     * HashMap fuer Sortieroperationen (Zuordnung TableColumn <-> Sortierart)
     */
    protected HashMap werkTableSortMap;


    /**
     * The table builders take their column headers from these arrays, and each array's length sets
     * the column count. Their lengths must match the builders' width arrays, which hold seven,
     * eight and six entries.
     */
    private final String[] tabTitelDaisy = {"Name", "Titel", "Systematik", "Nr.", "Sprecher", "Dauer", "Bemerkung"};
    private final String[] tabTitelBraille = {"Name", "Titel", "Systematik", "Nr.", "Schrift", "Produktionsort", "#Bände", "Bemerkung"};
    private final String[] tabTitelFilm = {"Titel", "Systematik", "Name", "Nr.", "Dauer", "Bemerkung"};

    protected Text katalogNrText;
    protected Text kategorieText;
    protected Text verfasserText;
    protected Text titelText;
    protected Text inhaltText;
    protected Text trStatusText;
    /**
     * Text-Element fuer Info-Text im Registerbuch-Detail
     */
    protected Text detailText;
    /**
     * Text-Element fuer Info-Text StyledText im Registerbuch-Detail
     */
    protected StyledText detailStyledText;
 
    /**
     * Registerkarten-Objekt
     */
    protected TabFolder buchTabFolder;
    /**
     * Tabs des Registerkarten-Objektes
     */
    protected HashMap tabMap;

    /**
     * Index of the register tab that is currently shown; it is compared with the registerNr*
     * constants below.
     */
    protected int aktRegisterNr;

    /**
     * Nummer des letzten Registers in jedem TypWerk:
     */
    protected final static int registerNrAllgemeines = 1;
    /**
     * Together the constants number the registers 1 to 5 without gaps, which lets them be compared
     * with aktRegisterNr.
     */
    protected final static int registerNrBraille = 2;
    protected final static int registerNrDaisy = 3;    
    protected final static int registerNrBufam = 4;
    protected final static int registerNrPersoenliches = 5;    
    
    /**
     * Text-Element fuer Nutzer-Nummer im Registerbuch Persoenliche Daten
     */
    protected Text nutzerNummerText;
    /**
     * Text-Element fuer Anrede im Registerbuch Persoenliche Daten
     */
    protected Text anredeText;
    /**
     * Text-Element fuer Vorname im Registerbuch Persoenliche Daten
     */
    protected Text vorNameText;
    /**
     * Text-Element fuer Nachname im Registerbuch Persoenliche Daten
     */
    protected Text nachNameText;
    /**
     * Text-Element fuer Geburtsdatum im Registerbuch Persoenliche Daten
     */
    protected Text geburtsdatumText;
    /**
     * Text-Element fuer E-Mail-Adresse im Registerbuch Persoenliche Daten
     */
    protected Text eMailAdresseText;
    /**
     * Text-Element fuer Passwort im Registerbuch Persoenliche Daten
     */
    protected Text passwortText;
    /**
     * Text-Element fuer Passwort neu im Registerbuch Persoenliche Daten
     */
    protected Text passwortNeu1Text;
    /**
     * Text-Element fuer Bestaetigung Passwort neu im Registerbuch Persoenliche Daten
     */
    protected Text passwortNeu2Text;
    /**
     * Text-Element fuer Absenderadresse-Zeile1 im Registerbuch Persoenliche Daten
     */
    protected Text adressZeile1Text;
    /**
     * Text-Element fuer Absenderadresse-Zeile2 im Registerbuch Persoenliche Daten
     */
    protected Text adressZeile2Text;
    /**
     * Text-Element fuer Absenderadresse-Zeile3 im Registerbuch Persoenliche Daten
     */
    protected Text adressZeile3Text;
    /**
     * Text-Element fuer Absenderadresse-Zeile4 im Registerbuch Persoenliche Daten
     */
    protected Text adressZeile4Text;
    /**
     * Text-Element fuer Bestellungs-Hinweis im Registerbuch Bestellungen
     */
    protected Text bestellHinweisText;
    /**
     * Plain int state kept for subclasses; this class never touches it.
     */
    protected int bestSZ;
    protected int bestAnzSeiten;
    /**
     * Text-Element fuer Bibliotheks-Hinweis im Registerbuch Bestellungen
     */
    protected Text libHinweisText;

    /**
     * Betreff-Zeile fuer Bibliotheks-Hinweis im Registerbuch Bestellungen
     */
    protected String betreffText;

    protected Text mailToText;

    protected Text mailFromText;

    protected Text mailHostText;

    protected Text mailPWText;

    /**
     * Stays 0 until lesePersoenlicheDaten runs, and persoenlicheDatenVorhanden reads 0 as missing
     * data.
     */
    protected int nutzerNr;

    /**
     * Defaults of "" and null hold until lesePersoenlicheDaten replaces them with the user's
     * values, which may themselves be null.
     */
    protected String anrede = "";
    protected String vorname = "";
    protected String nachname = "";
    protected Date geburtsdatum = null;
    protected String adressZeile1 = "";
    protected String adressZeile2 = "";
    protected String adressZeile3 = "";
    protected String adressZeile4 = "";
    protected String eMailAdresse = "";
    protected String passwort = "";


    /**
     * Both constructors only pass through to BMaske; the field initializers above run right after
     * that.
     */
    public BMaskenFelder() throws Exception {
        super();
    }

    public BMaskenFelder(String pTitel) throws Exception {
        super(pTitel);
    }

    /**
     * Runs cTx.leseNutzer() first and only then reads getNutzer(), so every copied field reflects
     * the user as that call left it. Each field is a separate getNutzer() call, and any Exception
     * raised along the way stops the copy partway through.
     */
    protected void lesePersoenlicheDaten() throws Exception {

        cTx.leseNutzer();
        nutzerNr = cTx.getNutzer().getNutzNr();
        anrede = cTx.getNutzer().getAnrede();
        vorname = cTx.getNutzer().getVorname();
        nachname = cTx.getNutzer().getNachname();
        geburtsdatum = cTx.getNutzer().getGeburtsdatum();
        adressZeile1 = cTx.getNutzer().getAdrZeile1();
        adressZeile2 = cTx.getNutzer().getAdrZeile2();
        adressZeile3 = cTx.getNutzer().getAdrZeile3();
        adressZeile4 = cTx.getNutzer().getAdrZeile4();
        eMailAdresse = cTx.getNutzer().getEMail();
        passwort = cTx.getNutzer().getPasswort();

    }

    /**
     * Überprüft, ob persönliche Daten vorhanden sind oder aktualisiert werden müssen
     */
    public boolean persoenlicheDatenVorhanden() throws Exception {

        // Re-reads on every call, so the result always reflects the current user and never a
        // cached state.
        lesePersoenlicheDaten();

        if (vorname == null ||
                nachname == null ||
                adressZeile1 == null ||
                adressZeile1.length() == 0 ||
                adressZeile2 == null ||
                adressZeile2.length() == 0 ||
                nutzerNr == 0) {

            return (false);

        } else {
            return (true);
        }

    }

    
    /**
     * Adds four paging items in the order first, previous, next, last, then packs the bar so it
     * fits them.
     */
    protected void createNaviToolBarTabelle() throws Exception {
        ToolBar lToolBar = cTx.aktShell.createToolBar();
        createToolItem(lToolBar, BMenues.mFirstSeite);
        createToolItem(lToolBar, BMenues.mPriorSeite);
        createToolItem(lToolBar, BMenues.mNextSeite);
        createToolItem(lToolBar, BMenues.mLastSeite);
        lToolBar.pack();
    }


    /**
     * Adds a single back item. This bar is not packed, unlike the paging bar.
     */
    protected void createZumMenuToolBar() throws Exception {
        ToolBar lToolBar = cTx.aktShell.createToolBar();
        createToolItem(lToolBar, BMenues.mZurueck);
    }




    /**
     * spaltenNrBreit names the column that absorbs leftover width on resize. That is the Titel
     * column, which sits at index 1 for Daisy and Braille and at index 0 for Film.
     */
    protected void createWerkTabelle(Group pParent, ArrayList pListe) throws Exception {
    	int spaltenNrBreit = 0;
        werkTable = createTableMulti(pParent,SWT.NONE);

        GridData gridData = new GridData(GridData.FILL_BOTH);

        // Height hint by screen height: below 768 the minimum is used. From 768 to 907 the hint
        // grows one pixel per pixel over 768, so 800 gives the minimum plus 32. At 908 or more the
        // maximum is used.
        int lBildschirmHoehe = cTx.display.getBounds().height;

        if( lBildschirmHoehe < 768 )
            gridData.heightHint = Bst.minHoeheWerkTable;
        else if( lBildschirmHoehe < 908 )
            gridData.heightHint = Bst.minHoeheWerkTable + (cTx.display.getBounds().height-768);
        else
            gridData.heightHint = Bst.maxHoeheWerkTable;

        werkTable.setLayoutData(gridData);

        // The builder chosen here sets werkTableColumns and werkTableSortMap, and every line after
        // the switch depends on both of them.
        switch( Bst.cTx.getAktTypWerkNr() ) {
            case Bst.typWerkNrDaisy:
            	createWerkTableDaisy(pListe, tabTitelDaisy);
            	spaltenNrBreit = 1;
            	break;
            case Bst.typWerkNrBraille:
                createWerkTableBraille(pListe, tabTitelBraille);
            	spaltenNrBreit = 1;
                break;
            case Bst.typWerkNrFilm:
                createWerkTableFilm(pListe, tabTitelFilm);
            	spaltenNrBreit = 0;
             	break;
        }
        // The total of all initial column widths, measured once here. Example with the normal-font
        // Daisy widths: 1090 in total, with the Titel column at 290, so the other columns take
        // 800.
        int summe = 0;
        for(int s=0; s<werkTableColumns.length; s++) {
        	summe += werkTableColumns[s].getWidth();
        }
        // Final copies let the anonymous listener read these values. They are fixed at build time,
        // so the listener never sees widths changed later.
        final int lSumBreiteCol = summe;
        final int breiteSpalte = spaltenNrBreit;
        final int lBreiteTitelSpalte = werkTableColumns[breiteSpalte].getWidth();
        
        pParent.addControlListener(new ControlAdapter() {
        	// Space left after trim and the vertical scroll bar goes to the wide column, minus the
        	// fixed width of the others. Example: 1180 pixels left over and 800 fixed gives a
        	// Titel width of 380. If the space is smaller than the fixed sum, the result turns
        	// negative.
        	public void controlResized( ControlEvent e ) {
                Rectangle area = werkTable.getParent().getClientArea();
                ScrollBar vBar = werkTable.getVerticalBar();
                int width = area.width - werkTable.computeTrim(0, 0, 0, 0).width - vBar.getSize().x;
                werkTableColumns[breiteSpalte].setWidth(width - (lSumBreiteCol - lBreiteTitelSpalte));
                werkTable.setSize(area.width, area.height);
           }
        });
        
        // During an online search no sort listener is attached, so clicking a header does nothing.
        if (!cTx.istOnlineSuche()) {
            // Finds the index of the clicked column and looks up its sort type. The last column
            // has no map entry, so clicks on it are ignored.
            Listener lSortListener = new Listener() {
                public void handleEvent(Event e) {
                    TableColumn lColumn = (TableColumn)e.widget;
                    for (int i=0; i<werkTableColumns.length; i++) {
                        if (lColumn == werkTableColumns[i]) {
                            Integer lSortInt = (Integer)werkTableSortMap.get(new Integer(i));
                            if (lSortInt != null) {

                                // Braille also stores the Schrift, Druckort and AnzBand sort
                                // types. They have no case here, so clicks on Schrift,
                                // Produktionsort or #Bände start no sort.
                                switch (lSortInt.intValue()) {
                                    case Werk.sortNameTitel:
                                        sortNameTitelFkt();
                                        break;
                                    case Werk.sortTitel:
                                        sortTitelFkt();
                                        break;
                                    case Werk.sortSystematik:
                                        sortSystematikFkt();
                                        break;
                                    case Werk.sortKatalogNr:
                                        sortKatalogNrFkt();
                                        break;
                                    case Werk.sortSprecher:
                                        sortSprecherFkt();
                                        break;
                                    case Werk.sortDauer:
                                        sortDauerFkt();
                                        break;
                                }
                                //nur einfache Sortierung ===>
                                return;
                            }
                        }
                    }
                }
            };
            // Every column gets the same listener instance, and the listener itself tells the
            // columns apart.
            for (int lCol=0; lCol<werkTableColumns.length; lCol++) {
               werkTableColumns[lCol].addListener(SWT.Selection, lSortListener);
            }
        }
    }

    /**
     * The six sort hooks do nothing here. A subclass that overrides them provides the actual
     * sorting the header clicks set off.
     */
    public void sortNameTitelFkt() {
    }

    public void sortTitelFkt() {
    }

    public void sortSystematikFkt() {
    }

    public void sortKatalogNrFkt() {
    }

    public void sortSprecherFkt() {
    }

    public void sortDauerFkt() {
    }

    /**
     * Builds seven columns in the order of pTitels. pTitels and both width arrays must each have
     * seven entries. Every column but the last gets a sort type.
     */
    protected void createWerkTableDaisy(ArrayList pListe, String[] pTitels) throws Exception {
        // The current hit sort type decides which column, if any, is marked as the sort column. If
        // no column's type matches, none is marked.
        int lAktSortTyp = cTx.getTrefferSortTyp();
        int lSortTyp = 0;
        int lCol = 0;
        werkTableColumns = new TableColumn[pTitels.length];
        int[] lBreiteCol;
        // Large font widens Name and Nr. by 10 and narrows Systematik by 10. That brings the total
        // from 1090 to 1100.
        if (cTx.getGrosseSchrift()) {
            lBreiteCol = new int[]{220, 290, 120, 70, 160, 70, 170};
        } else {
            lBreiteCol = new int[]{210, 290, 130, 60, 160, 70, 170};
        }
        // A fresh map for each build, so sort types from an earlier table layout never leak into
        // this one.
        werkTableSortMap = new HashMap();

        // Each block below follows the same steps: create the column, map its index to a sort
        // type, and mark it as the sort column if that type is the current one.
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortNameTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortSystematik;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortKatalogNr;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortSprecher;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortDauer;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        // Bemerkung gets no map entry and no sort-column check.
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lCol++;
        // Always ascending; the direction is not read from cTx.
        werkTable.setSortDirection(SWT.UP);

        //create werkTableItems
        for (int i = 0; i < pListe.size(); i++) {
            String []lItem=null;
            TableItem lTI;
            // Each element of pListe must be a RenvotorWerkDaisyXML during an online search and a
            // Werk otherwise; any other type fails the cast. The returned string array fills the
            // columns by position.
            if( cTx.istOnlineSuche() )  {
                RenvotorWerkDaisyXML lT = (RenvotorWerkDaisyXML)pListe.get(i);
                lItem=lT.getItem();
                lTI=createTableItem(werkTable,SWT.NONE);
                lTI.setText(lItem);
            } else {
                Werk lWerk = (Werk) pListe.get(i);
                // Local rows get the short name of the current library passed in, which the Film
                // and Braille rows do not.
                lItem=lWerk.getItemDaisy(cTx.getAktLib().getLibKurzName());
                lTI=createTableItem(werkTable, SWT.NONE);
                lTI.setText(lItem);
            }
        }
    }

    /**
     * Film has six columns in a different order: Titel first with sortTitel, and Name third with
     * sortNameTitel. Both width variants sum to 960.
     */
    protected void createWerkTableFilm(ArrayList pListe, String[] pTitels) throws Exception {
        int lCol = 0;
        int lAktSortTyp = cTx.getTrefferSortTyp();
        int lSortTyp = 0;
        // Six Film widths are defined here; the array itself is sized by the header array's
        // length.
        werkTableColumns = new TableColumn[pTitels.length];
        int[] lBreiteCol;
        // The two variants differ only in Systematik (120 or 130) and Bemerkung (170 or 160).
        if (cTx.getGrosseSchrift()) {
            lBreiteCol = new int[]{310, 120, 240, 60, 60, 170};
        } else {
            lBreiteCol = new int[]{310, 130, 240, 60, 60, 160};
        }

        werkTableSortMap = new HashMap();

        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortSystematik;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortNameTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortKatalogNr;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortDauer;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        // Bemerkung is left unmapped, just as in the other tables. This builder does not set a
        // sort direction.
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lCol++;

        //create werkTableItems
        for (int i = 0; i < pListe.size(); i++) {
            String []lItem=null;
            TableItem lTI;
            // Elements must be RenvotorWerkFilmXML online and Werk otherwise, or the cast fails.
            if( cTx.istOnlineSuche() )  {
                RenvotorWerkFilmXML lT = (RenvotorWerkFilmXML)pListe.get(i);
                lItem=lT.getItem();
                lTI=createTableItem(werkTable,SWT.NONE);
                lTI.setText(lItem);
            } else {
                Werk lWerk = (Werk) pListe.get(i);
                lItem=lWerk.getItemFilm();
                lTI=createTableItem(werkTable, SWT.NONE);
                lTI.setText(lItem);
            }
        }
    }


    /**
     * Braille has eight columns, named in the block below. Large font uses widths summing to 1130
     * and normal font 1160. The Schrift, Druckort and AnzBand sort types are used only in this
     * table.
     */
    protected void createWerkTableBraille(ArrayList pListe, String[] pTitels) throws Exception {
        int lAktSortTyp = cTx.getTrefferSortTyp();
        int lSortTyp = 0;
        int lCol = 0;
        // Sized by the header array, which has to hold the eight entries the widths cover.
        werkTableColumns = new TableColumn[pTitels.length];
        int[] lBreiteCol;
        // Large font narrows Name, Titel and #Bände and widens Nr. and Schrift.
        if (cTx.getGrosseSchrift()) {
            lBreiteCol = new int[]{200, 270, 130, 70, 122, 130, 48, 160};
        } else {
            lBreiteCol = new int[]{210, 290, 130, 60, 100, 130, 50, 160};
        }
        /* lang:
        - Name 1
        - Titel
        - Systematik
        - Nr.
        - Druckart
        - Produktionsort
        - Anzbaende
        - Bemerkung
        * */
        werkTableSortMap = new HashMap();

        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortNameTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortTitel;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortSystematik;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortKatalogNr;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortSchrift;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortDruckort;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        // The ascending direction is set between the Produktionsort and #Bände columns. Its effect
        // is the same as setting it at the end.
        werkTable.setSortDirection(SWT.UP);
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.RIGHT, pTitels[lCol], lBreiteCol[lCol]);
        lSortTyp = Werk.sortAnzBand;
        werkTableSortMap.put(new Integer(lCol), new Integer(lSortTyp));
        if (lAktSortTyp == lSortTyp) {
            werkTable.setSortColumn(werkTableColumns[lCol]);
        }
        lCol++;
        // Bemerkung, the eighth column, is created without a sort type.
        werkTableColumns[lCol] = createTableColumn(werkTable, SWT.LEFT, pTitels[lCol], lBreiteCol[lCol]);
        lCol++;
        //create werkTableItems
        for (int i = 0; i < pListe.size(); i++) {
            String []lItem=null;
            TableItem lTI;
            // Elements must be RenvotorWerkBrailleXML online and Werk otherwise, or the cast fails.
            if( cTx.istOnlineSuche() )  {
                RenvotorWerkBrailleXML lT = (RenvotorWerkBrailleXML)pListe.get(i);
                lItem=lT.getItem();
                lTI=createTableItem(werkTable,SWT.NONE);
                lTI.setText(lItem);
            } else {
                Werk lWerk = (Werk) pListe.get(i);
                lItem=lWerk.getItemBraille();
                lTI=createTableItem(werkTable, SWT.NONE);
                lTI.setText(lItem);
            }
        }
    }


    /**
     * Shows name, title and position in the status line. Example: "Müller", "X", not ordered, 3 of
     * 10 gives "Müller - X -  (3 von 10)". With pBestellungen false and the work ordered, the
     * localized ordered label is added after " - ".
     */
    protected void zeigeTRStatus(Werk pWerk, int pAktNr, int pVonNr, boolean pBestellungen) throws Exception {
        String lBestellt = null;
        String lImArchiv = null;

        // The ordered marker appears only outside the orders view, where pBestellungen is false.
        if (!pBestellungen && pWerk.istBestellt()) {
            lBestellt = " - " + cTx.gS("dBestellt");
            lImArchiv = "";
        } else {
            lBestellt = "";
            lImArchiv = "";
        }

        trStatusText.setText(pWerk.getName1() +
                " - " +
                pWerk.getTitel() +
                " - " +
                lBestellt +
                lImArchiv +
                " (" +
                pAktNr +
                " von " +
                pVonNr +
                ")");

        // The bold status font is reapplied each time the text is set.
        trStatusText.setFont(Bst.statusFontBold);

    }


    /**
     * Builds a multi-line text: common fields, then type-specific fields, then an optional family
     * block. Each append begins with a newline, so the text never ends with a line break.
     */
    protected StringBuffer getWerkDetail(Werk pWerk) throws Exception {
        StringBuffer lsb = new StringBuffer();

        lsb.append(pWerk.getFunktion1() + ": " + pWerk.getName1());
        lsb.append("\nTitel: " + pWerk.getTitel());
        lsb.append("\nWerk-Nr: " + pWerk.getKatalogNr());
        lsb.append("\nKategorie: " + pWerk.getSystematikName());
        lsb.append("\nInhalt: " + pWerk.getAnnotation());
        lsb.append("\n");
        //Unterschiedliche Daten je nach Werkart
        if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille) {
            lsb.append("\nDruckort: " + getTextNotNull(pWerk.getProduktionsOrt()));
            lsb.append("\nErscheinungsjahr: " + pWerk.getDruckJahr());
            lsb.append("\nSchriftart: " + getTextNotNull(pWerk.getSprecher()));
            lsb.append("\nAnz. Bände: " + pWerk.getAnzBand());

        } else {
            lsb.append(" \nSprecher: " + getTextNotNull(pWerk.getSprecher()));
            lsb.append("\nProduktionsort: " + getTextNotNull(pWerk.getProduktionsOrt()));
            lsb.append("\nAusleihbar seit: " + Bst.getDatumStr(pWerk.getAusleihbarSeit()));
            lsb.append("\nAufsprachedatum: " + Bst.getDatumStr(pWerk.getAufspracheDatum()));
            lsb.append("\nSpielzeit: " + pWerk.getSpielzeitStdMin());
        }

        // A family number of 0 means the work belongs to no family. Any other number costs two
        // extra reads, one for the family and one for all of its titles.
        if (pWerk.getFamNr() != 0) {
            int lFamNr = pWerk.getFamNr();
            Familie lFam = Familie.leseFamilie(lFamNr);
            String lFamTitel = lFam.getFamTitel();

            StringBuffer lSbFam = new StringBuffer();
            ArrayList lFamListe = Werk.leseAlleTitelEinerFamilie(lFamNr);
            // Adds one line per member, as "sequence: title (catalog number)". Example: "2: Teil
            // Zwei (1234)".
            for (int i = 0; i < lFamListe.size(); i++) {
                Werk lWerk = (Werk) lFamListe.get(i);
                lSbFam.append("\n" + lWerk.getFamFolgeNr() + ": " + lWerk.getTitel() + " (" + lWerk.getKatalogNr() + ")");
            }
            // The family block comes after a blank line and names this work's position and the
            // family's title and number.
            lsb.append("\n\n" + "Dieses Werk ist Teil " + pWerk.getFamFolgeNr() +
                    " der Familie \"" + lFamTitel + "\" mit Nummer " + lFamNr + lSbFam.toString());
        }

        return lsb;

    }

    /**
     * The getters return the copies made by lesePersoenlicheDaten, so they show the values from
     * the last read, not live data.
     */
    protected int getNutzerNr() {
        return nutzerNr;
    }

    /**
     * Turns the number into text by string concatenation, so 0 becomes "0".
     */
    protected String getNutzerNrStr() {
        return nutzerNr + "";
    }

    protected String getAnrede() {
        return anrede;
    }

    /**
     *
     * @return Vorname des Kunden
     */
    protected String getVorname() {
        return vorname;
    }

    /**
     *
     * @return Nachname des Kunden
     */
    protected String getNachname() {
        return nachname;
    }

    /**
     *
     * @return Adresszeile1 des Kunden
     */
    protected String getAdressZeile1() {
        return adressZeile1;
    }

    /**
     *
     * @return Adresszeile2 des Kunden
     */
    protected String getAdressZeile2() {
        return adressZeile2;
    }

    /**
     *
     * @return Adresszeile3 des Kunden
     */
    protected String getAdressZeile3() {
        return adressZeile3;
    }

    /**
     *
     * @return Adresszeile4 des Kunden
     */
    protected String getAdressZeile4() {
        return adressZeile4;
    }

    protected String getEMailAdresse() {
        return eMailAdresse;
    }

    /**
     * Changes only the local copy. Nothing here writes the value back to the user object, and the
     * next lesePersoenlicheDaten call overwrites it.
     */
    protected void setEMailAdresse(String pStr) {
        eMailAdresse = pStr;
    }


}
