/*
 * JAXB binds the Daisy search answer; the paging fields are inherited and the hits sit in
 * trefferDaisy.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_daisy")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultDaisyXML extends RenvotorResultXML {
	private RenvotorWerkDaisyXML[] trefferDaisy;

	public RenvotorResultDaisyXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Copies the array into a new list in array order; when the array is null, the result is
		// an empty list, never null.
		ArrayList lTL = new ArrayList();
		if (trefferDaisy != null) {
			for (int i=0;i<trefferDaisy.length;i++){
				lTL.add(trefferDaisy[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorWerkDaisyXML[] pTreffer) throws Exception {
		this.trefferDaisy = pTreffer;
	}

}
