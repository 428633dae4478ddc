package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error answer of the server: statusNr is the HTTP status, fehlertext is shown to the user.
 */
@XmlRootElement(name="renvotor_fehler")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorFehlerXML {
	private int statusNr;
	private String fehlertext;

	public RenvotorFehlerXML() {
	}

	public int getStatusNr() {
		return statusNr;
	}

	public void setStatusNr(int statusNr) {
		this.statusNr = statusNr;
	}

	public String getFehlertext() {
		return fehlertext;
	}

	public void setFehlertext(String fehlertext) {
		this.fehlertext = fehlertext;
	}

}
