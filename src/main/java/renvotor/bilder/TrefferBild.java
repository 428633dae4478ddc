/*
 * Shows the hits of a catalogue search as a table with a detail pane and a row of action buttons,
 * and carries out ordering, paging, sorting and audio samples for the selected works. createMaske
 * sets which sort actions are enabled and reads the current work, and the two-argument initMaske
 * then builds the table part and the status part. Offline searches work on the SuchContext hit
 * list, where its current hit number drives both the table selection and paging. Online searches
 * page through sc.result with REST calls instead. Almost every action ends in initMaskeUpdate,
 * which rebuilds the whole mask from the state held in sc.
 */
package renvotor.bilder;

import renvotor.Bst;
import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.interfaces.RenvotorResultBestellungXML;
import renvotor.interfaces.RenvotorResultBrailleXML;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorResultFilmXML;
import renvotor.katalog.OfflineBestellung;
import renvotor.katalog.ProfilBestellung;
import renvotor.katalog.Werk;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorException;
import renvotor.tools.SuchContext;
import renvotor.tools.bild.BMaskenFelder;
import renvotor.tools.db.RenvotorDB;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the search context and the current work across rebuilds of the mask, while the button
 * fields below are set again each time the table part is built.
 */
public class TrefferBild extends BMaskenFelder {


  /**
   * Search context passed to the constructor. It supplies the hit list, hit count and current hit
   * number, and for online searches the paged REST result in sc.result, which paging replaces.
   */
  private SuchContext sc;
  /**
   * Current hit. Offline it is taken from sc and cast to Werk wherever it is used. Online it is
   * never assigned in this code, so it keeps its earlier value.
   */
  private Object aktWerk;
  /**
   * Menu id for the "last search" button. It is set only when Bst.letzterSC exists, and otherwise
   * keeps the int default of 0, which is still passed to createActionButton.
   */
  private int zeigeErweiterteSucheZuletzt;
  /**
   * Assigned only when the offline button row is built, so it stays null after an online build.
   */
  private Button bestellungenZeigen;
  /**
   * Also assigned only in the offline button row. zeigeWerkDetail enables it only for works with a
   * non-zero family number.
   */
  private Button famTitelBestellen;
  /**
   * Assigned only in the Daisy branch or the film branch for the one library checked there.
   * daisyHoerprobeFkt moves focus to it.
   */
  private Button probeStopButton;
  
  
  /**
   * Menu layout passed to createMenuSet and createMaskenMenuBar. The first row holds back and the
   * sort entries, two rows are empty, and the fourth row holds searches, orders, samples, cancel
   * and the four paging entries.
   */
  private int[][] menuTab = {{BMenues.mZurueck, BMenues.mToolbarTrenner, BMenues.mSortNameTitel,
		             BMenues.mSortTitel, BMenues.mSortSystematik, BMenues.mSortKatalogNr,
		             BMenues.mSortSprecher, BMenues.mSortDauer, BMenues.mSortSchrift,
		             BMenues.mSortDruckort, BMenues.mSortAnzBand},
		  			new int[]{},
		  			new int[]{},
		             {BMenues.mErweiterteSuche, BMenues.mErweiterteSucheZuletzt,
		              BMenues.mBestellungenZeigen, BMenues.mAuswahlWerkBestellen,
		              BMenues.mBestellungFuerDaisyOnline, BMenues.mAlleWerkeBestellen,
		              BMenues.mAlleFamWerkeBestellen, BMenues.mSpeichern, BMenues.mHoerprobe,
		              BMenues.mHoerprobeStop, BMenues.mAbbrechen, BMenues.mFirstSeite,
		              BMenues.mLastSeite, BMenues.mPriorSeite, BMenues.mNextSeite}
		   };                 

  /**
   * Only stores the search context. The widgets are created later, by createMaske.
   */
  public TrefferBild(final String titel, final SuchContext sC) throws Exception {
    super(titel); 
    sc = sC;
  }



  /**
   * Builds the mask for the first time. The sort actions must be enabled or disabled before
   * initMaske creates the widgets and the menu from menuSet.
   */
  public void createMaske() throws Exception {
	  // Sort actions that only make sense for one media type, switched as a group below.
	  int[] lSortDaisy = {BMenues.mSortSprecher, BMenues.mSortDauer};
	  int[] lSortBraille = {BMenues.mSortSchrift, BMenues.mSortDruckort, BMenues.mSortAnzBand};

	  // Table display is the only darstellung that initMaske accepts. Any other value throws a
	  // RenvotorException there.
	  darstellung = Bst.darstellungTabelle;
	  menuSet = createMenuSet(menuTab, null);

	  // Without a previous search context, the last-search entry id stays 0.
	  if (Bst.letzterSC != null) {
		  zeigeErweiterteSucheZuletzt = BMenues.mErweiterteSucheZuletzt; 
	  }
	  // Online searches disable all type-specific sort actions. Offline, Daisy enables only the
	  // Daisy sorts, Braille only the Braille sorts and films none. aktWerk is read from sc only
	  // offline.
	  if (cTx.istOnlineSuche()) {
		  setActionsEnabled(lSortDaisy, false);
		  setActionsEnabled(lSortBraille, false);
	  }
	  else {
		  // Any other type number leaves both sort groups as createMenuSet set them.
		  switch (cTx.getAktTypWerkNr()) {
		  case Bst.typWerkNrDaisy:
			  setActionsEnabled(lSortDaisy, true);
			  setActionsEnabled(lSortBraille, false);
			  break;
		  case Bst.typWerkNrBraille:
			  setActionsEnabled(lSortDaisy, false);
			  setActionsEnabled(lSortBraille, true);
			  break;
		  case Bst.typWerkNrFilm:
			  setActionsEnabled(lSortDaisy, false);
			  setActionsEnabled(lSortBraille, false);
			  break;
		  default:
		  }

		  aktWerk = sc.getAktTreffer();
	  }

	  // An empty string leaves the status line blank on the first build.
	  initMaske("");

  }
  /**
   * Rebuilds the mask with a new modus and status message. The old styled detail widget is
   * disposed first, because createBild50Tabelle creates a fresh one on each build.
   */
  protected void initMaskeUpdate(int pModus, String pMsg) throws Exception {
	  if (detailStyledText != null) {
		  detailStyledText.dispose();
	  }

	  cTx.shellToAltShell();

	  modus = pModus;

	  // Only offline modus-0 rebuilds read the current work again. This keeps aktWerk in step with
	  // the hit number that paging or sorting just changed.
	  if ((modus == 0) && ! cTx.istOnlineSuche()) {
		  aktWerk = sc.getAktTreffer();
	  }

	  initMaske(pMsg);
  }

