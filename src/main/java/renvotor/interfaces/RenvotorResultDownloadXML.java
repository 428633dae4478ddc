package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * typWerkNr is not declared here; the constructor sets the field inherited from RenvotorResultXML.
 */
@XmlRootElement(name="renvotor_result_download")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultDownloadXML extends RenvotorResultXML {
  private int sigelNr;
  private int katalogNr;
  private int bestNr;
  private int anzMB;
  /**
   * A long is needed above 2,147,483,647 bytes, where an int would overflow; anzMB stays an int.
   */
  private long anzBytes;
  private int anzDateien;
  private String urlPFX;
  private RenvotorTransferDateiXML[] transferDateien;
	
	/**
	 * Required by JAXB for unmarshalling.
	 */
	public RenvotorResultDownloadXML(){
	}

	/**
	 * sigelNr has no setter, so only this constructor or unmarshalling fills it.
	 */
	public RenvotorResultDownloadXML(int pSigelNr, int pTypWerkNr){
		sigelNr = pSigelNr;
		typWerkNr = pTypWerkNr;
	}

	public int getSigelNr() {
		return sigelNr;
	}

	
	public int getKatalogNr() {
		return katalogNr;
	}

	public void setKatalogNr(int katalogNr) {
		this.katalogNr = katalogNr;
	}

	public int getBestNr() {
		return bestNr;
	}

	public void setBestNr(int bestNr) {
		this.bestNr = bestNr;
	}

/** Gesamtgroesse der Downloaddatei in MB */
	public int getAnzMB() {
		return anzMB;
	}

	public void setAnzMB(int anzMB) {
		this.anzMB = anzMB;
	}

/** Gesamtgroesse des Downloadpaketes in Bytes (kann grosse Groessen aufnehmen) */
	public long getAnzBytes() {
		return anzBytes;
	}

	public void setAnzBytes(long anzBytes) {
		this.anzBytes = anzBytes;
	}

/** Anzahl der Dateien die im Download enthalten sind */
	public int getAnzDateien() {
		return anzDateien;
	}

	public void setAnzDateien(int anzDateien) {
		this.anzDateien = anzDateien;
	}

	/** URL-Prefix der einzelnen Dateinamen */
	public String getUrlPFX() {
		return urlPFX;
	}

	public void setUrlPFX(String urlPFX) {
		this.urlPFX = urlPFX;
	}

		/** Liste der einzelnen Dateien die zu dem Download gehoeren */
	public RenvotorTransferDateiXML[] getTransferDateien() {
		// Returns the array itself, not a copy, and null if no files were set.
		return transferDateien;
	}

	public void setTransferDateien(RenvotorTransferDateiXML[] pDateien) {
		this.transferDateien = pDateien;
	}

	
}
