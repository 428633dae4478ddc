package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Common part of every paged server answer. anzTreffer counts the hits of all pages, anzSeiten is
 * 0 when there are none, aktSeiteNr is the page served.
 */
@XmlRootElement(name="renvotor_result")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultXML {
	protected int typWerkNr;
	protected int anzTreffer;
	protected int anzSeiten;
	protected int aktSeiteNr;

	public RenvotorResultXML(){
	}

	public int getTypWerkNr() {
		return typWerkNr;
	}

	public void setTypWerkNr(int typWerkNr) {
		this.typWerkNr = typWerkNr;
	}

	public int getAnzTreffer() {
		return anzTreffer;
	}

	public void setAnzTreffer(int anzTreffer) {
		this.anzTreffer = anzTreffer;
	}

	public int getAnzSeiten() {
		return anzSeiten;
	}

	public void setAnzSeiten(int anzSeiten) {
		this.anzSeiten = anzSeiten;
	}

	public int getAktSeiteNr() {
		return aktSeiteNr;
	}

	public void setAktSeiteNr(int aktSeiteNr) {
		this.aktSeiteNr = aktSeiteNr;
	}

}
