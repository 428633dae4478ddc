/*
 * JAXB binds this series record to the familie element through its private fields (media type
 * number, family number and title); the getters and setters serve Java callers, and JAXB needs the
 * no-argument constructor.
 */
package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A family (series) of works.
 */
@XmlRootElement(name="familie")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorFamilieXML {
	private int typWerkNr;
	private long famNr;
	private String titel;

	public RenvotorFamilieXML() {
	}

	public int getTypWerkNr() {
		return typWerkNr;
	}

	public void setTypWerkNr(int typWerkNr) {
		this.typWerkNr = typWerkNr;
	}

	public long getFamNr() {
		return famNr;
	}

	public void setFamNr(long famNr) {
		this.famNr = famNr;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

}
