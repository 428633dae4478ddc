/*
 * JAXB binds one profile of the profil element through its private fields. The getters and setters
 * serve only Java code, and JAXB creates instances through the public no-argument constructor. The
 * object holds plain values and runs no checks, so the range 1 to 3 for the media type is not
 * enforced here.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One profile (order list) of the user for a media type (typWerkNr 1..3).
 */
@XmlRootElement(name="profil")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorProfilXML {
	private int typWerkNr;
	private int profLiNr;
	private String profLiName;
	private int bedarf;
	private int bedarfOffen;
	private String versandart;
	/**
	 * The counts of loans and orders are kept as sent; nothing here relates them to bedarf or
	 * bedarfOffen.
	 */
	private int anzAusleihen;
	private int anzBestellungen;

	public RenvotorProfilXML() {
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

	public String getProfLiName() {
		return profLiName;
	}

	public void setProfLiName(String profLiName) {
		this.profLiName = profLiName;
	}

	public int getBedarf() {
		return bedarf;
	}

	public void setBedarf(int bedarf) {
		this.bedarf = bedarf;
	}

	public int getBedarfOffen() {
		return bedarfOffen;
	}

	public void setBedarfOffen(int bedarfOffen) {
		this.bedarfOffen = bedarfOffen;
	}

	public String getVersandart() {
		return versandart;
	}

	public void setVersandart(String versandart) {
		this.versandart = versandart;
	}

	public int getAnzAusleihen() {
		return anzAusleihen;
	}

	public void setAnzAusleihen(int anzAusleihen) {
		this.anzAusleihen = anzAusleihen;
	}

	public int getAnzBestellungen() {
		return anzBestellungen;
	}

	public void setAnzBestellungen(int anzBestellungen) {
		this.anzBestellungen = anzBestellungen;
	}

}
