/*
 * Builds and drives one SWT form for the current user that either logs in by user number and
 * personal data, logs in by e-mail and password, edits personal data before an order is shown,
 * changes the password, or sends a registration request. The constructor turns its function code
 * into the private bild number, and every later step switches on that same number: which input
 * area initMaske builds, which fields zeigeDaten fills, which buttons appear, which handler okFkt
 * calls and which help page opens. createMaske must run first; it builds the menu set, reads the
 * stored personal data into inherited fields and then calls initMaske with a header message. The
 * login and data handlers check fields in order, copy them into inherited fields, save them to the
 * user object and commit, then switch screens, while password change, password reset and
 * registration go through the REST client instead.
 */
package renvotor.bilder;

import renvotor.Bst;
import renvotor.katalog.Lib;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorException;
import renvotor.tools.bild.BMaskenFelder;
import renvotor.tools.db.RenvotorDB;

import java.sql.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
* Klasse MeineDatenBild
*
* Personliche Daten des Nutzers sind aktualisierbar
*/

public class MeineDatenBild extends BMaskenFelder {
	/**
	 * Function codes that callers pass to the two-argument constructor; they skip 5 and do not
	 * equal the private screen numbers below, so they must never be compared with bild directly.
	 */
	public  static final int LOGIN      	  =  1;
	public  static final int LOGIN_MAIL 	  =  2;
	public  static final int REGISTER   	  =  3;
	public  static final int SENDMAIL   	  =  4;
	public  static final int CHANGE_PW 		  =  6;
	/**
	 * Follow-up code from the two-argument constructor; it stays null after the one-argument
	 * constructor, and in that case okMeineDaten returns to the menu instead of opening the order
	 * view.
	 */
	private Integer folgeFunktion;
	/**
	 * Selected screen, always one of the five bild constants; it is set once in the constructor
	 * and then read by initMaske, zeigeDaten, createBild30Buttons, okFkt and zeigeHilfe, so all of
	 * them agree on the screen.
	 */
	private int bild;

	/**
	 * Private screen numbers used only inside this class; bildChangePW is 5 while its public code
	 * CHANGE_PW is 6, which is why the constructor has to translate.
	 */
	private static final int bildLogin      =  1;
	private static final int bildLoginMail  =  2;
	private static final int bildRegister   =  3;
	private static final int bildSendMail   =  4;
	private static final int bildChangePW 	=  5;

// Eingabe Felder Registrierung
    private Text  regAnredeText;
    /**
     * These registration widgets are created only by createBild20Register, so they stay null on
     * every other screen, and only okRegister reads them.
     */
    private Text  regVorNameText;
    private Text  regNachNameText;
    private Text  regGeburtsdatumText;
    private Text  regTelefonText;
    private Text  regEMailAdresseText;
    private Text  regAdresszusatzText;
    private Text  regStrasseText;
    private Text  regPlzText;
    private Text  regOrtText;
    private Text  regLandText;
	/**
	 * Each of these four work-type boxes is created only when cTx.getLibNrMitTypWerkNr finds a
	 * library for its work type (a result other than -1), so okRegister checks each one for null
	 * before reading its selection.
	 */
	private Button regDaisyCheckButton;
	private Button regDaisyDownloadCheckButton;
	private Button regBrailleCheckButton;
	private Button regFilmCheckButton;
	/**
	 * Radio pair for braille print on CD letters; it exists only when the current library's short
	 * name is not bhb, and okRegister reads regPunktschriftJa only under that same condition.
	 */
	private Button regPunktschriftJa;
	private Button regPunktschriftNein;
    private Button regNutzungsordnungButton;
    private Button regOkCheckButton;
// Eingabe Variable Registrierung
    private String regAnrede;
    /**
     * Values copied out of the registration form by okRegister after all checks have passed, just
     * before they are handed to the REST client's register call.
     */
    private String regVorname;
    private String regNachname;
    private java.sql.Date regGeburtsdatum;
    private String regTelefon;
    private String regEMailAdresse;
    private String regPasswort;
    private String regPasswortNeu1;
    private String regPasswortNeu2;
    private String regAdresszusatz;
    private String regStrasse;
    private String regPlz;
    private String regOrt;
    private String regLand;
	/**
	 * Chosen work types joined with " und ", for example "Daisy und Braille"; regPunktschrift
	 * below is always either "ja" or "nein".
	 */
	private String regAusleihe;
	private String regPunktschrift;

   	/**
   	 * Menu layout handed to both createMenuSet and createMaskenMenuBar; the first row holds back
   	 * and a toolbar separator, the last row ok, cancel, usage rules and password reset, and the
   	 * two middle rows are empty.
   	 */
   	private int menuTab[][] =
   	 { { BMenues.mZurueck, BMenues.mToolbarTrenner },
   	   {},
   	   {},
   	   { BMenues.mOkEnter, BMenues.mAbbrechen, BMenues.mNutzungsordnung, BMenues.mResetPassword } };

/**
* Konstruktor fuer normalen Login
* @param pTitel
* @throws Exception
*/
	public MeineDatenBild(String pTitel) throws Exception {
		super(pTitel);
		// The one-argument form always shows the login screen and leaves folgeFunktion null.
		bild = bildLogin;
	}
/**
* Konstruktor fuer abweichende Funktion
* und fuer Register
* @param pTitel
* @param pFolgeFunktion
* @throws Exception
*/
	public MeineDatenBild(String pTitel, Integer pFolgeFunktion) throws Exception {
		super(pTitel);
		// Stored before the switch so that okMeineDaten can later use the original code to choose
		// the follow-up view.
		folgeFunktion = pFolgeFunktion;
		// pFolgeFunktion must not be null, because switching on an Integer unboxes it. The public
		// codes are not the private bild numbers: CHANGE_PW (6) selects bildChangePW (5), and the
		// file and mail order views select the send-mail screen. Any value not listed, SENDMAIL (4) included, falls
		// back to the login screen.
		switch (pFolgeFunktion) {
// Bild:  WK20Register
			case REGISTER:
				bild = bildRegister;
				break;

// Bild:  WK27ChangePW
			case CHANGE_PW:
				bild = bildChangePW;
				break;
			case LOGIN_MAIL:
				bild = bildLoginMail;
				break;
// Bild:  WK20Sendmail
			case Bst.darstellungBestellungInDatei:
			case Bst.darstellungBestellungDirektMailen:
				bild = bildSendMail;
				break;

			default:
				bild = bildLogin;
				break;
		}

	}
/**
* Maske anlegen
*/
	public void createMaske() throws Exception {
		// Order matters: lesePersoenlicheDaten fills the inherited data fields before initMaske
		// runs, because zeigeDaten is called while the form is built and copies those fields into
		// the new text widgets.
		menuSet = createMenuSet(menuTab, null);
       	lesePersoenlicheDaten();
       	initMaske("Bitte Daten eingeben / ändern");
	}

