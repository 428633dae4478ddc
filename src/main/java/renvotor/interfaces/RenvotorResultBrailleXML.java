/*
 * JAXB binds the Braille search answer, with the paging fields from RenvotorResultXML and the hits
 * in trefferBraille.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_braille")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultBrailleXML extends RenvotorResultXML {
	private RenvotorWerkBrailleXML[] trefferBraille;

	public RenvotorResultBrailleXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Copies the array into a new list in array order; when the array is null, the result is
		// an empty list.
		ArrayList lTL = new ArrayList();
		if (trefferBraille != null) {
			for (int i=0;i<trefferBraille.length;i++){
				lTL.add(trefferBraille[i]);
			}
		}
		return lTL;
	}

	/**
	 * Stores the given array reference itself; later changes to that array show up in
	 * getTrefferliste.
	 */
	public void setTreffer(RenvotorWerkBrailleXML[] pTreffer) throws Exception {
		this.trefferBraille = pTreffer;
	}

}