  /**
   * Lays out the mask in a FormLayout. Modus 0 builds the table part. Modus 1 and 2 build nothing,
   * so lC50 stays null. Any other modus throws a RenvotorException.
   */
  protected void initMaske(Composite pParent, String pMsg) throws Exception {

	  FormLayout lFL = new FormLayout();  
	  pParent.setLayout(lFL);

	  Composite lC50 = null, lC90 = null;

	  switch (modus) {
	  case 0:
		  // The order button is enabled or disabled from the number of stored offline orders
		  // before the table part is built.
		  setBestellungenZeigen();

		  switch (darstellung) {
		  case Bst.darstellungTabelle: lC50 = createBild50Tabelle(pParent);
			  // The table is the focus target, so the setFocus call below puts the cursor into the
			  // hit list.
			  focus = werkTable;
			  createNaviToolBarTabelle();
			  createZumMenuToolBar();
			  break;
		  default: throw new RenvotorException("Darstellung= " + darstellung);
		  }
		  break;
	  case 1: break;
	  case 2: break;
	  default: throw new RenvotorException("Modus: " + modus);
	  }

	  // The status part is built after the table part, but the table is attached to it, so both
	  // must exist before configureLayout runs.
	  lC90 = createBild90Status(pParent);   	  

	  // The last attachment keeps the table part 10 pixels above the status part, and the status
	  // part is pinned to the bottom edge.
	  configureLayout(lC50, new FormAttachment(0,0), new FormAttachment(0,5), new FormAttachment(100,0), new FormAttachment(lC90, -10));

	  configureLayout(lC90, new FormAttachment(0,0), null, new FormAttachment(100,0), new FormAttachment(100,0));

	  statusText.setText(pMsg);

	  setFocus();
	  // The menu bar is created last, after the widgets and their actions exist.
	  createMaskenMenuBar(menuTab);
  }


  /**
   * Builds a header with a status label and a text field that shows the current hit as a 1-based
   * number of the total. For example, hit index 4 of 20 is passed as 5 and 20.
   */
  private Composite createBild15Kopf(Composite pParent, Werk pBuch) throws Exception {

	  Composite lC = new Composite(pParent, SWT.None);
	  Label lTrStatusLabel;

	  FormLayout lFL = new FormLayout();
	  lC.setLayout(lFL);


	  lTrStatusLabel = createLabel(lC, SWT.LEFT, cTx.gS("dStatus"));  
	  configureLayout(lTrStatusLabel, new FormAttachment(0,0), new FormAttachment(0,0), null, null);

	  trStatusText = createText(lC, SWT.BORDER, "", false);
	  configureLayout(trStatusText, new FormAttachment(lTrStatusLabel, 10), new FormAttachment(0,0), new FormAttachment(100,0), null);

	  zeigeTRStatus(pBuch, sc.getAktTrefferNr() + 1, sc.getAnzTreffer(), false);

	  lC.pack();
	  return lC;
  }