    /**
     * Does nothing for any mode or message.
     */
    protected void initMaskeUpdate(int pModus, String pMsg) throws Exception {
    }

   /** InitMaske, wird von der Basis Klasse aufgerufen
   * @param pParent
   * @param pMsg
   * @throws Exception
   */
	@Override
	protected void initMaske(Composite pParent, String pMsg) throws Exception {
		// Haupt Composite
		FormLayout lFL = new FormLayout();
		// FormLayout lets the input area, the button row and the status area below be attached to
		// the parent's edges and to each other.
		pParent.setLayout(lFL);

        // Composite Layout
		Control lCLast = null;

		//  Composite bild2x Infobereich
		Composite lC20 = null;				// Eingabebereich
		// Only bild values set in the constructor are handled. Any other value throws a
		// RenvotorException.
		switch( bild) {
// Bild: WK20
		case bildLogin:
		case bildSendMail:
			lC20 = createBild20MeineDaten(pParent, bildAendern);
			// zeigeDaten has to come after the create call, because it writes into the widgets
			// that call just made; the register screen skips it, since it has nothing to show
			// there.
			zeigeDaten();
			break;
// Bild: WK25
		case bildLoginMail:
			lC20 = createBild25LoginMail(pParent, bildAendern);
			zeigeDaten();
			break;
// Bild: WK20Register
		case bildRegister:
			lC20 = createBild20Register(pParent, bildAendern);
			break;
// Bild: WK27
		case bildChangePW:
			lC20 = createBild27ChangePW(pParent, bildAendern);
			zeigeDaten();
			break;

		default: throw new RenvotorException("Bild: "+bild);
		}
		// Composite Buttons
		Composite lC30 = createBild30Buttons(pParent);
		// Composite styledStatusText
		Composite lC90 = createBild90StyledStatus(pParent);

       	// Composite Layout
		configureLayout(lC20, new FormAttachment(0, 0), new FormAttachment(0, 10),
							  new FormAttachment(100, 0), null);
		lCLast = lC20;

		// The button row sits 15 pixels below the input area and 10 pixels above the status area,
		// so changing either neighbour moves it.
		configureLayout(lC30, new FormAttachment(0, 0), new FormAttachment(lCLast, 15),
							  			null, new FormAttachment(lC90, -10));
		lCLast = lC30;

		// styledStatusText
		styledStatusText.setCaret(null);
		configureLayout(lC90, new FormAttachment(0, 0), null,
							new FormAttachment(100, 0), new FormAttachment(100, 0));

	    styledStatusText.setText(pMsg);
	    // Puts focus on the inherited focus control if one is set, otherwise on the status text;
	    // see setFocus below.
	    setFocus();
		// Built from the same menuTab that createMaske already passed to createMenuSet.
		createMaskenMenuBar(menuTab);
	}
/**
 * Eingabebereich fuer die persoenlichen Daten
 *
 * @param pParent
 * @param aendern
 * @return Composite
 * @throws Exception
 */
	private Composite createBild20MeineDaten(Composite pParent, boolean aendern) throws Exception {
		//Composite
		Composite lC = new Composite(pParent, SWT.NONE);
        GridLayout lGL = new GridLayout(2, false);
        lC.setLayout(lGL);
        // Width hint for every text field in the second grid column; the label column gets its own
        // hint below.
        final int lBreite = 800;
        //label, text nutzer
		Label lLabel = null;
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pNutzerNummer")+"*");
		GridData lSpalte1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
		// Setting a width hint on the first label fixes the width of the whole label column at 200
		// pixels.
		lSpalte1.widthHint = 200;
		lLabel.setLayoutData(lSpalte1);

		nutzerNummerText = createText(lC, SWT.BORDER, "",aendern);
		// nur Ziffern zulassen
		nutzerNummerText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				char [] chars = new char [string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars [i] && chars [i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		GridData lSpalte2 = new GridData(GridData.FILL_HORIZONTAL);
		lSpalte2.widthHint = 120;
		nutzerNummerText.setLayoutData(lSpalte2);
		// label, text anrede nicht bei bildLogin
		if (bild != bildLogin){
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAnrede")+"*");
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
	
			anredeText = createText(lC, SWT.BORDER, "",aendern);
			anredeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)anredeText.getLayoutData()).widthHint=lBreite;
		}
		//label, text vorname
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pVorName")+"*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		vorNameText = createText(lC, SWT.BORDER, "",aendern);
		vorNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)vorNameText.getLayoutData()).widthHint=lBreite;
		//label, text familiname
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pNachName")+"*");	
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		nachNameText = createText(lC, SWT.BORDER, "",aendern);
		nachNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)nachNameText.getLayoutData()).widthHint=lBreite;
		//label, text geburtsdatum
		if (bild == bildLogin) {
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pGeburtsdatum")+"* (tt.mm.jjjj)");
		} else {
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pGeburtsdatum")+" (tt.mm.jjjj)");
		}
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
		
		geburtsdatumText = createText(lC, SWT.BORDER, "",aendern);
		geburtsdatumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)geburtsdatumText.getLayoutData()).widthHint=lBreite;
		//label, text mail
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pEMailAdresse"));
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
		
		eMailAdresseText = createText(lC, SWT.BORDER, "",aendern);
		eMailAdresseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)eMailAdresseText.getLayoutData()).widthHint=lBreite;
		//Composite text adresse
		if (bild != bildLogin){
			
			//label, text adresszeile1
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAdressZeile1")+"*");
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
			
			adressZeile1Text = createText(lC, SWT.BORDER, "",aendern);
			adressZeile1Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)adressZeile1Text.getLayoutData()).widthHint=lBreite;
			//label, text adresszeile2
			lLabel = createLabel(lC, SWT.LEFT,cTx.gS("pAdressZeile2")+"*");
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
			
			adressZeile2Text = createText(lC, SWT.BORDER, "",aendern);
			adressZeile2Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)adressZeile2Text.getLayoutData()).widthHint=lBreite;
			//label, text adresszeile3
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAdressZeile3"));
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
			
			adressZeile3Text = createText(lC, SWT.BORDER, "",aendern);
			adressZeile3Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)adressZeile3Text.getLayoutData()).widthHint=lBreite;
			//label, text adresszeile4
			lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAdressZeile4"));
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
			
			adressZeile4Text = createText(lC, SWT.BORDER, "",aendern);
			adressZeile4Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)adressZeile4Text.getLayoutData()).widthHint=lBreite;
		}
		// pack sizes the composite to its preferred size before initMaske attaches it with
		// FormAttachments.
		lC.pack();
		return lC;
	}
