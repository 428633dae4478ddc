/*
 * Maps one row of a work table into an object, reads it at two depths, writes it back, and formats
 * it for display. Static read methods build SELECT statements from werkSpalten and create
 * instances through leseDaten, which reads the columns by position in that same order. insertDB
 * and updateDB bind values in that order too, so the array, leseDaten and both write methods must
 * change together. Table names take the current library's suffix from Bst.cTx, and a full read
 * also uses that context to load names, orders and archive counts. Display methods build row
 * arrays and detail text for Daisy, Braille and film works, and compareTo sorts by the sort type
 * held in the context.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.SuchContext;
import renvotor.tools.db.RenvotorDB;
import renvotor.tools.db.RenvotorDBTable;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Uses the gelesen and geaendert flags and deleteDB from RenvotorDBTable. compareTo reads the sort
 * type from Bst.cTx on every call, so a list sorts consistently only while that setting stays
 * unchanged.
 */
public class Werk extends RenvotorDBTable implements Comparable { 
	/**
	 * Identity of a work: equals, hashCode, the updateDB where clause and the duplicate check in
	 * the search loops all compare only this number.
	 */
	private int katalogNr;
	/**
	 * 0 means the work has no family. insertDB and updateDB write 0 as SQL NULL, and the detail
	 * texts leave out the family section.
	 */
	private int famNr;
	/**
	 * Position inside the family. It orders leseAlleTitelEinerFamilie and breaks ties in the sort
	 * methods.
	 */
	private int famFolgeNr;		
	private String sortierTitel;
	private String titel;	
	private String annotation;
	/**
	 * Like famNr, 0 is written as SQL NULL.
	 */
	private int systematikNr;
	private String systematikName;
	private String verlag;
	private String ortErsch;
	private String jahrErsch;
	private String seitenzahl;	
	private String isbnNr;
	private String sprecher;
	/**
	 * leseWerkNachtrag uses this column as the lower bound of its date filter.
	 */
	private Date ausleihbarSeit;
	private Date aufspracheDatum;
	private int spielzeit; // Laufzeit in Minuten
	private int anzBand; // Nur für Braille
	private String produktionsOrt;
	private String instKurz;
	private int schriftartNr; // Nur für Braille
	private String schriftartName; // Nur für Braille
	private int druckJahr; // Nur für Braille
	private String originalTitel; // Nur für Filme
	private int erstsendejahr; // Nur für Filme
	private int fskNr; // Nur für Filme
	private String filmCode; // Nur für Filme
	// Transientes
		private ArrayList name2WerkListe;
		private String name1;
		private String funktion1;
		/**
		 * Set by a full read when an offline order exists or, with an archive present, when the
		 * profile order count is above 0. getBemerkung turns it into a note.
		 */
		private boolean bestellt;
		/**
		 * Stays 0 unless a full read runs while an archive is present. Any nonzero value adds the
		 * archive note in getBemerkung.
		 */
		private int anzArchiv;
		private String systematikTopName; // Hauptkategorie vor dem ersten "/"
	/**
	 * compareTo's switch maps each of these nine values to one sort method. Any other value
	 * reaches its default branch.
	 */
	public static final int sortNameTitel = 1;
	public static final int sortTitel = 2;
	public static final int sortSystematik = 3;
	public static final int sortKatalogNr = 4;
	public static final int sortSprecher = 6;
	public static final int sortDauer = 7;
	public static final int sortSchrift = 8;
	public static final int sortDruckort = 9;
	public static final int sortAnzBand = 10;

	/**
	 * Base name only; getTabName and the two-argument leseWerk append a library suffix.
	 */
	private static String tabName = "tbl_werk";
	
	/**
	 * The leading space lets the alias follow the table name directly, so the queries produce
	 * "<table> w" and " w.<column>".
	 */
	public static final String tabPfx = " w";
	// Spaltennamen:
	public static final String tKatalogNr = "t_katalog_nr"; 	
	public static final String tFamNr = "t_fam_nr";
	private static final String tFamFolgeNr = "t_fam_folge_nr";
	public static final String tSortierTitel = "t_sortier_titel"; 	
	public static final String tTitel = "t_titel"; 	
	public static final String tAnnotation = "t_annotation";
	public static final String tSystematikNr = "t_systematik_nr";
	public static final String tSystematikName = "t_systematik_name";
	private static final String tVerlag = "t_verlag";
	private static final String tOrtErsch = "t_ort_ersch";
	public static final String tJahrErsch = "t_jahr_ersch";	
	private static final String tSeitenzahl = "t_seitenzahl";
	private static final String tISBNNr = "t_isbn_nr";
	public static final String tSprecher = "t_sprecher";
	public static final String tProduktionsOrt = "t_produktionsort";
	private static final String tInstKurz = "t_inst_kurz";
	public static final String tAusleihbarSeit = "t_ausleihbar_seit";
	public static final String tAufspracheDatum = "t_aufsprachedatum";
	public static final String tProduktionsJahr = "t_produktionsjahr";
	public static final String tAudioSpielzeit = "t_audio_spielzeit";
	public static final String	tAnzBand = "t_anz_band";
	public static final String tSchriftartNr = "t_schriftart_nr";
	public static final String tSchriftartName = "t_schriftart_name";
	public static final String tOriginalTitel = "t_film_originaltitel";
	public static final String tErstsendejahr = "t_film_erstsende_jahr";
	public static final String tFskNr = "t_film_fsk_nr";
	public static final String tFilmCode = "t_film_code";

	/**
	 * The position in this array is the JDBC column index used by leseDaten, insertDB and
	 * updateDB. For example, tKatalogNr is column 1, and tProduktionsJahr at index 19 holds
	 * druckJahr.
	 */
	private static String[] werkSpalten = {tKatalogNr, tFamNr, 
		tFamFolgeNr, tSortierTitel, tTitel, tAnnotation, tSystematikNr, tSystematikName,
		tVerlag, tOrtErsch, tJahrErsch, tSeitenzahl, tISBNNr, tSprecher, tProduktionsOrt,
		tInstKurz, tAusleihbarSeit,tAufspracheDatum,tProduktionsJahr,tAudioSpielzeit,
		tAnzBand, tSchriftartNr, tSchriftartName, tOriginalTitel, tErstsendejahr, tFskNr, tFilmCode};
	
