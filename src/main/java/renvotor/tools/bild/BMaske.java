/*
 * Base for screens that are built into the one main window. initMaske(String) clears that window,
 * lets the subclass fill a fresh composite through the abstract initMaske(Composite, String), and
 * registers the mask so ESC and F1 reach it. Action numbers from a menu table become buttons, tool
 * items and menu-bar items, and every selection runs fuehreAus, which invokes the public
 * no-argument method named by the entry on the concrete subclass by reflection. menuSet holds an
 * enabled flag per number and aktionsWidgets the widgets made for it, so setEnabled updates flag
 * and widgets together. Widgets copy the flag when they are created, so menuSet must hold the
 * wanted state before the widgets are built.
 */
package renvotor.tools.bild;

import renvotor.Bst;
import renvotor.RenvotorContext;
import renvotor.tools.BMenues;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Basis aller Masken: baut die Maske in das Hauptfenster (cTx.aktShell), erzeugt Knöpfe,
 * Werkzeug- und Menüeinträge aus den Menü-Nummern (BMenues) und ruft bei Auswahl deren Funktion
 * (getFktName()) an der Maske auf. menuSet hält je Maske, welche Aktionen möglich sind.
 */
public abstract class BMaske {

  /**
   * Copied from Bst.cTx when the mask is constructed; all building and message methods here use
   * this reference.
   */
  protected RenvotorContext cTx = Bst.cTx;
  protected Control focus;
  /**
   * Keys are Integer action numbers and values Boolean flags; a number that has no key counts as
   * enabled.
   */
  protected HashMap menuSet = new HashMap();
  protected int modus = 0;
  protected boolean bildAendern = true;
  protected Text statusText;
  protected StyledText styledStatusText;

  private String titel;
  private Composite maskenComposite;
  // Menü-Nr -> die dafür erzeugten Knöpfe und Einträge:
  private final HashMap aktionsWidgets = new HashMap();

  public BMaske() throws Exception {
  }

  public BMaske(String pTitel) throws Exception {

    titel = pTitel;
  }

  /**
   * Baut die Maske in das Hauptfenster, ohne es zu öffnen.
   */
  protected void initMaske(String pMsg) throws Exception {

    // closeShell(false) disposes the previous mask, tool bars and menu bar but keeps the window
    // itself, which every mask reuses.
    DShell lShell = cTx.aktShell;
    lShell.closeShell(false);
    lShell.setText(titel);
    maskenComposite = lShell.createMaskenComposite();
    // The mask is registered before the subclass builds, so the key filter of DShell forwards ESC
    // and F1 to this mask from the start.
    lShell.setTopMaske(this);
    initMaske(maskenComposite, pMsg);
    lShell.setMaximized(cTx.getMaximiert());
    // The nested layout sizes all controls the subclass added, which is needed because the reused
    // window's previous children were just disposed.
    lShell.getShell().layout(true, true);
  }

  protected abstract void initMaske(Composite pParent, String pMsg) throws Exception;

  protected abstract void initMaskeUpdate(int pModus, String pMsg) throws Exception;

  public Composite getMaskenComposite() {

    return maskenComposite;
  }

  /**
   * Schließt das Hauptfenster; damit endet die Ereignisschleife in RenvotorMain.
   */
  public void endeShell() throws Exception {

    cTx.aktShell.closeShell(true);
  }

  public void zurueckFkt() {

    try {
      cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    } catch (Throwable t) {
      // Any error here, even one that is not an Exception, is passed to Bst.abbruch with an empty
      // context text, because this method is also called from the key filter.
      Bst.abbruch("", t);
    }
  }

  public void zeigeHilfe() {

    cTx.zeigeInfoBild("Inhalt.htm");
  }

  // ---------------- Aktionen ----------------

  /**
   * Alle Nummern (außer -1) der vier Zeilen, jede zunächst möglich.
   */
  protected HashMap createMenuSet(int[][] pMenuTab, Object pExtra) {

    HashMap lSet = new HashMap();
    for (int i = 0; i < pMenuTab.length; i++) {
      for (int j = 0; j < pMenuTab[i].length; j++) {
        // Negative numbers such as the -1 separator are skipped and repeated numbers collapse into
        // one key; for example {{3,-1,5},{5}} gives {3=true, 5=true}.
        if (pMenuTab[i][j] >= 0) {
          lSet.put(Integer.valueOf(pMenuTab[i][j]), Boolean.TRUE);
        }
      }
    }
    return lSet;
  }

