/*
 * Shows a help page from the handbuch folder under Bst.userDir in a browser inside its own DShell
 * window. The constructor only creates and titles the shell and stores the file name.
 * createInfoMaske or createRegisterMaske then builds the menu set and calls initMaske, which lays
 * out the browser, a cancel button and a toolbar. They then register this mask as the shell's top
 * mask and open the shell. The Escape key, abbrechenFkt and zurueckFkt all end in schliessenFkt,
 * which closes and disposes the shell. The focus field is set while the widgets are built and is
 * consumed once by setFocus.
 */
package renvotor.bilder;

import renvotor.Bst;
import renvotor.tools.BMenues;
import renvotor.tools.bild.BMaskenFelder;
import renvotor.tools.bild.DShell;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/** Anzeigebild für .htm-Internetseiten */
public class RenvotorInfoBild extends BMaskenFelder {
	/* Bestandteile dieser Masken:
	 * ===========================
	 * - Toolbar mit einem Aktionsknopf
	 * - Browser für die anzuzeigende Info
	 */
	private DShell infoShell;
	private String html = "<html><head><base href=\"file:renvotor_handbuch/\" ><title>RenvoTor Handbuch</title></head><body>" +
	  								"<a href=\"Inhalt.htm\">local link</a></body></html>";
	/**
	 * File name looked up inside the handbuch folder; when it is not found there, createBild20Info
	 * falls back to Inhalt.htm.
	 */
	private String infoDateiname;
	/**
	 * Only the fourth row has entries; its actions are the ones initMaske passes to
	 * createToolItem and createBild20Info passes to createActionButton.
	 */
	private int[][] menuTab = {{},{},{},{BMenues.mSchliessen,BMenues.mAbbrechen}};
	
	
	/**
	 * No widgets exist yet; createInfoMaske or createRegisterMaske must run before the window is
	 * built and shown.
	 */
	public RenvotorInfoBild(final String pTitel, 
			                 final String pDateiname) throws Exception {
  	Bst.log(3, "new Info-Shell");
  	infoShell = new DShell();
  	infoShell.setText(pTitel);
  	infoDateiname = pDateiname;
	}

	
	public void createInfoMaske() throws Exception {
		// Order matters: the menu set is built before the widgets, and the shell opens only after
		// this mask is registered as its top mask.
		menuSet = createMenuSet(menuTab,null);
		initMaske(infoShell.getShell(),"");
		infoShell.setTopMaske(this);
		infoShell.open(false);
	}

	
	/**
	 * Performs the same steps as createInfoMaske, in the same order.
	 */
	public void createRegisterMaske() throws Exception {
		menuSet = createMenuSet(menuTab,null);
		initMaske(infoShell.getShell(),"");
		infoShell.setTopMaske(this);
		infoShell.open(false);
	}


	protected void initMaskeUpdate(final int pModus,
			                       final String msg) throws Exception {}
		

	@Override
	protected void initMaske(final Composite pParent,
								           final String pMsg) throws Exception {
		FormLayout lFL = new FormLayout();
		pParent.setLayout(lFL);
		Composite lC20 = createBild20Info(pParent);
		// The four attachments pin the content to the parent's edges at 0 and 100 percent, one of
		// them with an offset of 5.
		configureLayout(lC20
				,new FormAttachment(0,0)
				,new FormAttachment(0,5)
				,new FormAttachment(100,0)
				,new FormAttachment(100,0));
		// Runs after createBild20Info has stored the browser in focus, so the browser receives
		// keyboard focus and its Escape listener works at once.
		setFocus();
		ToolBar lToolBar = infoShell.createToolBar();
		createToolItem(lToolBar,BMenues.mSchliessen);
	}
	
	

	/**
  * @param pParent Composite
  * @throws Exception 
  * @return Composite
  */
private Composite createBild20Info(final Composite pParent) throws Exception {
		Composite lC = new Composite(pParent,SWT.NONE);
		lC.setLayout(new RowLayout(SWT.VERTICAL));
		Browser lBrowser = new Browser(lC,SWT.NONE); 
		lBrowser.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				try {
					// Any other key is ignored; an exception from closing is passed to Bst.abbruch
					// instead of escaping the listener.
					if (e.character == SWT.ESC) {
						schliessenFkt();											
					}
				} catch (Exception kEx) {
					Bst.abbruch(""+kEx);
				}
			}			
		});
		lBrowser.setLayoutData(new RowData(900,400));
		File lHandbuchFile = new File(Bst.userDir,"handbuch");
		File lInfoFile = null;
		// Lookup order is handbuch/infoDateiname, then handbuch/Inhalt.htm, else null. With a
		// missing Hilfe.htm but an existing Inhalt.htm, the table of contents is shown. Without
		// the handbuch folder, the text message below appears.
		if (lHandbuchFile.exists()) {
			lInfoFile = new File(lHandbuchFile,this.infoDateiname);
			if (!lInfoFile.exists()) {
				lInfoFile = new File(lHandbuchFile,"Inhalt.htm");
				if (!lInfoFile.exists()) {
					lInfoFile = null;
				}
			}
		}
		if (lInfoFile != null) {
			// File to URI to URL yields a file: URL string that Browser.setUrl can load.
			URI lURI = lInfoFile.toURI();
			URL lURL = lURI.toURL();
	  	lBrowser.setUrl(lURL.toString()); 
		} else {
	  	lBrowser.setText("Das Handbuch kann nicht angezeigt werden");			
		}
		focus = lBrowser;
		
		Composite lCButtons = new Composite(lC,SWT.NONE);
		RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
		lCButtons.setLayout(lRl);
		createActionButton(lCButtons,BMenues.mAbbrechen);
		lC.pack();
		return lC;
	}

	
	
  public void schliessenFkt() {
  	try {
    	Shell lShell = infoShell.getShell();
  		// The shell is fetched before closeShell so it can still be disposed afterwards.
  		infoShell.closeShell(true);
  		lShell.dispose();
    } catch (Throwable t) {
   		Bst.abbruch("",t);			
  	} 
  }

  
  
  public void abbrechenFkt() {
  	try {
   		schliessenFkt();		
    } catch (Throwable t) {
   		Bst.abbruch("",t);			
  	} 
  }

  
  @Override
  public void zurueckFkt() {
  	try {
      schliessenFkt();			
    } catch (Throwable t) {
   		Bst.abbruch("",t);			
  	} 
  }

  
  
  private void setFocus() throws Exception {
  	if (focus == null) return;
  	focus.setFocus();
  	// Cleared so later calls do nothing until focus is assigned again.
  	focus = null;
  }
  
}