  /**
   * Builds three stacked parts: a titled hit table, a detail text group and a row of action
   * buttons. The table rows come from the paged online result or from the offline hit list in sc.
   */
  private Composite createBild50Tabelle(Composite pParent) throws Exception {

	  Composite lC = new Composite(pParent, SWT.None);
	  FormLayout lFL = new FormLayout();
	  lC.setLayout(lFL);
	  
	  ArrayList lTL = null;
	  int lAnzTreffer = 0;
	  String lTitelStr = null;
	  
	  if (cTx.istOnlineSuche()) {
		  // The result class is chosen by media type. For any other type number, lTL stays null.
		  switch (sc.getTypWerkNr()) {
		  case Bst.typWerkNrDaisy: lTL = ((RenvotorResultDaisyXML)sc.result).getTrefferliste();break;
		  case Bst.typWerkNrBraille: lTL = ((RenvotorResultBrailleXML)sc.result).getTrefferliste();break;
		  case Bst.typWerkNrFilm: lTL = ((RenvotorResultFilmXML)sc.result).getTrefferliste();break;
		  }
		  
		  lAnzTreffer = sc.result.getAnzTreffer();
		  // For example, page 2 of 5 with 73 hits gives the title "Seite-Nr 2 von 5 - 73 Treffer".
		  lTitelStr = "Seite-Nr " + sc.result.getAktSeiteNr() + " von " + sc.result.getAnzSeiten() + " - " + lAnzTreffer + " Treffer";
	  }
	  else {
		  lAnzTreffer = sc.getAnzTreffer();
		  lTitelStr = lAnzTreffer + " " + cTx.gS("dTreffer");
		  lTL = sc.getTrefferliste();
	  }	  
	  
	  Group lCTable = new Group(lC, SWT.SHADOW_NONE);
	  lCTable.setText(lTitelStr);
	  
	  if (cTx.getGrosseSchrift()) {
		  lCTable.setFont(Bst.grosserFontLabel);
	  }

	  // The copy is needed because lTitelStr is later reused for "Detail", and the accessibility
	  // listener below must capture a variable that is not reassigned.
	  String lTrefferStr = lTitelStr;
	  FormLayout lFLgTable = new FormLayout();
	  lCTable.setLayout(lFLgTable);

	  Group lCGroup = new Group(lCTable, SWT.SHADOW_NONE);
	  configureLayout(lCGroup, new FormAttachment(0), new FormAttachment(0, 5), new FormAttachment(100), new FormAttachment(100));
	  GridLayout lGLgGroup = new GridLayout(); 
	  lCGroup.setLayout(lGLgGroup);

	  createWerkTabelle(lCGroup, lTL); 
	  // Screen readers announce the hit count title as the name of the table.
	  Accessible lWerkAccessible = werkTable.getAccessible();
	  lWerkAccessible.addAccessibleListener(new AccessibleAdapter() {
		  public void getName(AccessibleEvent e) {
			  super.getName(e);
			  e.result = lTrefferStr;
		  }
	  });

	  // Enter jumps to whichever detail widget was built. PAGE_UP and PAGE_DOWN page by calling
	  // the same methods as the menu entries.
	  werkTable.addKeyListener(new KeyAdapter(){
		  public void keyPressed (KeyEvent e) {
			  try {
				  if (e.character == '\r') {
					  if (cTx.istDetailStyledText()) {
						  detailStyledText.setFocus();
					  }
					  else {
						  detailText.setFocus();
					  }
				  }

				  if (e.keyCode == SWT.PAGE_UP)   {
					  Bst.log(5, "prior");
					  priorSeiteFkt();
				  }
				  if (e.keyCode == SWT.PAGE_DOWN) {
					  Bst.log(5, "next");
					  nextSeiteFkt();
				  }
			  } 
			  catch (Exception kEx) {Bst.abbruch(kEx + "");}
		  }
	  });

	  lCGroup.pack();
	  lCTable.pack();

	  // Restores the selection to sc's current hit number, so after paging or sorting the rebuilt
	  // table shows that row selected.
	  werkTable.setSelection(sc.getAktTrefferNr());

	  // Every selection change stores the first selected row in sc and refreshes the detail text.
	  werkTable.addListener(SWT.Selection, new Listener() {
		  public void handleEvent(Event event) {
			  try {
				  zeigeWerkDetail();
			  }
			  catch (Exception e) {Bst.abbruch("", e);}		     
		  }
	  });

	  // Group Text
	  Group lCText = new Group(lC, SWT.SHADOW_NONE);
	  lTitelStr = "Detail";
	  lCText.setText(lTitelStr);
	  
	  if (cTx.getGrosseSchrift()) {
		  lCText.setFont(Bst.grosserFontLabel);
	  }

	  FormLayout lFLgText = new FormLayout();
	  lCText.setLayout(lFLgText);

	  Group lCTextGroup = new Group(lCText, SWT.SHADOW_NONE);
	  configureLayout(lCTextGroup, new FormAttachment(0), new FormAttachment(0), new FormAttachment(100), new FormAttachment(100));
	  GridLayout lGLgTextGroup = new GridLayout(); 
	  lGLgTextGroup.marginHeight=0;
	  lCTextGroup.setLayout(lGLgTextGroup);
	  
	  // The detail height follows the screen height. Below 768 it uses the minimum. From 768 to
	  // 827 it adds the excess, so a height of 800 gives the minimum plus 32. From 828 upward it
	  // uses the maximum.
	  GridData gridData = new GridData(GridData.FILL_BOTH);
	  int lBildschirmHoehe = cTx.display.getBounds().height;
	  if (lBildschirmHoehe < 768) {
		  gridData.heightHint = Bst.minHoeheDetailText;
	  }
	  else {
		  if (lBildschirmHoehe < 828) {
			  gridData.heightHint = Bst.minHoeheDetailText + (cTx.display.getBounds().height - 768);   // vertikal größer als 768
		  }
		  else {
			  gridData.heightHint = Bst.maxHoeheDetailText;
		  }
	  }
	  gridData.widthHint=Bst.minBreiteDetailText;

	  // Only one of the two detail widgets is created, and cTx.istDetailStyledText chooses which.
	  // The Enter handlers and zeigeWerkDetail use the same test to pick the widget.
	  if (cTx.istDetailStyledText()) {
		  detailStyledText = createStyledText(lCTextGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP, "", false);
		  detailStyledText.setLayoutData(gridData);
		  detailStyledText.addKeyListener(new KeyAdapter(){
			  public void keyPressed (KeyEvent e) {
				  try {
					  if (e.character == '\r') {
						  werkTable.setFocus();
					  }
				  } 
				  catch (Exception kEx) {Bst.abbruch(kEx + "");}
			  }
		  });
	  }
	  else {
		  detailText = createText(lCTextGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP, "", false);
		  detailText.setLayoutData(gridData);        
		  detailText.addKeyListener(new KeyAdapter(){
			  public void keyPressed (KeyEvent e) {
				  try {
					  if (e.character == '\r') {
						  werkTable.setFocus();
					  }
				  } 
				  catch (Exception kEx) {Bst.abbruch(kEx + "");}
			  }
		  });
	  }

	  // The detail text is filled before the group is packed, so the pack uses the filled widget.
	  zeigeWerkDetail();

	  lCText.pack();

	  // Buttons
	  Composite lCButtons = new Composite(lC, SWT.None);
	  RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
	  lCButtons.setLayout(lRl);

	  
	  // Online searches get no buttons at all. Ordering and samples here work only on the offline
	  // hit list.
	  if (! cTx.istOnlineSuche()) {
		  createActionButton(lCButtons, BMenues.mAuswahlWerkBestellen);
		  // Daisy always gets the probe buttons, while films get them only for the library
		  // "dzb". probeStopButton is assigned only in these branches.
		  switch (cTx.getAktTypWerkNr()) {
		  case Bst.typWerkNrDaisy: 
			  if (cTx.istMitDownload()) {
				  createActionButton(lCButtons, BMenues.mBestellungFuerDaisyOnline);  // Download
			  }
			  createActionButton(lCButtons, BMenues.mHoerprobe);
			  probeStopButton = createActionButton(lCButtons, BMenues.mHoerprobeStop);
			  break;
		  case Bst.typWerkNrFilm: 
			  if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
				  if (cTx.istMitDownload()) {
					  createActionButton(lCButtons, BMenues.mBestellungFuerDaisyOnline);  // Download
					  
				  }
				  createActionButton(lCButtons, BMenues.mHoerprobe);
				  probeStopButton = createActionButton(lCButtons, BMenues.mHoerprobeStop);

			  }
			  break;
		  }   // end switch
		  
		  createActionButton(lCButtons, BMenues.mAlleWerkeBestellen);
		  famTitelBestellen = createActionButton(lCButtons, BMenues.mAlleFamWerkeBestellen);
		  
		  // The extended search and the last-search button appear for "dzb" or for any type but film.
		  if ("dzb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName()) || (Bst.cTx.getAktTypWerkNr() != Bst.typWerkNrFilm)) {
			  createActionButton(lCButtons, BMenues.mErweiterteSuche);
			  createActionButton(lCButtons, zeigeErweiterteSucheZuletzt);
		  }

		  bestellungenZeigen = createActionButton(lCButtons, BMenues.mBestellungenZeigen);
	  }
	  
