/*
 * Wraps the program's SWT shell and lays it out as one GridLayout column: an optional horizontal
 * strip holding the tool bars, then the composite of the current mask. BMaske.initMaske drives
 * each change of screen: closeShell(false) disposes the previous mask, tool bars and menu bar,
 * createMaskenComposite adds a fresh area, and setTopMaske records the mask that receives keys. A
 * display-wide key filter forwards ESC and F1 from controls of this shell to that mask. A shell
 * whose layout is a FormLayout is handled apart: tool bars go straight into the shell, and open
 * attaches the other children below the last one.
 */
package renvotor.tools.bild;

import renvotor.Bst;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Ein Fenster (Shell) des Programms: oben eine Leiste für die Werkzeugleisten, darunter die
 * Maske. Das Hauptfenster bleibt für den ganzen Lauf dasselbe; jede neue Maske wird in es hinein
 * gebaut. ESC ruft zurueckFkt(), F1 zeigeHilfe() der aktuellen Maske.
 */
public class DShell {

  private final Shell shell;
  private final Display display;
  private Composite toolBarLeiste;
  private final ArrayList toolBars = new ArrayList();
  private Composite maskenComposite;
  private BMaske topMaske;

  private final Listener tastenFilter = new Listener() {
    public void handleEvent(Event e) {
      // The filter is display-wide and sees keys of every shell; keys from other shells, or
      // arriving while no mask is set, pass on unchanged.
      if (topMaske == null || !(e.widget instanceof Control) || ((Control) e.widget).getShell() != shell) {
        return;
      }
      if (e.keyCode == SWT.ESC) {
        // Setting the type to SWT.None cancels the event, so the focused control does not also
        // handle the key.
        e.type = SWT.None;
        topMaske.zurueckFkt();
      } else if (e.keyCode == SWT.F1) {
        e.type = SWT.None;
        topMaske.zeigeHilfe();
      }
    }
  };

  public DShell() throws Exception {

    display = Bst.cTx.display;
    shell = new Shell(display, SWT.SHELL_TRIM);
    GridLayout lGL = new GridLayout(1, false);
    lGL.marginWidth = 0;
    lGL.marginHeight = 0;
    shell.setLayout(lGL);
    shell.setSize(1100, 800);
    // The filter is removed when the shell is disposed; otherwise the display would go on calling
    // it for a shell that no longer exists.
    display.addFilter(SWT.KeyDown, tastenFilter);
    shell.addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event e) {
        display.removeFilter(SWT.KeyDown, tastenFilter);
      }
    });
  }

  public Shell getShell() {

    return shell;
  }

  public void setText(String pText) {

    shell.setText(pText);
  }

  /**
   * Neue, leere Fläche für eine Maske unter den Werkzeugleisten.
   */
  public Composite createMaskenComposite() {

    maskenComposite = new Composite(shell, SWT.NONE);
    maskenComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    return maskenComposite;
  }

  /**
   * Eine Werkzeugleiste über der Maske. Baut die Maske direkt mit einem FormLayout in die Shell
   * (Info-Fenster), steht die Leiste oben und open() hängt die Maske darunter.
   */
  public ToolBar createToolBar() throws Exception {

    ToolBar lToolBar;
    if (shell.getLayout() instanceof FormLayout) {
      lToolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
      FormData lFD = new FormData();
      lFD.left = new FormAttachment(0, 0);
      lFD.top = new FormAttachment(0, 0);
      lToolBar.setLayoutData(lFD);
    } else {
      // The strip is created on the first tool bar after each closeShell; moveAbove puts it before
      // the mask composite in child order, so the GridLayout shows it on top although it was
      // created later.
      if (toolBarLeiste == null || toolBarLeiste.isDisposed()) {
        toolBarLeiste = new Composite(shell, SWT.NONE);
        toolBarLeiste.setLayout(new RowLayout(SWT.HORIZONTAL));
        toolBarLeiste.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (maskenComposite != null && !maskenComposite.isDisposed()) {
          toolBarLeiste.moveAbove(maskenComposite);
        }
      }
      lToolBar = new ToolBar(toolBarLeiste, SWT.FLAT | SWT.RIGHT);
    }
    toolBars.add(lToolBar);
    return lToolBar;
  }

  /**
   * Entfernt Maske, Werkzeugleisten und Menüleiste; mit pClose wird die Shell geschlossen.
   */
  public void closeShell(boolean pClose) throws Exception {

    // Returns at once on a disposed shell, so calling this again after closing does nothing.
    if (shell.isDisposed()) {
      return;
    }
    if (maskenComposite != null && !maskenComposite.isDisposed()) {
      maskenComposite.dispose();
    }
    maskenComposite = null;
    for (int i = 0; i < toolBars.size(); i++) {
      ToolBar lToolBar = (ToolBar) toolBars.get(i);
      if (!lToolBar.isDisposed()) {
        lToolBar.dispose();
      }
    }
    toolBars.clear();
    if (toolBarLeiste != null && !toolBarLeiste.isDisposed()) {
      toolBarLeiste.dispose();
    }
    toolBarLeiste = null;
    Menu lMenuBar = shell.getMenuBar();
    if (lMenuBar != null) {
      shell.setMenuBar(null);
      lMenuBar.dispose();
    }
    // The default button belonged to the disposed mask, so it is cleared here.
    shell.setDefaultButton(null);
    if (pClose) {
      shell.dispose();
    }
  }

  public void open(boolean pWarten) throws Exception {

    // Only the last tool bar serves as anchor; every other child with FormData is attached 5
    // pixels below it.
    if (shell.getLayout() instanceof FormLayout && !toolBars.isEmpty()) {
      ToolBar lToolBar = (ToolBar) toolBars.get(toolBars.size() - 1);
      Control[] lKinder = shell.getChildren();
      for (int i = 0; i < lKinder.length; i++) {
        if (!(lKinder[i] instanceof ToolBar) && lKinder[i].getLayoutData() instanceof FormData) {
          ((FormData) lKinder[i].getLayoutData()).top = new FormAttachment(lToolBar, 5);
        }
      }
    }
    // pack sizes the shell to its preferred size, replacing the 1100 by 800 set in the
    // constructor.
    shell.pack();
    shell.open();
  }

  public void setTopMaske(BMaske pMaske) {

    topMaske = pMaske;
  }

  /**
   * Die Fläche der aktuellen Maske, oder die Shell, wenn die Maske direkt in ihr steht.
   */
  public Composite getTopMaske() {

    // Before a mask has built its composite, the shell itself is returned as the parent.
    if (topMaske != null && topMaske.getMaskenComposite() != null) {
      return topMaske.getMaskenComposite();
    }
    return shell;
  }

  public void setVisible(boolean pVisible) {

    shell.setVisible(pVisible);
  }

  public void setMaximized(boolean pMaximized) {

    shell.setMaximized(pMaximized);
  }
}
