/*
 * JAXB maps one loan record to and from the archiv XML element. Because access is by field, JAXB
 * reads and writes the private fields directly, and the getters and setters serve only Java
 * callers. JAXB uses the public no-argument constructor to create instances when unmarshalling.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One finished or running loan of the user; the dates are dd.MM.yyyy.
 */
@XmlRootElement(name="archiv")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorArchivXML {
	private int ausleihNr;
	private int typWerkNr;
	/**
	 * The catalogue number is a long here, while the katalog classes such as ProfilBestellung hold
	 * it as an int.
	 */
	private long katalogNr;
	/**
	 * The three dates stay strings; nothing here parses them or checks their format.
	 */
	private String bestDatum;
	private String ausleihDatum;
	private String endDatum;
	private String name1;
	private String titel;

	public RenvotorArchivXML() {
	}

	public int getAusleihNr() {
		return ausleihNr;
	}

	public void setAusleihNr(int ausleihNr) {
		this.ausleihNr = ausleihNr;
	}

	public int getTypWerkNr() {
		return typWerkNr;
	}

	public void setTypWerkNr(int typWerkNr) {
		this.typWerkNr = typWerkNr;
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

	public String getAusleihDatum() {
		return ausleihDatum;
	}

	public void setAusleihDatum(String ausleihDatum) {
		this.ausleihDatum = ausleihDatum;
	}

	public String getEndDatum() {
		return endDatum;
	}

	public void setEndDatum(String endDatum) {
		this.endDatum = endDatum;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

}
