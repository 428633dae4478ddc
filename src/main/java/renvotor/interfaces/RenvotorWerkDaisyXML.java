/*
 * Holds a Daisy audio work as the JAXB root element werk_daisy, adding book data, playing time,
 * speaker, recording date and producer details to the fields of RenvotorWerkXML. getItem combines
 * the inherited name, title, systematik, catalog number and loan flags with speaker and playing
 * time to form one row of strings.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="werk_daisy")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorWerkDaisyXML extends RenvotorWerkXML {
	/**
	 * These fields hide the same-named fields of RenvotorWerkXML; the ISBN accessors below use this
	 * class's isbnNr.
	 */
	protected String isbnNr;
	protected String verlag;	
  protected String ortErsch;
	protected String jahrErsch;
	protected int seitenzahl;
	protected int spielzeit;
	protected String sprecher;
	protected String aufsprachedatum;
  protected String instKurz;
  protected String produktionsort;
	
	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public RenvotorWerkDaisyXML() {
	}

	@Override
	public String getIsbnNr() {
		return isbnNr;
	}

	@Override
	public void setIsbnNr(String isbnNr) {
		this.isbnNr = isbnNr;
	}

	public String getVerlag() {
		return verlag;
	}

	public void setVerlag(String verlag) {
		this.verlag = verlag;
	}

	public String getOrtErsch() {
		return ortErsch;
	}

	public void setOrtErsch(String ortErsch) {
		this.ortErsch = ortErsch;
	}

	public String getJahrErsch() {
		return jahrErsch;
	}

	public void setJahrErsch(String jahrErsch) {
		this.jahrErsch = jahrErsch;
	}

	public int getSeitenzahl() {
		return seitenzahl;
	}

	public void setSeitenzahl(int seitenzahl) {
		this.seitenzahl = seitenzahl;
	}

	public int getSpielzeit() {
		return spielzeit;
	}

	public void setSpielzeit(int spielzeit) {
		this.spielzeit = spielzeit;
	}

	public String getSprecher() {
		return sprecher;
	}

	public void setSprecher(String sprecher) {
		this.sprecher = sprecher;
	}

	public void setAufsprachedatum(String aufsprachedatum) {
		this.aufsprachedatum = aufsprachedatum;
	}

	public String getAufsprachedatum() {
		return aufsprachedatum;
	}

	public String getInstKurz() {
		return instKurz;
	}

	public void setInstKurz(String instKurz) {
		this.instKurz = instKurz;
	}

	public String getProduktionsort() {
		return produktionsort;
	}

	public void setProduktionsort(String produktionsort) {
		this.produktionsort = produktionsort;
	}

	/**
	 * Returns the columns of the Daisy hit table: name, title, systematik, catalog number,
	 * sprecher, spielzeit, remark. namenFunktion needs at least one entry. With only bestellt set,
	 * the remark is "Bestellt" with no leading separator.
	 */
	public String[] getItem() throws Exception {
		// Only the first name is shown; a null or empty namenFunktion makes this line throw.
		RenvotorNameFunktionXML lName = namenFunktion[0];
		String lName1 = lName.getName();
		StringBuffer lBemerkung = new StringBuffer();
		String lTrenner = "";
		// With no flag set, the remark column is the empty string.
		if (istAusgeliehen()) {
			lBemerkung.append("Ausleihe");
			lTrenner = ", ";
		}
		if (istBestellt()) {
			lBemerkung.append(lTrenner+"Bestellt");
			lTrenner = ", ";
		}
		if (istImArchiv()) {
			lBemerkung.append(lTrenner+"Archiv");
		}
		// katalogNr and spielzeit become text by concatenation, so unset values show as 0;
		// sprecher goes in as is and may be null.
		String[] lItem = {lName1,titel,systematikName, ""+katalogNr,sprecher, ""+spielzeit,lBemerkung.toString()};
		return lItem;
	}


	
}