  private boolean istEnabled(int pNr) {

    Boolean lEnabled = (Boolean) menuSet.get(Integer.valueOf(pNr));
    // A missing entry counts as enabled, so a widget for a number outside menuSet starts enabled.
    return lEnabled == null || lEnabled.booleanValue();
  }

  private void merkeWidget(int pNr, Widget pWidget) {

    // One number keeps a list because the same action can appear as a button, a tool item and a
    // menu item at once.
    ArrayList lListe = (ArrayList) aktionsWidgets.get(Integer.valueOf(pNr));
    if (lListe == null) {
      lListe = new ArrayList();
      aktionsWidgets.put(Integer.valueOf(pNr), lListe);
    }
    lListe.add(pWidget);
  }

  private void setEnabled(int pNr, boolean pEnabled) {

    // The flag is stored first, so widgets created later for this number start in the new state as
    // well.
    menuSet.put(Integer.valueOf(pNr), Boolean.valueOf(pEnabled));
    ArrayList lListe = (ArrayList) aktionsWidgets.get(Integer.valueOf(pNr));
    for (int i = 0; lListe != null && i < lListe.size(); i++) {
      Widget lW = (Widget) lListe.get(i);
      // Widgets of a disposed mask can still be in the list; they are skipped because SWT throws
      // when a disposed widget is changed.
      if (lW.isDisposed()) {
        continue;
      }
      // Control, MenuItem and ToolItem have no shared setEnabled, hence three casts; other widget
      // types are left unchanged.
      if (lW instanceof Control) {
        ((Control) lW).setEnabled(pEnabled);
      } else if (lW instanceof MenuItem) {
        ((MenuItem) lW).setEnabled(pEnabled);
      } else if (lW instanceof ToolItem) {
        ((ToolItem) lW).setEnabled(pEnabled);
      }
    }
  }

  public void setActionsEnabled(int[] pNrn, boolean pEnabled) {

    for (int i = 0; i < pNrn.length; i++) {
      setEnabled(pNrn[i], pEnabled);
    }
  }

  public void setButtonEnabled(int pNr, Button pButton, boolean pEnabled) {

    // Only the given button changes, unlike setEnabled; other widgets registered for this number
    // keep their current state.
    menuSet.put(Integer.valueOf(pNr), Boolean.valueOf(pEnabled));
    if (pButton != null && !pButton.isDisposed()) {
      pButton.setEnabled(pEnabled);
    }
  }

  /**
   * Ruft die Funktion des Menüeintrags an dieser Maske auf (per Name).
   */
  private void fuehreAus(BMenues pMenu) {

    // The flag is checked again at call time, so an action switched off in menuSet does nothing
    // even if one of its widgets still looks enabled.
    if (!istEnabled(pMenu.getMenuNr())) {
      return;
    }
    String lFkt = pMenu.getFktName();
    try {
      // getMethod finds only public methods without parameters, inherited ones included, so each
      // named function must be public and take no arguments.
      getClass().getMethod(lFkt).invoke(this);
    } catch (NoSuchMethodException e) {
      try {
        // A missing method is logged at level 3 and reported to the user; if that report itself
        // fails, the program aborts via Bst.abbruch.
        Bst.log(3, "Funktion fehlt: " + lFkt);
        meldung("Funktion nicht vorhanden: " + lFkt);
      } catch (Exception ex) {
        Bst.abbruch(lFkt, ex);
      }
    } catch (InvocationTargetException e) {
      // The wrapper is unwrapped, so Bst.abbruch receives the exception thrown inside the action
      // method.
      Bst.abbruch(lFkt, e.getCause());
    } catch (Exception e) {
      Bst.abbruch(lFkt, e);
    }
  }

  private Listener aktion(final BMenues pMenu) {

    return new Listener() {
      public void handleEvent(Event e) {
        fuehreAus(pMenu);
      }
    };
  }

