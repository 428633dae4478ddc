/*
 * Holds the state of one catalog search and turns it into SQL condition fragments over the work
 * alias w and the name alias n2w. A quick search reads the raw text in suchbegriffNr, either as a
 * catalog or family number or as blank-separated LIKE terms. The extended search reads up to three
 * text rows, each with field flags and a link, plus combo selections for duration, production date
 * or year, publication year, category, font type, volume count and archive. Each set... method
 * copies a UI selection into fields and reports whether a filter is active, and the matching
 * filter getter then returns an ' and ...' fragment or an empty string, so it must run after its
 * setter. The hit list, its sort type and the current hit index are kept together, so that
 * re-sorting keeps the same work selected.
 */
package renvotor.tools;

import renvotor.Bst;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorResultXML;
import renvotor.interfaces.RenvotorWerkXML;
import renvotor.katalog.Archiv;
import renvotor.katalog.Werk;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class SuchContext {
	private int typWerkNr; // Hoerkassette/Buch
	/**
	 * One of the suchtyp... constants, fixed by the constructor; it decides which builder
	 * getSuchkritSuchbegriffe uses.
	 */
	private int suchtyp;
	public final static int suchtypSchnellAlles = 1;
	public final static int suchtypSchnellTitel = 2;
	public final static int suchtypSchnellName = 3;
	public final static int suchtypErweitert = 4;
	public final static int suchtypLetzterNachtrag = 5;
	/**
	 * Number of text rows in the extended search; it sizes every sb... array and caps the row
	 * chain.
	 */
	public final static int sbMax = 3;
	
	/**
	 * Link codes stored per row in sbVerknuepfung; vkKeine ends the chain in
	 * createWhereSuchbegriffe.
	 */
	public final static int vkKeine     = 0;
	public final static int vkUnd       = 1;
	public final static int vkOder      = 2;
	public final static int vkUndNicht  = 3;
	
	public RenvotorResultXML result;
	/**
	 * Index into the Daisy result's hit list, read by getAktWerk.
	 */
	private int aktRestTrefferNr;
	private RenvotorWerkXML aktWerk;

	/**
	 * Becomes true once a built fragment refers to the n2w name alias; nothing in this class sets
	 * it back to false.
	 */
	private boolean whereName;
	public boolean getWhereName() {return whereName;}

	/**
	 * Raw quick-search text; createSuchkritSchnell first tries it as a number, then splits it into
	 * terms.
	 */
	private String suchbegriffNr; // Such-Text unveraendert
	
	// Erweiterte Suche
	private String   [] sbText        = new String   [sbMax];
    private boolean  [] sbTitel       = new boolean  [sbMax];
    private boolean  [] sbInhalt      = new boolean  [sbMax];
    private boolean  [] sbName        = new boolean  [sbMax];
    private boolean  [] sbSprecher    = new boolean  [sbMax];
    /**
     * Archive options from setSuchArchiv; only sbArchivNur and sbArchivNicht affect
     * getSuchkritArchiv, and sbArchivNur is checked first.
     */
    boolean sbArchivNein;
    boolean sbArchivNur;
    boolean sbArchivNicht;

	private int suchKategorieInd; // Index in Combo
	/**
	 * 0 means no category filter; otherwise it holds the library's number for the chosen combo
	 * entry.
	 */
	private int suchKategorieNr; // Inhalt Kategorie-Nummer
	private int minSpieldauerInd; // Min. Spieldauer Index in zeitTab
	private int maxSpieldauerInd; // Max. Spieldauer Index in zeitTab
	
	/**
	 * Stays 0 until setSpieldauer derives hours times 60 from a non-default index, e.g. index 3
	 * gives 180.
	 */
	private int minSpieldauerMinuten; // Tatsaechliche Minuten aus zeitTab
	private int maxSpieldauerMinuten; // Tatsaechliche Minuten aus zeitTab

	/**
	 * Fetched once during class initialization, so Bst.cTx must be ready before this class is
	 * first used.
	 */
	private final static String std = Bst.cTx.gS("dStunden");
	
	/**
	 * Shared by the date variant (setProduktionsdatum) and the Braille year variant
	 * (setProduktionsjahr).
	 */
	private int vonProdInd;
	private int bisProdInd;
	private java.sql.Date vonProdDatum;
	private java.sql.Date bisProdDatum;
	/**
	 * 0 means no publication-year bound; filled by setErschJahr.
	 */
	public int vonErschJahr;
	public int bisErschJahr;
	private int vonErschInd;
	private int bisErschInd;
	public int vonProdJahr;
	public int bisProdJahr;
	private int suchSchriftartInd; // Index in Combo
	private int suchSchriftartNr; // Inhalt Schriftart-Nr
	private int suchMaxAnzBand; // Max. Anzahl Bänder, 0=alle
	
	// Verknuepfung ist IMMER die nachfolgende Zeile. Jede Zeile mit Suchwort, aber vielleicht ohne Verknuepfungswort
	private int []          sbVerknuepfung = new int [sbMax]; // Und/Oder
	/**
	 * Display labels parallel to zeitTabInt; built only by initErweitert, so null for the other
	 * search types.
	 */
	private String [] zeitTab;
	/**
	 * Hour values behind zeitTab; the last entry is labeled '> 20' hours, and as the maximum it
	 * produces no upper criterion.
	 */
	private final static int [] zeitTabInt = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,99999};

	
	/**
	 * Labels for the production combo: dates for non-Braille works, years for Braille, built in
	 * initErweitert.
	 */
	private String   [] prodStrTab;
	private java.sql.Date [] prodDateTab;
	/**
	 * Months subtracted from the reference date for prodDateTab entries 1 onward, e.g. 36 gives
	 * three years back and 0 the reference date itself.
	 */
	private final int [] prodDateTabInt = {36,24,12,11,10,9,8,7,6,5,4,3,2,1,0};
	
	private int [] erschJahrTab;
	private String   [] erschStrTab;
	/**
	 * Years subtracted from the reference year for erschJahrTab entries 1 onward.
	 */
	private final int [] erschJahrTabInt = {40,30,25,20,15,10,5,4,3,2,1,0};

	private int[] prodJahrTab;
	private final int[] prodJahrTabInt = {20,10,5,3,2,1,0};

	
	/**
	 * Werk hits sorted in place by their natural order; null for an extended search until reset or
	 * setTrefferliste assigns a list.
	 */
	private ArrayList trefferliste;
	private int trefferSort;
	private int aktTrefferNr; // In Abhaengigkeit der Sortierung
	
	private String fehlermeldung; // Meldung an Benutzer
	/**
	 * Setting this to true also overwrites fehlermeldung with a fixed message.
	 */
	private boolean zuVieleTreffer;
	
	private java.sql.Date nachtragDatumVon;
	private java.sql.Date nachtragDatumBis;
	private int famNr;
	
