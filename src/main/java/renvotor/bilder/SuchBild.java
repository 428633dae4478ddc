/*
 * Builds an extended search form in SWT, fills its widgets from the current search context
 * Bst.aktSC, validates the user's input, writes it back into that context and then starts the
 * search. The blocks shown depend on the work type: Braille gets production year, font and maximum
 * volumes, while other types get play time, production date and publication year, and films get no
 * speaker column. The createBild methods fill the widget fields inherited from BMaskenFelder
 * (search-term texts, link combos, area checkboxes and range combos). setSuchkriterien and
 * itemStateChanged read those fields, so they work only after the form has been built.
 * zeigeTrefferFkt runs the search on a worker thread and then either opens the hit mask or reports
 * that nothing was found.
 */
package renvotor.bilder;

import renvotor.Bst;
import renvotor.katalog.Werk;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorException;
import renvotor.tools.SuchContext;
import renvotor.tools.bild.BMaskenFelder;

import java.awt.event.ItemEvent;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SuchBild extends BMaskenFelder {

	/**
	 * Created in createBild20Suchbegriffe and shared by the link combos of the first two rows; it
	 * shows or hides the rows that follow when a combo loses focus.
	 */
	private FocusAdapter lvFocusListener;

	public SuchBild(String pTitel)
			throws Exception {
		super(pTitel);
	}

	/**
	 * Passed both to createMenuSet and to createMaskenMenuBar, so the menu set and the menu bar
	 * are built from the same four rows. The first row holds the back action and the fourth holds
	 * the show-hits action.
	 */
	private int[][] menuTab = {
		{ BMenues.mZurueck },
		{},
		{},
		{ BMenues.mZeigeTreffer },
	};

	/**
	 * The menu set is assigned before initMaske runs, so it already exists while the form is being
	 * laid out.
	 */
	public void createMaske() throws Exception {
		menuSet = createMenuSet(menuTab, null);
		initMaske("");
	}

	protected void initMaskeUpdate(int pModus, String pMsg) throws Exception {
	}

	/**
	 * Stacks the search-field block above the status block, disables the rows not linked to by the
	 * context, writes the message into the status line and then sets the pending focus. The menu
	 * bar is created last.
	 */
	@Override
	protected void initMaske(Composite pParent, String pMsg)
			throws Exception {
		FormLayout lFL = new FormLayout();
		pParent.setLayout(lFL);
		// This same context object is later read back by setSuchkriterien and by the search
		// itself.
		SuchContext lSC = Bst.aktSC;
		
		Composite lC10 = createBild10SuchFelder(pParent, lSC);
		Composite lC90 = createBild90Status(pParent);
		
		// The search block is 10 pixels below the top and its bottom edge is attached 10 pixels
		// above the status block, so the status line always stays visible beneath it.
		configureLayout(lC10,
				new FormAttachment(0, 0),
				new FormAttachment(0, 10),
				new FormAttachment(100, 0),
				new FormAttachment(lC90, -10));
				
		// No top attachment is given, so the status block keeps its own height and is pinned to
		// the bottom edge.
		configureLayout(lC90,
				new FormAttachment(0, 0),
				null,
				new FormAttachment(100, 0), 
				new FormAttachment(100, 0));
				
		// Must run after createBild20Suchbegriffe, because that method enables every row through
		// freigabeSb; only here are the rows hidden whose preceding link in the context is
		// vkKeine.
		sperreSbZeilen(lSC);
		statusText.setText(pMsg);
		// Uses the focus target that the block builders chose; suchbegriffText[0] is set for the
		// extended search.
		setFocus();
		createMaskenMenuBar(menuTab);
	}
	
	/**
	 * Only the extended search type is supported. Each block is attached 10 pixels below the block
	 * created before it, which lCLast tracks, so the blocks appear in the order they are built and
	 * the optional archive group leaves no gap.
	 */
	private Composite createBild10SuchFelder(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new FormLayout());

		// Holds the bottom-most block so far; the next block is attached below it, and the
		// show-hits button is attached below the last one.
		Composite lCLast = null;
		int lSuchtyp = pSC.getSuchtyp();
		switch (lSuchtyp) {

			case SuchContext.suchtypErweitert:
				// Suchbegriffe
				Composite lC20 = createBild20Suchbegriffe(lC, pSC);
				configureLayout(lC20,
					new FormAttachment(0, 0),
					new FormAttachment(0, 0), 
					new FormAttachment(100, 0), 
					null);
				// Remembered here and applied only later by setFocus, because the widgets are
				// still being built at this point.
				focus = suchbegriffText[0];
				lCLast = lC20;

				// The archive group is built only when an archive exists; setSuchkriterien checks
				// the same condition before it reads the radio buttons, which are otherwise never
				// created.
				if (cTx.istArchivVorhanden()) {
					// Groupbox für Auswahldefinition fuer Archiv
					Group lC40 = createBild40Archiv(lC, pSC);
					configureLayout(lC40,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast,  10),
						null,
						null);
					lCLast = lC40;
				}

				// Kategorie
				Group lC50 = createBild50Kategorie(lC, pSC);
				configureLayout(lC50,
					new FormAttachment(0, 0), 
					new FormAttachment(lCLast, 10),
					null,
					null);
				lCLast = lC50;

				// The two branches build disjoint sets of fields. setSuchkriterien uses the same
				// work-type test, so it reads only the combos and texts that were created here.
				if (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrBraille) {
					// Laufzeit von bis
					Composite lC60 = createBild60Spielzeit(lC, pSC);
					configureLayout(lC60,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						new FormAttachment(100, 0),
						null);
					lCLast = lC60;
	
					// Produziert von bis, aufnahmedatum
					Composite lC70 = createBild70Produktionsdatum(lC,
								pSC);
					configureLayout(lC70,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						new FormAttachment(100, 0),
						null);
					lCLast = lC70;
	
					// Erscheinungsjahr
					Composite lC72 = createBild72ErschJahr(lC, pSC);
					configureLayout(lC72,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						new FormAttachment(100, 0),
						null);
					lCLast = lC72;
				} else {
					// Produktionsjahr
					Composite lC75 = createBild75Produktionsjahr(lC, pSC);
					configureLayout(lC75,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						null,
						null);
					lCLast = lC75;
					
					// Schriftart
					Composite lC80 = createBild80Schriftart(lC, pSC);
					configureLayout(lC80,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						null,
						null);
					lCLast = lC80;
					
					// Max Anzahl Bände
					Composite lC85 = createBild85MaxAnzBand(lC, pSC);
					configureLayout(lC85,
						new FormAttachment(0, 0), 
						new FormAttachment(lCLast, 10),
						new FormAttachment(100, 0),
						null);
					lCLast = lC85;
				}

				// Uses the same action as menuTab.
				Button lZeigeTreffer =
						createActionButton(lC, BMenues.mZeigeTreffer);
				configureLayout(lZeigeTreffer,
					new FormAttachment(0, 0), 
					new FormAttachment(lCLast, 10),
					new FormAttachment(100, 0),
					null);
				
				// Making the button the shell's default means that pressing Enter in a text field
				// triggers the search.
				cTx.aktShell.getShell().setDefaultButton(lZeigeTreffer);
						
				break;
			default:
				// Any search type other than the extended one ends the build with an exception
				// that names the type.
				throw new RenvotorException("Suchtyp: " + lSuchtyp);
		}
		lC.pack();
		return lC;
	}

	/**
	 * Builds sbMax rows of seven grid columns each: a label, the term text, a link combo and the
	 * four area checkboxes. Every widget is filled from the context's values for its row. All rows
	 * start enabled; sperreSbZeilen hides some of them afterwards.
	 */
	private Composite createBild20Suchbegriffe(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		// Seven columns: label, term, link, title, content, author, sprecher. For films there is
		// no sprecher checkbox, so author spans 2 columns and the row still fills all 7.
		GridLayout lGL = new GridLayout(7, false);
		lC.setLayout(lGL);

		suchbegriffText = new Text[SuchContext.sbMax];
		logVerBox = new Combo[SuchContext.sbMax];
		// On focus loss the listener finds which combo lost focus. A selection index above 0 in
		// row 0 or 1 shows and focuses the next row if that row is disabled. Index 0 hides every
		// row after it. Example: row 0 is set to index 0, so rows 1 and 2 up to sbMax minus 1 are
		// reset and hidden. Errors are passed to Bst.abbruch.
		lvFocusListener = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				try {
					cTx.log(5, "FocusEvent");
					Combo lCombo = (Combo)e.widget;
					for (int i = 0; i < SuchContext.sbMax; i++) {
						if (lCombo == logVerBox[i]) {
							cTx.log(5, "Combo: " + i);
							int lSel = logVerBox[i].getSelectionIndex();
							// Checking isEnabled keeps the focus jump from happening again each
							// time a combo of an already visible next row loses focus.
							if (lSel > 0
								&& i < 2
								&& !suchbegriffText[i + 1].isEnabled()) {
								freigabeSb(i + 1);
								suchbegriffText[i + 1].setFocus();
							}
							// Hiding a row through sperreSb also resets that row's combo to index
							// 0, so the rows further down cannot stay linked.
							if (lSel == 0) {
								if (i < 2) {
									for (int j = i + 1; j < SuchContext.sbMax; j++) {
										sperreSb(j);
									}
								}
							}
							break;
						}
					}
				} catch (Exception ex) {
					Bst.abbruch("", ex);
				}
			}
		};
		
		titelCheck = new Button[SuchContext.sbMax];
		inhaltCheck = new Button[SuchContext.sbMax];
		autorCheck = new Button[SuchContext.sbMax];
		sprecherCheck = new Button[SuchContext.sbMax];
		
		for (int i = 0; i < SuchContext.sbMax; i++) {
			// Suchbegriff
			Label lLabel = 
					createLabel(lC, SWT.LEFT, (i + 1) + ". " + cTx.gS("sSuchwort"));
			GridData lSpalte1 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			// Each column gets a fixed width hint so the rows line up under one another.
			lSpalte1.widthHint = 150;
			lLabel.setLayoutData(lSpalte1);
					
			suchbegriffText[i] = createText(lC, SWT.BORDER, "", true);
			suchbegriffText[i].setText(pSC.getSbText(i));
			GridData lSpalte2 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			lSpalte2.widthHint = 200;
			suchbegriffText[i].setLayoutData(lSpalte2);
			
			// logische Verknuepfung
			if (i < 2) {
				// Only the first two rows take their link from the context and get the focus
				// listener; the last rows use the ending list logVerStrEnde.
				logVerBox[i] = createCombo(lC, logVerStr);
				logVerBox[i].select(pSC.getSbVerknuepfung(i));
				logVerBox[i].addFocusListener(lvFocusListener);
			} else {
				logVerBox[i] = createCombo(lC, logVerStrEnde);
			}

			GridData lSpalte3 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			logVerBox[i].setLayoutData(lSpalte3);
			((GridData)logVerBox[i].getLayoutData()).widthHint = 150;
			
			// Suchbereich
			titelCheck[i] = createCheckButton(lC, cTx.gS("sTitel"), pSC.getSbTitel(i));
			GridData lSpalte4 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			titelCheck[i].setLayoutData(lSpalte4);
			((GridData)titelCheck[i].getLayoutData()).widthHint = 100;
			
			inhaltCheck[i] = createCheckButton(lC, cTx.gS("sInhalt"), pSC.getSbInhalt(i));
			GridData lSpalte5 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			inhaltCheck[i].setLayoutData(lSpalte5);
			((GridData)inhaltCheck[i].getLayoutData()).widthHint = 100;
			
			autorCheck[i] = createCheckButton(lC, cTx.gS("sAutor"), pSC.getSbName(i));
			GridData lSpalte6 = 
					new GridData(
							SWT.LEFT, 
							SWT.CENTER, 
							true, 
							true, 
							1, 
							1);
			autorCheck[i].setLayoutData(lSpalte6);
			((GridData)autorCheck[i].getLayoutData()).widthHint = 100;
			// Films have no speaker checkbox, so the author cell spans two columns and the row
			// still fills all seven grid columns.
			if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrFilm)
				((GridData)autorCheck[i].getLayoutData()).horizontalSpan = 2;

			// For Braille the fourth area is labelled Druckort, but it still maps to the
			// sprecher/GelesenVon field of the context.
			switch (Bst.cTx.getAktTypWerkNr()) {
				// The Braille box is labelled with the literal Druckort instead of a resource
				// string, but it reads and writes the same speaker flag as the default case.
				case Bst.typWerkNrBraille:
					sprecherCheck[i] = 
						createCheckButton(lC, "Druckort", pSC.getSbSprecher(i));
					GridData lSpalte7 = 
							new GridData(
									SWT.LEFT, 
									SWT.CENTER, 
									true, 
									true, 
									1, 
									1);
					sprecherCheck[i].setLayoutData(lSpalte7);
					((GridData)sprecherCheck[i].getLayoutData()).widthHint = 150;
					break;
				// sprecherCheck[i] stays null for films. freigabeSb, sperreSb,
				// alleFelderNotChecked and setSuchkriterien all test for that null.
				case Bst.typWerkNrFilm:
					// unbenutzt
					break;
				default :
					sprecherCheck[i] = 
						createCheckButton(lC, cTx.gS("sSprecher"), pSC.getSbSprecher(i));
					GridData lSpalte7a = 
							new GridData(
									SWT.LEFT, 
									SWT.CENTER, 
									true, 
									true, 
									1, 
									1);
					sprecherCheck[i].setLayoutData(lSpalte7a);
					((GridData)sprecherCheck[i].getLayoutData()).widthHint = 150;
					break;
			}
			// Every row is made visible and enabled here; whether it stays that way is decided
			// later by sperreSbZeilen.
			freigabeSb(i);
		}
		return lC;
	}

	/**
	 * Row i is hidden when the context's link for row i minus 1 is vkKeine; row 0 is never hidden.
	 * Example: if row 0 links and row 1 has vkKeine, then only row 2 is hidden.
	 */
	protected void sperreSbZeilen(SuchContext pSC) throws Exception {
		for (int i = 1; i < SuchContext.sbMax; i++) {
			if (pSC.getSbVerknuepfung(i-1) == SuchContext.vkKeine)
				sperreSb(i);
		}
	}
	
	/**
	 * The sprecher checkbox is null for films, so it is skipped here and in sperreSb.
	 */
	protected void freigabeSb(int i) throws Exception {
		// Makes all widgets of row i visible and enabled; a speaker box that is null, as for
		// films, is skipped.
		cTx.log(7, "freigabeSb " + i);
		suchbegriffText[i].setVisible(true);
		logVerBox[i].setVisible(true);
		titelCheck[i].setVisible(true);
		inhaltCheck[i].setVisible(true);
		autorCheck[i].setVisible(true);
		if (sprecherCheck[i] != null)
			sprecherCheck[i].setVisible(true);

		suchbegriffText[i].setEnabled(true);
		logVerBox[i].setEnabled(true);
		titelCheck[i].setEnabled(true);
		inhaltCheck[i].setEnabled(true);
		autorCheck[i].setEnabled(true);
		if (sprecherCheck[i] != null)
			sprecherCheck[i].setEnabled(true);
	}
	
	/**
	 * The reverse of freigabeSb: it hides and disables all widgets of row i.
	 */
	protected void sperreSb(int i) throws Exception {
		cTx.log(7, "sperreSb " + i);
		// Resetting the combo to index 0 first means a hidden row no longer reports a link, and
		// setSuchkriterien stops its loop at a combo with index 0.
		logVerBox[i].select(0);
		suchbegriffText[i].setVisible(false);
		logVerBox[i].setVisible(false);
		titelCheck[i].setVisible(false);
		inhaltCheck[i].setVisible(false);
		autorCheck[i].setVisible(false);
		if (sprecherCheck[i] != null)
			sprecherCheck[i].setVisible(false);

		suchbegriffText[i].setEnabled(false);
		logVerBox[i].setEnabled(false);
		titelCheck[i].setEnabled(false);
		inhaltCheck[i].setEnabled(false);
		autorCheck[i].setEnabled(false);
		if (sprecherCheck[i] != null)
			sprecherCheck[i].setEnabled(false);
	}
	
	/**
	 * Wraps the archive radio group in an outer group with a 5-pixel vertical margin.
	 */
	private Group createBild40Archiv(Composite pParent, SuchContext pSC)
				throws Exception {
		Group lC = new Group(pParent, SWT.SHADOW_NONE);
		FormLayout lFl = new FormLayout();
		lFl.marginHeight = 5;
		lC.setLayout(lFl);

		Group lC42 = createBild42Archiv(lC, pSC);
		configureLayout(lC42,
			new FormAttachment(0, 0), 
			null,
			null,
			null);
		lC.pack();
		return lC;
	}

	/**
	 * The three radio buttons are laid out in one horizontal row under a titled group; the large
	 * label font is used when cTx.getGrosseSchrift is set.
	 */
	private Group createBild42Archiv(Group pParent, SuchContext pSC)
				throws Exception {
		Group lC = new Group(pParent, SWT.SHADOW_NONE);
		lC.setText(cTx.gS("sArchivSuche"));
		if (cTx.getGrosseSchrift())
			lC.setFont(Bst.grosserFontLabel);
		lC.setLayout(new RowLayout(SWT.HORIZONTAL));

		archivRadioNur = createRadioButton(lC, cTx.gS("sArchivNur"), false);
		archivRadioNicht = createRadioButton(lC, cTx.gS("sArchivNicht"), false);
		// The initial state does not come from the context: this third button always starts
		// selected. setSuchArchiv receives all three selections.
		archivRadioNein = createRadioButton(lC, cTx.gS("sArchivNein"), true);

		lC.pack();
		return lC;
	}

	/**
	 * The category combo lists the current library's classification values, and its selection
	 * index is taken from the context.
	 */
	private Group createBild50Kategorie(Composite pParent, SuchContext pSC)
				throws Exception {
		Group lC = new Group(pParent, SWT.SHADOW_NONE);
		lC.setText(cTx.gS("sKatBuecherAus"));
		if (cTx.getGrosseSchrift())
			lC.setFont(Bst.grosserFontLabel);
		FormLayout lFl = new FormLayout();
		lFl.marginHeight = 5;
		lC.setLayout(lFl);

		kategorieBox = createCombo(lC, 
				Bst.cTx.getAktLib().getSystematikValues());
		kategorieBox.select(pSC.getSuchKategorieInd());
		configureLayout(kategorieBox,
			new FormAttachment(0, 10),
			new FormAttachment(0, 0), 
			new FormAttachment(100, -5), 
			null);
		lC.pack();
		return lC;
	}

	/**
	 * Play-time range: a label, then the minimum combo, an and-label and the maximum combo on one
	 * line below the label, each attached 10 pixels to the right of the one before.
	 */
	private Composite createBild60Spielzeit(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));

		Group lCZeit = new Group(lC, SWT.SHADOW_NONE);
		FormLayout lFL = new FormLayout();
		lCZeit.setLayout(lFL);
		lCZeit.setText(cTx.gS("sSpielzeit"));
		if (cTx.getGrosseSchrift())
			lCZeit.setFont(Bst.grosserFontLabel);

		Label lEsSollenLabel = createLabel(lCZeit, SWT.LEFT, cTx.gS("sSpielEsSollen"));
		configureLayout(lEsSollenLabel,
			new FormAttachment(0, 0), 
			new FormAttachment(0, 5),
			new FormAttachment(100, 0),
			null);

		// Both combos are built from the same table, so their indices can be compared directly, as
		// setSuchkriterien does when it checks minimum against maximum.
		minZeitBox = createCombo(lCZeit, (String[]) pSC.getZeitTab());
		minZeitBox.setSize(200, 100);
		configureLayout(minZeitBox,
			new FormAttachment(0, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null, 
			null);

		Label lUndLabel = createLabel(lCZeit, SWT.LEFT, cTx.gS("sUnd"));
		configureLayout(lUndLabel,
			new FormAttachment(minZeitBox, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null, 
			null);

		maxZeitBox = createCombo(lCZeit, (String[]) pSC.getZeitTab());
		maxZeitBox.setSize(200, 100);
		configureLayout(maxZeitBox,
			new FormAttachment(lUndLabel, 10), 
			new FormAttachment(lEsSollenLabel, 5), 
			null, 
			null);
		
		// The selections are restored only after both combos are filled with the table, since an
		// index selects nothing in an empty combo.
		minZeitBox.select(pSC.getMinSpieldauerInd());
		maxZeitBox.select(pSC.getMaxSpieldauerInd());
		
		lCZeit.pack();
		lC.pack();
		return lC;
	}

	/**
	 * Production-date range for non-Braille works; it has the same structure as the play-time
	 * block and uses the production-string table for both combos.
	 */
	private Composite createBild70Produktionsdatum(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));

		Group lCProd = new Group(lC, SWT.SHADOW_NONE);
		FormLayout lFL = new FormLayout();
		lCProd.setLayout(lFL);
		lCProd.setText(cTx.gS("sProduktionsdatum"));
		if (cTx.getGrosseSchrift())
			lCProd.setFont(Bst.grosserFontLabel);

		Label lEsSollenLabel = createLabel(lCProd, SWT.LEFT, cTx.gS("sProdEsSollen"));
		configureLayout(lEsSollenLabel,
			new FormAttachment(0, 0), 
			new FormAttachment(0, 5),
			new FormAttachment(100, 0),
			null);

		// createBild75Produktionsjahr assigns the same vonProdBox and bisProdBox fields. Only one
		// of the two methods runs for a given form, so the fields always refer to the block that
		// is actually shown.
		vonProdBox = createCombo(lCProd, (String[])pSC.getProdStrTab());
		vonProdBox.setSize(200, 100);
		configureLayout(vonProdBox,
			new FormAttachment(0, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null,
			null);

		Label lUndLabel = createLabel(lCProd, SWT.LEFT, cTx.gS("sUnd"));
		configureLayout(lUndLabel,
			new FormAttachment(vonProdBox, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null, 
			null);
		
		bisProdBox = createCombo(lCProd, (String[])pSC.getProdStrTab());
		bisProdBox.setSize(200, 100);
		configureLayout(bisProdBox,
			new FormAttachment(lUndLabel, 10),
			new FormAttachment(lEsSollenLabel, 5),
			new FormAttachment(100, -5),
			null);
		
		vonProdBox.select(pSC.getVonProdInd());
		bisProdBox.select(pSC.getBisProdInd());
		
		lCProd.pack();
		lC.pack();
		return lC;
	}

	/**
	 * Publication-year range; films get their own group and label texts, while everything else is
	 * the same for all non-Braille types.
	 */
	private Composite createBild72ErschJahr(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));

		Group lCErsch = new Group(lC, SWT.SHADOW_NONE);
		FormLayout lFL = new FormLayout();
		lCErsch.setLayout(lFL);
		// The film test is repeated for the label below; both choose between two resource keys.
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrFilm)
			lCErsch.setText(cTx.gS("sErschJahrFilm"));
		else
			lCErsch.setText(cTx.gS("sErschJahr"));
		if (cTx.getGrosseSchrift())
			lCErsch.setFont(Bst.grosserFontLabel);

		Label lEsSollenLabel;
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrFilm)
			lEsSollenLabel = createLabel(lCErsch, SWT.LEFT, cTx.gS("sErschFilmEsSollen"));
		else
			lEsSollenLabel = createLabel(lCErsch, SWT.LEFT, cTx.gS("sErschEsSollen"));
		configureLayout(lEsSollenLabel,
			new FormAttachment(0, 0), 
			new FormAttachment(0, 5), 
			new FormAttachment(100, 0), 
			null);

		vonErschBox = createCombo(lCErsch, (String[])pSC.getErschStrTab());
		vonErschBox.setSize(200, 100);
		configureLayout(vonErschBox,
			new FormAttachment(0, 10),
			new FormAttachment(lEsSollenLabel, 5),
			null,
			null);

		Label lUndLabel = createLabel(lCErsch, SWT.LEFT, cTx.gS("sUnd"));
		configureLayout(lUndLabel,
			new FormAttachment(vonErschBox, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null,
			null);

		bisErschBox = createCombo(lCErsch, (String[])pSC.getErschStrTab());
		bisErschBox.setSize(200, 100);
		configureLayout(bisErschBox,
			new FormAttachment(lUndLabel, 10),
			new FormAttachment(lEsSollenLabel, 5),
			null,
			null);

		vonErschBox.select(pSC.getVonErschInd());
		bisErschBox.select(pSC.getBisErschInd());
		
		lCErsch.pack();
		lC.pack();
		return lC;
	}

	/**
	 * Production-year range for Braille; it fills the same von/bis fields and uses the same table
	 * as the production-date block.
	 */
	private Composite createBild75Produktionsjahr(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));

		Group lCProd = new Group(lC, SWT.SHADOW_NONE);
		FormLayout lFL = new FormLayout();
		lCProd.setLayout(lFL);
		lCProd.setText(cTx.gS("sProduktionsjahr"));
		if (cTx.getGrosseSchrift())
			lCProd.setFont(Bst.grosserFontLabel);

		Label lEsSollenLabel = createLabel(lCProd, SWT.LEFT, cTx.gS("sProdEsSollen"));
		configureLayout(lEsSollenLabel,
			new FormAttachment(0, 0), 
			new FormAttachment(0, 5), 
			new FormAttachment(100, 0),
			null);

		// setSuchkriterien rejects a start index that is greater than or equal to the end index,
		// so equal values cannot be submitted.
		vonProdBox = createCombo(lCProd, (String[])pSC.getProdStrTab());
		vonProdBox.setSize(200, 100);
		configureLayout(vonProdBox,
			new FormAttachment(0, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null,
			null);
			
		Label lUndLabel = createLabel(lCProd, SWT.LEFT, cTx.gS("sUnd"));
		configureLayout(lUndLabel,
			new FormAttachment(vonProdBox, 10),
			new FormAttachment(lEsSollenLabel, 5), 
			null,
			null);
		
		bisProdBox = createCombo(lCProd, (String[])pSC.getProdStrTab());
		bisProdBox.setSize(200, 100);
		configureLayout(bisProdBox,
			new FormAttachment(lUndLabel, 10),
			new FormAttachment(lEsSollenLabel, 5),
			new FormAttachment(100, -5),
			null);
		
		vonProdBox.select(pSC.getVonProdInd());
		bisProdBox.select(pSC.getBisProdInd());
		
		lCProd.pack();
		lC.pack();
		return lC;
	}
	
	/**
	 * Font-type combo for Braille, filled from the current library's font-type values and
	 * preselected from the context.
	 */
	private Group createBild80Schriftart(Composite pParent, SuchContext pSC)
				throws Exception {
		Group lC = new Group(pParent, SWT.SHADOW_NONE);
		lC.setText("Schriftart");
		if (cTx.getGrosseSchrift())
			lC.setFont(Bst.grosserFontLabel);
		FormLayout lFl = new FormLayout();
		lFl.marginHeight = 5;
		lC.setLayout(lFl);

		schriftartBox = createCombo(lC, 
					Bst.cTx.getAktLib().getSchriftartValues());
		schriftartBox.select(pSC.getSuchSchriftartInd());
		configureLayout(schriftartBox,
			new FormAttachment(0, 10),
			new FormAttachment(0, 0), 
			new FormAttachment(100, -5), 
			null);
		lC.pack();
		return lC;
	}
	
	/**
	 * Text field for the maximum number of volumes; according to the group title, 0 means any
	 * number.
	 */
	private Composite createBild85MaxAnzBand(Composite pParent, SuchContext pSC)
				throws Exception {
		Composite lC = new Composite(pParent, SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));

		Group lCBand = new Group(lC, SWT.SHADOW_NONE);
		FormLayout lFL = new FormLayout();
		lCBand.setLayout(lFL);
		lCBand.setText("Max Anzahl Bände, 0 = beliebig");
		if (cTx.getGrosseSchrift())
			lCBand.setFont(Bst.grosserFontLabel);

		Label lLabel = createLabel(lCBand, SWT.LEFT, "Max Bände:");
		configureLayout(lLabel,
			new FormAttachment(0, 0), 
			new FormAttachment(0, 5),
			new FormAttachment(100, 0),
			null);

		maxAnzBandText = createText(lCBand, SWT.BORDER, "", true);
		// The number is turned into a string by concatenation; digits pass the verify filter, so
		// this initial text is accepted.
		maxAnzBandText.setText(pSC.getSuchMaxAnzBand() + "");
		// nur Ziffern zulassen
		maxAnzBandText.addListener(SWT.Verify, new Listener() {
			// Rejects the whole inserted text if it holds a single character that is not a digit.
			// Example: pasting 12a inserts nothing. A deletion has empty text, so it always
			// passes.
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				// The characters are copied into an array first and then checked one by one
				// against the range 0 to 9.
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		configureLayout(maxAnzBandText,
			new FormAttachment(0, 10), 
			new FormAttachment(lLabel, 20),
			new FormAttachment(100, -5), 
			null);
		lCBand.pack();
		lC.pack();
		return lC;
	}

	/**
	 * Finds which area checkbox sent the event, in any row, and copies its state into the context.
	 * If unchecking would leave a row with no area at all, the box is checked again, so every row
	 * keeps at least one search area.
	 */
	public void itemStateChanged(ItemEvent e) {
		try {
			Object source = e.getSource();
			int i = 0;

			for (i = 0; i < SuchContext.sbMax; i++) {
				if (source == titelCheck[i]) {
					if (titelCheck[i].getSelection()) {
						Bst.aktSC.setSbTitel(true, i);
					} else {
						// wenn keiner mehr gecheckt => wieder checken
						Bst.aktSC.setSbTitel(false, i);
						// Only the box is checked again here; setSuchkriterien later copies the
						// state of every box into the context anyway, so the boxes decide what the
						// search uses.
						if (alleFelderNotChecked(i))
							titelCheck[i].setSelection(true);
					}
					break;
				}
			}
			for (i = 0; i < SuchContext.sbMax; i++) {
				if (source == inhaltCheck[i]) {
					if (inhaltCheck[i].getSelection()) {
						Bst.aktSC.setSbInhalt(true, i);
					} else {
						// wenn keiner mehr gecheckt => wieder checken
						Bst.aktSC.setSbInhalt(false, i);
						if (alleFelderNotChecked(i))
							inhaltCheck[i].setSelection(true);
					}
					break;
				}
			}
			for (i = 0; i < SuchContext.sbMax; i++) {
				if (source == autorCheck[i]) {
					if (autorCheck[i].getSelection()) {
						Bst.aktSC.setSbName(true, i);
					} else {
						// wenn keiner mehr gecheckt => wieder checken
						Bst.aktSC.setSbName(false, i);
						if (alleFelderNotChecked(i))
							autorCheck[i].setSelection(true);
					}
					break;
				}
			}
			// For films every entry of sprecherCheck is null, so this loop finds no match there.
			for (i = 0; i < SuchContext.sbMax; i++) {
				if (source == sprecherCheck[i]) {
					if (sprecherCheck[i].getSelection()) {
						Bst.aktSC.setSbGelesenVon(true, i);
					} else {
						// wenn keiner mehr gecheckt => wieder checken
						Bst.aktSC.setSbGelesenVon(false, i);
						if (alleFelderNotChecked(i))
							sprecherCheck[i].setSelection(true);
					}
					break;
				}
			}
		} catch (Throwable t) {
			Bst.abbruch("itemStateChanged", t);
		}
	}
	
	// prueft, ob in der Zeile keine Checkbox gecheckt ist
	private boolean alleFelderNotChecked(int i) throws Exception {
		// A missing speaker box counts as unchecked, so for films only three boxes decide the
		// result.
		if (!titelCheck[i].getSelection()
			&& !inhaltCheck[i].getSelection()
			&& !autorCheck[i].getSelection()
			&& (sprecherCheck[i] == null || !sprecherCheck[i].getSelection())) {
			return true;
		} else {
			return false;
		}
	}

	public void popupMenuWillBecomeVisible() {
	}

	public void popupMenuWillBecomeInvisible() {
	}

	/**
	 * Resets the context, copies the form into it, and stops if validation fails. Otherwise the
	 * search runs on a separate thread while the busy indicator and the wait screen are shown. No
	 * hits gives a message and keeps this form open; any hits open the hit mask with the same
	 * context.
	 */
	public void zeigeTrefferFkt() {
		try {
			SuchContext lSC = Bst.aktSC;
			// Clearing the context first keeps values from an earlier search from mixing with the
			// new criteria.
			lSC.reset();
			if (!setSuchkriterien(lSC)) {
				return;
			}
			// The context is remembered as the last search before the search itself runs.
			Bst.letzterSC = lSC;
			Runnable lLongJob = new Runnable() {
				public void run() {
					// The search runs off the UI thread. Exceptions are caught before warteDone,
					// so the wait is still signalled after a failure, provided Bst.abbruch
					// returns.
					Thread lThread = new Thread(new Runnable() {
						public void run() {
							try {
								ermittleTreffer();
							} catch (Exception e) {
								Bst.abbruch("", e);
							} catch (Throwable t) {
								Bst.abbruch("", t);
							}
							// display.wake rouses the UI thread if it is sleeping, so it notices
							// at once that the wait has ended.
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

			// The hit count is read from the same context object that Werk.leseWerk was given.
			int lAnzTreffer = lSC.getAnzTreffer();
			if (lAnzTreffer == 0) {
				meldung(cTx.gS("sKeineTreffer"));
				return;
			}
			cTx.zeigeNeuesBild(Bst.trefferMaske, lSC);
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}

	/**
	 * Reads Bst.aktSC again instead of taking a parameter; zeigeTrefferFkt did not replace it, so
	 * this is the same context.
	 */
	private void ermittleTreffer() throws Exception {
		SuchContext lSC = Bst.aktSC;
		Werk.leseWerk(lSC);
	}

	/**
	 * Copies the form into the context and returns false at the first error, after a message and
	 * usually after moving the focus. lSuchkrit records whether any criterion other than a search
	 * term was set, which decides whether empty term texts are allowed.
	 */
	private boolean setSuchkriterien(SuchContext pSC) throws Exception {
		int i = 0;
		// Each setter returns true when it actually set a criterion, and any such true result sets
		// this flag.
		boolean lSuchkrit = false;

		// The archive radio buttons exist only when an archive exists, so both conditions must be
		// true before they are read.
		if (cTx.istArchivVorhanden() &&
				pSC.setSuchArchiv(
				archivRadioNein.getSelection(), 
				archivRadioNur.getSelection(),
				archivRadioNicht.getSelection()))
			lSuchkrit = true;

		if (pSC.setSuchKategorie(kategorieBox))
			lSuchkrit = true;
		
		// check min, max Zeit
		if (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrBraille) {
			// The ranges are compared by combo index, and equal indices are rejected too. Example:
			// minimum 3 and maximum 3 gives the error message.
			if (minZeitBox.getSelectionIndex() >= maxZeitBox.getSelectionIndex()) {
				meldung(cTx.gS("sMinZeitGroesserMaxZeit"));
				minZeitBox.setFocus();
				return false;
			}
			if (pSC.setSpieldauer(minZeitBox, maxZeitBox))
				lSuchkrit = true;
		}
		
		// check vonProd, bisProd
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille) {
			// For Braille the production year is checked the same way, followed by the font type
			// and the maximum volume count.
			if (vonProdBox.getSelectionIndex() >= bisProdBox.getSelectionIndex()) {
				meldung(cTx.gS("sVonProdGroesserBisProd"));
				vonProdBox.setFocus();
				return false;
			}
			if (pSC.setProduktionsjahr(vonProdBox, bisProdBox))
				lSuchkrit = true;
			
			if (pSC.setSuchSchriftart(schriftartBox))
				lSuchkrit = true;
			
			if (pSC.setSuchMaxAnzBand(maxAnzBandText))
				lSuchkrit = true;
			
		} else {
			if (vonProdBox.getSelectionIndex() >= bisProdBox.getSelectionIndex()) {
				meldung(cTx.gS("sVonProdGroesserBisProd"));
				vonProdBox.setFocus();
				return false;
			}
			if (pSC.setProduktionsdatum(vonProdBox, bisProdBox))
				lSuchkrit = true;
				
			// check vonErsch, bisErsch
			if (vonErschBox.getSelectionIndex() > bisErschBox.getSelectionIndex()) {
				// Reached only when the start index is strictly greater than the end; an equal
				// start and end year is accepted here, unlike the checks above.
				meldung(cTx.gS("sVonErschGroesserBisErsch"));
				vonErschBox.setFocus();
				return false;
			}
			if (pSC.setErschJahr(vonErschBox, bisErschBox))
				lSuchkrit = true;
		}

		int lLogVerInd;
		// Walks the rows from 0, storing each row's term, link and areas, and stops after the
		// first row whose link index is 0, or after the last row. Example: row 0 link 1, row 1
		// link 0 means rows 0 and 1 are stored and the loop ends with i equal to 1.
		while (true) {
			lLogVerInd = logVerBox[i].getSelectionIndex();
			String stringNeu = suchbegriffText[i].getText();
			// An empty term is allowed only with a confirmation or when another criterion is set.
			if (stringNeu == null || stringNeu.length() == 0) {
				// First row, no link and no other criterion: the user must confirm a search
				// without criteria, and anything but SWT.YES cancels it.
				if (i == 0 && lLogVerInd == 0 && !lSuchkrit) {
					int lRes = frage(cTx.gS("sOhneSuchKrit"), cTx.gS("yFrageText"));
					if (lRes != SWT.YES)
						return false;
				}
				else {
					// Any other empty term is refused unless another criterion was set, with the
					// text field marked as a required field.
					if (!lSuchkrit) {
						meldung(
								suchbegriffText[i], 
								"yPflichtfeld");
						return false;
					}
				}
			}
			pSC.setSbText(suchbegriffText[i].getText(), i);
			pSC.setSbVerknuepfung(logVerBox[i].getSelectionIndex(), i);
			// Each stored row needs at least one checked area; the message gives the 1-based row
			// number.
			if (!titelCheck[i].getSelection()
				&& !inhaltCheck[i].getSelection()
				&& !autorCheck[i].getSelection()
				&& (sprecherCheck[i] == null || !sprecherCheck[i].getSelection())) {
					// MessageFormat puts i plus 1 into the resource text; for row index 0 it shows
					// 1.
					Object[] lArgs = new Object[] { new Integer(i + 1)};
					String lMsg = MessageFormat.format(cTx.gS("sAuswahlFehlt"), lArgs);
					meldung(lMsg);
					return false;
			}
			pSC.setSbTitel(titelCheck[i].getSelection(), i);
			pSC.setSbInhalt(inhaltCheck[i].getSelection(), i);
			pSC.setSbName(autorCheck[i].getSelection(), i);
			if (sprecherCheck[i] != null)
				pSC.setSbGelesenVon(sprecherCheck[i].getSelection(), i);

			// A link index of 0 ends the term list, so any rows after this one are not copied into
			// the context.
			if (lLogVerInd == 0)
				break;
			// Stops after the last row even if that row still shows a link.
			if (++i >= SuchContext.sbMax)
				break;
		} // while (true)
		return true;
	}

	/**
	 * Opens the help page buchsuche.html; errors are passed to Bst.abbruch.
	 */
	@Override
	public void zeigeHilfe() {
		try {
			cTx.zeigeInfoBild("buchsuche.html");
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}

	}

	/**
	 * Uses the pending focus target once, falls back to the status text when none is set, and then
	 * clears it so a later call does not reuse it.
	 */
	private void setFocus() throws Exception {
		if (focus == null) {
			focus = statusText;
		}
		focus.setFocus();
		focus = null;
	}

} // SuchBild
