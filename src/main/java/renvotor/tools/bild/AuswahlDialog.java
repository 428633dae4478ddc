/*
 * Shows a modal dialog with an optional hint and a single-selection list of the given strings, and
 * blocks in its own event loop until its shell is disposed. Ok, the default button, or Enter or a
 * double-click in the list store the selected indices as Integer objects in auswahl and close the
 * shell. Abbrechen and closing the window dispose the shell without storing anything, so on the
 * first open they return null. Because the list allows one selection, the array holds at most one
 * index, and it is empty when the list has no entries.
 */
package renvotor.tools.bild;

import renvotor.Bst;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modale Auswahl aus einer Liste. open() liefert die gewählten Indizes (Integer), oder null bei
 * Abbruch.
 */
public class AuswahlDialog extends Dialog {

  private final String hinweis;
  private final String[] eintraege;
  private Object[] auswahl;

  public AuswahlDialog(Shell pParent, String pHinweis, String[] pEintraege) {

    super(pParent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    hinweis = pHinweis;
    eintraege = pEintraege;
  }

  public Object[] open() {

    final Shell lShell = new Shell(getParent(), getStyle());
    lShell.setText(getText());
    lShell.setLayout(new GridLayout(1, false));
    if (hinweis != null) {
      Label lLabel = new Label(lShell, SWT.WRAP);
      lLabel.setText(hinweis);
    }
    final List lListe = new List(lShell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    lListe.setItems(eintraege);
    lListe.setLayoutData(new GridData(GridData.FILL_BOTH));
    if (Bst.cTx.getGrosseSchrift()) {
      lListe.setFont(Bst.grosserFontList);
    }
    // The first entry is preselected so that Ok without a click returns index 0; with no entries
    // nothing is selected and Ok returns an empty array.
    if (eintraege.length > 0) {
      lListe.select(0);
    }

    Composite lKnoepfe = new Composite(lShell, SWT.NONE);
    lKnoepfe.setLayout(new GridLayout(2, true));
    Button lOk = new Button(lKnoepfe, SWT.PUSH);
    lOk.setText("Ok");
    Button lAbbrechen = new Button(lKnoepfe, SWT.PUSH);
    lAbbrechen.setText("Abbrechen");
    lShell.setDefaultButton(lOk);

    Listener lOkListener = new Listener() {
      public void handleEvent(Event e) {
        int[] lInd = lListe.getSelectionIndices();
        auswahl = new Object[lInd.length];
        for (int i = 0; i < lInd.length; i++) {
          auswahl[i] = Integer.valueOf(lInd[i]);
        }
        lShell.dispose();
      }
    };
    lOk.addListener(SWT.Selection, lOkListener);
    // DefaultSelection fires on a double-click or Enter in the list, so it reuses the Ok handler.
    lListe.addListener(SWT.DefaultSelection, lOkListener);
    lAbbrechen.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        lShell.dispose();
      }
    });

    lShell.pack();
    lShell.open();
    Display lDisplay = getParent().getDisplay();
    // This local loop makes open block until a listener disposes the shell; only then is auswahl
    // read and returned.
    while (!lShell.isDisposed()) {
      if (!lDisplay.readAndDispatch()) {
        lDisplay.sleep();
      }
    }
    return auswahl;
  }
}