/**
 * LoginMail
 *
 * @param pParent
 * @param aendern
 * @return Composite
 * @throws Exception
 */
	private Composite createBild25LoginMail(Composite pParent, boolean aendern) throws Exception {
		//Composite für LoginMail
		Composite lC = new Composite(pParent, SWT.NONE);
        GridLayout lGL = new GridLayout(2, false);
        lC.setLayout(lGL);
        final int lBreite = 800;
        //label, text für E-Mail
		Label lLabel = null;
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pEMailAdresse"));
		GridData lSpalte1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
		// The label column here is narrower (150) than on the other screens.
		lSpalte1.widthHint = 150;
		lLabel.setLayoutData(lSpalte1);

		eMailAdresseText = createText(lC, SWT.BORDER, "",aendern);
		// The e-mail field gets its own 300 pixel hint instead of lBreite, while the password
		// field below uses lBreite.
		GridData lSpalte2 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
		lSpalte2.widthHint = 300;
		eMailAdresseText.setLayoutData(lSpalte2);
		//label, text für passwort
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pPasswort"));
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		// SWT.PASSWORD masks the typed characters; okLoginMail later reads the plain text from
		// this field.
		passwortText = createText(lC, SWT.BORDER | SWT.PASSWORD, "",aendern);
		passwortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)passwortText.getLayoutData()).widthHint=lBreite;

		lC.pack();
		return lC;
	}
/**
* Bild: WK27
*
* @param pParent
* @param aendern
* @return Composite
* @throws Exception
*/
	private Composite createBild27ChangePW(Composite pParent, boolean aendern) throws Exception {

		Composite lC = new Composite(pParent, SWT.NONE);

        GridLayout lGL = new GridLayout(2, false);
        lC.setLayout(lGL);

        final int lBreite = 800;//breite der textspalte
		Label lLabel = null;
		//label, text altes passwort
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAltesPasswort"));
		GridData lSpalte1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
		lSpalte1.widthHint = 200;
		lLabel.setLayoutData(lSpalte1);

		passwortText = createText(lC, SWT.BORDER | SWT.PASSWORD, "",aendern);
		passwortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData lSpalte2 = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
		lSpalte2.widthHint = 300;
		// passwortText ends up with lSpalte2, a 300 pixel hint, while both new-password fields use
		// lBreite.
		passwortText.setLayoutData(lSpalte2);

		//label, text neues passwort
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pNeuesPasswort1"));
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		passwortNeu1Text = createText(lC, SWT.BORDER | SWT.PASSWORD, "",aendern);
		passwortNeu1Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)passwortNeu1Text.getLayoutData()).widthHint=lBreite;
		//label, text neues passwort wiederholen
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pNeuesPasswort2"));
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		passwortNeu2Text = createText(lC, SWT.BORDER | SWT.PASSWORD, "",aendern);
		passwortNeu2Text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)passwortNeu2Text.getLayoutData()).widthHint=lBreite;

		lC.pack();
		return lC;
	}
