/*
 * JAXB binds the answer listing series, with the paging fields from RenvotorResultXML and the
 * families in trefferFamilie.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_familie")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultFamilieXML extends RenvotorResultXML {
	private RenvotorFamilieXML[] trefferFamilie;

	public RenvotorResultFamilieXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Copies the array into a new list in array order; when the array is null, the list is
		// empty rather than null.
		ArrayList lTL = new ArrayList();
		if (trefferFamilie != null) {
			for (int i=0;i<trefferFamilie.length;i++){
				lTL.add(trefferFamilie[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorFamilieXML[] pTreffer) throws Exception {
		this.trefferFamilie = pTreffer;
	}

}
