/*
 * Base JAXB type for a catalog work, bound as root element werk. It holds the data shared by the
 * media types: work type, catalog number, names with functions, titles, famNr and famFolgeNr,
 * annotation, ISBN, systematik and the loan and order flags. The Braille, Daisy and film
 * subclasses add their own fields. Each adds a getItem that reads namenFunktion[0] and the ist
 * flags to build a table row.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="werk")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorWerkXML {

  protected int typWerkNr;
	protected long katalogNr;
  /**
   * The subclasses' getItem methods read only the first entry and need it to exist.
   */
  protected RenvotorNameFunktionXML[] namenFunktion;
	protected String sortierTitel;
	protected String titel;
	protected long famNr;
	protected int famFolgeNr;
	protected String famTitel;
	protected String annotation;
	/**
	 * The Braille and Daisy subclasses hide this field and override its accessors, so for them
	 * this field stays unset when the accessors are used.
	 */
	protected String isbnNr;
	protected String systematikName;
	protected boolean ausleihbar;
	protected boolean ausgeliehen;
	protected boolean bestellt;
	protected boolean imArchiv;
	protected String ausleihbarSeit;
	

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public RenvotorWerkXML() {
		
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

	public RenvotorNameFunktionXML[] getNamenFunktion(){
		return namenFunktion;
	}

	/**
	 * Stores the given array itself, so later changes to that array show through this object.
	 */
	public void setNamenFunktion(RenvotorNameFunktionXML[] pNamenFunktion){
  	namenFunktion = pNamenFunktion;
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


	public String getFamTitel() {
		return famTitel;
	}


	public void setFamTitel(String famTitel) {
		this.famTitel = famTitel;
	}


	public String getAnnotation() {
		return annotation;
	}


	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}


	public String getIsbnNr() {
		return isbnNr;
	}


	public void setIsbnNr(String isbnNr) {
		this.isbnNr = isbnNr;
	}


	public String getSystematikName() {
		return systematikName;
	}


	public void setSystematikName(String systematikName) {
		this.systematikName = systematikName;
	}


	/**
	 * Boolean getters use the ist prefix; with field access the XML element names follow the
	 * fields, not these accessors.
	 */
	public boolean istAusleihbar() {
		return ausleihbar;
	}


	public void setAusleihbar(boolean ausleihbar) {
		this.ausleihbar = ausleihbar;
	}

	public boolean istAusgeliehen() {
		return ausgeliehen;
	}


	public void setAusgeliehen(boolean ausgeliehen) {
		this.ausgeliehen = ausgeliehen;
	}


	public boolean istBestellt() {
		return bestellt;
	}


	public void setBestellt(boolean bestellt) {
		this.bestellt = bestellt;
	}


	public boolean istImArchiv() {
		return imArchiv;
	}


	public void setImArchiv(boolean imArchiv) {
		this.imArchiv = imArchiv;
	}

	public void setAusleihbarSeit(String ausleihbarSeit) {
		this.ausleihbarSeit = ausleihbarSeit;
	}

	public String getAusleihbarSeit() {
		return ausleihbarSeit;
	}


	
}