/**
 * Eingabebereich fuer die Registrierung
 *
 * @param pParent
 * @param aendern
 * @return Composite
 * @throws Exception
 */
	private Composite createBild20Register(Composite pParent, boolean aendern) throws Exception {
		//Composite
		Composite lC = new Composite(pParent, SWT.NONE);
        GridLayout lGL = new GridLayout(2, false);
        lC.setLayout(lGL);
        final int lBreite = 800;
        Label lLabel = null;
        //label, text anrede
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pAnrede")+"*");
		GridData lSpalte1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
		// The label column is 100 pixels wide on the register screen.
		lSpalte1.widthHint = 100;
		lLabel.setLayoutData(lSpalte1);

		regAnredeText = createText(lC, SWT.BORDER, "", aendern);
		regAnredeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regAnredeText.getLayoutData()).widthHint=lBreite;
		//label, text vorname
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pVorName")+"*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regVorNameText = createText(lC, SWT.BORDER, "", aendern);
		regVorNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regVorNameText.getLayoutData()).widthHint=lBreite;
		//label, text nachname
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pNachName")+"*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regNachNameText = createText(lC, SWT.BORDER, "", aendern);
		regNachNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regNachNameText.getLayoutData()).widthHint=lBreite;
		//label, text geburtsdatum
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pGeburtsdatum")+"* (tt.mm.jjjj)");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regGeburtsdatumText = createText(lC, SWT.BORDER, "", aendern);
		regGeburtsdatumText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regGeburtsdatumText.getLayoutData()).widthHint=lBreite;
		//label, text telefon
		lLabel = createLabel(lC, SWT.LEFT, "Telefon*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regTelefonText = createText(lC, SWT.BORDER, "", aendern);
		regTelefonText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regTelefonText.getLayoutData()).widthHint=lBreite;
		//label, text emailadresse
		lLabel = createLabel(lC, SWT.LEFT, cTx.gS("pEMailAdresse")+"*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regEMailAdresseText = createText(lC, SWT.BORDER, "", aendern);
		regEMailAdresseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regEMailAdresseText.getLayoutData()).widthHint=lBreite;
		//label, text adresszusatz
		lLabel = createLabel(lC, SWT.LEFT, "Adresszusatz");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regAdresszusatzText = createText(lC, SWT.BORDER, "", aendern);
		regAdresszusatzText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regAdresszusatzText.getLayoutData()).widthHint=lBreite;
		//label, text strasse
		lLabel = createLabel(lC, SWT.LEFT, "Strasse*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regStrasseText = createText(lC, SWT.BORDER, "", aendern);
		regStrasseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regStrasseText.getLayoutData()).widthHint=lBreite;
		//label, text plz
		lLabel = createLabel(lC, SWT.LEFT, "Postleitzahl*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regPlzText = createText(lC, SWT.BORDER, "", aendern);
		regPlzText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regPlzText.getLayoutData()).widthHint=lBreite;
		//label, text ort
		lLabel = createLabel(lC, SWT.LEFT,"Ort*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		regOrtText = createText(lC, SWT.BORDER, "", aendern);
		regOrtText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regOrtText.getLayoutData()).widthHint=lBreite;
		//label, text land
		lLabel = createLabel(lC, SWT.LEFT,"Land*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		// Prefilled with "Deutschland", so the Land check in okRegister fails only if the user
		// clears the field.
		regLandText = createText(lC, SWT.BORDER, "Deutschland", aendern);
		regLandText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regLandText.getLayoutData()).widthHint=lBreite;
		//label, checkboxen werktyp
		lLabel = createLabel(lC, SWT.LEFT,"Werktyp*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		Group lCWerktyp = new Group(lC, SWT.SHADOW_NONE);
		lCWerktyp.setText("Was möchten Sie ausleihen?");
		// The group caption switches to the large label font when large print is enabled for the
		// user.
		if (cTx.getGrosseSchrift()) lCWerktyp.setFont(Bst.grosserFontLabel);
		RowLayout lRL = new RowLayout(SWT.HORIZONTAL);
		lCWerktyp.setLayout(lRL);
		// -1 means no library is found for this work type, so its box is left out and its field
		// stays null.
		if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrDaisy)!= -1) {
			regDaisyCheckButton = createCheckButton(lCWerktyp, "Ich möchte Daisy-Hörbücher ausleihen", false);
			regDaisyDownloadCheckButton = createCheckButton(lCWerktyp, "Ich möchte Daisy-Hörbücher herunterladen", false);
		}
		if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrBraille)!= -1) {
			regBrailleCheckButton = createCheckButton(lCWerktyp, "Ich möchte Braille-Bücher ausleihen", false);
		}
		if (cTx.getLibNrMitTypWerkNr(Bst.typWerkNrFilm)!= -1) {
			regFilmCheckButton = createCheckButton(lCWerktyp, "Ich möchte Hörfilme ausleihen", false);
		}
		lCWerktyp.pack();
		lCWerktyp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)lCWerktyp.getLayoutData()).widthHint=lBreite;

		//label, punktschriftaufdruck
		if (!"bhb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
		lLabel = createLabel(lC, SWT.LEFT,"Punktschriftaufdruck");
			lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

			Group lCPunktschrift = new Group(lC, SWT.SHADOW_NONE);
			lCPunktschrift.setText("Punktschrift auf CD-Briefen");
			if (cTx.getGrosseSchrift()) lCPunktschrift.setFont(Bst.grosserFontLabel);
			lCPunktschrift.setLayout(new RowLayout(SWT.HORIZONTAL));
			regPunktschriftJa = createRadioButton(lCPunktschrift, "ja", false);
			// "nein" starts selected, so okRegister sends "nein" unless the user picks "ja".
			regPunktschriftNein = createRadioButton(lCPunktschrift, "nein", true);
			lCPunktschrift.pack();
			lCPunktschrift.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData)lCPunktschrift.getLayoutData()).widthHint=lBreite;
		}
		//label, nutzungsordnung
		lLabel = createLabel(lC, SWT.LEFT,"Nutzungsordnung");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		// This button has the action mNutzungsordnung, the same one that appears in menuTab.
		regNutzungsordnungButton = createActionButton(lC, BMenues.mNutzungsordnung);
		regNutzungsordnungButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regNutzungsordnungButton.getLayoutData()).widthHint=lBreite;
		//label, ok
		lLabel = createLabel(lC, SWT.LEFT,"Einverständnis*");
		lLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));

		// Starts unselected; okRegister refuses to send until the user ticks it.
		regOkCheckButton = createCheckButton(lC, "Ich habe die entsprechende Nutzungsordnung gelesen und erkläre mich damit einverstanden", false);
		regOkCheckButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)regOkCheckButton.getLayoutData()).widthHint=lBreite;
		lC.pack();
		
		return lC;
	}

