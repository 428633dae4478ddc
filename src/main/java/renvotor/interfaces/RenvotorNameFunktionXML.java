package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A name of a work with its function (e.g. Autor); lfdNr 1 is the main name.
 */
@XmlRootElement(name="name_funktion")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorNameFunktionXML {
	private int lfdNr;
	private String name;
	private String funktion;

	public RenvotorNameFunktionXML() {
	}

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunktion() {
		return funktion;
	}

	public void setFunktion(String funktion) {
		this.funktion = funktion;
	}

}
