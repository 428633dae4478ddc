package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The profiles of a login, with the user's number and whether he may download (list 36).
 */
@XmlRootElement(name="renvotor_result_profil_download")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultProfilDownloadXML extends RenvotorResultProfilXML {
	private boolean mitDownload;
	private int nutzerNr;

	public RenvotorResultProfilDownloadXML(){
	}

	public boolean istMitDownload() {
		return mitDownload;
	}

	public void setMitDownload(boolean mitDownload) {
		this.mitDownload = mitDownload;
	}

	public int getNutzerNr() {
		return nutzerNr;
	}

	public void setNutzerNr(int nutzerNr) {
		this.nutzerNr = nutzerNr;
	}

}
