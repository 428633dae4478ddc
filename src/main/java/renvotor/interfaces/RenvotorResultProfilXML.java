/*
 * Result holder for a profile search whose hits arrive as an array and are handed out as a list.
 */
package renvotor.interfaces;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="renvotor_result_profil")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenvotorResultProfilXML extends RenvotorResultXML {
	private RenvotorProfilXML[] trefferProfil;
	
	public RenvotorResultProfilXML(){
	}


		/** Liste der Treffer */
	public ArrayList getTrefferliste() throws Exception {
		// A new list on each call; a null array yields an empty list, not null.
		ArrayList lTL = new ArrayList();
		if (trefferProfil != null) {
			for (int i=0;i<trefferProfil.length;i++){
				lTL.add(trefferProfil[i]);
			}
		}
		return lTL;
	}

	public void setTreffer(RenvotorProfilXML[] pTreffer) throws Exception {
		this.trefferProfil = pTreffer;
	}

}
