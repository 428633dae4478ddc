/*
 * Shows the stored offline orders in an SWT table, lets the user delete chosen orders or all of
 * them, and turns the whole list into a paginated plain-text order letter that is either saved to
 * a file or sent by mail with JavaMail. The inherited field darstellung picks which of three views
 * initMaske builds. Each action method changes darstellung, keeping the previous view in
 * letzteDarstellung, and rebuilds the screen through initMaskeUpdate. getBuchBestellText assembles
 * the letter from the sender block, the library address, the hint lines and one line per order,
 * padding each page to a fixed line count. Once output succeeds, every order is deleted and
 * committed and the application returns to the menu screen; the mail path picks its SMTP routine
 * from the library short name and logs the transport's events through this class.
 */
package renvotor.bilder;

import renvotor.Bst;
import renvotor.katalog.OfflineBestellung;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorException;
import renvotor.tools.bild.BMaskenFelder;
import renvotor.tools.db.RenvotorDB;

import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Fields such as cTx, darstellung, letzteDarstellung, focus, statusText, the text widgets,
 * betreffText and the page counters are used here but not declared in this class, so they are
 * inherited. The class implements both JavaMail listener interfaces so that it can register itself
 * on an SMTP transport and log that transport's connection and delivery events.
 */
public class BestellBild extends BMaskenFelder implements ConnectionListener, TransportListener {
	/**
	 * Rebuilt on every table-view build. Rows are added in list order, so a selection index in
	 * this table is the same index in bestellungenListe, and deletion relies on that.
	 */
	protected Table bestellTable;
	/**
	 * Holds one entry per header in bestellTitel. Entry 2, the title column, is resized whenever
	 * the surrounding group changes size.
	 */
	protected TableColumn[] bestellTableColumns;
	/**
	 * Filled from OfflineBestellung.leseBestellungen in createMaske and reloaded after a partial
	 * deletion. It is not reloaded after a full deletion or after output, because the screen then
	 * switches to the menu.
	 */
	private ArrayList/*<OfflineBestellung>*/ bestellungenListe;
	/**
	 * Index of the current order. It restores the table selection after each rebuild and is the
	 * starting point for paging; the delete clamp and the paging checks keep it between 0 and
	 * size-1 whenever the list is not empty.
	 */
	private int aktBestellungNr;
	/**
	 * Text of the library hint field, saved by bestellungenZeigenFkt when the user leaves the
	 * order form and written back into the field the next time the form is built. It stays null
	 * until that first save.
	 */
	private String libHinweis;
    /**
     * The five column headers. Their count sets the size of bestellTableColumns and must match the
     * widths array in createBild50Tabelle.
     */
    private final String[] bestellTitel =
        { "Typ", "Name", "Titel", "Nr.", "Datum" };

    // Menü definieren
	private int[][] menuTab = {
            { BMenues.mZurueck, BMenues.mToolbarTrenner },
            {}, //MENU_EDIT
            {}, //MENU_OP
            { BMenues.mAbbrechen,
              BMenues.mOfflineBestellungLoeschen, BMenues.mBestellListeLoeschen,
              BMenues.mBestellungInDatei, BMenues.mBestellungMailen,
              BMenues.mBestellungErstellen, BMenues.mBestellungSpeichern,
              BMenues.mBestellungenZeigen, BMenues.mFirstSeite,
              BMenues.mPriorSeite,
              BMenues.mNextSeite, BMenues.mLastSeite,
            },
	};
    
	/**
	 * Starts in the table view. Unlike the other constructor it reads neither the stored previous
	 * view nor the personal data.
	 */
	public BestellBild(String pTitel) throws Exception {
		super(pTitel);
         darstellung = Bst.darstellungTabelle;
	}

	/**
	 * Starts in the given view. The previous view comes from the order view stored in the context,
	 * which zeigeTabelleFkt writes, so cancel has a view to return to. The personal data is read
	 * here because the sender block and the from-address need it.
	 */
	public BestellBild(String pTitel, Integer pDarstellung) throws Exception {
        super(pTitel);
        darstellung = pDarstellung.intValue();
        letzteDarstellung = cTx.getBestellDarstellung();
        lesePersoenlicheDaten();
	}
    
	/**
	 * Must run before any action method. It creates the menu set, loads the orders, starts at the
	 * first row and builds the first view with an empty status line.
	 */
	public void createMaske() throws Exception {
		menuSet = createMenuSet(menuTab, null);
        bestellungenListe = OfflineBestellung.leseBestellungen();
        aktBestellungNr = 0;
        initMaske("");
	}

    /**
     * Every action rebuilds the screen through this method: the context first switches to its
     * alternate shell, then the mode is set and the view for the current darstellung is built,
     * with pMsg shown in the status line.
     */
    protected void initMaskeUpdate(int pModus, String pMsg) throws Exception {
        cTx.shellToAltShell();
        modus = pModus;
        initMaske(pMsg);
    }
 	