/**
* Button-Composite 30
* @param pParent
*/
    private Composite createBild30Buttons(Composite pParent) throws Exception {
  		Composite lC = new Composite(pParent, SWT.NONE);
  		RowLayout lRl = new RowLayout(SWT.HORIZONTAL);
  		lC.setLayout(lRl);
    	// Ok and cancel map to the same actions as the menu entries mOkEnter and mAbbrechen, which
    	// lead to okFkt and abbrechenFkt.
    	createActionButton(lC, BMenues.mOkEnter);
    	createActionButton(lC, BMenues.mAbbrechen);
		// The extra reset button appears only on the mail login screen. Ok and cancel appear on
		// every screen.
		if (bild == bildLoginMail) {
	    	createActionButton(lC, BMenues.mResetPassword);
		}
        return lC;
    }
/**
* Zeige Daten
*/
	private void zeigeDaten () throws Exception {
		switch( bild) {
// Bild: WK20
		case bildLogin:
		case bildSendMail:
		    // String concatenation turns the user number into the text the digits-only field
		    // expects.
		    nutzerNummerText.setText(""+nutzerNr);
		    if (bild != bildLogin) anredeText.setText(anrede);
		    vorNameText.setText(vorname);
		    nachNameText.setText(nachname);
		    // A missing birth date shows as an empty field; otherwise it is formatted by
		    // Bst.getDatumStr.
		    if (geburtsdatum == null) geburtsdatumText.setText(""); 
		    else geburtsdatumText.setText(Bst.getDatumStr(geburtsdatum));
		    eMailAdresseText.setText(eMailAdresse);
		    if (bild != bildLogin) {
				adressZeile1Text.setText(adressZeile1);
				adressZeile2Text.setText(adressZeile2);
				adressZeile3Text.setText(adressZeile3);
				adressZeile4Text.setText(adressZeile4);
		    }
			break;
// Bild: WK25
		case bildLoginMail:
		    eMailAdresseText.setText(eMailAdresse);
		    // The password is written into the masked field only when one is already known.
		    if (passwort != null) {
		    	passwortText.setText(passwort);
		    }
			break;
// Bild: WK20Register
		case bildRegister:
			// The register and password-change screens start with empty fields, so nothing is
			// filled here.
			break;
// Bild: WK27
		case bildChangePW:

			break;

		default: throw new RenvotorException("Bild: "+bild);
		}

	}
