/*
 * JAXB binds the order answer: the paging fields are inherited from RenvotorResultXML and the
 * orders arrive in trefferBestellung.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_bestellung")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultBestellungXML extends RenvotorResultXML {
	private RenvotorBestellungXML[] trefferBestellung;

	public RenvotorResultBestellungXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Copies the array into a new list in the same order; when the array is null the list is
		// empty rather than null.
		ArrayList lTL = new ArrayList();
		if (trefferBestellung != null) {
			for (int i=0;i<trefferBestellung.length;i++){
				lTL.add(trefferBestellung[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorBestellungXML[] pTreffer) throws Exception {
		this.trefferBestellung = pTreffer;
	}

}