	@Override
	protected void initMaske(Composite pParent, String pMsg) throws Exception {
        // A FormLayout lets each area attach its edges to the parent or to a sibling, which the
        // configureLayout calls below rely on.
        FormLayout lFL = new FormLayout();
        pParent.setLayout(lFL);

        Composite lC50, lC60, lC70, lC90;
        
        // Only the table, file and mail views can be built. Any other value throws, so every switch of
        // darstellung must set one of these.
        switch (darstellung) {
        // The table view stacks three areas from top to bottom: the order table with its delete
        // buttons, the output buttons, and the status area.
        case Bst.darstellungTabelle:
            // Bild zusammensetzen
            lC50 = createBild50Tabelle(pParent);
            lC60 = createBild60BestellSchalter(pParent);
            // Button/Statusbereich
            lC90 = createBild90Status(pParent);
            // The table area starts 10 pixels below the top and ends 10 pixels above the output
            // buttons, so it takes up whatever height is left over.
            configureLayout(lC50,
                            new FormAttachment(0, 0),
                            new FormAttachment(0, 10),
                            new FormAttachment(100, 0),
                            new FormAttachment(lC60, -10));
            // The output group has no top attachment. It keeps its packed height and sits 5 pixels
            // above the status area.
            configureLayout(lC60,
                    new FormAttachment(0, 0),
                    null,
                    new FormAttachment(100, 0),
                    new FormAttachment(lC90, -5));
            // Focus auf Tabelle
            focus = bestellTable;
            break;
            
        // The file view and the mail view share one form; createBild70BestellungErstellen adds or
        // leaves out parts depending on darstellung.
        case Bst.darstellungBestellungInDatei:
        case Bst.darstellungBestellungDirektMailen:
            // Bild zusammensetzen
            lC70 = createBild70BestellungErstellen(pParent);
            // Button/Statusbereich
            lC90 = createBild90Status(pParent);
            // The form fills the space from 10 pixels below the top down to 5 pixels above the
            // status area.
            configureLayout(lC70,
                            new FormAttachment(0, 0),
                            new FormAttachment(0, 10),
                            new FormAttachment(100, 0),
                            new FormAttachment(lC90, -5));
            // Focus auf Text
            focus = bestellHinweisText;
            break;

        default:
            // Reached only when darstellung holds a value other than the three views handled
            // above.
            throw new RenvotorException("Darstellung= " + darstellung);
        }

        // Statusbereich unten einhaengen
        configureLayout(lC90,
                        new FormAttachment(0, 0),
                        null,
                        new FormAttachment(100, 0),
                        new FormAttachment(100, 0));

        // Statuszeile richtig setzen
        statusText.setText(pMsg);

        // Focus setzen
        setFocus();

        // Menü öffnen
        createMaskenMenuBar(menuTab);
	}

    
    /**
     * Builds the order table inside a titled group, with the delete buttons underneath. It reads
     * bestellungenListe, so createMaske must already have loaded it.
     */
    private Composite createBild50Tabelle(Composite pParent) throws Exception {
        // (kompletten) Hintergrund
        final Composite lC = new Composite(pParent, SWT.NONE);
        FormLayout lFL = new FormLayout();
        lC.setLayout(lFL);
        
        final Group lCTable = new Group(lC, SWT.SHADOW_NONE);
        {
            FormLayout lFLglCTable = new FormLayout();
            lCTable.setLayout(lFLglCTable);
            // Group title is the order count followed by a localized word; with 3 orders it begins
            // "3 ". The same string becomes the table's accessible name.
            int lAnzBestellungen = bestellungenListe.size();
            String lTitelStr = lAnzBestellungen + " " + cTx.gS("lAnzBest");
            lCTable.setText(lTitelStr);
            if (cTx.getGrosseSchrift())
                lCTable.setFont(Bst.grosserFontLabel);
            // A final copy is needed because the anonymous accessibility listener below captures
            // it.
            final String lBestellTableStr = lTitelStr;

            {
                // The inner group fills the outer group on every side except the top, where it
                // keeps 5 pixels of space.
                final Group lCGroup = new Group(lCTable, SWT.SHADOW_NONE);
                configureLayout(lCGroup,
                        new FormAttachment(0),
                        new FormAttachment(0, 5),
                        new FormAttachment(100),
                        new FormAttachment(100));
                GridLayout lGL = new GridLayout();
                lCGroup.setLayout(lGL);
                
                // Tabelle
                bestellTable = createTableSingle(lCGroup,
                        SWT.NONE);
                GridData gridData = new GridData(GridData.FILL_BOTH);
                // The height hint follows the screen height. Below 768 pixels it is 230; from 768
                // to 907 it grows one for one, so 800 gives 230+32=262; from 908 up it is 370,
                // which meets the upper end of the middle band exactly.
                int lBildschirmHoehe = cTx.display.getBounds().height;
                if (lBildschirmHoehe < 768)
                    gridData.heightHint = 230;
                else if (lBildschirmHoehe < 908)
                    gridData.heightHint = 230 + (cTx.display.getBounds().height - 768);
                else
                    gridData.heightHint = 370;
                // 1200 is only the preferred starting width. The resize listener below recomputes
                // the title column from the width actually available.
                gridData.widthHint = 1200; 
                bestellTable.setLayoutData(gridData);
                
                // Alle Ueberschriften zusammen
                Accessible lBestellAccessible= bestellTable.getAccessible();
                // Screen readers get the group title, count included, as the table's name.
                lBestellAccessible.addAccessibleListener(
                        new AccessibleAdapter () {
                                    public void getName(AccessibleEvent e) {
                                         super.getName (e);
                                         e.result =  lBestellTableStr;
                                            }
                                });


                // Spaltenbreiten
                int lCol = 0;
                bestellTableColumns = new TableColumn[bestellTitel.length];
                // Widths are given in the same column order as bestellTitel. The two branches
                // currently use the same values.
                int[] lBreiteCol = null;
                if (cTx.getGrosseSchrift())
                	lBreiteCol = new int[] { 120, 250, 350, 80, 110};
                else
                    lBreiteCol = new int[] { 120, 250, 350, 80, 110};

                // The widths add up to 910 and the title column's share is 350. The resize
                // listener uses both numbers to give the title column everything the other columns
                // leave free.
                int lSumme = 0;
                for (int s : lBreiteCol)
                    lSumme += s;
                final int lSumBreiteCol = lSumme;
        		final int lBreiteTitelSpalte = lBreiteCol[2];
                
                // Spaltenueberschriften
                bestellTableColumns[lCol] = createTableColumn(bestellTable,
                         SWT.LEFT, bestellTitel[lCol], lBreiteCol[lCol]);
                lCol++;
                bestellTableColumns[lCol] = createTableColumn(bestellTable,
                        SWT.LEFT, bestellTitel[lCol], lBreiteCol[lCol]);
                lCol++;
                bestellTableColumns[lCol] = createTableColumn(bestellTable,
                        SWT.LEFT, bestellTitel[lCol], lBreiteCol[lCol]);
                lCol++;
                bestellTableColumns[lCol] = createTableColumn(bestellTable,
                        SWT.RIGHT, bestellTitel[lCol], lBreiteCol[lCol]);
                lCol++;
                bestellTableColumns[lCol] = createTableColumn(bestellTable,
                        SWT.LEFT, bestellTitel[lCol], lBreiteCol[lCol]);
                lCol++;
        
                // Titelspalte nimmt die restliche Breite auf
                lCGroup.addControlListener(new ControlAdapter() {
        			@Override
                    public void controlResized(ControlEvent e) {
                        Rectangle area = lCGroup.getClientArea();
                        ScrollBar vBar = bestellTable.getVerticalBar();
                        int width = area.width
                            - bestellTable.computeTrim(0, 0, 0, 0).width
                            - vBar.getSize().x;
                        bestellTableColumns[2].setWidth(width - (lSumBreiteCol - lBreiteTitelSpalte));
                        bestellTable.setSize(area.width, area.height);
                      }
                });

                // Table-Items
                for (int i = 0; i < bestellungenListe.size(); i++) {
                    OfflineBestellung lBest = (OfflineBestellung)bestellungenListe.get(i);
                    String[] lItem = lBest.getItem();
                    TableItem lTI = createTableItem(bestellTable, SWT.NONE);
                    lTI.setText(lItem);
                }
                // The DEL key deletes the selected orders. The listener cannot throw checked
                // exceptions, so failures go to Bst.abbruch.
                bestellTable.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        try {
                            if (e.character == SWT.DEL)
                                deleteOfflineBestellungFkt();
                        } catch (Exception kEx) {
                            Bst.abbruch(kEx + "");
                        }
                    }
                });
                lCGroup.pack();
            }
            lCTable.pack();
            // Restores the current order's row after a rebuild, for example after paging or after
            // a deletion.
            bestellTable.setSelection(aktBestellungNr);
        }

        // Buttons
        {
            // The row of buttons for deleting the selected orders and for deleting the whole list.
            Composite lCButtons = new Composite(lC, SWT.NONE);
            RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
            lCButtons.setLayout(lRl);
            
            createActionButton(lCButtons, BMenues.mOfflineBestellungLoeschen);
            createActionButton(lCButtons, BMenues.mBestellListeLoeschen);
            
            // The table group ends 10 pixels above the delete buttons, so the buttons keep their
            // packed height at the bottom.
            configureLayout(lCTable,
                    new FormAttachment(0, 0),
                    new FormAttachment(0, 10),
                    new FormAttachment(100, 0),
                    new FormAttachment(lCButtons, -10));
                // The buttons line up with the left edge of the table group, and their bottom
                // rests on the container's bottom.
                configureLayout(lCButtons,
                    new FormAttachment(lCTable, 0, SWT.LEFT),
                    null,
                    null,
                    new FormAttachment(100));
        }

        lC.pack();
        return lC;
    }

    /**
     * Builds the group of output buttons in a single row.
     */
    private Group createBild60BestellSchalter(Composite pParent) throws Exception {
        Group lC = new Group(pParent, SWT.SHADOW_NONE);
        
        // Alles in einer Zeile
        RowLayout lFL = new RowLayout(SWT.HORIZONTAL);
        lC.setLayout(lFL);
        lC.setText(cTx.gS("bBestellSchalter"));
        
        // The group title uses the large font only when the user setting for large text is on. The
        // same check is made for the other titled groups.
        if (cTx.getGrosseSchrift())
        	lC.setFont(Bst.grosserFontLabel);
        // In DZB-Libs können Bestellungen per Mail verschickt werden
        if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName()))
            createActionButton(lC, BMenues.mBestellungInDatei);
        // Bestellbrief anzeigen oder in Datei schreiben
        createActionButton(lC, BMenues.mBestellungMailen);
        
        lC.pack();
        return lC;
	}


    /**
     * Builds the order form for both the file view and the mail view, stacking its parts
     * vertically 20 pixels apart.
     */
    private Composite createBild70BestellungErstellen(Composite pParent) throws Exception {
        // (kompletten) Hintergrund
        Composite lC = new Composite(pParent, SWT.NONE);

        // ListBereich und Buttons VERTIKAL
        RowLayout lFL = new RowLayout(SWT.VERTICAL);
        lFL.spacing = 20;
        lC.setLayout(lFL);
        
        
        {
            // buchHinweisText
            bestellHinweisText = createText(lC,
                    SWT.BORDER,
                    "",
                    false);
            // The single-line field is given a fixed localized text from the resource strings.
            bestellHinweisText.setText(cTx.gS("bHinweisBuchText"));
        }

        {
            // libHinweisText
            libHinweisText = createText(lC,
                    SWT.MULTI | SWT.WRAP | SWT.BORDER,
                    "", true);
            // The first time the form is built libHinweis is still null, so the field starts
            // empty. Later it gets back the text the user typed before switching to the order
            // list.
            if (libHinweis != null)
                libHinweisText.setText(libHinweis);
            // A fixed 600 by 120 pixel area for the multi-line hint text.
            libHinweisText.setLayoutData(new RowData(600, 120));
            // In a multi-line SWT text, Tab would normally be inserted as a character. Setting
            // doit lets Tab and Shift+Tab move the focus instead, so keyboard users can leave the
            // field.
            libHinweisText.addTraverseListener(new TraverseListener() {
                public void keyTraversed(TraverseEvent e) {
                    if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
                        e.doit = true;
                }
            });
        }
        
        // The mail address block exists only in the mail view. The file view writes to a file and
        // needs no addresses.
        if (darstellung == Bst.darstellungBestellungDirektMailen) {
            // eMailGroup
            Group lCMail = new Group(lC, SWT.SHADOW_NONE);
            lCMail.setText(cTx.gS("bEMail"));
            
            if (cTx.getGrosseSchrift())
            	lCMail.setFont(Bst.grosserFontLabel);

            // Two columns, one holding the label and one the input field, one address per row.
            GridLayout lGL = new GridLayout(2, false);
            lCMail.setLayout(lGL);
            // Both address fields get the same width hint of 800 pixels, so they line up.
            int lBreite = 800;
            {   
                // mailTo
                Label lLabel = createLabel(lCMail, SWT.LEFT, cTx.gS("bMailTo"));
                GridData lSpalte1 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
                lSpalte1.widthHint = 100;
                lLabel.setLayoutData(lSpalte1);
                mailToText = createText(lCMail, SWT.NONE, "", false);
                GridData lSpalte2 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
                lSpalte2.widthHint = lBreite;
                mailToText.setLayoutData(lSpalte2);
            }
            {
                // mailFromText
                Label lLabel = createLabel(lCMail, SWT.LEFT, cTx.gS("bMailFrom"));
                lLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
                // Eingeben müssen
                mailFromText = createText(lCMail, SWT.BORDER, "", true);
                mailFromText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
                ((GridData)mailFromText.getLayoutData()).widthHint = lBreite;
            }
            // Recipient is filled from the library's mail address and sender from the user's
            // stored address. sendMail later saves the sender if the user changes it.
            mailToText.setText(Bst.cTx.getAktLib().getLibEMail());
            mailFromText.setText(getEMailAdresse());
            lCMail.pack();
        }

        // Schalter
        Composite lCButtons = new Composite(lC, SWT.NONE);
        RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
        lCButtons.setLayout(lRl);
        // The file view gets the save button and the mail view the send button. Cancel and the
        // order list appear in both views.
        if (darstellung == Bst.darstellungBestellungInDatei)
            createActionButton(lCButtons, BMenues.mBestellungSpeichern);
        else
            createActionButton(lCButtons, BMenues.mBestellungErstellen);
        // Cancel and the order-list button are shown in both views. Both go back to the view
        // stored in letzteDarstellung.
        createActionButton(lCButtons, BMenues.mAbbrechen);
        createActionButton(lCButtons, BMenues.mBestellungenZeigen);
        
        lC.pack();
        return lC;
    }



    private Composite createBild80Kompakt(Composite pParent, OfflineBestellung pBest) throws Exception {
        // (kompletten) Hintergrund
        Composite lC = new Composite(pParent, SWT.NONE);
        FormLayout lFL = new FormLayout();
        lC.setLayout(lFL);
        
        // Infos
        Group lCText = new Group(lC, SWT.SHADOW_NONE);
        String lTitelStr = "Kompakt";
        lCText.setText(lTitelStr);
        {
            RowLayout lRL = new RowLayout(SWT.VERTICAL);
            lRL.marginTop = 5;
            lCText.setLayout(lRL);
            Group lCGroup = new Group(lCText, SWT.SHADOW_NONE);
            
            // Infos
            detailText = createText(lCGroup,
                    SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, "", false);
            StringBuffer lsb = pBest.getDetail(cTx.getAktLib().getLibKurzID());
            detailText.setText(lsb.toString());
            detailText.setSize(950, 200);
        }
        lCText.pack();

        configureLayout(lCText,
            new FormAttachment(0, 0),
            new FormAttachment(0, 10),
            new FormAttachment(100, 0),
            null);

        lC.pack();
        return lC;
    }

    /**
     * Switches to the table view with the first selected row as current order, or row 0 when
     * nothing is selected, and stores the table view in the context as the order view.
     */
    public void zeigeTabelleFkt() {
        try {
            int i = 0;
            int[] lSel = getSelectedBestellungen();
            if (lSel.length != 0)
                i = lSel[0];
            aktBestellungNr = i;
            darstellung = Bst.darstellungTabelle;
            cTx.setBestellDarstellung(darstellung);
            initMaskeUpdate(0, "");
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Returns the selected row indices, which equal positions in bestellungenListe because rows
     * are added in list order.
     */
    private int[] getSelectedBestellungen() throws Exception {
        return bestellTable.getSelectionIndices();
    }


   /**
    * Deletes the selected orders after a confirmation. With no selection it only shows a message.
    */
   public void deleteOfflineBestellungFkt() {
        try {
           int[] lSel = getSelectedBestellungen();
            if (lSel.length == 0) {
                meldung(cTx.gS("yKeineAuswahl"));
                return;
            }
            // The first selected index becomes the current order, so after the deletion the cursor
            // stays near that spot.
            aktBestellungNr = lSel[0];
            
			OfflineBestellung lBest = null;
			String lMsg = null;
            // hier das Fragefenster
			if (lSel.length == 1) {
			    lBest = (OfflineBestellung)bestellungenListe.get(aktBestellungNr);
				String lBuchTitel = lBest.getTitel();
				String lBuchAutor = lBest.getName1();
				Object[] lArgs = {lBuchAutor, lBuchTitel };
				lMsg = MessageFormat.format(cTx.gS("ySollBuchGeloescht"), lArgs);
            }
			else {
				Object[] lArgs = { new Integer(lSel.length) };
				lMsg = MessageFormat.format(cTx.gS("ySollenBuecherGeloescht"), lArgs);
			}
            int lRes = frage(lMsg, cTx.gS("dBestellung"));
            if (lRes == SWT.YES) {
				// The list is not changed inside this loop, so every selected index still points
				// at the order it showed. Each order is marked deleted and saved on its own.
				for (int i = 0; i < lSel.length; i++) {
					// erst bearbeiten, wenn klar ist, dass weitergemacht wird
					int lAktNr = lSel[i];
					lBest = (OfflineBestellung)bestellungenListe.get(lAktNr);
					lBest.delete();
                    lBest.speichernDB();
      			}
                // A single commit after the loop, so a failure in the middle leaves the whole
                // deletion uncommitted and it goes to Bst.abbruch.
                RenvotorDB.commit();

                Object[] lArgs = { new Integer(lSel.length) };
                lMsg = MessageFormat.format(cTx.gS("yBuecherGeloescht"), lArgs);
                meldung(lMsg);

                // When every order was selected, no list is left to show and the menu screen opens
                // instead.
                if (bestellungenListe.size() == lSel.length) {
                    // alle Bestellungen sind geloescht
                    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                }
                else {
                    // Reloads the list and keeps the current index if it is still valid. Example:
                    // with 5 orders and rows 3 and 4 deleted, the index is 3 but only 3 orders
                    // remain, so it is clamped to 2, the new last row.
                    bestellungenListe = OfflineBestellung.leseBestellungen();
                	// der erste Index soll erhalten bleiben, auch wenn es mehrere sind
                    if (aktBestellungNr > bestellungenListe.size() - 1)
                        aktBestellungNr = bestellungenListe.size() - 1;
                    initMaskeUpdate(0, "");
                }
            }
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Deletes every stored order after a confirmation, commits, and returns to the menu screen.
     */
    public void deleteBestListeFkt() {
        try {
            int lRet = frage(cTx.gS("ySollIntBestGeloescht"), cTx.gS("dBestellung"));
            if (lRet == SWT.YES) {
                OfflineBestellung.deleteAlleBestellungen();
                RenvotorDB.commit();
                meldung(cTx.gS("yIntBestGeloescht"));
                cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
            }
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
    
    /**
     * Saves the hint text so it survives the rebuild, then goes back to the view the form was
     * opened from.
     */
    public void bestellungenZeigenFkt() {
        try {
            libHinweis = libHinweisText.getText();
            darstellung = letzteDarstellung;
            initMaskeUpdate(0, "");
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Opens the file form. The current view is kept first, so cancel can return to it.
     */
    public void bestellungInDateiFkt() {
        try {
            letzteDarstellung = darstellung;
            darstellung = Bst.darstellungBestellungInDatei;
            // Pers. Daten muessen vorhanden sein
            if (!persoenlicheDatenVorhanden()) {
                // Without personal data the sender block cannot be built. The personal-data screen
                // opens instead and is handed the requested view as an Integer.
                meldung(cTx.gS("yPersDatenEin"));
                cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(darstellung));
            }
            else
                initMaskeUpdate(0, "");
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Opens the mail form, with the same previous-view handling and personal-data check as the
     * file form.
     */
    public void bestellungMailenFkt() {
        try {
            letzteDarstellung = darstellung;
            darstellung = Bst.darstellungBestellungDirektMailen;
            // Pers. Daten muessen vorhanden sein
            if (!persoenlicheDatenVorhanden()) {
                cTx.meldung(cTx.gS("yPersDatenEin"));
                cTx.zeigeNeuesBild(Bst.meineDatenMaske, new Integer(darstellung));
            }
            else
                initMaskeUpdate(0, "");
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Builds the letter first, because that also sets betreffText, which the mail subject and the
     * success message use. Then it writes or sends according to the current view.
     */
    public void bestellungErstellenFkt() {
        try {
            // Bestelltext erzeugen
            String lBestellText = getBuchBestellText();
            
            switch (darstellung) {
            case Bst.darstellungBestellungInDatei:
                // A null name means the user cancelled the save dialog, so nothing was written.
                String lDateiName = erstelleDatei(cTx.aktShell.getTopMaske(), lBestellText);
                if (lDateiName != null) {
                    // The message shows the file path and the number of orders written.
                    Object[] lArgs = { lDateiName, new Integer(bestellungenListe.size()) };
                    meldung(MessageFormat.format(cTx.gS("bBuchBestGeschrieben"),
                                               lArgs));
                    // Called only after the output succeeded: it deletes and commits all orders
                    // before the menu screen opens.
                    bestellNachlauf();
                    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                }
                else {
                    meldung(cTx.gS("bBestellAbgebrochen"));
                    abbrechenFkt();
                }
                break;

            case Bst.darstellungBestellungDirektMailen:
                // Uses the subject built by getBuchBestellText and the current count for the
                // success message.
                if (sendMail(lBestellText)) {
                    Object[] lArgs = { betreffText, new Integer(bestellungenListe.size()) };
                    meldung(MessageFormat.format(cTx.gS("bMailGesendet"),
                                               lArgs));
                    bestellNachlauf();
                    cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
                }
                else {
                    // When sending fails the form stays open, so the user can correct the
                    // addresses and try again.
                    meldung(cTx.gS("bBestellAbgebrochen"));
                }
                break;
                
            // Any other view has no output path, so the user is told and the screen falls back
            // through abbrechenFkt.
            default:
                meldung("Wie bestellen??? " + darstellung);
                abbrechenFkt();
            }
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }

    /**
     * Returns true only when the mail routine reports success. An empty sender shows a message on
     * that field and sends nothing.
     */
    private boolean sendMail(String pBestellText) throws Exception {
        String s =mailFromText.getText();
        if (s.length() == 0) {
            meldung(mailFromText, "bMailFromFehlt");
            return false;
        }
        boolean lDBUpdate = false;
        String lTo = mailToText.getText();
        String lFrom = mailFromText.getText();
        // A changed sender address is stored in the personal data and on the user, and committed
        // before sending, so it is kept even if the sending then fails.
        if (!lFrom.equals(getEMailAdresse())) {
            setEMailAdresse(lFrom);
            cTx.getNutzer().setEMail(lFrom);
            lDBUpdate = true;
        }
        if (lDBUpdate) {
            cTx.getNutzer().speichernDB();
            RenvotorDB.commit();
        }
        // A library whose short name equals "dzb", ignoring case, uses sendMailDZBGo; every other
        // library uses sendMailStratoGo.
        if ("dzb".equals(Bst.cTx.getAktLib().getLibKurzName().toLowerCase())) {
            if (!sendMailDZBGo(lFrom, lTo, pBestellText)) {
                meldung("Fehler beim Mailversand");
                return false;
            }
        }
        else 
            if (!sendMailStratoGo(lFrom,lTo,pBestellText)) {
                meldung("Fehler beim Mailversand");
                return false;
            }
        return true;
    }


    /** 
     * Plaintext-Mail über STRATO oder andere mit SMTP-Authentication gesicherte Server versenden
     */
    private boolean sendMailStratoGo(String pFrom, String pTo, String pMailText) throws Exception {
        // Host, account and password all come from the current library's settings.
        String lMailHost  = Bst.cTx.getAktLib().getLibMailHost();
        String lAuthUser = Bst.cTx.getAktLib().getLibMailUser();
        String lPW        = Bst.cTx.getAktLib().getLibMailUserPW();
        
        cTx.log(5, "Mail an: " + pTo + " von " + pFrom + " über " + lMailHost);
  
        // Set the host smtp address
        Properties lProps = new Properties();
        InternetAddress [] lToAddr = null;
        // With mail.smtp.auth set, the session asks the authenticator below for the account
        // credentials when it connects.
        lProps.put("mail.smtp.host", lMailHost);
        lProps.put("mail.smtp.auth", "true");

        // create the Authenticator from the Parameters
        Authenticator lAuth = new SMTPAuthenticator(lAuthUser, lPW);
        // Session.getInstance creates a new session with these properties rather than the shared
        // default session.
        Session lSession = Session.getInstance(lProps, lAuth);
        lSession.setDebug(false);
        try {
            // Absender zur To-Liste hinzufuegen
            lToAddr = InternetAddress.parse(pTo + ", " + pFrom, false/*noChecks*/);
        } catch (AddressException e) {
            Bst.abbruch("e-mail an", e);
            }

        // create a message
        Message lMsg = new MimeMessage(lSession);
        // The sender is parsed with strict checks, unlike the recipient list above, so a malformed
        // sender throws AddressException to the caller.
        InternetAddress lAddressFrom = new InternetAddress(pFrom);
        lMsg.setFrom(lAddressFrom);
        lMsg.setRecipients(Message.RecipientType.TO, lToAddr);

        // Betreff und Text setzen, siehe Methode weiter unten
        setMsgBetreffUndText((MimeMessage)lMsg, pMailText);
        // send the thing off
        Transport.send(lMsg);
        // This method never returns false: every failure of Transport.send is thrown to the caller
        // and ends up in bestellungErstellenFkt's catch.
        return true;
    }

    
    /**
     * Sets subject, date, body and content headers shared by both mail routines. The subject comes
     * from betreffText, so getBuchBestellText must run first.
     */
    private void setMsgBetreffUndText(MimeMessage pMsg, String pMailText) throws Exception {
        String lEncoding = "8bit";
        String lCharset  = "iso-8859-1";
        String lContentType = "text/plain"; // auch: "text/html"
        String lSubjectEncoding = "Q";

        // Q encoding in ISO-8859-1 keeps umlauts in the subject readable for clients that expect
        // plain ASCII headers.
        pMsg.setSubject(MimeUtility.encodeText(betreffText, lCharset, lSubjectEncoding), lCharset);
        // gemaess Spezifikation muss Header "Date" vorhanden sein
        pMsg.setSentDate(new Date());
        // setText sets its own content headers, so the two setHeader calls must come after it to
        // replace them with these exact values.
        pMsg.setText(pMailText, lCharset);
        pMsg.setHeader("Content-Type", lContentType + "; charset=" + lCharset);
        // laut Spec optional
        pMsg.setHeader("Content-Transfer-Encoding", lEncoding);
    }

    private boolean sendMailStdGo(String pFrom, String pTo, String pMailText) throws Exception {
        boolean retCode = true;
        String lMailHost  = Bst.cTx.getAktLib().getLibMailHost();
        String lAuthUser = Bst.cTx.getAktLib().getLibMailUser();
        String lPW        = Bst.cTx.getAktLib().getLibMailUserPW();
        
        cTx.log(5, "Mail an: " + pTo + " von " + pFrom + " über " + lMailHost);
  
        // Set the host smtp address
        Properties lProps = new Properties();
    
        SMTPTransport lTrans = null;
        Session lSession = null;

        try {
            // Authenticator nicht übergeben
            lSession = Session.getInstance(lProps, null);
            cTx.log(5, "lSession für Pop o.k.");

            Store lStore = lSession.getStore("pop3");
            cTx.log(5, "getStore o.k.");

            // Anmeldung per POP vor dem SMTP-Versand
            lStore.connect(lMailHost, lAuthUser, lPW);
            lStore.close();
            cTx.log(5, "pop-Verbindung o.k.");

            InternetAddress [] lToAddr = null;
            lProps.put("mail.smtp.user", pFrom);
            lProps.put("mail.from", pFrom);
            lProps.put("mail.smtp.host", lMailHost);
            lProps.put("mail.smtp.auth", "true");
            lProps.put("mail.smtp.ehlo", "false"); // wichtig, sonst "EHLO" statt "HELO" !!!
            try {
                lToAddr = InternetAddress.parse(pTo, false/*noChecks*/);
            } catch (AddressException e) {
                Bst.abbruch("e-mail an", e);
            }
            
            lSession = Session.getInstance(lProps, null);
    
            // create a message
            Message lMsg = new MimeMessage(lSession);
            lMsg.setFrom();
            lMsg.setRecipients(Message.RecipientType.TO, lToAddr);
            
            // Betreff und Text setzen, siehe Methode weiter unten
            setMsgBetreffUndText((MimeMessage)lMsg, pMailText);
    
            lTrans = (SMTPTransport)lSession.getTransport(lToAddr[0]);
            cTx.log(5, "lTrans o.k.");

            final URLName un = new URLName
            (
                lMailHost
                );   
            final PasswordAuthentication lPWAuth = new PasswordAuthentication
            (
                lAuthUser
               ,lPW
                );
            lSession.setPasswordAuthentication(un, lPWAuth);
            cTx.log(5, "setPWAuth o.k.");
    
            lMsg.saveChanges();
            
            lTrans.addConnectionListener(this);
            lTrans.addTransportListener(this);
            lTrans.connect(lMailHost, lAuthUser, lPW);
            cTx.log(5, "connect o.k.");
            
            lTrans.sendMessage(lMsg, lMsg.getAllRecipients());
            cTx.log(5, "Mail abgeschickt");
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Bst.abbruch("sleep SendMail", e);
            }
        }
        catch (AuthenticationFailedException authex) {
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}
            String fm = authex.getMessage();
            if (fm == null)
                fm = "";
            String fehler = cTx.gS("bAuthFehler") + " " + fm;
            cTx.log(1, fehler);
            retCode = false;
            cTx.meldung(fehler);
        }
        catch (MessagingException mex) {
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}
            String fm = mex.getMessage();
            if (fm == null)
                fm = "";
            String fehler = cTx.gS("bMexFehler") + " " + fm;
            cTx.log(1, fehler);
            retCode = false;
            cTx.meldung(fehler);

            Exception ex = mex;
            do {
                if (ex instanceof SendFailedException) {
                    SendFailedException sfex = (SendFailedException)ex;
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {
                        cTx.log(1, "    ** Invalid Addresses");
                        if (invalid != null) {
                            for (int i = 0; i < invalid.length; i++) 
                                cTx.log(1, "         " + invalid[i]);
                        }
                    }
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent != null) {
                        cTx.log(1, "    ** ValidUnsent Addresses");
                        if (validUnsent != null)
                            for (int i = 0; i < validUnsent.length; i++)
                                cTx.log(1, "         "+validUnsent[i]);
                    }
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent != null) {
                        cTx.log(1, "    ** ValidSent Addresses");
                        if (validSent != null)
                            for (int i = 0; i < validSent.length; i++)
                                cTx.log(1, "         "+validSent[i]);
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException)ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
        }
        finally {
            try {
                if (lTrans != null)
                    lTrans.close();
            } catch (MessagingException mex) {
                cTx.log(5,"Fehler bei trans.close()" + mex.getMessage());
            }
        }
        return retCode;
    }
    
    /**
     * Plaintext-Mail über den Mailserver der Bibliothek versenden
     */
    private boolean sendMailDZBGo(String pFrom, String pTo, String pMailText) throws Exception {
        // Returns false, after logging the error and showing it to the user, when authentication,
        // an address or any other messaging step fails. The transport is closed in every case.
        boolean retCode = true;
        String lMailHost  = Bst.cTx.getAktLib().getLibMailHost();
        String lAuthUser = Bst.cTx.getAktLib().getLibMailUser();
        String lPW        = Bst.cTx.getAktLib().getLibMailUserPW();
        
        cTx.log(5, "Mail an: " + pTo + " von " + pFrom + " über " + lMailHost);
  
        // Set the host smtp address
        Properties lProps = new Properties();
    
        SMTPTransport lTrans = null;
        Session lSession = null;

        try {
            // Authenticator nicht übergeben
            InternetAddress [] lToAddr = null;
            // Sender is set as user, default from and SMTP envelope from, so the server sees the
            // same address in each of these places.
            lProps.put("mail.smtp.user", pFrom);
            lProps.put("mail.from", pFrom);
            lProps.put("mail.smtp.from", pFrom);
            lProps.put("mail.smtp.host", lMailHost);
            lProps.put("mail.smtp.auth", "true");
            lProps.put("mail.smtp.ehlo", "false"); // wichtig, sonst "EHLO" statt "HELO" !!!
            try {
            	// Unlike sendMailStratoGo, the recipient list is parsed strictly and the sender is
            	// not added as a recipient.
            	lToAddr = InternetAddress.parse(pTo, true/*isChecks*/);
            } catch (AddressException e) {
                Bst.abbruch("e-mail an", e);
            }
            
            // No authenticator is given; credentials are registered for the host URL below and
            // also passed to connect.
            lSession = Session.getInstance(lProps, null);
    
            // create a message
            Message lMsg = new MimeMessage(lSession);
            lMsg.setFrom(new InternetAddress(pFrom));
            lMsg.setRecipients(Message.RecipientType.TO, lToAddr);
            
            // Betreff und Text setzen, siehe Methode weiter unten
            setMsgBetreffUndText((MimeMessage)lMsg, pMailText);
    
            final URLName un = new URLName
            (
                lMailHost
                );   
            final PasswordAuthentication lPWAuth = new PasswordAuthentication
            (
                lAuthUser
               ,lPW
                );
            // Registers the account for the host URL, so the session can supply it for that
            // server.
            lSession.setPasswordAuthentication(un, lPWAuth);
            cTx.log(5, "setPWAuth o.k.");

            // Creates the SMTP transport directly for this session and host.
            lTrans = new SMTPTransport(lSession, un);
            cTx.log(5, "lTrans o.k.");

    
            // Registering this object sends the connection and delivery events to the listener
            // methods below, which only log them.
            lTrans.addConnectionListener(this);
            lTrans.addTransportListener(this);
            lTrans.connect(lMailHost, lAuthUser, lPW);
            cTx.log(5, "connect o.k.");
            
            // saveChanges fills in the derived headers before sending; sendMessage does not call
            // it on its own.
            lMsg.saveChanges();
            // The recipients are exactly the parsed To addresses, since no Cc or Bcc are set.
            lTrans.sendMessage(lMsg, lMsg.getAllRecipients());
            cTx.log(5, "Mail abgeschickt");
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Bst.abbruch("sleep SendMail", e);
            }
        }
        catch (AuthenticationFailedException authex) {
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}
            // AuthenticationFailedException and SMTPAddressFailedException are subclasses of
            // MessagingException, so these two catch blocks must stay before the general one.
            String fm = authex.getMessage();
            if (fm == null)
                fm = "";
            // When the transport exists, the server's last reply is appended on a new line, which
            // often says why the server refused.
            String lLastMsg = "";
            if (lTrans != null)
                lLastMsg = "\n" + lTrans.getLastServerResponse();
            String fehler = cTx.gS("bAuthFehler") + " " + fm + lLastMsg;
            cTx.log(1, fehler);
            retCode = false;
            cTx.meldung(fehler);
        }
        catch (SMTPAddressFailedException safex) {
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}
            // The failing SMTP command, its reply code and the rejected address are logged and
            // shown.
            String lCmd = safex.getCommand();
            int lRet = safex.getReturnCode();
            String lLastMsg = "";
            if (lTrans != null)
                lLastMsg = "\n" + lTrans.getLastServerResponse();
            String lMsg = "safex: " + lCmd + " ret: " + lRet + " Adr: " + safex.getAddress() + lLastMsg;
            cTx.log(1, lMsg);
            retCode = false;
            cTx.meldung(lMsg);
        }
        catch (MessagingException mex) {
            // kurz warten
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}
            // A null exception message becomes empty, so the localized prefix still reads cleanly.
            String fm = mex.getMessage();
            if (fm == null)
                fm = "";
            String lLastMsg = "";
            if (lTrans != null)
                lLastMsg = "\n" + lTrans.getLastServerResponse();
            String fehler = cTx.gS("bMexFehler") + " " + fm + lLastMsg;
            cTx.log(1, fehler);
            retCode = false;
            cTx.meldung(fehler);

            // Walks the whole chain of getNextException, logging the invalid, unsent and sent
            // addresses of every SendFailedException it finds.
            Exception ex = mex;
            do {
                if (ex instanceof SendFailedException) {
                    SendFailedException sfex = (SendFailedException)ex;
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {
                        cTx.log(1, "    ** Invalid Addresses");
                        if (invalid != null) {
                            for (int i = 0; i < invalid.length; i++) 
                                cTx.log(1, "         " + invalid[i]);
                        }
                    }
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent != null) {
                        cTx.log(1, "    ** ValidUnsent Addresses");
                        if (validUnsent != null)
                            for (int i = 0; i < validUnsent.length; i++)
                                cTx.log(1, "         "+validUnsent[i]);
                    }
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent != null) {
                        cTx.log(1, "    ** ValidSent Addresses");
                        if (validSent != null)
                            for (int i = 0; i < validSent.length; i++)
                                cTx.log(1, "         "+validSent[i]);
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException)ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
        }
        finally {
            // Closing here runs whether sending worked or not. A close error is only logged, so it
            // cannot hide the result.
            try {
                if (lTrans != null)
                    lTrans.close();
            } catch (MessagingException mex) {
                cTx.log(5,"Fehler bei trans.close()" + mex.getMessage());
            }
        }
        // Stays true unless one of the catch blocks above set it to false.
        return retCode;
    }

// Implementationsbereich Klasse SMTPAuthenticator
// "Authenticator" is needed in case your server needs SMTP-Authentication
	private class SMTPAuthenticator extends javax.mail.Authenticator {
	    /**
	     * Credentials handed over when the session asks for them; see getPasswordAuthentication.
	     */
	    private String userName, pw = null;

		/**
		 * The values are kept as given. The session calls getPasswordAuthentication when an
		 * authenticated SMTP connection is opened.
		 */
		public SMTPAuthenticator(String pUserName, String pPW) {
			userName = pUserName;
	    	pw = pPW;
		}
	    
	    @Override
      public PasswordAuthentication getPasswordAuthentication() {
	        // A new object is returned on every request from the session.
	        return new PasswordAuthentication(userName,pw);
	    }
	    
	} // Ende Klasse SMTPAuthenticator
	
//  Implementationsbereich: ConnectionListener's und TransportListener's
	public void opened(ConnectionEvent e) {
	    // Connection and transport events are only logged, at level 5, and change no state.
	    cTx.log(5,"smtp ConnectionListener.opened()");
	    }

	public void disconnected(ConnectionEvent e) {
	    cTx.log(5,"smtp disconnected");
	}
	public void closed(ConnectionEvent e) {
	    cTx.log(5,"smtp ConnectionListener.closed()");
	}
	/**
	 * Logs every address the transport reports as sent; a null array is skipped.
	 */
	public void messageDelivered(TransportEvent e) {
        cTx.log(5,"smtp TransportListener.messageDelivered().");
        cTx.log(5," Valid Addresses:");
        Address[] valid = e.getValidSentAddresses();
        if (valid != null) {
        	for (int i = 0; i < valid.length; i++)
        		cTx.log(5,"    " + valid[i]);
        	}
        }
    /**
     * Logs every address the transport reports as invalid; a null array is skipped.
     */
    public void messageNotDelivered(TransportEvent e) {
        cTx.log(5,">>> TransportListener.messageNotDelivered().");
        cTx.log(5," Invalid Addresses:");
        Address[] invalid = e.getInvalidAddresses();
        if (invalid != null) {
        	for (int i = 0; i < invalid.length; i++)
        		cTx.log(5,"    " + invalid[i]);
        	}
    	}
	public void messagePartiallyDelivered(TransportEvent e) {
	}
// Ende Implementationsbereich ConnectionListener's und TransportListener's

    private String erstelleDatei(Composite pParent, String pBestellText)
            throws Exception {
        // Asks for a file name until a writable target is chosen, writes the text and returns the
        // path, or returns null when the dialog is cancelled.
        File lFile = null;
        PrintStream lPrt = null;
        // Opens in the user's home folder with a suggested name and a filter for text files, plus
        // a filter for all files.
        FileDialog lDialog = new FileDialog(pParent.getShell(), SWT.SAVE);
        String[] lNamen = { "txt-Dateien", "Alle Dateien (*.*)" };
        lDialog.setFilterNames(lNamen);
        String[] lExtensions = { "*.txt", "*.*" };
        lDialog.setFilterExtensions(lExtensions);
        lDialog.setFilterPath(Bst.userHome);
        lDialog.setFileName("renvotor_bestellung.txt");
        boolean lDateiOk = false;
        // Runs until an output stream is open; each continue below shows the dialog again.
        do {
            String lName = lDialog.open();
            // Cancelling the dialog at any round ends the method without writing anything.
            if (lName == null)
                return null;
            // The extension check ignores case, so "X.TXT" is kept as it is while "x" becomes
            // "x.txt".
            if (!lName.toLowerCase().endsWith(".txt")) {
                lName += ".txt";
            }
            Bst.cTx.log(5, "save: " + lName);
            lFile = new File(lName);
            // An existing file is overwritten only after a yes to the question, and only if it can
            // be written.
            if (lFile.exists()) {
                Object[] args = { lName };
                String best = MessageFormat.format(cTx
                        .gS("bDateiExistiert"), args);
                int ret = frage(best, cTx.gS("dBestellung"));
                // Wenn nicht überschrieben werden soll, nächste Datei abfragen
                if (ret != SWT.YES) {
                    continue;
                }
                // Datei ist vorhanden und soll überschrieben werden.
                // Wenn sie nicht überschrieben werden kann, nächste Datei abfragen
                if (!lFile.canWrite()) {
                    // Read-only files are reported and the dialog is shown again instead of
                    // failing.
                    String fehler = MessageFormat.format(cTx
                            .gS("bSchreibschutzDatei"), args);
                    cTx.log(1, fehler);
                    meldung(fehler);
                    continue;
                }
            }
            // FileOutputStream truncates an existing file, so the new letter replaces the old
            // contents entirely.
            lPrt = new PrintStream(new FileOutputStream(lFile));
            lDateiOk = true;
        } while (!lDateiOk);

        // PrintStream writes the text in the platform's default character set; the lines already
        // carry CRLF endings.
        lPrt.print(pBestellText);
        lPrt.close();
        return lFile.getPath();
    }

    /**
     * Builds the letter page by page: sender block, library address, subject, and on page 1 the
     * date and hint lines, then up to Bst.titelJeSeite order lines, blank padding and a page
     * footer. Each page repeats the header, and later pages mark the subject as continued.
     */
    private String getBuchBestellText() throws Exception {
        StringBuffer lBestellText = new StringBuffer(512);
        // bestSZ counts the pages during the build and is read by the footer line.
        bestSZ = 1;
        
        String lNutzerNummer = getNutzerNrStr();
        // A missing user number is replaced by a placeholder, so the subject is never left without
        // one.
        if (lNutzerNummer == null || lNutzerNummer.length() == 0)
            lNutzerNummer = "(nicht eingegeben)";
        betreffText = cTx.gS("bBuchBestFuer") + " " + lNutzerNummer;
        // The subject also carries the application version.
        betreffText += " (V" + Bst.appliVersion + ")";
        Iterator it = bestellungenListe.iterator();
        // Bestellzeilen pro Seite
        bestAnzSeiten = (bestellungenListe.size() + Bst.titelJeSeite - 1) / Bst.titelJeSeite;
        // The do-while runs at least once, so an empty list still yields one page with header and
        // footer.
        do {
            int lZZ = 0;
            String lFortsetzung = "";
            // Page 1 has no continuation marker. Every later page starts with Bst.neueSeite and
            // adds the continuation word to the subject.
            if (bestSZ == 1)
                lFortsetzung = "";
            else { // ab Seite 2 Fortsetzung und Wechsel zur neuen Seite
                lFortsetzung = " " + cTx.gS("bFortsetzung");
                lBestellText.append(Bst.neueSeite);
            }
            // The sender block is always exactly 7 lines long; see getAbsender.
            lBestellText.append(getAbsender());
            lZZ += 7;
            // The library address is always exactly 8 lines long; see getAnschrift.
            lBestellText.append(getAnschrift());
            lZZ += 8;
            lBestellText.append(betreffText + lFortsetzung + "\r\n");
            lZZ++;
            lBestellText.append(" \r\n");
            lZZ++;
            lBestellText.append(" \r\n");
            lZZ++;
            // The date and hint lines appear only on the first page. They add the date line, one
            // blank line and one line per hint slot, which is why the count grows by length+2.
            if (bestSZ == 1) {
                String[] lLibHinweis = getLibHinweis();
                lBestellText.append(getDatumHinweis(lLibHinweis));
                lZZ += lLibHinweis.length + 2;
            }
            // Stops early when the orders run out, so the last page may have fewer lines than the
            // others.
            for (int i = 0; i < Bst.titelJeSeite; i++) {
                // Schleife über die Zeilen pro Seite
                if (!it.hasNext()) {
                    // falls letzte Seite nicht voll ist
                    break;
                }
                String punktPunktPunkt = "";
                OfflineBestellung lBest = (OfflineBestellung)it.next();
                String autorTitel = lBest.getName1() + ": " + lBest.getTitel();

                // Assumes catalogue numbers of at most five characters; a longer one makes the
                // substring below throw.
                int nrLen=lBest.getKatalogNrStr().length();
                int tLen = autorTitel.length();
                // Author and title together are kept whole up to 51 characters. Longer text is cut
                // to 48 characters plus "...", so a 60-character entry also becomes 51 characters.
                if (tLen > 51) {
                    tLen = 48;
                    punktPunktPunkt = "...";
                }
                // The number is right-aligned in five columns; "42" gets three leading spaces. Two
                // spaces then separate it from author and title.
                String lZeile = ("     ".substring(0, 5-nrLen))+lBest.getKatalogNrStr() + "  "
                        + autorTitel.substring(0, tLen) + punktPunktPunkt + "\r\n";
                lBestellText.append(lZeile);
                lZZ++;
            }
            // Seite mit Leerzeilen auf die Zeilen je Seite auffuellen
            do {
                // The do-while writes at least one blank line, even when the page already has
                // Bst.zeilenJeSeite lines, so the footer never touches the last order line.
                lBestellText.append(" \r\n");
            } while (++lZZ < Bst.zeilenJeSeite);
            // The footer shows this page's number and the total. It is written after the padding,
            // so it always sits at the bottom of the page.
            lBestellText.append(cTx.gS("bSeite") + " " + bestSZ + " " + cTx.gS("dVon") + " " + bestAnzSeiten
                    + "\r\n");
            bestSZ++;
        } while (it.hasNext());

        return lBestellText.toString();
    }

    /**
     * Name line, then two address lines, then blank lines until there are 7 lines in all.
     * getBuchBestellText counts on exactly 7.
     */
    private String getAbsender() {
        int lZZ = 0;
        StringBuffer lAbs = new StringBuffer(256);
        lAbs.append(getAnrede() + " " + getVorname() + " " + getNachname()
                + "\r\n");
        lZZ++;
        lAbs.append(getAdressZeile1() + ", " + getAdressZeile2() + "\r\n");
        lZZ++;
        lAbs.append(getAdressZeile3() + " " + getAdressZeile4() + "\r\n");
        lZZ++;
        // After the three text lines lZZ is 3, so the loop adds 4 blank lines to reach 7.
        do {
            lAbs.append(" \r\n");
        } while (++lZZ < 7);
        return lAbs.toString();
    }

    /**
     * Library name, first address line, a blank line, second address line and 4 blank lines:
     * always 8 lines, as getBuchBestellText expects.
     */
    private String getAnschrift() throws Exception {
        StringBuffer lAnschrift = new StringBuffer(256);
        lAnschrift
                .append((Bst.cTx.getAktLib().getLibName()) + "\r\n");
        lAnschrift.append(Bst.cTx.getAktLib().getLibAdr1() + "\r\n");
        lAnschrift.append(" \r\n");
        lAnschrift.append(Bst.cTx.getAktLib().getLibAdr2() + "\r\n");
        for (int i = 0; i < 4; i++)
            lAnschrift.append(" \r\n");
        return lAnschrift.toString();
    }

    /**
     * Date line, a blank line, then one line per hint slot. Each line ends with CRLF exactly once.
     */
    private String getDatumHinweis(String[] pBestellHinweis) throws Exception {
        StringBuffer lSB = new StringBuffer(512);
        lSB.append(cTx.gS("bBestellungVom") + " "
                + cTx.getDatumStr() + "\r\n");
        lSB.append(" \r\n");
        for (int j = 0; j < pBestellHinweis.length; j++) {
            // Unused hint slots are null and become blank lines, so this block always has the same
            // height.
            if (pBestellHinweis[j] == null)
                lSB.append(" \r\n");
            else {
                lSB.append(pBestellHinweis[j]);
                // Adds CRLF only when the entry does not already end with it, so no entry gets two
                // line ends.
                if (!pBestellHinweis[j].endsWith("\r\n"))
                    lSB.append("\r\n");
            }
        }
        return lSB.toString();
    }

    /**
     * Splits the hint text into at most Bst.maxHinweisZeilen lines. Extra lines are dropped, and
     * unused slots stay null for getDatumHinweis.
     */
    private String[] getLibHinweis() throws Exception {
        String[] lBestellHinweisTab = new String[Bst.maxHinweisZeilen];
        String lText = libHinweisText.getText();
        // Tabs become spaces, so the plain-text letter keeps its column layout.
        lText = lText.replace('\t', ' ');
        // StringTokenizer treats each delimiter character on its own and skips empty tokens, so
        // blank lines in the hint text do not take up a slot.
        StringTokenizer lTokens = new StringTokenizer(lText, libHinweisText.getLineDelimiter());
        for (int i = 0; i < Bst.maxHinweisZeilen; i++) {
            if (!lTokens.hasMoreTokens())
                break;
            String lS = lTokens.nextToken();
            lBestellHinweisTab[i] = lS;
        }
        return lBestellHinweisTab;
    }

    /**
     * Run only after a successful file write or mail. It deletes and commits all orders and then
     * reports that the order was issued.
     */
    private void bestellNachlauf() throws Exception {
        // alle Bestellungen loeschen
        OfflineBestellung.deleteAlleBestellungen();
        RenvotorDB.commit();
        meldung("Bestellung ausgegeben");
    }


	public void abbrechenFkt() {
		try {
		    switch (darstellung) {
		    case Bst.darstellungBestellungInDatei:
		    case Bst.darstellungBestellungDirektMailen:
	            // Only the file and mail order forms return to the view they came from. Other views
	            // are simply rebuilt unchanged.
	            darstellung = letzteDarstellung;
                break;

		    }
        	// Every view is rebuilt here; only the two form views first switch back to the
        	// remembered previous view.
        	initMaskeUpdate(0, "");
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	/**
	 * Jumps to the first order and rebuilds.
	 */
	public void firstBuchFkt() {
		try {
            aktBestellungNr = 0;
    		initMaskeUpdate(0, "");
	    } catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	/**
	 * An empty list or an index past its end makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public OfflineBestellung getAktBestellung() throws Exception {
	    return (OfflineBestellung)bestellungenListe.get(aktBestellungNr);
	}

	/**
	 * The table view pages back by 20 rows and the other views by 1. In the table, a jump that
	 * would pass row 0 is shortened to land on 0; for example, from row 7 the step becomes -7.
	 * From row 0 the target is -20, which is negative, so only a message is shown.
	 */
	public void priorBuchFkt() {
		try {
            int lAnzWeiter = -1;
            // in der Tabellendarstellung seitenweise blaettern
            if (darstellung == Bst.darstellungTabelle) {
                lAnzWeiter = -20;
                if (aktBestellungNr > 0 && aktBestellungNr + lAnzWeiter < 0)
                    lAnzWeiter = aktBestellungNr * -1;
            }
		    int lPrior = aktBestellungNr + lAnzWeiter;
            if (lPrior >= 0) {
                aktBestellungNr = lPrior;
                initMaskeUpdate(0, "");
            }
            else
                meldung(cTx.gS("dKeinVorigerTitel"));
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	/**
	 * The table view pages forward by 20 rows, without shortening. With 25 orders, row 3 moves to
	 * 23, but from row 10 the target 30 is past the end, so only a message is shown.
	 */
	public void nextBuchFkt() {
		try {
            int lAnzWeiter = 1;
            // in der Tabellendarstellung seitenweise blaettern
            if (darstellung == Bst.darstellungTabelle)
                lAnzWeiter = 20;
            int lNext = aktBestellungNr + lAnzWeiter;
            if (lNext < bestellungenListe.size()) {
                aktBestellungNr = lNext;
                initMaskeUpdate(0, "");
            }
            else
                meldung(cTx.gS("dKeinWeitererTitel"));
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	/**
	 * Jumps to the last order; with an empty list the index becomes -1.
	 */
	public void lastBuchFkt() {
		try {
            aktBestellungNr = bestellungenListe.size() - 1;
    		initMaskeUpdate(0, "");
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	@Override
    public void zurueckFkt() {
		try {
			// Going back always opens the menu screen, whatever view is active.
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	@Override
    public void zeigeHilfe() {
		try {
			// Help always opens the same order help page.
			cTx.zeigeInfoBild("bestellung.html");
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}
	
// Implementationsteil einige Hilfsmethoden und allgemeines
    private void setFocus() throws Exception {
        // When no build step chose a control, focus goes to the status line. The field is cleared
        // after use, so a stale choice is never applied on the next rebuild.
        if (focus == null)
            focus = statusText;
        focus.setFocus();
        focus = null;
    }

} // Ende BestellBild