	/**
	 * leseAlles also loads names, order state and archive count. leseMinimal fills only the table
	 * columns.
	 */
	public static final int leseAlles = 1;
	public static final int leseMinimal = 2;
	
	/**
	 * Used for works built in code before insertDB. The empty list lets addN2W work at once.
	 */
	public Werk() {
		name2WerkListe= new ArrayList();
	}
	
	/**
	 * Reads the row the cursor currently points to and does not move the cursor.
	 */
	public Werk(ResultSet rs, int pLeseart) throws Exception {
		leseDaten(rs, pLeseart);
	}
	
	/**
	 * Reads columns 1 through 27 in werkSpalten order and returns 28, the next unread index. A
	 * query such as leseWerk(SuchContext) adds the author name as column 28, which this method
	 * does not read.
	 */
	private int leseDaten(ResultSet rs, int pLeseart) throws Exception {
		int i = 1;
		// Inherited flag marking the object as loaded from the database.
		gelesen = true;
		katalogNr = rs.getInt(i++);
		famNr = rs.getInt(i++);
		famFolgeNr = rs.getInt(i++);
		sortierTitel = rs.getString(i++);
		titel = rs.getString(i++);
		annotation = rs.getString(i++);
		systematikNr = rs.getInt(i++);
		systematikName = rs.getString(i++);
		verlag = rs.getString(i++);
		ortErsch = rs.getString(i++);
		jahrErsch = rs.getString(i++);
		seitenzahl = rs.getString(i++);
		isbnNr = rs.getString(i++);		
		sprecher = rs.getString(i++);
		produktionsOrt = rs.getString(i++);
		instKurz = rs.getString(i++);
		ausleihbarSeit = rs.getDate(i++);
		aufspracheDatum = rs.getDate(i++);
		// This position is the tProduktionsJahr column.
		druckJahr = rs.getInt(i++);
		spielzeit = rs.getInt(i++);
		anzBand = rs.getInt(i++);
		schriftartNr = rs.getInt(i++);
		schriftartName = rs.getString(i++);
		originalTitel = rs.getString(i++);
		erstsendejahr = rs.getInt(i++);
		fskNr = rs.getInt(i++);
		filmCode = rs.getString(i++);
		
		// A work without a category has an empty category name.
		if (systematikName == null)
			systematikName = "";
		// For "Roman / Krimi", lInd is 6 and the top name becomes "Roman". Without a slash, the
		// whole name is kept.
		int lInd = systematikName.indexOf("/");
		if (lInd != -1)
			systematikTopName = systematikName.substring(0, lInd).trim();
		else
			systematikTopName = systematikName;
		
		// Each full read runs further queries per work: names, offline order and, with an archive,
		// a profile order count and an archive count. All of them use the current library's type
		// number from Bst.cTx, not a value stored on the work.
		if (pLeseart == leseAlles) {
			// The first link in the list supplies name1 and funktion1. With no links, both stay
			// null, and getName1 returns "".
			name2WerkListe = Name2Werk.leseAlleN2W(katalogNr);
			if (name2WerkListe.size() > 0) {
				Name2Werk lN2W = (Name2Werk)name2WerkListe.get(0);
				name1 = lN2W.getName();
				funktion1 = lN2W.getFunktion();
			}
			// Bestellt?
				OfflineBestellung lBest = OfflineBestellung.leseBestellung(Bst.cTx.getAktTypWerkNr(), katalogNr);
				// Any existing offline order is enough to mark the work ordered.
				if (lBest != null)
					bestellt=true;
	            // Without an archive, profile orders are not checked and anzArchiv keeps its
	            // default 0.
	            if (Bst.cTx.istArchivVorhanden()) {
 	 				// The profile count is skipped once an offline order has already set the flag.
 	 				if (! bestellt) {
						int lAnzBest = ProfilBestellung.getAnzBestWerk(Bst.cTx.getAktTypWerkNr(),katalogNr);
						if (lAnzBest > 0)
							bestellt = true;
 	 				}
 	 	            anzArchiv = Archiv.getAnzArchivWerk(Bst.cTx.getAktTypWerkNr(), katalogNr);
	            }
		}	
		return i;
	}
	
	/**
	 * Reloads the name links from the name table with the given suffix. This lets a work from
	 * another library get its names, and like the full read it copies the first link into name1
	 * and funktion1.
	 */
	public void leseNamen(String pSuffix) throws Exception {		
		name2WerkListe = Name2Werk.leseAlleN2W(katalogNr, pSuffix);
		if (name2WerkListe.size() > 0) {
			Name2Werk lN2W = (Name2Werk)name2WerkListe.get(0);
			name1 = lN2W.getName();
			funktion1 = lN2W.getFunktion();
		}
	}
	
