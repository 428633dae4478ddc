/*
 * Carries one order as the JAXB root element bestellung, with its number, work type, catalog
 * number, dates, priority, status and a few details of the ordered medium. Field access makes JAXB
 * read and write the private fields directly. Each element is therefore named after its field, and
 * the plain getters and setters play no part in the binding. The four static constants name status
 * numbers; static fields are not bound, so they never appear in the XML.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="bestellung")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorBestellungXML {
	private int bestNr;
	private int typWerkNr;
	private int profLiNr;
	private long katalogNr;
	/**
	 * Dates are held as strings; no format is checked or parsed here.
	 */
	private String bestDatum;
	private String bestZusatz;
	private int bestPrioNr;
	private String bestStatus;
	/**
	 * Nothing in this class ties bestStatusNr to the text in bestStatus or limits it to the
	 * constants below.
	 */
	private int bestStatusNr;
	private boolean extra;
	private String ausleihDatum;
	private String mahnDatum;
	// vom Medium:
	private String name1;
	private String name1Funktion;
	private String titel;
	private long famNr;
	private int famFolgeNr;
	// Bemerkungen
	private int spielzeit;
	private int anzBaende;	

	public static final int bestStatusAusgeliehen = 20;
	public static final int bestStatusDownloadVorbereitung = 30;
	public static final int bestStatusBestellt = 50;
	public static final int bestStatusWartet = 90;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public RenvotorBestellungXML() {
	}
	public int getBestNr() {
		return bestNr;
	}
	public void setBestNr(int bestNr) {
		this.bestNr = bestNr;
	}
	public int getTypWerkNr() {
		return typWerkNr;
	}
	public void setTypWerkNr(int typWerkNr) {
		this.typWerkNr = typWerkNr;
	}
	public int getProfLiNr() {
		return profLiNr;
	}
	public void setProfLiNr(int profLiNr) {
		this.profLiNr = profLiNr;
	}
	public long getKatalogNr() {
		return katalogNr;
	}
	public void setKatalogNr(long katalogNr) {
		this.katalogNr = katalogNr;
	}
	public String getBestDatum() {
		return bestDatum;
	}
	public void setBestDatum(String bestDatum) {
		this.bestDatum = bestDatum;
	}
	public String getBestZusatz() {
		return bestZusatz;
	}
	public void setBestZusatz(String bestZusatz) {
		this.bestZusatz = bestZusatz;
	}
	public int getBestPrioNr() {
		return bestPrioNr;
	}
	public void setBestPrioNr(int bestPrioNr) {
		this.bestPrioNr = bestPrioNr;
	}
	public String getBestStatus() {
		return bestStatus;
	}
	public void setBestStatus(String bestStatus) {
		this.bestStatus = bestStatus;
	}
	public int getBestStatusNr() {
		return bestStatusNr;
	}
	public void setBestStatusNr(int bestStatusNr) {
		this.bestStatusNr = bestStatusNr;
	}
	/**
	 * Named get rather than is; with field access this does not affect the XML element name.
	 */
	public boolean getExtra() {
		return extra;
	}
	public void setExtra(boolean extra) {
		this.extra = extra;
	}
	public String getAusleihDatum() {
		return ausleihDatum;
	}
	public void setAusleihDatum(String ausleihDatum) {
		this.ausleihDatum = ausleihDatum;
	}
	public String getMahnDatum() {
		return mahnDatum;
	}
	public void setMahnDatum(String mahnDatum) {
		this.mahnDatum = mahnDatum;
	}
	public String getName1() {
		return name1;
	}
	public void setName1(String name1) {
		this.name1 = name1;
	}
	public String getName1Funktion() {
		return name1Funktion;
	}
	public void setName1Funktion(String name1Funktion) {
		this.name1Funktion = name1Funktion;
	}
	public String getTitel() {
		return titel;
	}
	public void setTitel(String titel) {
		this.titel = titel;
	}
	public long getFamNr() {
		return famNr;
	}
	public void setFamNr(long famNr) {
		this.famNr = famNr;
	}
	public int getFamFolgeNr() {
		return famFolgeNr;
	}
	public void setFamFolgeNr(int famFolgeNr) {
		this.famFolgeNr = famFolgeNr;
	}
	public int getSpielzeit() {
		return spielzeit;
	}
	public void setSpielzeit(int spielzeit) {
		this.spielzeit = spielzeit;
	}
	public int getAnzBaende() {
		return anzBaende;
	}
	public void setAnzBaende(int anzBaende) {
		this.anzBaende = anzBaende;
	}
	
}