// Konstruktor fuer Schnell- und erweiterte Suche
	public SuchContext(int pTypWerkNr, int pTyp ) throws Exception{
		typWerkNr = pTypWerkNr;
		// Quick and last-supplement searches start with an empty hit list at index 0; the extended
		// search builds its selection tables instead and leaves trefferliste null; any other type
		// throws RenvotorException.
		switch (pTyp) {
		case suchtypSchnellAlles: case suchtypSchnellTitel: case suchtypSchnellName:
		case suchtypLetzterNachtrag:
			suchtyp = pTyp;
			trefferliste = new ArrayList();
			aktTrefferNr = 0;
			break;
		case suchtypErweitert:
			suchtyp = pTyp;
			initErweitert();
			break;
		default: throw new RenvotorException("Suchtyp: " + pTyp);			
	}
}
	
	public int getTypWerkNr() {return typWerkNr;}
	public int getSuchtyp()   {return suchtyp;}

	/**
	 * Resets every row to empty text, no link and all four fields searched, then builds the label
	 * and value tables for the combos. The reference date is the library's supplement date or, if
	 * that is null, its catalog date. For Braille only the duration and production-year tables are
	 * built before the early return, so prodDateTab, erschJahrTab and erschStrTab stay null and
	 * the date and publication-year setters need the non-Braille path.
	 */
	private void initErweitert() throws Exception {

		for (int i=0;i<sbMax;i++) {
	    	sbText       [i] = "";
	    	sbVerknuepfung[i] = vkKeine;
		    sbTitel      [i] = true; 
		    sbInhalt     [i] = true; 
		    sbName       [i] = true; 
		    sbSprecher   [i] = true; 
		}
		// Spielzeit
		zeitTab = new String[zeitTabInt.length];
		int j;
		for (j=0; j<zeitTabInt.length-1;j++) {
			zeitTab[j] = zeitTabInt[j] + " " + std;
		}
		// j now equals the last index (21), so the final label shows '> 20' from the previous
		// value rather than 99999.
		zeitTab[j] = "> " + zeitTabInt[j-1] + " " + std;
		// Index 0 as minimum and the last index as maximum both mean no duration criterion.
		minSpieldauerInd = 0;
		maxSpieldauerInd = zeitTab.length -1;
		
		// Produktionsdatum
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille) {
			// One slot more than prodJahrTabInt, because index 0 holds the open lower bound.
			prodJahrTab = new int[prodJahrTabInt.length+1];
			Date lKatDatum = Bst.cTx.getAktLib().getLibNachtragDatum();
			if (lKatDatum==null) 
				lKatDatum=Bst.cTx.getAktLib().getLibKatalogDatum();
			GregorianCalendar lGregDatum = new GregorianCalendar();
			// Calendar months are zero-based, so this is 1 February 1900; only its year, 1900, is
			// kept as the 'from the beginning' value.
			lGregDatum.set(1900, 1, 1);
			prodJahrTab[0] = lGregDatum.get(Calendar.YEAR);
			
			// Entry j is the reference year minus prodJahrTabInt[j-1] years: 20, 10, 5, 3, 2, 1
			// and 0 years back.
			for (j=1; j<prodJahrTab.length;j++) {
				lGregDatum = new GregorianCalendar();
				lGregDatum.setTimeInMillis(lKatDatum.getTime());
				int lJahre = prodJahrTabInt[j-1];
				if (lJahre != 0) {
					lGregDatum.add(Calendar.YEAR, lJahre * -1);
				}
				prodJahrTab[j] = lGregDatum.get(Calendar.YEAR);
			}
			prodStrTab = new String[prodJahrTabInt.length+1];
			prodStrTab[0] = Bst.cTx.gS("sVonAnfangAn");
			// Entries 1 to 6 show plain years; index 7 (0 years back) gets the 'today' text
			// instead.
			for (j=1; j<prodJahrTab.length-1;j++) {
				prodStrTab[j] = "" + prodJahrTab[j];
			}
			prodStrTab[j] = Bst.cTx.gS("sHeute");
			vonProdInd = 0;
			bisProdInd = prodJahrTab.length-1;
			return;
		}
		
		// Sixteen dates: index 0 is 1 February 1900 at the current time of day, and indexes 1 to
		// 15 lie 36, 24, 12 down to 0 months before the reference date.
		prodDateTab = new java.sql.Date[prodDateTabInt.length+1];
		Date lKatDatum = Bst.cTx.getAktLib().getLibNachtragDatum();
		if (lKatDatum==null) 
			lKatDatum=Bst.cTx.getAktLib().getLibKatalogDatum();
		GregorianCalendar lGregDatum = new GregorianCalendar();
		lGregDatum.set(1900, 1, 1);
		prodDateTab[0] = new java.sql.Date(lGregDatum.getTimeInMillis());
		
		for (j=1; j<prodDateTab.length;j++) {
			lGregDatum = new GregorianCalendar();
			lGregDatum.setTimeInMillis(lKatDatum.getTime());
			int lMonate = prodDateTabInt[j-1];
			if (lMonate != 0) {
				lGregDatum.add(Calendar.MONTH, lMonate * -1);
			}
			prodDateTab[j] = new java.sql.Date(lGregDatum.getTimeInMillis());
		}
		prodStrTab = new String[prodDateTab.length];
		prodStrTab[0] = Bst.cTx.gS("sVonAnfangAn");
		// Unlike the year tables, the last entry keeps its formatted date as its label.
		for (j=1; j<prodDateTab.length;j++) {
			prodStrTab[j] = Bst.df_ttmmmjjjj.format(prodDateTab[j]);
		}
		vonProdInd = 0;
		bisProdInd = prodDateTab.length-1;

		// Erscheinungsjahr
		erschJahrTab = new int[erschJahrTabInt.length+1];
		lGregDatum = new GregorianCalendar();
		lGregDatum.set(1900, 1, 1);
		erschJahrTab[0] = lGregDatum.get(Calendar.YEAR);
		
		for (j=1; j<=erschJahrTabInt.length;j++) {
			lGregDatum = new GregorianCalendar();
			lGregDatum.setTimeInMillis(lKatDatum.getTime());
			int lJahre = erschJahrTabInt[j-1];
			if (lJahre != 0) {
				lGregDatum.add(Calendar.YEAR, lJahre * -1);
			}
			erschJahrTab[j] = lGregDatum.get(Calendar.YEAR);
		}
		erschStrTab = new String[erschJahrTabInt.length+1];
		erschStrTab[0] = Bst.cTx.gS("sVonAnfangAn");
		for (j=1; j<erschJahrTab.length-1;j++) {
			erschStrTab[j] = "" + erschJahrTab[j];
		}
		erschStrTab[j] = Bst.cTx.gS("sDiesesJahr");
		vonErschInd = 0;
		bisErschInd = erschJahrTab.length-1;
		
	}
	
	public void setSuchbegriffNr(String pSuchbegriffNr) {suchbegriffNr=pSuchbegriffNr;}
	public String getSuchbegriffNr() {return suchbegriffNr;}
	
	/**
	 * Starts an empty hit list sorted by name and title; unlike setTrefferliste it leaves the sort
	 * type in Bst.cTx unchanged.
	 */
	public void reset(){
		trefferliste = new ArrayList();
		trefferSort = Werk.sortNameTitel;
		aktTrefferNr = 0;
	}

	/**
	 * Quick types go to createSuchkritSchnell and the extended type to createWhereSuchbegriffe;
	 * suchtypLetzterNachtrag gets null.
	 */
	public String getSuchkritSuchbegriffe() throws Exception{
		switch (suchtyp) {
		case suchtypSchnellAlles: case suchtypSchnellTitel: case suchtypSchnellName:
			return createSuchkritSchnell();
		case suchtypErweitert:
			return createWhereSuchbegriffe();
		default:
			return null;
		}
	}

	/** Liefert Liste der Suchbegriffe zurueck
	 * 1. Einfache Begriffe werden durch Blank getrennt
	 * 2. Steht ein Begriff in Apostrophen, wird nur dieser geliefert
	 * 3. Ein einzelnes Apostroph ohne schliessendes wird verdoppelt
	 * @throws Exception
	 */
	
	public static ArrayList getSuchbegriffListe(
		String pSuchbegriff) throws Exception{
		String lSuchbegriff = pSuchbegriff;
		ArrayList lSBListe = new ArrayList();
	   StringTokenizer lT;
	   
	   // pSuchbegriff must not be null. Examples: "a 'b c' d" yields only [b c]; "O'Neill Dorf"
	   // has no closing apostrophe, becomes "O''Neill Dorf" and yields [O''Neill, Dorf];
	   // blank-only text gives an empty list.
	   int lApo1 = lSuchbegriff.indexOf("'");
	   int lApo2 = -1;
	   // A second apostrophe is only looked for if a character follows the first, so a trailing
	   // apostrophe counts as unclosed.
	   if (lApo1!= -1 && lSuchbegriff.length() > (lApo1+1)) {
	   	lApo2 = lSuchbegriff.indexOf("'", lApo1+1);
	   }
	   if (lApo1!= -1 && lApo2==-1) {
	   	lSuchbegriff = lSuchbegriff.substring(0,lApo1) + '\''
	   		+ lSuchbegriff.substring(lApo1);
	   }
	   if (lApo1!= -1 && lApo2!= -1) {
	   	lSBListe.add(lSuchbegriff.substring(lApo1+1, lApo2));
	   }
	   if (lApo2 == -1) {
		   lT = new StringTokenizer(lSuchbegriff," ");
		   while(lT.hasMoreTokens()) {
		   	String lStr = lT.nextToken();
				lSBListe.add(lStr);
		   }
	   }
	   return lSBListe;
	}
	
	/** Ist der Suchbegriff eine Nummer, wird nach Katalog- bzw. Fam-Nr. gesucht,
	 * sonst nach den einzelnen Suchbegriffen.
	 * 
	 * @throws Exception
	 */

	public String createSuchkritSchnell() throws Exception {
		// A number selects by number before any term parsing. Otherwise each term becomes a LIKE
		// condition, joined with ' and ' so that every term must match. A term containing % is
		// used as the user's own pattern, and any other term gets % on both sides, e.g. rose
		// becomes %rose%. An empty term list yields an empty string, and suchbegriffNr must be set
		// beforehand.
		String lNr =  getSuchKritNr(suchbegriffNr);
		if (lNr != null) return lNr;
		
		String lSk = null;
		ArrayList lSBListe = getSuchbegriffListe(suchbegriffNr);
		switch (suchtyp) {
		case suchtypSchnellAlles: {
			// Each term is tried against title, name via n2w and annotation; the parentheses keep
			// the OR group intact inside the ' and ' chain.
			whereName = true;
			StringBuffer lSB = new StringBuffer();
			for (int i=0; i<lSBListe.size(); i++) {
				String lToken = verdoppleApostrophe((String)(lSBListe.get(i)));
				if (i>0) lSB.append(" and ");
				String lProzent = null;
				int lInd = lToken.indexOf("%");
				if (lInd == -1) 
					lProzent = "%";
				else
					lProzent = "";
				lSB.append("(lower_unaccent( w.t_titel) like lower_unaccent('" 
					+ lProzent + lToken + lProzent + "')"
				    + " or "
				    + "lower_unaccent(" 
				    + " n2w"  + "." + "t_name"
				    + ") like lower_unaccent('"
				    + lProzent + lToken + lProzent + "')"
					+ " or "
				    + "lower_unaccent("
				    + " w"     + "." + "t_annotation"
				    + ") like lower_unaccent('"
				    + lProzent + lToken + lProzent + "'))");
			}
			lSk = lSB.toString();
			break;}
		// The title-only search does not use n2w, so whereName keeps its value.
		case suchtypSchnellTitel: {
			StringBuffer lSB = new StringBuffer();
			for (int i=0; i<lSBListe.size(); i++) {
				String lToken = verdoppleApostrophe((String)(lSBListe.get(i)));
				if (i>0) lSB.append(" and ");
				String lProzent = null;
				int lInd = lToken.indexOf("%");
				if (lInd == -1) 
					lProzent = "%";
				else
					lProzent = "";
				lSB.append("lower_unaccent( w.t_titel) like lower_unaccent('" 
					+ lProzent + lToken + lProzent + "')");
			}
			lSk = lSB.toString();
			break;}
		case suchtypSchnellName: {
			whereName = true;
			StringBuffer lSB = new StringBuffer();
			for (int i=0; i<lSBListe.size(); i++) {
				String lToken = verdoppleApostrophe((String)(lSBListe.get(i)));
				if (i>0) { 
					lSB.append(" and ");
				}
				String lProzent = null;
				int lInd = lToken.indexOf("%");
				if (lInd == -1) 
					lProzent = "%";
				else
					lProzent = "";
				lSB.append("lower_unaccent( n2w.t_name) like lower_unaccent('" 
					+ lProzent + lToken + lProzent + "')");
			}
			lSk = lSB.toString();
			break;}
		default: throw new RenvotorException("Suchtyp: " + suchtyp);
		}
		return lSk;
	}
	
	// Apostrophe fuer das SQL-Literal verdoppeln (bereits verdoppelte bleiben einfach verdoppelt)
	private static String verdoppleApostrophe(String pText) {
		if (pText == null) return null;
		// Collapsing first keeps pairs doubled by getSuchbegriffListe from being doubled again:
		// "O''Neill" and "O'Neill" both end as "O''Neill".
		return pText.replace("''", "'").replace("'", "''");
	}

	/**
	 * Returns a number criterion, or null when the text is empty or not an int. Values below
	 * 100000 are catalog numbers and larger ones are family numbers, e.g. 4711 gives
	 * w.t_katalog_nr = 4711 and 123456 gives w.t_fam_nr = 123456. A parsed -1 is treated like a
	 * parse failure, so the text -1 is searched as a term.
	 */
	private String getSuchKritNr(String suchKrit) throws Exception{
		int lNummer = 0;
		if (suchKrit == null || suchKrit.length() == 0) return null;
		try {
			lNummer = Integer.parseInt(suchKrit);
		} catch (Exception ex) {
			lNummer = -1;
		}
		if (lNummer != -1) {
			if (lNummer < 100000)
				return "  w.t_katalog_nr = " + lNummer;
			else 
				return "  w.t_fam_nr = " + lNummer;
		} else return null;
	}
	
	
	/**
	 * Row accessors take a row index from 0 to sbMax-1; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSbText(int pZeile) { return sbText[pZeile];}
	public void setSbText(String pText, int pZeile){ sbText[pZeile] = pText;}
	
	public int getSbVerknuepfung(int pZeile) { return sbVerknuepfung[pZeile];}
	public void setSbVerknuepfung(int pVerknuepfung, int pZeile){ sbVerknuepfung[pZeile] = pVerknuepfung;}
	
	public boolean getSbTitel(int pZeile) { return sbTitel[pZeile];}
	public void setSbTitel(boolean pTitel, int pZeile){ sbTitel[pZeile] = pTitel;}
	public boolean getSbInhalt(int pZeile) { return sbInhalt[pZeile];}
	public void setSbInhalt(boolean pInhalt, int pZeile){ sbInhalt[pZeile] = pInhalt;}
	public boolean getSbName(int pZeile) { return sbName[pZeile];}
	public void setSbName(boolean pName, int pZeile){ sbName[pZeile] = pName;}
	public boolean getSbSprecher(int pZeile) { return sbSprecher[pZeile];}
	public void setSbGelesenVon(boolean pSprecher, int pZeile){ sbSprecher[pZeile] = pSprecher;}

	/**
	 * Builds the extended text condition from the rows in order. An empty first row is replaced by
	 * %, which matches any text in the checked fields. Row i's link joins it to row i+1, and rows
	 * are added up to the first one linked with vkKeine, at most sbMax rows. Example: A vkUnd, B
	 * vkOder, C vkKeine gives ((A) and (B) or (C)), where SQL binds and before or.
	 */
	public String createWhereSuchbegriffe() throws Exception {
		int i = 0;
		if (sbText[0] == null || sbText[0].length() == 0) sbText[0] = "%";
		if (sbVerknuepfung[0] == vkKeine && (sbText[0] == null || sbText[0].length() == 0))
			return "";
		
		StringBuffer sb = new StringBuffer();
		boolean lAberNichtKlammer = false;
		sb.append("(");
		while (true) {
			sb.append(createWhereSuchwort(i));
			if (sbVerknuepfung[i] == vkKeine)
				break;
			switch (sbVerknuepfung[i]) {
			case vkUnd: sb.append(" and "); 
			   break; 
			case vkOder: sb.append(" or "); 
			   break; 
			// The group opened here closes only at the very end, so everything after it is
			// negated: A vkUndNicht B vkOder C gives ((A) and not ( (B) or (C))).
			case vkUndNicht: sb.append(" and not ( "); 
						lAberNichtKlammer = true; 
			   break; 
			default:
				throw new RenvotorException("LogverIndex: " + sbVerknuepfung[i]);
			}
			i++;
			if (i >= sbMax) break;
		}
		if (lAberNichtKlammer) sb.append(")"); // Wenn vkUndNicht, dann dafuer ein zusaetzliche Klammer
		sb.append(")"); 
		return sb.toString();
	}

	/**
	 * ORs one LIKE '%text%' condition for each checked field of the row. Unlike the quick search,
	 * the text is always wrapped in % and its apostrophes are simply doubled. Checking the name
	 * field sets whereName because that condition uses n2w.
	 */
	private String createWhereSuchwort(int pZeile) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		String lText = sbText[pZeile];
		// Apostrophe fuer das SQL-Literal verdoppeln
		if (lText != null) lText = lText.replace("'", "''");
		boolean lOr = false;
		if (getSbTitel(pZeile)) {
			sb.append("lower_unaccent( w.t_titel) like lower_unaccent('%" + lText + "%')");
			lOr = true;
		}
		if (getSbInhalt(pZeile)) {
			if (lOr) sb.append(" or ");
			sb.append("lower_unaccent( w.t_annotation) like lower_unaccent('%" + lText + "%')");
			lOr = true;
		}
		if (getSbName(pZeile)) {
			whereName = true;
			if (lOr) sb.append(" or ");
			sb.append("lower_unaccent( n2w.t_name) like lower_unaccent('%" + lText + "%')");
			lOr = true;
		}
		if (getSbSprecher(pZeile)) {
			if (lOr) sb.append(" or ");
			// For Braille the speaker option searches the production place instead. This uses
			// typWerkNr from the constructor, whereas initErweitert asks Bst.cTx.
			if (typWerkNr==Bst.typWerkNrBraille) {
				sb.append("lower_unaccent( w.t_produktionsort) like lower_unaccent('%" + lText + "%')");
			} else {
				sb.append("lower_unaccent( w.t_sprecher) like lower_unaccent('%" + lText + "%')");
			}
			lOr = true;
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns true only when getSuchkritArchiv will yield a condition, i.e. when sbArchivNur or
	 * sbArchivNicht is set.
	 */
	public boolean setSuchArchiv(
			boolean pNein, 
			boolean pNur, 
			boolean pNicht) throws Exception {
		sbArchivNein    = pNein;
		sbArchivNur    = pNur;
		sbArchivNicht = pNicht;
		if (!sbArchivNur && !sbArchivNicht)
			return false;
		return true;
	}

	/**
	 * Keeps works that have (Nur) or lack (Nicht) an archive row with the same catalog number for
	 * the current work type from Bst.cTx; if both flags are set, Nur wins.
	 */
	public String getSuchkritArchiv() throws Exception {
		if (sbArchivNur)
			return " and  exists (select  ar.t_katalog_nr from " + Archiv.getTabName() + " " + " ar" 
				+ " where " + " w" + "." + "t_katalog_nr" + " = " + " ar" + "." + "t_katalog_nr" 
				+ " and " + " ar" + "." + "t_typ_werk_nr" + " = " + Bst.cTx.getAktTypWerkNr()
				+ ")";
		if (sbArchivNicht)
			return " and  not exists (select  ar.t_katalog_nr from " + Archiv.getTabName() + " " + " ar" 
				+ " where " + " w" + "." + "t_katalog_nr" + " = " + " ar" + "." + "t_katalog_nr" 
				+ " and " + " ar" + "." + "t_typ_werk_nr" + " = " + Bst.cTx.getAktTypWerkNr()
				+ ")";
		return "";
	}


	public int getSuchKategorieInd() {return suchKategorieInd;}
	/**
	 * Combo index 0 means all categories; any other index is mapped to a category number by the
	 * current library. Returns whether a category filter is active.
	 */
	public boolean setSuchKategorie(
			Combo pKatBox) throws Exception {
		suchKategorieInd = pKatBox.getSelectionIndex();
		suchKategorieNr = 0;
		if (suchKategorieInd != 0) {
			suchKategorieNr= Bst.cTx.getAktLib().getKategorieNrArray(suchKategorieInd);
			return true;
		} else {
			return false;
		}
	}

	public String getSuchkritKategorie() throws Exception {
		if (suchKategorieNr != 0)
			return " and  w.t_systematik_nr = " + suchKategorieNr;
		else
			return "";
	}
	
	public int getSuchKategorieNr() { return suchKategorieNr;}
	
	public Object[] getZeitTab(){return zeitTab;}
	
	/**
	 * The min index is used directly. The max index is shifted because the max combo may list only
	 * the tail of zeitTab: index = selection + 22 - itemCount. E.g. a 17-item max box with its
	 * first entry selected gives index 5, that is 5 hours or 300 minutes.
	 */
	public boolean setSpieldauer(
			Combo pMinZeitBox,
			Combo pMaxZeitBox) throws Exception {
		boolean lRet = false;
		minSpieldauerMinuten = 0; maxSpieldauerMinuten = 0;
		minSpieldauerInd = pMinZeitBox.getSelectionIndex();
		// Max-Combo kann weniger Eintraege haben, Index auf zeitTab umrechnen
		maxSpieldauerInd = pMaxZeitBox.getSelectionIndex()+zeitTabInt.length-pMaxZeitBox.getItemCount();
		// For Braille the indexes are stored, but no minutes are computed and false is returned.
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille) {return lRet;}
		
		if (minSpieldauerInd != 0) {
			minSpieldauerMinuten = zeitTabInt[minSpieldauerInd]*60;
			lRet = true; 
		}
		if (maxSpieldauerInd != zeitTab.length -1) {
			maxSpieldauerMinuten = zeitTabInt[maxSpieldauerInd]*60;
			lRet = true; 
		}
		return lRet;
	}

	public String getSuchkritMinZeit() throws Exception {
		// Tests the index, not the minutes; for a non-extended search the index stays 0, so no
		// condition results.
		if (minSpieldauerInd != 0)
			return " and  w.t_audio_spielzeit >= " + minSpieldauerMinuten;
		else 
			return "";
	}
	public String getSuchkritMaxZeit() throws Exception {
		if (zeitTab == null) // Nur bei erweiterter Suche belegt
			return "";
		if (maxSpieldauerInd != (zeitTab.length -1)) {
			return " and  w.t_audio_spielzeit <= " + maxSpieldauerMinuten;
		} else 
			return "";
	}
	public int getMinSpieldauerInd() {
		return minSpieldauerInd;
	}
	public int getMaxSpieldauerInd() {
		return maxSpieldauerInd;
	}

	public Object[] getProdStrTab(){return prodStrTab;}
	/**
	 * Non-Braille variant over prodDateTab. The bis index is shifted as in setSpieldauer:
	 * selection + 16 - itemCount. Returns true if either bound is set; the dates are bound later
	 * into the ? placeholders.
	 */
	public boolean setProduktionsdatum(
			Combo pVonProdBox,
			Combo pBisProdBox) throws Exception {
		boolean lRet = false;
		vonProdDatum=null; bisProdDatum=null;
		vonProdInd = pVonProdBox.getSelectionIndex();
		bisProdInd = pBisProdBox.getSelectionIndex()+prodDateTab.length-pBisProdBox.getItemCount();
		if (vonProdInd != 0) {
			vonProdDatum = prodDateTab[vonProdInd];
			lRet = true; 
		}
		if (bisProdInd != prodStrTab.length -1) {
			bisProdDatum = prodDateTab[bisProdInd];
			lRet = true; 
		}
		return lRet;
	}
	/**
	 * The caller binds getVonProdDatum here and getBisProdDatum to the placeholder from
	 * getSuchkritBisProdDatum, in the order the fragments were appended.
	 */
	public String getSuchkritVonProdDatum() throws Exception {
		if (vonProdDatum != null)
			return " and  w.t_ausleihbar_seit >= ?";
		else 
			return "";
	}
	
	public String getSuchkritBisProdDatum() throws Exception {
		if (bisProdDatum != null)
			return " and  w.t_ausleihbar_seit <= ?";
		else 
			return "";
	}

	/**
	 * Same scheme over erschJahrTab, with the bis index = selection + 13 - itemCount; 0 in
	 * vonErschJahr or bisErschJahr means no bound. E.g. with reference year Y, von index 1 gives Y
	 * - 40.
	 */
	public boolean setErschJahr(
			Combo pVonErschBox,
			Combo pBisErschBox) throws Exception {
		boolean lRet = false;
		vonErschJahr=0; bisErschJahr=0;
		vonErschInd = pVonErschBox.getSelectionIndex();
		bisErschInd = pBisErschBox.getSelectionIndex()+erschJahrTab.length-pBisErschBox.getItemCount();
		if (vonErschInd != 0) {
			vonErschJahr= erschJahrTab[vonErschInd];
			lRet = true; 
		}
		if (bisErschInd != erschStrTab.length -1) {
			bisErschJahr = erschJahrTab[bisErschInd];
			lRet = true; 
		}
		return lRet;
	}

	public String getSuchkritVonErschJahr() throws Exception {
		// The lower bound comes with a fixed upper literal '9999'; the bis criterion adds its own
		// limit separately.
		if (vonErschJahr != 0)
			return " and  w.t_jahr_ersch >= '" + vonErschJahr + "'"
				 + " and " + " w" + "." + "t_jahr_ersch" + " <= '9999'";
		else 
			return "";
	}

	public String getSuchkritBisErschJahr() throws Exception {
		if (bisErschJahr != 0) {
			return " and  w.t_jahr_ersch <= '" + bisErschJahr + "'";
		} else 
			return "";
	}

	public int getVonErschInd() throws Exception {return vonErschInd;}
	public int getBisErschInd() throws Exception {return bisErschInd;}
	public Object[] getErschStrTab(){return erschStrTab;}
	
	/**
	 * Braille variant over prodJahrTab, sharing vonProdInd and bisProdInd with
	 * setProduktionsdatum. The bis index is selection + 8 - itemCount, and the last index (0 years
	 * back, labeled today) means no upper bound. E.g. an 8-item bis box at entry 6 gives the
	 * reference year minus 1.
	 */
	public boolean setProduktionsjahr(
			Combo pVonProdBox,
			Combo pBisProdBox) throws Exception {
		boolean lRet = false;
		vonProdJahr=0; bisProdJahr=0;
		vonProdInd = pVonProdBox.getSelectionIndex();
		bisProdInd = pBisProdBox.getSelectionIndex()+prodJahrTab.length-pBisProdBox.getItemCount();
		if (vonProdInd != 0) {
			vonProdJahr = prodJahrTab[vonProdInd];
			lRet = true; 
		}
		if (bisProdInd != prodStrTab.length -1) {
			bisProdJahr = prodJahrTab[bisProdInd];
			lRet = true; 
		}
		return lRet;
	}

	public String getSuchkritVonProdJahr() throws Exception {
		if (vonProdJahr != 0)
			return " and  w.t_produktionsjahr >= " + vonProdJahr;
		else 
			return "";
	}
	
	public String getSuchkritBisProdJahr() throws Exception {
		if (bisProdJahr != 0)
			return " and  w.t_produktionsjahr <= " + bisProdJahr;
		else 
			return "";
	}
	
	public int getVonProdInd() throws Exception {return vonProdInd;}
	public int getBisProdInd() throws Exception {return bisProdInd;}
	public java.sql.Date getVonProdDatum() throws Exception {return vonProdDatum;}
	public java.sql.Date getBisProdDatum() throws Exception {return bisProdDatum;}
	public int getSuchSchriftartInd() {return suchSchriftartInd;}
	/**
	 * Index 0 means all font types; other indexes are mapped by the current library, and the
	 * result tells whether a filter is active.
	 */
	public boolean setSuchSchriftart(
				Combo pSchriftartBox) throws Exception {
		suchSchriftartInd = pSchriftartBox.getSelectionIndex();
		suchSchriftartNr = 0;
		if (suchSchriftartInd != 0) {
			suchSchriftartNr= Bst.cTx.getAktLib().getSchriftartNrArray(suchSchriftartInd);
			return true;
		} else {
			return false;
		}
	}
	public String getSuchkritSchriftart() throws Exception {
		if (suchSchriftartNr != 0)
			return " and  w.t_schriftart_nr = " + suchSchriftartNr;
		else
			return "";
	}
	public int getSuchSchriftartNr() { return suchSchriftartNr;}
	/**
	 * Empty text means no limit (0); any other text must parse as an int, or NumberFormatException
	 * is thrown. Returns true for any non-zero value, negative ones included.
	 */
	public boolean setSuchMaxAnzBand( Text pMaxAnzBandText) throws Exception {
		suchMaxAnzBand = 0;
		String lAnzBandText = pMaxAnzBandText.getText();
		if (lAnzBandText != null && lAnzBandText.length()>0) {
			suchMaxAnzBand = Integer.parseInt(lAnzBandText);
		}
		if (suchMaxAnzBand!=0)
			return true;
		return false;
	}
	public String getSuchkritMaxAnzBand() throws Exception {
		if (suchMaxAnzBand != 0)
			return " and  w.t_anz_band <= " + suchMaxAnzBand;
		else
			return "";
	}
	public int getSuchMaxAnzBand() {return suchMaxAnzBand;}

	public ArrayList getTrefferliste() throws Exception{
		return trefferliste;
	}
	/**
	 * Keeps the given list itself and sorts it in place, after resetting the sort type to
	 * name/title here and in Bst.cTx; the first hit becomes current.
	 */
	public void setTrefferliste(ArrayList pTrefferliste) throws Exception{
		trefferliste = pTrefferliste;
		trefferSort = Werk.sortNameTitel;
		Bst.cTx.setTrefferSortTyp(trefferSort);
		sortTrefferListe(pTrefferliste);
		aktTrefferNr = 0;
	}
	/**
	 * Re-sorts while keeping the same work current: it remembers the current hit, sorts, then
	 * finds that hit's new position with indexOf. The current index must be valid, because
	 * getAktTreffer reads it first.
	 */
	public void sortTrefferListe(int pSortTyp) throws Exception{
		int lAktTrefferNr = 0;
		Werk lAktTreffer = getAktTreffer();
		Bst.cTx.setTrefferSortTyp(pSortTyp);
		trefferSort = pSortTyp;
		sortTrefferListe(trefferliste);
		lAktTrefferNr = trefferliste.indexOf(lAktTreffer);
		setAktTrefferNr(lAktTrefferNr);
	}
	public int getSortTyp(){
		return trefferSort;
	}
	private void sortTrefferListe(ArrayList pListe) throws Exception{
		Collections.sort(pListe);
	}
	/**
	 * True only for the three quick types; the extended and last-supplement searches return false.
	 */
	public boolean istSchnellsuche() throws Exception{
		switch (suchtyp) {
		case suchtypSchnellAlles: case suchtypSchnellTitel: case suchtypSchnellName:
			return true;
		default:
			return false;
		}
	}
	
	public int getAnzTreffer() throws Exception{return trefferliste.size();}
	public int getAktTrefferNr() throws Exception{return aktTrefferNr;}
	public void setAktTrefferNr(int pTrefferNr) throws Exception{aktTrefferNr = pTrefferNr;}
	/**
	 * indexOf compares with equals and yields -1 if the work is not in the list, after which
	 * getAktTreffer throws.
	 */
	public void setAktTrefferNr(Werk pWerk) throws Exception{
		aktTrefferNr = trefferliste.indexOf(pWerk);
	}
	/**
	 * Throws IndexOutOfBoundsException on an empty list or an index outside it.
	 */
	public Werk getAktTreffer() throws Exception{return (Werk)trefferliste.get(aktTrefferNr);}
	public Werk getTrefferNr(int pTrefferNr) throws Exception{return (Werk)trefferliste.get(pTrefferNr);}

	public String getFehlermeldung() {return fehlermeldung;}
	public void setFehlermeldung(String pFehlermeldung) {fehlermeldung=pFehlermeldung;}
	
	public boolean getZuVieleTreffer() {return zuVieleTreffer;}
	/**
	 * Clearing the flag leaves any earlier message in place.
	 */
	public void setZuVieleTreffer(boolean pZuVieleTreffer) {
		zuVieleTreffer = pZuVieleTreffer;
		if (zuVieleTreffer) {
			fehlermeldung="Die Suche ergibt zu viele Treffer - bitte weiter einschränken";
		}
	}
	
	/**
	 * Switches on the work type from Bst.cTx, not on typWerkNr, and reads entry aktRestTrefferNr
	 * of the public result field.
	 */
	public RenvotorWerkXML getAktWerk() throws Exception {
		RenvotorWerkXML lAktWerk = null;
		switch(Bst.cTx.getAktTypWerkNr()) {
		case Bst.typWerkNrDaisy:
			// Only Daisy reads a work from result, cast to the Daisy result; other types return
			// null.
			lAktWerk = (RenvotorWerkXML)((RenvotorResultDaisyXML)result).getTrefferliste().get(aktRestTrefferNr);
			break;
		default:
			break;
		}
		return lAktWerk;
	}
	
	public void setNachtragDatumVon(java.sql.Date pNachtragDatumVon) { nachtragDatumVon = pNachtragDatumVon;}
	public java.sql.Date getNachtragDatumVon() {return nachtragDatumVon;}
	
	public void setNachtragDatumBis(java.sql.Date pNachtragDatumBis) { nachtragDatumBis = pNachtragDatumBis;}
	public java.sql.Date getNachtragDatumBis() {return nachtragDatumBis;}

	public void setFamNr(int pFamNr) { famNr = pFamNr;}
	public int getFamNr() {return famNr;}
	
	
}