/**
* Function: OK/Bestaetigen
*
*/
	public void okFkt() {
		// Every failure in a handler, including a bad number parse or a RenvotorException for an
		// unknown screen, ends in Bst.abbruch instead of reaching SWT.
		try {
			switch( bild) {
// Bild: WK20
			case bildLogin:
				okLogin();
				break;
			case bildSendMail:
				okMeineDaten();
				break;
// Bild: WK20Register
			case bildRegister:
				okRegister();
				break;
// Bild: WK25
			case bildLoginMail:
				okLoginMail();
				break;
// Bild: WK27
			case bildChangePW:
				okChangePW();
				break;
			default: throw new RenvotorException("Bild: "+bild);
			}
		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}
/**
* okLogin
* <br>
* @throws Exception*/
	private void okLogin() throws Exception {
		// Checks run in screen order; the first empty field gets focus and a message, and the
		// method returns before anything is saved.
		String s = nutzerNummerText.getText();
		if (s.length() 					== 0) {
			nutzerNummerText.setFocus();
			meldung(cTx.gS("pNutzerFehlt"));
			return;
		}
		s = vorNameText.getText();
		if ( s.length()					== 0) {
			vorNameText.setFocus();
			meldung(cTx.gS("pVorNameFehlt"));
			return;
		}
		s = nachNameText.getText();
		if ( s.length()					== 0) {
			nachNameText.setFocus();
			meldung(cTx.gS("pNachNameFehlt"));
			return;
		}
		s = geburtsdatumText.getText();
		if ( s.length()					== 0) {
			geburtsdatumText.setFocus();
			meldung(cTx.gS("pGeburtsdatumFehlt"));
			return;
		}

	    // The Verify listener keeps this field to digits, but a number too large for an int makes
	    // Integer.parseInt throw, which okFkt passes to Bst.abbruch.
	    nutzerNr = 0;
		s = nutzerNummerText.getText();
		if (s != null && s.length() > 0) nutzerNr = Integer.parseInt(s);
		vorname 		= vorNameText.getText();
		nachname 		= nachNameText.getText();
	    s = geburtsdatumText.getText();
		if ( s != null && s.length() > 0) {
			java.util.Date lDatum = null;
			try {
				// An unparsable date leaves lDatum null and shows the format message; a parsable
				// date later than Bst.heute gets the same message below.
				lDatum = Bst.df_ttmmjjjj.parse(geburtsdatumText.getText());
			} catch (Exception gebEx) {
				lDatum = null;
			}
			if (lDatum == null) {
				geburtsdatumText.setFocus();
				meldung("Geburtsdatum im format: tt.mm.jjjj eingeben.");
				return;
			}
			// Converted to java.sql.Date from the parsed milliseconds, so the user object receives
			// a SQL date.
			geburtsdatum = new Date(lDatum.getTime());
			if (geburtsdatum.after(Bst.heute)) {
				geburtsdatumText.setFocus();
				meldung("Geburtsdatum im format: tt.mm.jjjj eingeben.");
				return;
			}
		} else {
			geburtsdatum = null;
		}
		eMailAdresse	= eMailAdresseText.getText();

		// Persoehnliche Daten sichern
		cTx.getNutzer().setNutzNr(nutzerNr);
	    cTx.getNutzer().setVorname(vorname);
		cTx.getNutzer().setNachname(nachname);
		cTx.getNutzer().setGeburtsdatum(geburtsdatum);
		cTx.getNutzer().setEMail(eMailAdresse);
		cTx.getNutzer().speichernDB();
		RenvotorDB.commit();

		// Login
	  	cTx.leseNutzer();
		// Both branches return to the menu; only a successful login also sets always-login for the
		// user.
		if (cTx.login() ) {
			cTx.setNutzerImmerAnmelden();	// immer anmelden
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		} else {
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		}

	}	

	
/**
 * LoginMail
 *
 * @throws Exception
 */
	private void okLoginMail() throws Exception {
		// Both fields are required; the password is saved on the user object before cTx.loginMail
		// is tried.
		String s = eMailAdresseText.getText();
		if ( s.length()					== 0) {
			eMailAdresseText.setFocus();
			meldung(cTx.gS("pMailFehlt"));
			return;
		}
		s = passwortText.getText();
		if ( s.length()					== 0) {
			passwortText.setFocus();
			meldung(cTx.gS("pPasswortFehlt"));
			return;
		}
		eMailAdresse	= eMailAdresseText.getText();
		passwort = passwortText.getText();

		// Persoehnliche Daten sichern
		cTx.getNutzer().setEMail(eMailAdresse);
		cTx.getNutzer().setPasswort(passwort);
		cTx.getNutzer().speichernDB();
		RenvotorDB.commit();

		// Login
	  	cTx.leseNutzer();
		// As in okLogin, success and failure both lead to the menu, and only success sets
		// always-login.
		if (cTx.loginMail() ) {
			cTx.setNutzerImmerAnmelden();	// immer anmelden
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		} else {
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		}
	}
/**
 * Passwort aendern
 *
 * @throws Exception
 */
	private void okChangePW() throws Exception {
		// All three password fields are required, and the two new entries must match exactly,
		// compared with equals.
		String s = passwortText.getText();
		if ( s.length()	== 0) {
			passwortText.setFocus();
			meldung(cTx.gS("pAltesPasswortFehlt"));
			return;
		}
		s = passwortNeu1Text.getText();
		if ( s.length() == 0) {
			passwortNeu1Text.setFocus();
			meldung(cTx.gS("pNeuesPasswort1Fehlt"));
			return;
		}
		String s1 = passwortNeu2Text.getText();
		if ( s1.length() == 0) {
			passwortNeu2Text.setFocus();
			meldung(cTx.gS("pNeuesPasswort2Fehlt"));
			return;
		}
		if (!s.equals(s1)) {
			// On a mismatch both new entries are cleared and focus goes to the first, while the
			// old password stays in its field.
			passwortNeu1Text.setText("");
			passwortNeu2Text.setText("");
			passwortNeu1Text.setFocus();
			meldung(cTx.gS("pNeuesPasswortUngleich"));
			return;
		}
		passwort 			= passwortText.getText();
		String lPasswortNeu1 	= passwortNeu1Text.getText();
		// changePW returns null on success and an error text otherwise; in both cases the menu is
		// shown right after the message.
		String lMsg = Bst.restClient.changePW(passwort, lPasswortNeu1);
		if (lMsg == null) {
			meldung("Ihr Passwort ist geändert");
		} else {
			meldung("Fehler: " + lMsg + "\nIhr Passwort ist nicht geändert");
		}
  		cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
	}
/**
* Passwort zuruecksetzen
*/
	public void resetPWFkt() {
		// Needs only the e-mail field, which exists on the mail login screen, the only screen with
		// the reset button.
		try {
			// Prüfen übermittelte Daten
			String lMail = eMailAdresseText.getText();
			if (lMail.length()					== 0) {
				eMailAdresseText.setFocus();
				meldung(cTx.gS("pMailFehlt"));
				return;
			}
			String lMsg = "Soll Ihr Passwort zurückgesetzt werden?";
			// The request is sent only if the user answers SWT.YES; any other answer returns
			// silently.
			int lRes = frage(lMsg, "Passwort");
			if (lRes != SWT.YES) return;
			// resetPW returns null when the reset was accepted and an error text otherwise; the
			// screen stays open in both cases.
			lMsg = Bst.restClient.resetPW(lMail);
			if (lMsg == null) {
				meldung("Ihr Passwort wird zurückgesetzt. In Kürze erhalten Sie eine Mail mit Ihrem neuen Passwort.");
			} else {
				meldung("Fehler: " + lMsg + "\nIhr Passwort ist nicht geändert");
			}
			eMailAdresseText.setFocus();

		} catch (Throwable t) {
			Bst.abbruch("", t);
		}
	}
/**
 * Persoenliche Daten pruefen und sichern
 *
 * @throws Exception
 */
	private void okMeineDaten() throws Exception {
		String s = nutzerNummerText.getText();
		if (s.length() 		== 0) {
			nutzerNummerText.setFocus();
			meldung(cTx.gS("pNutzerFehlt"));
			return;
		}
		s = anredeText.getText();
		if ( s.length()		== 0) {
			anredeText.setFocus();
			meldung(cTx.gS("pAnredeFehlt"));
			return;
		}
		s = vorNameText.getText();
		if ( s.length()		== 0) {
			vorNameText.setFocus();
			meldung(cTx.gS("pVorNameFehlt"));
			return;
		}
		s = nachNameText.getText();
		if ( s.length()		== 0) {
			nachNameText.setFocus();
			meldung(cTx.gS("pNachNameFehlt"));
			return;
		}
		s = adressZeile1Text.getText();
		if ( s.length()		== 0) {
			adressZeile1Text.setFocus();
			meldung(cTx.gS("pAdress1Fehlt"));
			return;
		}
		s = adressZeile2Text.getText();
		if ( s.length()		== 0) {
			adressZeile2Text.setFocus();
			meldung(cTx.gS("pAdress2Fehlt"));
			return;
		}

		nutzerNr = 0;
		s = nutzerNummerText.getText();
		if (s != null && s.length() > 0) nutzerNr = Integer.parseInt(s);
		anrede 			= anredeText.getText();
		vorname 		= vorNameText.getText();
		nachname 		= nachNameText.getText();
		s = geburtsdatumText.getText();
		if ( s != null && s.length() > 0) {
			java.util.Date lDatum = null;
			try {
				lDatum = Bst.df_ttmmjjjj.parse(geburtsdatumText.getText());
			} catch (Exception gebEx) {
				lDatum = null;
			}
			if (lDatum == null) {
				geburtsdatumText.setFocus();
				meldung("Geburtsdatum im format: tt.mm.jjjj eingeben.");
				return;
			}
			geburtsdatum = new Date(lDatum.getTime());
		} else {
			geburtsdatum = null;
		}
		eMailAdresse	= eMailAdresseText.getText();
		adressZeile1	= adressZeile1Text.getText();
		adressZeile2	= adressZeile2Text.getText();
		adressZeile3	= adressZeile3Text.getText();
		adressZeile4	= adressZeile4Text.getText();


		// Persoehnliche Daten sichern
		cTx.getNutzer().setNutzNr(nutzerNr);
		cTx.getNutzer().setAnrede(anrede);
	    cTx.getNutzer().setVorname(vorname);
		cTx.getNutzer().setNachname(nachname);
		cTx.getNutzer().setGeburtsdatum(geburtsdatum);
		cTx.getNutzer().setAdrZeile1(adressZeile1);
		cTx.getNutzer().setAdrZeile2(adressZeile2);
		cTx.getNutzer().setAdrZeile3(adressZeile3);
		cTx.getNutzer().setAdrZeile4(adressZeile4);
		cTx.getNutzer().setEMail(eMailAdresse);
		cTx.getNutzer().speichernDB();
		RenvotorDB.commit();

	  	// The user is read again after the commit and before the next screen is chosen.
	  	cTx.leseNutzer();	
	  	// ggf. Folgebild mit der Folgefunktion zeigen
	  	if (folgeFunktion != null) {
	  		// Any follow-up code other than the file view is turned into the mail view before the
	  		// next screen is shown. Without a follow-up code the user goes back to the menu.
	  		if (folgeFunktion.intValue() != Bst.darstellungBestellungInDatei) {
	  			folgeFunktion = Bst.darstellungBestellungDirektMailen;
	  		}
	  		cTx.zeigeNeuesBild(Bst.bestellungenMaske, folgeFunktion);
	  	} else {
	  		cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
	  	}

	}

/**
 * Registrierungswunsch pruefen und uebermitteln
 *
 * @throws Exception
 */
	private void okRegister() throws Exception {
		// Checks follow the form order; the birth date must be present and parse with
		// Bst.df_ttmmjjjj before telephone and the address fields are checked.
		String s = regAnredeText.getText();
		if ( s.length()						== 0) {
			regAnredeText.setFocus();
			meldung(cTx.gS("pAnredeFehlt"));
			return;
		}
		s = regVorNameText.getText();
		if ( s.length()						== 0) {
			regVorNameText.setFocus();
			meldung(cTx.gS("pVorNameFehlt"));
			return;
		}
		s = regNachNameText.getText();
		if ( s.length()						== 0) {
			regNachNameText.setFocus();
			meldung(cTx.gS("pNachNameFehlt"));
			return;
		}
		s = regGeburtsdatumText.getText();
		if ( s.length() 						== 0) {
			regGeburtsdatumText.setFocus();
			meldung(cTx.gS("pGeburtsdatumFehlt"));
			return;
		}
		// Format Geburtsdatum
		try { Bst.df_ttmmjjjj.parse(regGeburtsdatumText.getText()); 
		} catch(Exception e) {
			regGeburtsdatumText.setFocus();
			meldung("Format des Geburtsdatums ist falsch");
			return;
		}
		s = regTelefonText.getText();
		if ( s.length()					== 0) {
			regTelefonText.setFocus();
			meldung("Bitte Ihre Telefonnummer eingeben");
			return;
		}
		s = regEMailAdresseText.getText();
		if ( s.length()						== 0) {
			regEMailAdresseText.setFocus();
			meldung("Bitte Ihre E-Mail-Adresse eingeben");
			return;
		}
		s = regStrasseText.getText();
		if ( s.length()						== 0) {
			regStrasseText.setFocus();
			meldung("Bitte Ihre Strasse eingeben");
			return;
		}
		s = regPlzText.getText();
		if ( s.length()						== 0) {
			regPlzText.setFocus();
			meldung("Bitte Ihre Postleitzahl eingeben");
			return;
		}
		s = regOrtText.getText();
		if ( s.length()						== 0) {
			regOrtText.setFocus();
			meldung("Bitte Ihren Ort eingeben");
			return;
		}
		s = regLandText.getText();
		if ( s.length()						== 0) {
			regLandText.setFocus();
			meldung("Bitte Land eingeben");
			return;
		}
//		Auswahl Werktypen auswerten
		boolean lAusleihWunsch = false; // true wenn was zum ausleihen gewünscht wird
		boolean lAusleiheDaisy = false;
		boolean lDownloadDaisy = false;
		boolean lAusleiheBraille = false;
		boolean lAusleiheFilm = false;
		if (regDaisyCheckButton != null) {
			if (regDaisyCheckButton.getSelection()) {
				lAusleiheDaisy = true;
				lAusleihWunsch = true;
			}
		}
		if (regDaisyDownloadCheckButton != null) {
			if (regDaisyDownloadCheckButton.getSelection()) {
				lDownloadDaisy = true;
				lAusleihWunsch = true;
			}
		}
		if (regBrailleCheckButton != null) {
			if (regBrailleCheckButton.getSelection()) {
				lAusleiheBraille = true;
				lAusleihWunsch = true;
			}
		}
		if (regFilmCheckButton != null) {
			if (regFilmCheckButton.getSelection()) {
				lAusleiheFilm = true;
				lAusleihWunsch = true;
			}
		}
		if (!lAusleihWunsch) {
			meldung("Bitte wählen Sie aus, was Sie ausleihen möchten");
			return;
		}
		
		// Consent is checked last, after all fields and the work-type choice.
		if (!regOkCheckButton.getSelection()) {
			regOkCheckButton.setFocus();
			meldung("Bitte lesen Sie die Nutzungsordnung und erklären sich damit einverstanden");
			return;
		}
	    regAnrede 			= regAnredeText.getText();
	    regVorname 			= regVorNameText.getText();
	    regNachname 		= regNachNameText.getText();
		// Parsing again is expected to succeed, because the same text already passed the format
		// check above.
		java.util.Date lDatum 	= Bst.df_ttmmjjjj.parse(regGeburtsdatumText.getText());
		regGeburtsdatum 	= new java.sql.Date(lDatum.getTime());
		regTelefon 			= regTelefonText.getText();
		regEMailAdresse 	= regEMailAdresseText.getText();
	    regAdresszusatz		= regAdresszusatzText.getText();
	    // An empty address supplement is sent as "-" rather than as an empty string.
	    if (regAdresszusatz == null || regAdresszusatz.length() == 0) {
	    	regAdresszusatz = "-";
	    }
	    regStrasse			= regStrasseText.getText();
	    regPlz				= regPlzText.getText();
	    regOrt				= regOrtText.getText();
	    regLand				= regLandText.getText();

		// Each ticked type is appended, with " und " only between items, so Daisy and Film give
		// "Daisy und Film" and Download alone gives "Download".
		regAusleihe = "";
		String lUnd = "";
		if (lAusleiheDaisy) {
			regAusleihe = "Daisy";
			lUnd = " und ";
		}
		if (lDownloadDaisy) {
			regAusleihe = regAusleihe + lUnd + "Download";
			lUnd = " und ";
		}
		if (lAusleiheBraille) {
			regAusleihe = regAusleihe + lUnd + "Braille";
			lUnd = " und ";
		}
		if (lAusleiheFilm) {
			regAusleihe = regAusleihe + lUnd + "Film";
		}
		if ("bhb".equalsIgnoreCase(cTx.getAktLib().getLibKurzName())) {
			// Wenn Standort bhb: Keine Punktschriftaufdrucke
			regPunktschrift = "nein";
		} else {
			// Sonst den Wert aus Auswahl Wunsch Punktschriftaufdruck nehmen
			if (regPunktschriftJa.getSelection()) {
				regPunktschrift = "ja";
			} else {
				regPunktschrift = "nein";
			}
		}
		
		// register returns a boolean; on success the menu is shown, on failure the form stays open
		// with all entries kept so the user can try again.
		if (Bst.restClient.register(regAnrede, regVorname, regNachname, Bst.getDatumStr(regGeburtsdatum), 
			regTelefon, regEMailAdresse, regAdresszusatz, regStrasse, regPlz, regOrt, regLand,regAusleihe, regPunktschrift))
		{
			meldung("Registrierungswunsch ist übermittelt");
			cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
		} else {
			meldung("Registrierungswunsch konnte nicht übermittelt werden");
		}

	}
/**
* Function: abbrechen
*
*/
    public void abbrechenFkt() {
    	try {
       		// Shows the menu without saving anything typed on this screen.
       		cTx.zeigeNeuesBild(Bst.bMenuBildMaske);
    	} catch (Throwable t) {
    		Bst.abbruch("", t);
    	}
    }
/**
* Function: zeige Nutzungsordnung
*
*/
    public void zeigeNutzungsordnungFkt() {
    	try {
    		Lib lLib = cTx.getAktLib();
    		// The URL comes from the current library, so each library shows its own usage rules;
    		// both the menu entry and the register button lead here.
    		String lURL = lLib.getLibNutzungsordnungURL();
    		cTx.startIE(lURL);
    		meldung("Die Benutzungsordnung wird in einem anderen Fenster Angezeigt.\nLesen Sie die Benutzungsordnung und kehren Sie danach zu diesem Bild zurück.");
    	} catch (Throwable t) {
    		Bst.abbruch("", t);
    	}
    }



/**
* Function: Button Help
*
*/
    @Override
    public void zeigeHilfe() {
        try {
	      	// The register screen has its own help page; every other screen shares
	      	// meinedaten.html.
	      	if (bild == bildRegister) {
	    		cTx.zeigeInfoBild("registrierung.html");
	    	} else {
	    		cTx.zeigeInfoBild("meinedaten.html");
	    	}
        } catch (Throwable t) {
            Bst.abbruch("", t);
        }
    }
/**
* setFocus
* @throws Exception
*/
	private void setFocus() throws Exception {
		// The focus field is used once and then reset to null, so a later call goes back to the
		// status text unless code sets focus again before it.
		if (focus == null) focus = styledStatusText;
		focus.setFocus();
		focus = null;
	}



}
