package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="werk_braille")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorWerkBrailleXML extends RenvotorWerkXML {

	/**
	 * These fields hide the same-named fields of RenvotorWerkXML; the overridden ISBN accessors below
	 * use this class's isbnNr, not the superclass field.
	 */
	protected String isbnNr;
	protected String verlag;	
  protected String ortErsch;
	protected String jahrErsch;
	protected int seitenzahl;
	private String schriftart;
	private int anzBaende;
	private String druckort;
	private int druckjahr;
	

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

	public String getSchriftart() {
		return schriftart;
	}

	public void setSchriftart(String schriftart) {
		this.schriftart = schriftart;
	}

	public int getAnzBaende() {
		return anzBaende;
	}

	public void setAnzBaende(int anzBaende) {
		this.anzBaende = anzBaende;
	}

	public String getDruckort() {
		return druckort;
	}

	public void setDruckort(String druckort) {
		this.druckort = druckort;
	}

	public void setDruckjahr(int druckjahr) {
		this.druckjahr = druckjahr;
	}
	
	public int getDruckjahr() {
		return druckjahr;
	}

	/**
	 * Builds a row of the Braille hit table: name, title, systematik, catalog number, schriftart,
	 * druckort, number of volumes, remark. namenFunktion must hold at least one entry. The
	 * separator goes only before later entries, so ausgeliehen and imArchiv give "Ausleihe, Archiv".
	 */
	public String[] getItem() throws Exception {
		RenvotorNameFunktionXML lName = namenFunktion[0];
		String lName1 = lName.getName();
		StringBuffer lBemerkung = new StringBuffer();
		String lTrenner = "";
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
		String[] lItem = {lName1,titel,systematikName, ""+katalogNr,schriftart,druckort, ""+anzBaende,lBemerkung.toString()};
		return lItem;
	}
	
}
