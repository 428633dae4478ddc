/*
 * Holds a film as the JAXB root element werk_film, adding year, playing time, instKurz, original
 * title, first broadcast year, fskNr and a film code to RenvotorWerkXML. getItem builds one row of
 * the film hit table from these and the inherited fields.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="werk_film")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorWerkFilmXML extends RenvotorWerkXML {
	/**
	 * Declared here because RenvotorWerkXML has no year, playing time or instKurz field.
	 */
	protected String jahrErsch;
	protected int spielzeit;
	protected String instKurz;
	private String originalTitel;
	private int erstsendejahr;
	private int fskNr;
	private String filmCode;
	
	public RenvotorWerkFilmXML() {
	}

	public String getJahrErsch() {
		return jahrErsch;
	}

	public void setJahrErsch(String jahrErsch) {
		this.jahrErsch = jahrErsch;
	}

	public int getSpielzeit() {
		return spielzeit;
	}

	public void setSpielzeit(int spielzeit) {
		this.spielzeit = spielzeit;
	}

	public String getInstKurz() {
		return instKurz;
	}

	public void setInstKurz(String instKurz) {
		this.instKurz = instKurz;
	}

	/**
	 * With field access the XML element is named originalTitel after the field, regardless of this
	 * accessor's spelling.
	 */
	public String getOriginaltitel() {
		return originalTitel;
	}

	public void setOriginaltitel(String originalTitel) {
		this.originalTitel = originalTitel;
	}

	public int getErstsendejahr() {
		return erstsendejahr;
	}

	public void setErstsendejahr(int erstsendejahr) {
		this.erstsendejahr = erstsendejahr;
	}

	public int getFskNr() {
		return fskNr;
	}

	public void setFskNr(int fskNr) {
		this.fskNr = fskNr;
	}

	public String getFilmCode() {
		return filmCode;
	}

	public void setFilmCode(String filmCode) {
		this.filmCode = filmCode;
	}


	/**
	 * Columns of the film hit table: title, systematik, name, catalog number, spielzeit, remark.
	 * namenFunktion needs at least one entry. The remark is joined with ", " only between entries,
	 * so all three flags give "Ausleihe, Bestellt, Archiv".
	 */
	public String[] getItem() throws Exception {
		// A null or empty namenFunktion makes this line throw.
		RenvotorNameFunktionXML lName = namenFunktion[0];
		String lName1 = lName.getName();
		StringBuffer lNotiz = new StringBuffer();
		String lTrenner = "";
		if (istAusgeliehen()) {
			lNotiz.append("Ausleihe");
			lTrenner = ", ";
		}
		if (istBestellt()) {
			lNotiz.append(lTrenner+"Bestellt");
			lTrenner = ", ";
		}
		if (istImArchiv()) {
			lNotiz.append(lTrenner+"Archiv");
		}
		// The title comes first here, unlike the Braille and Daisy rows, which start with the
		// name; spielzeit shows as 0 when unset.
		String[] lItem = {titel,systematikName,lName1, ""+katalogNr, ""+spielzeit,lNotiz.toString()};
		return lItem;
	}


	
}