	// lesen ================================
	public static Werk leseWerk(int pKatalogNr) throws Exception {
		// Looks the key up in the current library's table with a full read. Returns null when no
		// row matches.
		Werk lWerk = null;
		
		String lSql01 = "select " + getSpaltennamen(werkSpalten, tabPfx + ".") +
			" from " + getTabName() +
			" " + tabPfx +
			" where " + tabPfx + "." + tKatalogNr + " = ?";

		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(
				lSql01,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		pSt01.setInt(1, pKatalogNr);

		ResultSet rs = pSt01.executeQuery();
		if (rs.next()) {
			lWerk = new Werk(rs, leseAlles);
		}
		
		rs.close();
		pSt01.close();
		return lWerk;
	}
	
	public static Werk leseWerk(int pTypWerkNr, int pKatalogNr) throws Exception {
		Werk lWerk = null;
		// Resolves the library from the type number; an unknown number throws RenvotorException.
		// The table suffix then comes from that library rather than the current one.
		Lib lLib = Bst.cTx.getLibMitTypWerkNr(pTypWerkNr);	
		if (lLib == null)
			throw new RenvotorException("typWerkNr: " + pTypWerkNr);				
		String lSql01 = "select " + getSpaltennamen(werkSpalten, tabPfx + ".") +
			" from " + tabName + lLib.getTabSuffix() +
			" " + tabPfx +
			" where " + tabPfx + "." + tKatalogNr + " = ?";

		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(
				lSql01,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		pSt01.setInt(1, pKatalogNr);

		ResultSet rs = pSt01.executeQuery();
		if (rs.next()) {
			// Read minimally, because the leseAlles path looks up names, orders and archive
			// through the current library context. Names are then loaded with this library's
			// suffix.
			lWerk = new Werk(rs, leseMinimal);
			lWerk.leseNamen(lLib.getTabSuffix());
		}
		
		rs.close();
		pSt01.close();
		return lWerk;
	}
	
	/**
	 * Runs the search described by the SuchContext, stores the deduplicated hits there with
	 * setTrefferliste and returns their count. On a quick search with too many rows, it returns
	 * the raw row count instead and leaves the list unset. The SQL fragments from the context are
	 * appended unchanged after "where" in the order below; lWhereN2W shows the form they take,
	 * starting with " and ".
	 */
	public static int leseWerk(SuchContext pSC)	throws Exception {
		ArrayList lListe = new ArrayList();		
		String lSuchkritSuchbegriffe = pSC.getSuchkritSuchbegriffe();
		Bst.log(5,"SB: " + lSuchkritSuchbegriffe);
		String lSuchkritKategorie = pSC.getSuchkritKategorie();		
		String lSuchkritMinZeit = null;
		String lSuchkritMaxZeit = null;
		String lSuchkritVonProd = null;
		String lSuchkritBisProd = null;
		String lSuchkritVonErsch = "";
		String lSuchkritBisErsch = "";
		String lSuchkritSchriftart = "";
		String lSuchkritMaxAnzBand = "";
		// Braille searches filter by production year, typeface and maximum volume count and leave
		// the time fragments empty. Other types filter by playing time, production date and
		// publication year. Each fragment not set in a branch keeps "" so it adds nothing to the
		// query.
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille) {			
			lSuchkritMinZeit = "";
			lSuchkritMaxZeit = "";
			lSuchkritVonProd = pSC.getSuchkritVonProdJahr();
			lSuchkritBisProd = pSC.getSuchkritBisProdJahr();
			lSuchkritSchriftart = pSC.getSuchkritSchriftart();
			lSuchkritMaxAnzBand = pSC.getSuchkritMaxAnzBand();
		}			
		else {
			lSuchkritMinZeit = pSC.getSuchkritMinZeit();
			lSuchkritMaxZeit = pSC.getSuchkritMaxZeit();
			lSuchkritVonProd = pSC.getSuchkritVonProdDatum();
			lSuchkritBisProd = pSC.getSuchkritBisProdDatum();
			lSuchkritVonErsch = pSC.getSuchkritVonErschJahr();
			lSuchkritBisErsch = pSC.getSuchkritBisErschJahr();
		}		
		String lSuchkritArchiv = pSC.getSuchkritArchiv();
		
		String lFromN2W = "";
		String lWhereN2W = "";
		// Searching by name joins the name table a second time as n2w. A work matching several
		// names then returns several rows, which the loop below collapses.
		if (pSC.getWhereName()) {
			lFromN2W = ", " + Name2Werk.getTabName() + " " + " n2w";				
			lWhereN2W = " and " + tabPfx + "." + tKatalogNr + " = " + " n2w" + ".t_katalog_nr";				
		}
		
		// The left outer join on folge_nr 1 adds the first name as an extra column and keeps works
		// that have no names. Ordering by key puts the rows of one work next to each other, which
		// the duplicate check relies on.
		String lSql01 = 
			"select distinct " + 
			getSpaltennamen(werkSpalten, tabPfx + ".") + ", " +
			" n2w1" + "." + "t_name" + // Autor
			" from " + getTabName() +			
			" " + tabPfx + " left outer join " + Name2Werk.getTabName() +
			" n2w1" +  
			" on " + tabPfx +"."+ tKatalogNr + " = " + " n2w1" +"."+ "t_katalog_nr" +
			" and " + " n2w1" +"."+ "t_folge_nr" + " = 1 " +
			lFromN2W +
			" where " +
			lSuchkritSuchbegriffe
			+ lSuchkritKategorie					
			+ lWhereN2W
			+ lSuchkritMinZeit
			+ lSuchkritMaxZeit
			+ lSuchkritVonProd
			+ lSuchkritBisProd
			+ lSuchkritVonErsch
			+ lSuchkritBisErsch
			+ lSuchkritSchriftart
			+ lSuchkritMaxAnzBand
			+ lSuchkritArchiv			 
			+ " order by " + tabPfx + "." + tKatalogNr
		;		
		
		Bst.log(5,"SQL: " + lSql01);
		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		int i = 1;		
		// Only the non-Braille production date fragments take parameters. Each non-empty one is
		// bound in turn, from date then to date, so their order must match the fragment order in
		// the SQL.
		if (! (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille)) {
			if (lSuchkritVonProd.length() != 0)
				pSt01.setDate(i++, pSC.getVonProdDatum());
			if (lSuchkritBisProd.length() != 0)
				pSt01.setDate(i++, pSC.getBisProdDatum());
		}			
		ResultSet rs = pSt01.executeQuery();
		Werk lAltWerk = null;
		// A quick search first jumps to the last row to count all rows; this needs the scrollable
		// result set. With maxTreffer 500 and 620 rows, the flag is set and 620 is returned before
		// any work is built. With 400 rows, beforeFirst rewinds the cursor for the loop.
		if (pSC.istSchnellsuche())
			if (rs.last()) {												
				int lAnzTr = rs.getRow();
				if (lAnzTr > Bst.maxTreffer) {
					pSC.setZuVieleTreffer(true);
					rs.close();
					pSt01.close();
					return lAnzTr;
				}
				else
					rs.beforeFirst();
			}
		while (rs.next()) {
			// Every row is fully read, with its extra queries, before the duplicate check discards
			// it.
			Werk lWerk = new Werk(rs, leseAlles);
			// Um Doubletten zu vermeiden
				if ((lAltWerk != null) && (lWerk.getKatalogNr() == lAltWerk.getKatalogNr()))
					continue;
				lAltWerk = lWerk;
			lListe.add(lWerk);
		}			
		rs.close();
		pSt01.close();
		pSC.setTrefferliste(lListe);
		// The count is taken after duplicates are dropped, so it can be lower than the row count
		// used for the quick search limit.
		return lListe.size();
	}
	
	/**
	 * Finds works available on or after the date from the SuchContext. The inner join on folge_nr
	 * 1 leaves out works without a first name link. Rows are ordered by date and then key, so
	 * duplicate keys are adjacent for the same check as in leseWerk. Stores and counts hits like
	 * leseWerk.
	 */
	public static int leseWerkNachtrag(SuchContext pSC)	throws Exception {
		ArrayList lListe = new ArrayList();		
	
		String lSql01 = 
			"select " + 
			getSpaltennamen(werkSpalten, tabPfx + ".") + ", " +
			" n2w1" + "." + "t_name" + // Autor
			" from " + getTabName() +			
			" " + tabPfx + ", " + Name2Werk.getTabName() +
			" n2w1" +  
			" where " + tabPfx +"."+ tKatalogNr + " = " + " n2w1" +"."+ "t_katalog_nr" +
			" and " + " n2w1" +"."+ "t_folge_nr" + " = 1" +
			" and " + tAusleihbarSeit + " >= ?" +
			" order by " + tAusleihbarSeit + ", " + tabPfx + "." + tKatalogNr
		;		
		
		Bst.log(5,"SQL: " + lSql01);
		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(lSql01, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		int i = 1;		
		// The single placeholder is the availability date lower bound.
		pSt01.setDate(i++, pSC.getNachtragDatumVon());
		ResultSet rs = pSt01.executeQuery();
		Werk lAltWerk = null;
		if (pSC.istSchnellsuche())
			if (rs.last()) {												
				int lAnzTr = rs.getRow();
				if (lAnzTr > Bst.maxTreffer) {
					pSC.setZuVieleTreffer(true);
					rs.close();
					pSt01.close();
					return lAnzTr;
				}
				else
					rs.beforeFirst();
			}
		while (rs.next()) {
			Werk lWerk = new Werk(rs, leseAlles);
			// Um Doubletten zu vermeiden
				if ((lAltWerk != null) && (lWerk.getKatalogNr() == lAltWerk.getKatalogNr()))
					continue;
				lAltWerk = lWerk;
			lListe.add(lWerk);
		}			
		rs.close();
		pSt01.close();
		pSC.setTrefferliste(lListe);
		return lListe.size();
	}
	
	
	/**
	 * Counts the rows in the current library's table and returns 0 if the query yields no row.
	 */
	public static int getAnzWerk() throws Exception {
		int lAnz = 0;
		
		String lSql01 =	"select count (*) from " + getTabName() +
		" " + tabPfx;		

		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(
				lSql01,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);

		ResultSet rs = pSt01.executeQuery();
		if (rs.next()) { 
			lAnz = rs.getInt(1);
		}
		
		rs.close();
		pSt01.close();
		return lAnz;		
	}
	
	/**
	 * Returns every work of the family, fully read and ordered by position, from the current
	 * library's table. The detail texts use it to list family members.
	 */
	public static ArrayList leseAlleTitelEinerFamilie(int pFamNr) throws Exception {
		ArrayList lFamListe = new ArrayList();
		
		String lSql01 = "select " + getSpaltennamen(werkSpalten, tabPfx + ".") +
			" from " + getTabName() +
			" " + tabPfx + 
			" where " + tabPfx + "." + tFamNr + " = ?" +
			" order by " + tFamFolgeNr;

		PreparedStatement pSt01 =
			RenvotorDB.prepareStatement(
				lSql01,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		pSt01.setInt(1, pFamNr);

		ResultSet rs = pSt01.executeQuery(); 
		while (rs.next()) { 
			Werk lWerk = new Werk(rs, leseAlles);
			lFamListe.add(lWerk);
		}
		
		rs.close();
		pSt01.close();
		return lFamListe;
	}

	// insert/update/delete =====================
	public static String getTabName() throws Exception {
		// Evaluated on every call, so each query and write targets whichever library is current at
		// that moment.
		return tabName + Bst.cTx.getAktLib().getTabSuffix();
	}
	
	/**
	 * Inserts every column, key included, with values bound in werkSpalten order.
	 */
	protected void insertDB() throws Exception {
		String lSql01 = 
			"insert  into " + getTabName() +
			" (" + getSpaltennamen(werkSpalten, "") + ") values" +
			" (" + getInsertParams(werkSpalten) + ")";
		PreparedStatement pSt =			
				RenvotorDB.prepareStatement(					
						lSql01);					

		int i = 1; 
		pSt.setInt(i++, katalogNr);
		// A family number of 0 is stored as NULL. Other int fields keep 0 as a value.
		if (famNr == 0)
			pSt.setNull(i++,java.sql.Types.INTEGER);
		else
			pSt.setInt(i++, famNr);
		pSt.setInt(i++, famFolgeNr);
		pSt.setString(i++, sortierTitel);
		pSt.setString(i++, titel);
		pSt.setString(i++, annotation);
		if (systematikNr == 0)
			pSt.setNull(i++,java.sql.Types.INTEGER);
		else
			pSt.setInt(i++, systematikNr);
		pSt.setString(i++, systematikName);
		pSt.setString(i++, verlag);		
		pSt.setString(i++, ortErsch);
		pSt.setString(i++, jahrErsch);
		pSt.setString(i++, seitenzahl);
		pSt.setString(i++,isbnNr);
		pSt.setString(i++, sprecher);
		pSt.setString(i++, produktionsOrt);
		pSt.setString(i++, instKurz);
		pSt.setDate(i++, ausleihbarSeit);
		pSt.setDate(i++, aufspracheDatum);
		pSt.setInt(i++, druckJahr);
		pSt.setInt(i++, spielzeit);
		pSt.setInt(i++, anzBand);
		pSt.setInt(i++, schriftartNr);
		pSt.setString(i++, schriftartName);
		pSt.setString(i++, originalTitel);
		pSt.setInt(i++, erstsendejahr);
		pSt.setInt(i++, fskNr);
		pSt.setString(i++, filmCode);				
		pSt.executeUpdate();					
		pSt.close();
	}
	
	/**
	 * Selects the row by key for update through an updatable result set and overwrites columns 2
	 * to 27 by position. It throws RenvotorException when no row has this key, so a work must be
	 * inserted before it can be updated.
	 */
	protected void updateDB() throws Exception {
		String lSql01 =
			"select "
				+ getSpaltennamen(werkSpalten, "")
				+ " from " + getTabName()
				+ " where " +tKatalogNr +" = ?" 
				+ " for update ";

		PreparedStatement pSt =
			RenvotorDB.prepareStatement(
				lSql01,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		pSt.setInt(1,katalogNr);

		ResultSet rs = pSt.executeQuery();

		if (rs.next()) { 
			int i = 2; // tKatalogNr wird nicht geändert
			// Uses the same 0-to-NULL rule as insertDB.
			if (famNr == 0)
				rs.updateNull(i++);
			else
				rs.updateInt(i++, famNr);
			rs.updateInt(i++, famFolgeNr);
			rs.updateString(i++, sortierTitel);
			rs.updateString(i++, titel);
			rs.updateString(i++, annotation);
			if (systematikNr == 0)
				rs.updateNull(i++);
			else
				rs.updateInt(i++, systematikNr);
			rs.updateString(i++, systematikName);
			rs.updateString(i++, verlag);
			rs.updateString(i++, ortErsch);
			rs.updateString(i++, jahrErsch);
			rs.updateString(i++, seitenzahl);
			rs.updateString(i++,isbnNr);
			rs.updateString(i++, sprecher);
			rs.updateString(i++, produktionsOrt);
			rs.updateString(i++, instKurz);
			rs.updateDate(i++, ausleihbarSeit);
			rs.updateDate(i++, aufspracheDatum);
			rs.updateInt(i++, druckJahr);
			rs.updateInt(i++, spielzeit);
			rs.updateInt(i++, anzBand);
			rs.updateInt(i++, schriftartNr);
			rs.updateString(i++, schriftartName);
			rs.updateString(i++, originalTitel);
			rs.updateInt(i++, erstsendejahr);
			rs.updateInt(i++, fskNr);
			rs.updateString(i++, filmCode);
			
			// Writes all the changed columns to the database in one step.
			rs.updateRow();

			rs.close();
		}
		else {
			// The statement is closed before the exception, because the throw skips the close
			// below.
			rs.close();
			pSt.close();
			throw new RenvotorException("kein Update?");
		}
		pSt.close();
	}
	
	protected void	deleteDB() throws Exception {
		// Delegates the deletion to the superclass.
		super.deleteDB();
	}
	
	/**
	 * Removes every row of the current library's work table.
	 */
	public static void deleteAll() throws Exception { 
		String lDelete ="delete from " + getTabName();
		Bst.log(5,"sql: " + lDelete);
	
		PreparedStatement pSt01 = RenvotorDB.prepareStatement(
				lDelete);		
		pSt01.executeUpdate();
		pSt01.close();
	}

	// get/set
	public int getKatalogNr() {
		return katalogNr;
	}
	
	public String getKatalogNrStr() {
		return "" + katalogNr;
	}

	public void setKatalogNr(int pKatalogNr) {
		// Only this setter sets the inherited changed flag.
		katalogNr = pKatalogNr;
		geaendert = true;
	}

	public int getFamNr() {
		return famNr;
	}

	public void setFamNr(int pFamNr) {
		famNr = pFamNr;
	}
	
	public int getFamFolgeNr() {
		return famFolgeNr;
	}

	public void setFamFolgeNr(int pFamFolgeNr) {
		famFolgeNr = pFamFolgeNr;
	}

	public String getSortierTitel() {
		return sortierTitel;
	}

	public void setSortierTitel(String pSortierTitel) {
		sortierTitel = pSortierTitel;
	}	
	
	public String getTitel() {
		return titel;
	}

	public void setTitel(String pTitel) {
		titel = pTitel;
	}
	
	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String pAnnotation) {
		annotation = pAnnotation;
	}

	public int getSystematikNr() {
		return systematikNr;
	}

	public void setSystematikNr(int pSystematikNr) {
		systematikNr = pSystematikNr;
	}
	
	public String getSystematikName() {
		return systematikName;
	}
	
	public void setSystematikName(String pSystematikName) {
		systematikName = pSystematikName;
	}
	
	public String getKategorie() throws Exception {
		// Looks the name up in the current library by number, whereas getSystematikName returns
		// the stored text.
		return Bst.cTx.getAktLib().getSystematikName(systematikNr);	
	}
	
	public String getVerlag() {
		return verlag;
	}

	public void setVerlag(String pVerlag) {
		verlag = pVerlag;
	}
	
	public String getOrtErsch() {
		return ortErsch;
	}

	public void setOrtErsch(String pOrtErsch) {
		ortErsch = pOrtErsch;
	}
	
	public String getJahrErsch() {
		return jahrErsch;
	}

	public void setJahrErsch(String pJahrErsch) {
		jahrErsch = pJahrErsch;
	}
	
	public String getOrtVerlagJahr(String pKeinOrt, String pKeinVerlag, String pKeinJahr) throws Exception {
		// Each null part is replaced by its fallback. For example, a null place, publisher "X" and
		// year "1999", with the fallbacks used below, give "s.l.: X, 1999".
		String lOrt = getOrtErsch(); 
		if (lOrt == null)
			lOrt = pKeinOrt;
		String lVerlag = getVerlag();
		if (lVerlag == null)
			lVerlag = pKeinVerlag;
		String lJahr = getJahrErsch();
		if (lJahr == null)
			lJahr = pKeinJahr;
		return lOrt + ": " + lVerlag + ", " + lJahr;
	}
	
	public String getSeitenzahl() {
		return seitenzahl;
	}

	public void setSeitenzahl(String pSeitenzahl) {
		seitenzahl = pSeitenzahl;
	}
	
	public String getIsbnNr() {
		return isbnNr;
	}

	public void setIsbnNr(String pIsbnNr) {
		isbnNr = pIsbnNr;
	}
	
	public String getSprecher() {
		return sprecher;
	}

	public void setSprecher(String pSprecher) {
		sprecher = pSprecher;
	}
	
	public String getProduktionsOrt() {
		return produktionsOrt;
	}

	public void setProduktionsOrt(String pProduktionsOrt) {
		produktionsOrt = pProduktionsOrt;
	}	
	
	public String getInstKurz() {
		return instKurz;
	}
	
	public void setInstKurz(String pInstKurz) {
		instKurz = pInstKurz;
	}
	
	public Date getAusleihbarSeit() {
		return ausleihbarSeit;
	}
	
	public void setAusleihbarSeit(Date pAusleihbarSeit) throws Exception {		
		ausleihbarSeit = pAusleihbarSeit;
	}

	public Date getAufspracheDatum() {
		return aufspracheDatum;
	}
	
	public void setAufspracheDatum(Date pAufspracheDatum) throws Exception {		
		aufspracheDatum = pAufspracheDatum;
	}
	
	public int getDruckJahr() {
		return druckJahr;
	}

	public void setDruckJahr(int pDruckJahr) {
		druckJahr = pDruckJahr;
	}
	
	public int getSpielzeit() {
		return spielzeit;
	}

	public void setSpielzeit(int pSpielzeit) {
		spielzeit = pSpielzeit;
	}
	
	public String getSpielzeitStdMin() throws Exception {
		// For 135 minutes, this gives 2 hours and 15 minutes, each followed by its localized unit
		// text.
		int lStunden = spielzeit/60;
		int lMinuten = spielzeit % 60;		
		return lStunden + " " + Bst.cTx.gS("dStunden") + ", " +
			lMinuten + " " + Bst.cTx.gS("dMinuten");
	}
	
	public String getSpielzeitStr() {
		// For Braille, this returns the volume count instead of a time. Otherwise, 65 minutes
		// becomes "1:05" and 600 becomes "10:00".
		if (Bst.cTx.getAktTypWerkNr() == Bst.typWerkNrBraille)
			return ""+anzBand;
		String stundenStr = "" + spielzeit/60;
		String minutenStr = "" + spielzeit % 60;
		if (minutenStr.length() == 1)
			minutenStr = "0" + minutenStr;
		return stundenStr +":"+ minutenStr;
	}
	
	public int getAnzBand() {
		return anzBand;
	}

	public void setAnzBand(int pAnzBand) {
		anzBand = pAnzBand;
	}
	
	public int getSchriftartNr() {
		return schriftartNr;
	}

	public void setSchriftartNr(int pSchriftartNr) {
		schriftartNr = pSchriftartNr;
	}
	
	public String getSchriftartName() {
		return schriftartName;
	}
	
	public void setSchriftartName(String pSchriftartName) {
		schriftartName = pSchriftartName;
	}
	
	public String getOriginalTitel() {
		return originalTitel;
	}
	
	public void setOriginalTitel(String pOriginalTitel) {
		originalTitel = pOriginalTitel;
	}
	
	public int getErstsendejahr() {
		return erstsendejahr;
	}

	public void setErstsendejahr(int pErstsendejahr) {
		erstsendejahr = pErstsendejahr;
	}
	
	public int getFskNr() {
		return fskNr;
	}

	public void setFskNr(int pFskNr) {
		fskNr = pFskNr;
	}
	
	public String getFilmCode() {
		return filmCode;
	}
	
	public void setFilmCode(String pFilmCode) {
		filmCode = pFilmCode;
	}
	
	public String getName1() {
		// Null becomes "", so callers can concatenate and collate this value directly.
		if (name1 == null)
			return "";
		return name1;
	}
	
	public String getFunktion1() {
		return funktion1;
	}
	
	public ArrayList getN2WListe() {
		return name2WerkListe;
	}
	
	public void addN2W(Name2Werk pN2W) throws Exception  {
		// Needs a non-null list (see name2WerkListe).
		name2WerkListe.add(pN2W);
	}
	
	public boolean istBestellt() {
		return bestellt;
	}
	
	public void setBestellt(boolean pBestellt) {
		bestellt=pBestellt;
	}

	public int getAnzArchiv() {
		return anzArchiv;
	}
	
	public String getBemerkung() throws Exception {		
		// With both conditions, the result is the ordered text, a space, then the archive text.
		// With only an order, the trailing space remains, and with neither, it is "".
		String lBemerkung="";
		if (istBestellt()) 
			lBemerkung = Bst.cTx.gS("dBestellt") + " ";
        if (getAnzArchiv() != 0)
			lBemerkung += Bst.cTx.gS("dImArchiv");
        return lBemerkung;
	}	
	
	// Wegen NULL-Werte in der DB:
	public void plausi() {		
		// Only title and annotation are replaced; other string fields can stay null.
		if (titel == null)
			titel = "";
		if (annotation == null)
			annotation = "";		 		
	}
	
	/**
	 * Returns seven display cells: author, title, top category, key, speaker, time and note. For
	 * the short name "dzb", the author cell is filled only when the first function equals "Autor"
	 * ignoring case.
	 */
	public String[] getItemDaisy(String pKurzName) throws Exception {
		String lAutor= null;
		if ("dzb".equalsIgnoreCase(pKurzName)) {// hier nur den Autor
			if ((funktion1 != null) && (funktion1.equalsIgnoreCase("Autor"))) 
				lAutor= getName1() + "\n";
			else 
				lAutor ="";
		}
		else {
			lAutor= getName1() + "\n";
		}			
		String lTitel= getTitel();
		String lSprecher= getSprecher();
		String lSpielzeit= getSpielzeitStr();
		String lBemerkung = getBemerkung();		
		String[] lItem= {lAutor, lTitel, systematikTopName, ""+ katalogNr, lSprecher, lSpielzeit, lBemerkung};
		return lItem;
	}
	
	/**
	 * Builds the Daisy detail text. The first line follows the same "dzb" rule as getItemDaisy but
	 * shows the function, a colon and the name.
	 */
	public StringBuffer getDetailDaisy(String pKurzName) throws Exception {
		StringBuffer lsb = new StringBuffer();
		
		String lFunktionName=null;		
		if ("dzb".equalsIgnoreCase(pKurzName)) {// hier nur den Autor
			if ((funktion1 != null) && (funktion1.equalsIgnoreCase("Autor")))		
				lFunktionName = funktion1 + ": " + name1 + "\n";
			else 
				lFunktionName ="";
		}
		else
			lFunktionName = funktion1 + ": " + name1 + "\n";
		
		lsb.append(lFunktionName);
		lsb.append("Titel: " +titel);
		lsb.append("\nWerk-Nr: " + katalogNr);
		lsb.append("\nKategorie: " + systematikName);
		lsb.append("\nInhalt: " + annotation);
		// The same fallbacks are used in getDetailBraille.
		String lOrtVerlagJahr = getOrtVerlagJahr("s.l.", "Kein Verlag?", "s.a.");
		lsb.append("\nVerlag: " + lOrtVerlagJahr);
		lsb.append("\n");		
		lsb.append(" \nSprecher: " + sprecher);
		lsb.append("\nHörbuchproduktion: " + produktionsOrt);
		lsb.append("\nSpielzeit: " + getSpielzeitStdMin());
		// With a family, this reads the family record and all its works, then appends one line per
		// member as "position: title (key)". Both reads use the current library's tables.
		if (famNr != 0) {
			int lFamNr = famNr;
			Familie lFam = Familie.leseFamilie(lFamNr);
			String lFamTitel = lFam.getFamTitel();
			StringBuffer lSbFam = new StringBuffer();	
			ArrayList lFamListe = leseAlleTitelEinerFamilie(lFamNr);
			for (int i=0;i<lFamListe.size();i++) {
				Werk lWerk = (Werk) lFamListe.get(i);
				lSbFam.append("\n" + lWerk.getFamFolgeNr()
						+ ": " + lWerk.getTitel()
						+ " (" + lWerk.getKatalogNr() + ")");
			}
			lsb.append("\n\nDieses Werk ist Teil " + getFamFolgeNr()
					+ " der Familie \"" + lFamTitel
					+ "\" mit Nummer " + lFamNr
					+ lSbFam.toString());
			return lsb;
		}		
		return lsb;	
	}
	
	/**
	 * Returns eight cells ending with an empty one. The volume cell comes from getSpielzeitStr,
	 * which yields anzBand only while the current type is Braille.
	 */
	public String[] getItemBraille() throws Exception {
		String lAutor = getName1();
		String lTitel = getTitel();
		String lSchrift= getSchriftartName();
		String lProduktionsOrt= getProduktionsOrt();
		String lAnzBaende = getSpielzeitStr();		
		String[] lItem = {lAutor, lTitel, systematikTopName, katalogNr+"", lSchrift, lProduktionsOrt, lAnzBaende, ""};						
		return lItem;
	}
	
	public StringBuffer getDetailBraille() throws Exception {
		StringBuffer lsb = new StringBuffer();
		lsb.append(funktion1 + ": " + name1);
		lsb.append("\nTitel: " + titel);
		lsb.append("\nWerk-Nr: " + katalogNr);
		lsb.append("\nKategorie: " + systematikName);		
		lsb.append("\nInhalt: " + annotation);	
		String lOrtVerlagJahr = getOrtVerlagJahr("s.l.", "Kein Verlag?", "s.a.");
		lsb.append("\nVerlag: " + lOrtVerlagJahr);
		lsb.append("\n");
		lsb.append("\nDruckort: " + produktionsOrt);
		// The publication year shown here is druckJahr, read from the production year column.
		lsb.append("\nErscheinungsjahr: " + druckJahr);
		lsb.append("\nSchriftart: " + schriftartName);
		lsb.append("\nAnz. Bände: " + anzBand);
		if (famNr != 0) {
			int lFamNr = famNr;
			Familie lFam = Familie.leseFamilie(lFamNr);
			String lFamTitel = lFam.getFamTitel();
			StringBuffer lSbFam = new StringBuffer();	
			ArrayList lFamListe = leseAlleTitelEinerFamilie(lFamNr);
			for (int i=0;i<lFamListe.size();i++) {
				Werk lWerk = (Werk) lFamListe.get(i);
				lSbFam.append("\n" + lWerk.getFamFolgeNr()
						+ ": " + lWerk.getTitel()
						+ " (" + lWerk.getKatalogNr() + ")");
			}
			lsb.append("\n\nDieses Werk ist Teil " + getFamFolgeNr()
					+ " der Familie \"" + lFamTitel
					+ "\" mit Nummer " + lFamNr
					+ lSbFam.toString());
			return lsb;
		}		
		return lsb;	
	}
	
	/**
	 * Film rows put the title first and the name third, unlike the Daisy and Braille arrays.
	 */
	public String[] getItemFilm() throws Exception {
		String lName1 = getName1();
		String lTitel= getTitel();		
		String lSpielzeit = getSpielzeitStr();
		String lBemerkung = getBemerkung();
		String[] lItem = {lTitel, systematikTopName, lName1, ""+katalogNr, lSpielzeit, lBemerkung};						
		return lItem;
	}
	
	public StringBuffer getDetailFilm() throws Exception {
		StringBuffer lsb = new StringBuffer();
		lsb.append("Titel: " + titel);
		lsb.append("\n" + funktion1 + ": " + name1);
		// Starts at index 1 because the first link was already printed through name1 and
		// funktion1.
		for (int i=1;i<name2WerkListe.size();i++) {
			Name2Werk lN2W = (Name2Werk) name2WerkListe.get(i);
			lsb.append("\n"+lN2W.getFunktion()+": "+lN2W.getName());
		}
		lsb.append("\nFSK: " + fskNr);
		lsb.append("\nWerk-Nr: " + katalogNr);
		lsb.append("\nKategorie: " + systematikName);		
		lsb.append("\nInhalt: " + annotation);		
		String lJahr = getJahrErsch();
		// The production year line is left out when jahrErsch is null.
		if (lJahr != null)
			lsb.append("\nProduktionsjahr: " + lJahr);		
		lsb.append("\n");		
		lsb.append("\nSpielzeit: " + getSpielzeitStdMin());
		if (famNr != 0) {
			int lFamNr = famNr;
			Familie lFam = Familie.leseFamilie(lFamNr);
			String lFamTitel = lFam.getFamTitel();
			StringBuffer lSbFam = new StringBuffer();	
			ArrayList lFamListe = leseAlleTitelEinerFamilie(lFamNr);
			for (int i=0;i<lFamListe.size();i++) {
				Werk lWerk = (Werk) lFamListe.get(i);
				lSbFam.append("\n" + lWerk.getFamFolgeNr()
						+ ": " + lWerk.getTitel()
						+ " (" + lWerk.getKatalogNr() + ")");
			}
			lsb.append("\n\nDieses Werk ist Teil " + getFamFolgeNr()
					+ " der Familie \"" + lFamTitel
					+ "\" mit Nummer " + lFamNr
					+ lSbFam.toString());
			return lsb;
		}		
		return lsb;	
	}
	
	// Object-Methoden ===================================================
	public boolean equals(Object o) {
		// Two works are equal exactly when their keys match; all other fields are ignored.
		if (! (o instanceof Werk))
			return false;
		Werk lAnderesWerk = (Werk) o;
		if (katalogNr == lAnderesWerk.katalogNr)
			return true;		
		return false;
	}
	
	public int hashCode() {
		// Equal keys give equal strings and therefore equal hashes, which keeps this consistent
		// with equals.
		return 31 * getKatalogNrStr().hashCode();
	}
	
	public String toString() {
		// The number and title are joined without a separator, so 12 and "Faust" give "12Faust".
		return systematikNr + titel;
	}
	
	public int compareTo(Object pTo) {
		int lCmp = 0;
		try {
			Werk lW2 =(Werk) pTo;
			// Read on every comparison, so changing the sort type during a sort mixes orders.
			int lSortTyp = Bst.cTx.getTrefferSortTyp();			
				switch(lSortTyp) {
					case sortNameTitel:
						lCmp = sortNameTitel(this, lW2);
						break;
					case sortTitel:
						lCmp = sortTitel(this, lW2);
						break;
					case sortSystematik:
						lCmp = sortSystematik(this, lW2);						
						break;
					case sortKatalogNr:
						lCmp = sortKatalogNr(this, lW2);
						break;	
					case sortSprecher:
						lCmp = sortSprecher(this,lW2);
						break;
					case sortDauer:
						lCmp = sortDauer(this, lW2);
						break;
					case sortSchrift:
						lCmp = sortSchrift(this, lW2);
						break;
					case sortDruckort:
						lCmp = sortDruckort(this, lW2);						
						break;
					case sortAnzBand:
						lCmp = sortAnzBand(this, lW2);						
						break;		
					default:
						throw new RenvotorException("sortTyp: " + lSortTyp);
				}
		}
		catch (Exception e) {
			// Any exception, including a non-Werk argument or an unknown sort type, is passed to
			// Bst.abbruch. lCmp is still 0 if control returns here.
			Bst.abbruch("", e);
		}		
		return lCmp;
	}	
	
	/**
	 * Orders by first name, then family number, position in family and title. Names and titles are
	 * compared with the shared collator, numbers by difference.
	 */
	private int sortNameTitel(Werk pB1, Werk pB2) throws Exception {
		int lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());	
		return lCmp;
	}

	/**
	 * Title first, then family number and position in family.
	 */
	private int sortTitel(Werk pB1, Werk pB2) throws Exception {
		int lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		return lCmp;
	}	
	
	/**
	 * Full category name, then title, first name, family number and position in family.
	 */
	private int sortSystematik(Werk pB1, Werk pB2) throws Exception {
		int lCmp = Bst.renvotorCollator.compare(pB1.getSystematikName(), pB2.getSystematikName());
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		return lCmp;
	}

	private int sortKatalogNr(Werk pB1, Werk pB2) throws Exception {
		// Plain key difference. For example, 105 against 230 gives -125, so the lower key comes
		// first.
		return pB1.getKatalogNr() - pB2.getKatalogNr();
	}

	/**
	 * Speaker first, then the same name, family and title chain as the other sorts.
	 */
	private int sortSprecher(Werk pB1, Werk pB2) throws Exception {		
		String lSprecher1 = pB1.getSprecher();
		String lSprecher2 = pB2.getSprecher();
		int lCmp = Bst.renvotorCollator.compare(lSprecher1, lSprecher2);	
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		return lCmp;
	}
	
	/**
	 * Shortest playing time first, with the name, family and title chain breaking ties.
	 */
	private int sortDauer(Werk pB1, Werk pB2) throws Exception {
		int lDauer1 = pB1.getSpielzeit();
		int lDauer2 = pB2.getSpielzeit();
		int lCmp = lDauer1 - lDauer2;		
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		return lCmp;
	}
	
	/**
	 * Orders by typeface name, then name, family and title.
	 */
	private int sortSchrift(Werk pB1, Werk pB2) throws Exception {		
		String lSchrift1 = pB1.getSchriftartName();
		String lSchrift2 = pB2.getSchriftartName();
		int lCmp = Bst.renvotorCollator.compare(lSchrift1, lSchrift2);	
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		return lCmp;
	}
	
	/**
	 * Orders by production place, shown as Druckort for Braille, then name, family and title.
	 */
	private int sortDruckort(Werk pB1, Werk pB2) throws Exception {
		String lDruckort1 = pB1.getProduktionsOrt();
		String lDruckort2 = pB2.getProduktionsOrt();
		int lCmp = Bst.renvotorCollator.compare(lDruckort1, lDruckort2);		
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		return lCmp;
	}
	
	/**
	 * Fewest volumes first, with the same tie-breakers as sortDauer.
	 */
	private int sortAnzBand(Werk pB1, Werk pB2) throws Exception {
		int lAnzBand1 = pB1.getAnzBand();
		int lAnzBand2 = pB2.getAnzBand();
		int lCmp = lAnzBand1 - lAnzBand2;		
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getName1(), pB2.getName1());
		if (lCmp == 0)
			lCmp = pB1.getFamNr() - pB2.getFamNr();
		if (lCmp == 0)
			lCmp = pB1.getFamFolgeNr() - pB2.getFamFolgeNr();
		if (lCmp == 0)
			lCmp = Bst.renvotorCollator.compare(pB1.getTitel(), pB2.getTitel());
		return lCmp;
	}
}
