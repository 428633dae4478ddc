/*
 * JAXB binds the film search answer, with the paging fields inherited and the hits held in
 * trefferFilm.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_film")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultFilmXML extends RenvotorResultXML {
	private RenvotorWerkFilmXML[] trefferFilm;

	public RenvotorResultFilmXML(){
	}

		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// Copies the array into a new list in array order; when the array is null, the result is
		// an empty list, never null.
		ArrayList lTL = new ArrayList();
		if (trefferFilm != null) {
			for (int i=0;i<trefferFilm.length;i++){
				lTL.add(trefferFilm[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorWerkFilmXML[] pTreffer) throws Exception {
		this.trefferFilm = pTreffer;
	}

}