  /**
   * Knopf für die Menü-Nr, oder null, wenn es keinen solchen Eintrag gibt.
   */
  protected Button createActionButton(Composite pParent, int pNr) throws Exception {

    BMenues lMenu = BMenues.getMenu(pNr);
    if (lMenu == null) {
      return null;
    }
    Button lButton = new Button(pParent, SWT.PUSH);
    lButton.setText(lMenu.getMenuText());
    if (cTx.getGrosseSchrift()) {
      lButton.setFont(Bst.grosserFontButton);
    }
    if (cTx.getFarbenVerwendet() && lMenu.getFarbe() != null) {
      lButton.setBackground(lMenu.getFarbe());
    }
    Image lImage = cTx.getIcon(lMenu);
    if (lImage != null) {
      lButton.setImage(lImage);
    }
    lButton.setEnabled(istEnabled(pNr));
    lButton.addListener(SWT.Selection, aktion(lMenu));
    // The button for mOkEnter becomes the shell's default button, so Enter triggers it;
    // DShell.closeShell clears it again.
    if (pNr == BMenues.mOkEnter) {
      pParent.getShell().setDefaultButton(lButton);
    }
    merkeWidget(pNr, lButton);
    return lButton;
  }

  protected ToolItem createToolItem(ToolBar pToolBar, int pNr) throws Exception {

    BMenues lMenu = BMenues.getMenu(pNr);
    ToolItem lItem = new ToolItem(pToolBar, SWT.PUSH);
    // The '&' markers are removed, so a text such as &Neu becomes Neu; it is always the tooltip
    // and the label only when there is no icon.
    String lText = lMenu.getMenuText().replace("&", "");
    Image lImage = cTx.getIcon(lMenu);
    if (lImage != null) {
      lItem.setImage(lImage);
    } else {
      lItem.setText(lText);
    }
    lItem.setToolTipText(lText);
    lItem.setEnabled(istEnabled(pNr));
    lItem.addListener(SWT.Selection, aktion(lMenu));
    merkeWidget(pNr, lItem);
    return lItem;
  }

  /**
   * Menüleiste aus den Zeilen 0 bis 2 der Menü-Tabelle, je Eintrag unter dem Menü seiner Gruppe
   * (Datei, Werk, ...); -1 trennt.
   */
  protected void createMaskenMenuBar(int[][] pMenuTab) throws Exception {

    Shell lShell = cTx.aktShell.getShell();
    // The previous menu bar is detached and disposed first, so its items and listeners do not stay
    // on the shell.
    Menu lAlt = lShell.getMenuBar();
    if (lAlt != null) {
      lShell.setMenuBar(null);
      lAlt.dispose();
    }
    Menu lBar = new Menu(lShell, SWT.BAR);
    LinkedHashMap lGruppen = new LinkedHashMap();
    // Records a -1 seen before the next entry; a separator is added only if that entry's submenu
    // already has items, so no submenu starts with one and several -1 in a row give a single
    // separator.
    boolean lTrenner = false;
    // Only rows 0 to 2 feed the menu bar; rows from index 3 on are ignored here, although
    // createMenuSet includes them.
    for (int z = 0; z < 3 && z < pMenuTab.length; z++) {
      for (int j = 0; j < pMenuTab[z].length; j++) {
        int lNr = pMenuTab[z][j];
        if (lNr == BMenues.mToolbarTrenner) {
          lTrenner = true;
          continue;
        }
        final BMenues lMenu = BMenues.getMenu(lNr);
        if (lMenu == null) {
          continue;
        }
        // Entries are grouped under their parent entry; the LinkedHashMap keeps groups in order of
        // first appearance, which gives the left-to-right order of the menus.
        BMenues lGruppe = (BMenues) lMenu.getParent();
        Menu lSub = (Menu) lGruppen.get(lGruppe);
        if (lSub == null) {
          MenuItem lCascade = new MenuItem(lBar, SWT.CASCADE);
          lCascade.setText(lGruppe.getMenuText());
          lSub = new Menu(lShell, SWT.DROP_DOWN);
          lCascade.setMenu(lSub);
          lGruppen.put(lGruppe, lSub);
        }
        if (lTrenner && lSub.getItemCount() > 0) {
          new MenuItem(lSub, SWT.SEPARATOR);
        }
        lTrenner = false;
        final MenuItem lItem = new MenuItem(lSub, lMenu.isCheckButton() ? SWT.CHECK : SWT.PUSH);
        lItem.setText(lMenu.getMenuText());
        // The entry's own key wins; otherwise Alt is combined with the low 16 bits of its alt key,
        // so an alt key of 'D' gives SWT.ALT | 'D'.
        if (lMenu.getTaste() != 0) {
          lItem.setAccelerator(lMenu.getTaste());
        } else if (lMenu.getAltKey() != 0) {
          lItem.setAccelerator(SWT.ALT | (lMenu.getAltKey() & 0xFFFF));
        }
        if (lMenu.isCheckButton()) {
          // Check items show the setting's current value when the bar is built.
          lItem.setSelection(getEinstellung(lNr));
        }
        lItem.setEnabled(istEnabled(lNr));
        lItem.addListener(SWT.Selection, new Listener() {
          public void handleEvent(Event e) {
            fuehreAus(lMenu);
            // The setting is read again after the action, because the action may have changed it
            // or, if disabled, did not run; the disposed check covers an action that rebuilt the
            // menu bar.
            if (lMenu.isCheckButton() && !lItem.isDisposed()) {
              lItem.setSelection(getEinstellung(lMenu.getMenuNr()));
            }
          }
        });
        merkeWidget(lNr, lItem);
      }
    }
    lShell.setMenuBar(lBar);
  }

