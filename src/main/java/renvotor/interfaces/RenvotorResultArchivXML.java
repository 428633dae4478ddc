/*
 * JAXB binds the archive answer: the paging fields come from RenvotorResultXML and the loans
 * arrive in the trefferArchiv array.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_archiv")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultArchivXML extends RenvotorResultXML {
	private RenvotorArchivXML[] trefferArchiv;

	public RenvotorResultArchivXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Builds a fresh list in array order; a null array yields an empty list, never null.
		ArrayList lTL = new ArrayList();
		if (trefferArchiv != null) {
			for (int i=0;i<trefferArchiv.length;i++){
				lTL.add(trefferArchiv[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorArchivXML[] pTreffer) throws Exception {
		this.trefferArchiv = pTreffer;
	}

}