	  // Table above detail, detail above buttons, and buttons at the bottom of lC, each with a
	  // 10-pixel gap.
	  configureLayout(lCTable, new FormAttachment(0,0), new FormAttachment(0,10), new FormAttachment(100,0), new FormAttachment(lCText, -10));
	  configureLayout(lCText, new FormAttachment(0,0), null, new FormAttachment(100,0), new FormAttachment(lCButtons, -10));
	  configureLayout(lCButtons, new FormAttachment(0,0), null, null, new FormAttachment(100,0));


	  lC.pack();
	  return lC;
  }



  /**
   * Orders the selected hits of the offline list. Online searches only get a message. With several
   * rows selected, one overall confirmation is asked here, while a single row is confirmed inside
   * bestelleWerke.
   */
  public void werkBestellenFkt() {
	  try {
		  int[] lSel = null;
		  if (cTx.istOnlineSuche()) {
			  meldung("noch nicht");
			  return;
		  }
		  lSel = getSelectedTreffer();

		  // With no selection, lSel is empty, and bestelleWerke still commits and reports 0
		  // ordered works.
		  if (cTx.getZeigeAlleMeldungen() && lSel.length > 1) {
			  Object[] lArgs = { new Integer(lSel.length) };
			  String lMsg = MessageFormat.format(cTx.gS("ySollAuswahlWerkBestellt"), lArgs);  
			  int ret = frage(lMsg, cTx.gS("dBestellung"));
			  if (ret != SWT.YES) return;
		  }

		  bestelleWerke(sc.getTrefferliste(), lSel);
		  werkTable.setFocus();

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Same flow as werkBestellenFkt, but the selected works are ordered for Daisy Online download
   * through bestelleWerkeFuerDaisyOnline.
   */
  public void werkFuerDaisyOnlineBestellenFkt() {
	  try {
		  int[] lSel = null;
		  if (cTx.istOnlineSuche()) {
			  meldung("noch nicht");
			  return;
		  }
		  lSel = getSelectedTreffer();

		  if (cTx.getZeigeAlleMeldungen() && lSel.length > 1) {
			  Object[] lArgs = { new Integer(lSel.length) };
			  String lMsg = MessageFormat.format(cTx.gS("ySollAuswahlWerkFuerDaisyOnlineBestellt"), lArgs);  
			  int ret = frage(lMsg, cTx.gS("dBestellung"));
			  if (ret != SWT.YES) return;
		  }

		  bestelleWerkeFuerDaisyOnline(sc.getTrefferliste(), lSel);
		  werkTable.setFocus();

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Orders every hit by building the index list 0 to n-1. For example, 3 hits give {0, 1, 2}. The
   * confirmation shows the total count.
   */
  public void alleWerkeBestellenFkt() {
	  try {
		  if (cTx.getZeigeAlleMeldungen()) {
			  Object[] lArgs = { new Integer(sc.getAnzTreffer()) };
			  String lMsg = MessageFormat.format(cTx.gS("ySollAllBuchBestellt"), lArgs);  
			  int ret = frage(lMsg, cTx.gS("dBestellung"));
			  if (ret != SWT.YES) return;
		  }

		  int[] lSel = new int[sc.getAnzTreffer()];
		  for (int i=0; i < lSel.length; i++) {
			  lSel[i] = i;
		  }
		  bestelleWerke(sc.getTrefferliste(), lSel);

		  werkTable.setFocus();

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Orders every title that shares the current work's family number. The indexes point into the
   * family list read from the catalogue, not into the hit list.
   */
  public void alleFamTitelBestellenFkt() {
	  try {
		  ArrayList lFamListe = Werk.leseAlleTitelEinerFamilie(((Werk)aktWerk).getFamNr());
		  if (cTx.getZeigeAlleMeldungen()) {
			  Object[] lArgs = { new Integer(lFamListe.size()) };
			  String lMsg = MessageFormat.format(cTx.gS("ySollAllFamBuchBestellt"), lArgs);  
			  int ret = frage(lMsg, cTx.gS("dBestellung"));
			  if (ret != SWT.YES) return;
		  }

		  int[] lSel = new int[lFamListe.size()];
		  for (int i=0; i < lSel.length; i++) {
			  lSel[i] = i;
		  }
		  bestelleWerke(lFamListe, lSel);

		  // The switch has no break, but the default is empty, so only table display moves the
		  // focus.
		  switch (darstellung) {
		  case Bst.darstellungTabelle: werkTable.setFocus();
		  default:
		  }

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }




  /**
   * Orders the works at the given indexes of pTrefferListe. Each work goes either to the REST
   * service or into the local offline order list, and a count message follows.
   */
  private void bestelleWerke(ArrayList pTrefferListe, int[] pSel) throws Exception {

	  // A user who is logged in but has no profile list for the current media type cannot order.
	  if (cTx.istAngemeldet() && cTx.getAktProfLiNr(cTx.getAktTypWerkNr()) == 0) {
		  meldung("Eine Bestellung ist nicht möglich, Sie müssen sich für " + Bst.typWerkStr[cTx.getAktTypWerkNr()] + " erst anmelden.");
		  return;
	  }

	  int lAnzBestellt = 0;
	  // Once this is true it stays true for the rest of the loop. The connection test and the
	  // offline notice therefore happen at most once per call.
	  boolean lOffline = false;

	  for (int i=0; i < pSel.length; i++) {
		  int lAktNr = pSel[i];
		  Werk lWerk = (Werk)pTrefferListe.get(lAktNr);

		  // Works already ordered are reported by title and are not counted.
		  if (lWerk.istBestellt()) {
			  Object[] lArgs = { lWerk.getTitel() };
			  String lMsg = MessageFormat.format(cTx.gS("yBereitsBestListe"), lArgs);
			  meldung(lMsg);
		  }
		  else {
			  // Works with archive copies need a yes answer. Any other answer skips just that
			  // work.
			  if (lWerk.getAnzArchiv() > 0) {   // bereits im Archiv vorhanden
				  Object[] lArgs = { lWerk.getTitel() };
				  String lMsg = MessageFormat.format(cTx.gS("yBereitsArchiv"), lArgs);  
				  int lRes = frage(lMsg, cTx.gS("dBestellung"));
				  if (lRes != SWT.YES) continue;
			  }

			  if (pSel.length == 1) {  // Rückfrage bei einem einzelnen Buch
				  Object[] lArgs = { new Integer(lWerk.getKatalogNr()), lWerk.getName1(), lWerk.getTitel() };
				  String lMsg = MessageFormat.format(cTx.gS("ySollWerkBestellt"), lArgs);  
				  if (cTx.getZeigeAlleMeldungen()) {
					  int lRes = frage(lMsg, cTx.gS("dBestellung"));
					  if (lRes != SWT.YES) continue;
				  }
			  }
			  if (! lOffline) {
				  if (cTx.istAngemeldet()) {
					  // The connection is tested only when the stored flag says it is not OK. If
					  // the test also fails, every remaining work goes into the offline list.
					  if ((! cTx.istRestVerbindungOK()) && ! cTx.testRestVerbindung()) {
						  if (! lOffline) {
							  String lMsg = "Bestellungen werden in der Offline-Bestellliste gesammelt.\n" +
									  "Nachdem Sie sich angemeldet haben, werden die Bestellungen übertragen.\nSie können die Bestellungen auch per Mail senden";
							  meldung(lMsg);
						  }
						  lOffline = true;
					  }
				  }
				  else {
					  // When not logged in, the offline list is always used.
					  if (! lOffline) {
						  String lMsg = "Bestellungen werden in der Offline-Bestellliste gesammelt.\n" +
								  "Nachdem Sie sich angemeldet haben, werden die Bestellungen übertragen.\nSie können die Bestellungen auch per Mail senden";
						  meldung(lMsg);
					  }

					  lOffline = true;
				  }
			  }

			  // Offline records are not committed here. The commit after the loop saves them.
			  if (lOffline) {
				  OfflineBestellung lBest = new OfflineBestellung(cTx.getAktTypWerkNr());
				  lBest.setKatalogNr(lWerk.getKatalogNr());
				  lBest.setBestDatum(Bst.heute);
				  lBest.setName1(lWerk.getName1());
				  lBest.setTitel(lWerk.getTitel());

				  lBest.speichernDB();
			  }
			  else {
				  // The REST client returns either a result object, which counts as HTTP 200, or
				  // an Integer HTTP status.
				  Object lRet = Bst.restClient.bestelleWerk(cTx.getAktTypWerkNr(), cTx.getAktProfLiNr(cTx.getAktTypWerkNr()), lWerk.getKatalogNr(), false);
				  RenvotorResultBestellungXML lResult = null;
				  RenvotorBestellungXML lBestXML = null;
				  int lStatus = 0;

				  if (lRet instanceof RenvotorResultBestellungXML) {
					  lResult = (RenvotorResultBestellungXML) lRet;
					  lStatus = HttpURLConnection.HTTP_OK;
					  ArrayList lBestListe = lResult.getTrefferliste();
					  lBestXML = (RenvotorBestellungXML)lBestListe.get(0);
				  }
				  else {
					  lStatus = (Integer)lRet;
				  }
				  // A 400 or another error status skips only this work, and it is not counted. A
				  // 408 or 503 returns at once, so the commit and the count message after the loop
				  // are not reached in that call.
				  if (lStatus == HttpURLConnection.HTTP_OK) {
					  ProfilBestellung lBest = new ProfilBestellung(cTx.getAktTypWerkNr(), cTx.getAktProfLiNr(cTx.getAktTypWerkNr()), 
							  lWerk.getKatalogNr(), 0, Bst.getDatumStr(Bst.heute));
					  lBest.setName1(lWerk.getName1());
					  lBest.setTitel(lWerk.getTitel());

					  lBest.speichernDB();
					  // Each successful online order is committed at once, so a later return on a
					  // timeout or missing connection keeps the orders already made.
					  RenvotorDB.commit();
				  }
				  else if (lStatus == HttpURLConnection.HTTP_BAD_REQUEST) {
					  meldung("Fehler bei Bestellung für " + lWerk.getKatalogNr());
					  continue;
				  }
				  else if (lStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
					  cTx.setAngemeldet(false);
					  meldung("Zeitablauf - bitte neu anmelden (login)");
					  return;
				  }
				  else if (lStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
					  meldung("Keine Internetverbindung?");
					  return;
				  }
				  else {
					  meldung("Fehler bei Bestellung für " + lWerk.getKatalogNr());
					  continue;
				  }
			  }   // end else online

			  // Setting the flag makes a second order of this work in the same hit list take the
			  // already-ordered branch.
			  lAnzBestellt++;
			  lWerk.setBestellt(true);
		  }

	  }
	  // Commits the offline records, then updates the order button, because the number of offline
	  // orders may have changed.
	  RenvotorDB.commit();
	  setBestellungenZeigen();
	  Object[] lArgs = { new Integer(lAnzBestellt) };
	  String lMsg = MessageFormat.format(cTx.gS("yBuecherBestellt"), lArgs);

	  meldung(lMsg);
	  cTx.log(5, lMsg);
  }


  /**
   * Orders works for Daisy Online download. There is no offline fallback. A logged-in user without
   * a working connection is refused before the loop. A user who is not logged in skips that check
   * and goes straight to the REST calls.
   */
  private void bestelleWerkeFuerDaisyOnline(ArrayList pTrefferListe, int[] pSel) throws Exception {

	  if (cTx.istAngemeldet() && cTx.getAktProfLiNr(cTx.getAktTypWerkNr()) == 0) {
		  meldung("Eine Bestellung ist nicht möglich, Sie müssen sich für " + Bst.typWerkStr[cTx.getAktTypWerkNr()] + " erst anmelden.");
		  return;
	  }

	  // testRestVerbindung is tried only when the stored connection flag is not OK.
	  if (cTx.istAngemeldet() && ! cTx.istRestVerbindungOK()) {   // hier ist eine online-Verbindung auf jeden Fall erforderlich
		  if (! cTx.testRestVerbindung()) {
			  String lMsg = "Bestellungen für Daisy-Online können nur online vorgenommen werden." +
					  "\nBitte stellen Sie eine Verbindung zur Bücherei her und bestellen Sie erneut.";
			  meldung(lMsg);
			  return;
		  }
	  }


	  int lAnzBestellt = 0;

	  for (int i=0; i < pSel.length; i++) {
		  int lAktNr = pSel[i];
		  Werk lWerk = (Werk)pTrefferListe.get(lAktNr);

		  if (lWerk.istBestellt()) {
			  Object[] lArgs = { lWerk.getTitel() };
			  String lMsg = MessageFormat.format(cTx.gS("yBereitsBestListe"), lArgs);
			  meldung(lMsg);
		  }
		  else {
			  if (lWerk.getAnzArchiv() > 0) {   // bereits im Archiv vorhanden
				  Object[] lArgs = { lWerk.getTitel() };
				  String lMsg = MessageFormat.format(cTx.gS("yBereitsArchiv"), lArgs);  
				  int lRes = frage(lMsg, cTx.gS("dBestellung"));
				  if (lRes != SWT.YES) continue;
			  }

			  if (pSel.length == 1) {  // Rückfrage bei einem einzelnen Buch
				  Object[] lArgs = { new Integer(lWerk.getKatalogNr()), lWerk.getName1(), lWerk.getTitel() };
				  String lMsg = MessageFormat.format(cTx.gS("ySollWerkFuerDaisyOnlineBestellt"), lArgs);  
				  if (cTx.getZeigeAlleMeldungen()) {
					  int lRes = frage(lMsg, cTx.gS("dBestellung"));
					  if (lRes != SWT.YES) continue;
				  }
			  }

			  // The download profile list is used for both the REST call and the local record,
			  // independent of the user's current profile list.
			  Object lRet = Bst.restClient.bestelleWerk(cTx.getAktTypWerkNr(), Bst.downloadProfLiNr, lWerk.getKatalogNr(), false);
			  RenvotorResultBestellungXML lResult = null;
			  RenvotorBestellungXML lBestXML = null;
			  int lStatus = 0;

			  if (lRet instanceof RenvotorResultBestellungXML) {
				  lResult = (RenvotorResultBestellungXML) lRet;
				  lStatus = HttpURLConnection.HTTP_OK;
				  ArrayList lBestListe = lResult.getTrefferliste();
				  lBestXML = (RenvotorBestellungXML)lBestListe.get(0);
			  }
			  else {
				  lStatus = (Integer)lRet;
			  }
			  if (lStatus == HttpURLConnection.HTTP_OK) {
				  ProfilBestellung lBest = new ProfilBestellung(cTx.getAktTypWerkNr(), Bst.downloadProfLiNr, 
						  lWerk.getKatalogNr(), 0, Bst.getDatumStr(Bst.heute));
				  lBest.setName1(lWerk.getName1());
				  lBest.setTitel(lWerk.getTitel());
				  // The family number and position come from the first entry of the REST reply.
				  // That entry is only read on the HTTP 200 path, which is the only path that
				  // reaches this line.
				  lBest.setFamNr((int)lBestXML.getFamNr());
				  lBest.setFamFolgeNr(lBestXML.getFamFolgeNr());
				  lBest.speichernDB();
				  // The work is marked ordered before the commit. The count is raised only after
				  // the status chain, which lets only HTTP 200 through.
				  lWerk.setBestellt(true);
				  RenvotorDB.commit();
			  }
			  else if (lStatus == HttpURLConnection.HTTP_BAD_REQUEST) {
				  meldung("Fehler bei Bestellung für " + lWerk.getKatalogNr());
				  continue;
			  }
			  else if (lStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
				  cTx.setAngemeldet(false);
				  meldung("Zeitablauf - bitte neu anmelden (login)");
				  return;
			  }
			  else if (lStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
				  meldung("Keine Internetverbindung?");
				  return;
			  }
			  else {
				  meldung("Fehler bei Bestellung für " + lWerk.getKatalogNr());
				  continue;
			  }
			  lAnzBestellt++;
		  }

	  }

	  RenvotorDB.commit();
	  // The profile list is marked for refresh only when at least one order succeeded.
	  if (lAnzBestellt > 0) {
		  cTx.setProfLiAktualisieren(true);
	  }

	  Object[] lArgs = { new Integer(lAnzBestellt) };
	  String lMsg = MessageFormat.format(cTx.gS("yBuecherBestellt"), lArgs);

	  meldung(lMsg);
	  cTx.log(5, lMsg);
  }





  /**
   * Switches to the order overview mask.
   */
  public void bestellungenZeigenFkt() {
	  try {
		  cTx.zeigeNeuesBild(Bst.bestellungenMaske);
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Stores the first selected row as the current hit. Offline, it also reads that work, enables
   * the family order button when the work has a family number, and fills the detail widget with
   * the type-specific text.
   */
  public void zeigeWerkDetail() throws Exception {

	  setAktTreffer();
	  if (! cTx.istOnlineSuche()) {
		  aktWerk = sc.getAktTreffer();
		  
		  Werk lWerk = (Werk)aktWerk;
		  // A family number of 0 disables family ordering for this work.
		  if (lWerk.getFamNr() == 0) {
			  setButtonEnabled(BMenues.mAlleFamWerkeBestellen, famTitelBestellen, false);
		  }
		  else {
			  setButtonEnabled(BMenues.mAlleFamWerkeBestellen, famTitelBestellen, true);
		  }

		  StringBuffer lsb= null;

		  // Any other type number leaves lsb null.
		  switch (cTx.getAktTypWerkNr()) {
		  case Bst.typWerkNrDaisy:  lsb = lWerk.getDetailDaisy(cTx.getAktLib().getLibKurzName());break;
		  case Bst.typWerkNrBraille: lsb = lWerk.getDetailBraille(); break;
		  case Bst.typWerkNrFilm: lsb = lWerk.getDetailFilm();break;
		  }

		  if (cTx.istDetailStyledText()) {
			  detailStyledText.setText(lsb.toString());
		  }
		  else {
			  detailText.setText(lsb.toString());
		  }
	  }
  }
  

  /**
   * The first selected row becomes the current hit, or 0 when nothing is selected. For example, a
   * selection of {4, 7} stores 4.
   */
  private void setAktTreffer() throws Exception {
	  int i = 0;
	  int[] lSel = getSelectedTreffer();
	  if (lSel.length != 0) {
		  i = lSel[0];
	  }
	  sc.setAktTrefferNr(i);
  }

  /**
   * Starts a fresh extended search context for the current media type and shows the search mask.
   */
  public void erweiterteSucheFkt() {
	  try {
		  Bst.aktSC = new SuchContext(cTx.getAktTypWerkNr(), SuchContext.suchtypErweitert);
		  cTx.zeigeNeuesBild(Bst.suchMaske);
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }

  /**
   * Reopens the search mask with the previous context. It relies on the button existing only when
   * Bst.letzterSC was set.
   */
  public void erweiterteSucheZuletztFkt() {
	  try {
		  Bst.aktSC = Bst.letzterSC;
		  cTx.zeigeNeuesBild(Bst.suchMaske);
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }
  
  private int[] getSelectedTreffer() throws Exception {
	  return werkTable.getSelectionIndices();
  }



  public void speichernFkt() {
  }


  /**
   * Rebuilds the table view in modus 0 with a blank status line.
   */
  public void abbrechenFkt() {
	  try {
		  initMaskeUpdate(0, "");
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }



  /**
   * Online, it fetches page 1 unless that page is already shown. Offline, it selects hit 0. Both
   * paths then rebuild the mask.
   */
  public void firstSeiteFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  if (sc.result.getAktSeiteNr() == 1) {
				  meldung("REST: Die 1. Seite wird angezeigt");
				  return;
			  }

			  sc.result.setAktSeiteNr(1);
			  // sucheBlaettern reads the page number just set on sc.result and returns the new
			  // result, which replaces it.
			  sc.result = Bst.restClient.sucheBlaettern(sc);
		  }
		  else {
			  sc.setAktTrefferNr(0);
		  }
		  initMaskeUpdate(0, "");

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Online, it steps back one page. Offline, it moves the current hit back by 15 rows and clamps
   * at 0. From hit 20 it goes to 5, from hit 10 the step shrinks to -10 and gives 0, and from hit
   * 0 the result of -15 shows a message instead.
   */
  public void priorSeiteFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  if (sc.result.getAktSeiteNr() == 1) {
				  meldung("REST: Keine vorherige Seite");
				  return;
			  }

			  sc.result.setAktSeiteNr(sc.result.getAktSeiteNr() - 1);
			  sc.result = Bst.restClient.sucheBlaettern(sc);
		  }
		  else {
			  int lAnzWeiter = -15;


			  if (sc.getAktTrefferNr() > 0 && ((sc.getAktTrefferNr() + lAnzWeiter) < 0)) {
				  lAnzWeiter = sc.getAktTrefferNr() * -1;
			  }

			  int lPrior = sc.getAktTrefferNr() + lAnzWeiter;


			  if (lPrior < 0) {
				  meldung("Keine vorherige Seite");
				  return;
			  }

			  sc.setAktTrefferNr(lPrior);
		  }

		  initMaskeUpdate(0, "");

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Online, it steps forward one page. Offline, it moves forward 15 rows only if the target row
   * exists. With 30 hits, hit 10 goes to 25, while hit 20 gives 35 and shows the no-more-pages
   * message instead.
   */
  public void nextSeiteFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  if (sc.result.getAktSeiteNr() == sc.result.getAnzSeiten()) {
				  meldung("REST: Keine weitere Seite");
				  return;
			  }

			  sc.result.setAktSeiteNr(sc.result.getAktSeiteNr() + 1);
			  sc.result = Bst.restClient.sucheBlaettern(sc);
		  }
		  else {
			  int lAnzWeiter = 15;

			  int lNext = sc.getAktTrefferNr() + lAnzWeiter;

			  if (lNext >= sc.getAnzTreffer()) {
				  meldung("Keine weitere Seite");
				  return;
			  }

			  sc.setAktTrefferNr(lNext);
		  }

		  initMaskeUpdate(0, "");


	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Online, it fetches the last page unless it is already shown. Offline, it selects the last hit,
   * at index count minus 1.
   */
  public void lastSeiteFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  if (sc.result.getAktSeiteNr() == sc.result.getAnzSeiten()) {
				  meldung("REST: Die letzte Seite wird angezeigt");
				  return;
			  }

			  sc.result.setAktSeiteNr(sc.result.getAnzSeiten());
			  sc.result = Bst.restClient.sucheBlaettern(sc);
		  }
		  else {
			  sc.setAktTrefferNr(sc.getAnzTreffer() - 1);
		  }
		  initMaskeUpdate(0, "");

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Returns to the main menu mask.
   */
  public void zurueckFkt() {
	  try {
		  cTx.zeigeNeuesBild(Bst.bMenuBildMaske);

	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Shows the help page for this mask.
   */
  public void zeigeHilfe() {
	  try {
		  cTx.zeigeInfoBild("treffer.html");
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * The order overview button is enabled exactly when the offline order list is not empty.
   * setButtonEnabled gets both the menu id and the button field.
   */
  private void setBestellungenZeigen() throws Exception {
	  if (OfflineBestellung.getAnzOfflineBestellungen() != 0) {
		  setButtonEnabled(BMenues.mBestellungenZeigen, bestellungenZeigen, true);
	  }
	  else {
		  setButtonEnabled(BMenues.mBestellungenZeigen, bestellungenZeigen, false);
	  }

  }

  /**
   * The sort methods below share one pattern. They refuse online searches, store the selected row
   * number, sort sc's hit list by one key and rebuild the mask. The rebuilt table then selects
   * that same row number in the sorted list.
   */
  public void sortNameTitelFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortNameTitel);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }
 
  /**
   * Sorts the offline hits by title.
   */
  public void sortTitelFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortTitel);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts the offline hits by classification.
   */
  public void sortSystematikFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortSystematik);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts the offline hits by catalogue number.
   */
  public void sortKatalogNrFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortKatalogNr);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }


  /**
   * Sorts by narrator. This is a Daisy-only action, enabled in createMaske only for offline Daisy
   * searches.
   */
  public void sortSprecherFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortSprecher);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts by duration. This is also a Daisy-only action.
   */
  public void sortDauerFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortDauer);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts by script. This Braille action is enabled only for offline Braille searches.
   */
  public void sortSchriftFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortSchrift);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts by place of printing. This is a Braille-only action.
   */
  public void sortDruckortFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortDruckort);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }

  /**
   * Sorts by number of volumes. This is a Braille-only action.
   */
  public void sortAnzBandFkt() {
	  try {
		  if (cTx.istOnlineSuche()) {
			  meldung("Kein Sort bei Onlinesuche!");
			  return;
		  }

		  setAktTreffer();
		  sc.sortTrefferListe(Werk.sortAnzBand);
		  initMaskeUpdate(0, "");
	  }
	  catch (Exception e) {Bst.abbruch("", e);}
  }


  /**
   * Plays an audio sample of the first selected work. Only one sample may run at a time, and a
   * missing selection is reported instead of defaulting to row 0.
   */
  public void daisyHoerprobeFkt() {
	  try {
		  if (cTx.istProbeAktiv()) {
			  meldung("Bitte beenden Sie zunächst die laufende Hörprobe.");
			  return;
		  }
		  
		  int[] lSel = getSelectedTreffer();
		  if (lSel.length == 0) {
			  meldung("Kein Werk ausgewählt.");
			  return;
		  }
		  
		  final int lAktNr = lSel[0];
		  Werk lWerk = (Werk)sc.getTrefferliste().get(lAktNr);
		  // The catalogue number is copied into a final local so the background Runnable can use
		  // it.
		  final int lKatalogNr = lWerk.getKatalogNr();

		  Bst.log(3, "Hörprobe K-Nr: " + lKatalogNr);
		  
		  // The probe runs on its own thread so the UI is not blocked. The active flag, set before
		  // that thread starts, makes a second start report the running probe.
		  cTx.setProbeAktiv(true);
		  Runnable lLongJob = new Runnable() {
			  public void run() {
				  try {
					  cTx.log(3, "Start Hörprobe: ");
					  
					  InputStream lStream = Bst.restClient.getDaisyProbe(cTx.getAktTypWerkNr(), lKatalogNr);
					  // A null stream plays nothing, and the active flag is still cleared.
					  if (lStream != null) {
						  cTx.playProbe(lStream);
					  }
					  // The flag is cleared only after playProbe returns. If an exception is
					  // thrown first, control passes to Bst.abbruch instead.
					  cTx.setProbeAktiv(false);
				  }
				  catch (Exception e2) {Bst.abbruch("", e2);}
			  }
		  };
		  Thread lThread = new Thread(lLongJob);
		  lThread.start();

		  // Focus moves to the stop button so that the next key press can end the sample.
		  probeStopButton.setFocus();
		  
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }


  /**
   * Asks cTx to stop the sample, reports only when stopProbe returns true, and puts focus back on
   * the table.
   */
  public void daisyHoerprobeStopFkt() {
	  try {
		  if (cTx.stopProbe()) {
			  meldung("Die Hörprobe wurde beendet.");
		  }
		  werkTable.setFocus();
		  
	  } catch (Throwable t) {Bst.abbruch("", t);}
  }



  /**
   * Falls back to the status text when no target was chosen. It then clears focus, so each build
   * has to set its own target again.
   */
  private void setFocus() throws Exception {
	  if (focus == null) {
		  focus = statusText;
	  }
	  
	  focus.setFocus();
	  focus = null;
  }
  
  
  /**
   * Posts forceFocus on the chosen target through SwingUtilities.invokeLater. Unlike setFocus, it
   * leaves the focus field set.
   */
  private void setFocusNeu() throws Exception {
	  if (focus == null) {
		  focus = statusText;
	  }
	  
	  SwingUtilities.invokeLater(new Runnable() {
	       public void run() {
	            focus.forceFocus();
	        }
	    });
  }

}
