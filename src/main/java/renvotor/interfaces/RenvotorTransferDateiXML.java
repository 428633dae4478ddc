package renvotor.interfaces;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One file of a download: a plain file name (no folder) and its size.
 */
@XmlRootElement(name="transfer_datei")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorTransferDateiXML {
	private String name;
	private long anzahlBytes;

	public RenvotorTransferDateiXML() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getAnzahlBytes() {
		return anzahlBytes;
	}

	public void setAnzahlBytes(long anzahlBytes) {
		this.anzahlBytes = anzahlBytes;
	}

}