  /**
   * Aktueller Wert der Einstellung hinter einem Menü-Schalter.
   */
  private boolean getEinstellung(int pNr) {

    switch (pNr) {
      case BMenues.mFensterMaximiert: return cTx.getMaximiert();
      case BMenues.mUpdateBeiStart: return cTx.getUpdateBeiStart();
      case BMenues.mZeigeEndeMeldung: return cTx.getZeigeEndeMeldung();
      case BMenues.mZeigeAlleMeldungen: return cTx.getZeigeAlleMeldungen();
      case BMenues.mLoginDatenLoeschen: return cTx.getLoginDatenLoeschen();
      case BMenues.mOnlineSuche: return cTx.istOnlineSuche();
      case BMenues.mPlayAutomatisch: return cTx.getPlayAutomatisch();
      case BMenues.mGrosseSchrift: return cTx.getGrosseSchrift();
      case BMenues.mFarbenVerwendet: return cTx.getFarbenVerwendet();
      // Numbers without a case return false, so such a check item shows as unchecked.
      default: return false;
    }
  }

  // ---------------- Layout ----------------

  public static void configureLayout(Control pControl, FormAttachment pLeft, FormAttachment pTop,
      FormAttachment pRight, FormAttachment pBottom) {

    // A null control is ignored, so callers can pass controls that were not created.
    if (pControl == null) {
      return;
    }
    FormData lFD = new FormData();
    lFD.left = pLeft;
    lFD.top = pTop;
    lFD.right = pRight;
    lFD.bottom = pBottom;
    pControl.setLayoutData(lFD);
  }

  public static void configureLayout(Control pControl, FormAttachment pLeft, FormAttachment pTop,
      FormAttachment pRight, FormAttachment pBottom, int pWidth) {

    configureLayout(pControl, pLeft, pTop, pRight, pBottom);
    // Sets a fixed width on the FormData just created, which replaces the control's preferred
    // width in the form layout.
    if (pControl != null) {
      ((FormData) pControl.getLayoutData()).width = pWidth;
    }
  }

  // ---------------- Elemente ----------------

  protected Text createText(Composite pParent, int pStyle, String pText, boolean pAendern) {

    Text lText = new Text(pParent, pStyle);
    if (pText != null) {
      lText.setText(pText);
    }
    // With pAendern false the field stays read-only for the user, while code can still set its
    // text.
    lText.setEditable(pAendern);
    if (cTx.getGrosseSchrift()) {
      lText.setFont(Bst.grosserFontText);
    }
    return lText;
  }

  protected StyledText createStyledText(Composite pParent, int pStyle, String pText, boolean pAendern) {

    StyledText lText = new StyledText(pParent, pStyle);
    if (pText != null) {
      lText.setText(pText);
    }
    lText.setEditable(pAendern);
    if (cTx.getGrosseSchrift()) {
      lText.setFont(Bst.grosserFontText);
    }
    return lText;
  }

  protected Label createLabel(Composite pParent, int pStyle, String pText) {

    Label lLabel = new Label(pParent, pStyle);
    lLabel.setText(pText);
    if (cTx.getGrosseSchrift()) {
      lLabel.setFont(Bst.grosserFontLabel);
    }
    return lLabel;
  }

  protected Combo createCombo(Composite pParent, String[] pItems) {

    Combo lCombo = new Combo(pParent, SWT.DROP_DOWN | SWT.READ_ONLY);
    lCombo.setItems(pItems);
    if (cTx.getGrosseSchrift()) {
      lCombo.setFont(Bst.grosserFontCombo);
    }
    return lCombo;
  }

  protected Button createCheckButton(Composite pParent, String pText, boolean pSelected) {

    return createAuswahlButton(pParent, SWT.CHECK, pText, pSelected, Bst.grosserFontCheckButton);
  }

  protected Button createRadioButton(Composite pParent, String pText, boolean pSelected) {

    return createAuswahlButton(pParent, SWT.RADIO, pText, pSelected, Bst.grosserFontRadioButton);
  }

  private Button createAuswahlButton(Composite pParent, int pStyle, String pText, boolean pSelected,
      org.eclipse.swt.graphics.Font pFont) {

    Button lButton = new Button(pParent, pStyle);
    lButton.setText(pText);
    lButton.setSelection(pSelected);
    if (cTx.getGrosseSchrift()) {
      lButton.setFont(pFont);
    }
    return lButton;
  }

  protected Table createTableSingle(Composite pParent, int pStyle) {

    // SINGLE or MULTI is added to the caller's style; createTable always adds full-row selection
    // and a border.
    return createTable(pParent, pStyle | SWT.SINGLE);
  }

  protected Table createTableMulti(Composite pParent, int pStyle) {

    return createTable(pParent, pStyle | SWT.MULTI);
  }

  private Table createTable(Composite pParent, int pStyle) {

    Table lTable = new Table(pParent, pStyle | SWT.FULL_SELECTION | SWT.BORDER);
    lTable.setHeaderVisible(true);
    lTable.setLinesVisible(true);
    if (cTx.getGrosseSchrift()) {
      lTable.setFont(Bst.grosserFontTable);
    }
    return lTable;
  }

  protected TableColumn createTableColumn(Table pTable, int pAlign, String pText, int pBreite) {

    TableColumn lColumn = new TableColumn(pTable, pAlign);
    lColumn.setText(pText);
    lColumn.setWidth(pBreite);
    return lColumn;
  }

  protected TableItem createTableItem(Table pTable, int pStyle) {

    TableItem lItem = new TableItem(pTable, pStyle);
    if (cTx.getGrosseSchrift()) {
      lItem.setFont(Bst.grosserFontTableItem);
    }
    return lItem;
  }

  /**
   * Statuszeile über die ganze Breite.
   */
  protected Composite createBild90Status(Composite pParent) {

    Composite lC = new Composite(pParent, SWT.NONE);
    lC.setLayout(new FillLayout());
    // Each call replaces statusText, so it refers to the status line created last.
    statusText = createText(lC, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY, "", false);
    return lC;
  }

  protected Composite createBild90StyledStatus(Composite pParent) {

    Composite lC = new Composite(pParent, SWT.NONE);
    lC.setLayout(new FillLayout());
    styledStatusText = createStyledText(lC, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY, "", false);
    return lC;
  }

  // ---------------- Meldungen ----------------

  protected void meldung(String pText) throws Exception {

    cTx.meldung(pText);
  }

  /**
   * Meldung aus dem Text zum Schlüssel, dann zurück in das Feld.
   */
  protected void meldung(Text pFeld, String pKey) throws Exception {

    // The message text is looked up by key through cTx.gS; focus then returns to the field so the
    // user can correct the value.
    cTx.meldung(cTx.gS(pKey));
    pFeld.setFocus();
  }

  protected int frage(String pText, String pTitel) throws Exception {

    return cTx.frage(pText, pTitel);
  }

  protected String getTextNotNull(String s) {

    // Turns null into an empty string and returns any other value as it is.
    return (s == null) ? "" : s;
  }
}
