/*
 * Wraps a Jersey (JAX-RS) client for a REST server under the given base URL plus "renvotor/". Most
 * requests are built as a slash-separated path of URL-encoded segments and their JSON bodies are
 * read into result classes. The calls routed through callRest send the user and token cookies and
 * then replace them with those the new response sets; login, loginMail, register and getDaisyProbe
 * send no cookies. sucheKatalog saves the parts of its path around the page number, so
 * sucheBlaettern can only page after a search has run. Each method maps failures in its own way: a
 * return value of false, null or an Integer status, Bst.abbruch, or Bst.cTx.testRestVerbindung.
 */
package renvotor;

import renvotor.interfaces.RenvotorFehlerXML;
import renvotor.interfaces.RenvotorResultArchivXML;
import renvotor.interfaces.RenvotorResultBestellungXML;
import renvotor.interfaces.RenvotorResultBrailleXML;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorResultDownloadXML;
import renvotor.interfaces.RenvotorResultFamilieXML;
import renvotor.interfaces.RenvotorResultFilmXML;
import renvotor.interfaces.RenvotorResultProfilDownloadXML;
import renvotor.interfaces.RenvotorResultXML;
import renvotor.tools.RenvotorException;
import renvotor.tools.SuchContext;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Each instance owns one Client; after destroy has closed it, requests through target fail.
 */
public class RenvotorRestClient {

	/**
	 * Built in the constructor with a read timeout; closed by destroy.
	 */
	private Client client;
	
	/**
	 * Base target ending in "renvotor/"; every method appends its resource to it with path().
	 */
	private WebTarget target;
	
	private String path = "renvotor";
	
	/**
	 * Path parts of the last catalogue search on either side of the page number, e.g.
	 * "katalog/daisy/name/20/" and "titel/a+b/"; null until sucheKatalog has run.
	 */
	private String lastResource1 = null;
	private String lastResource2 = null;

	/**
	 * Compared with equals in extractCookies, so the match is case-sensitive.
	 */
	private static final String NUTZER_COOKIE_NAME = "nutzer";
	private static final String TOKEN_COOKIE_NAME = "token";

	
	/**
	 * Session cookies from the latest response read by extractCookies; null when that response set
	 * none.
	 */
	private NewCookie nutzerCookie;
	
	private NewCookie tokenCookie;

	
	/**
	 * Compared against Response.getStatus() to choose between success, a returned status and an
	 * error path.
	 */
	public static final int statusOK = 200;
	public static final int status202 = 202;
	public static final int status400 = 400;
	public static final int status401 = 401;
	public static final int status408 = 408;
	public static final int status500 = 500;
	

	/**
	 * Example: a base of ".../api" and one of ".../api/" both become ".../api/renvotor/".
	 */
	public RenvotorRestClient(String pUrl) throws Exception {
		
		Bst.cTx.log(5, "restUrl: "+ pUrl);
		
		ClientConfig lConfiguration = new ClientConfig();
		// READ_TIMEOUT is in milliseconds, so a request waits up to two minutes for a response; no
		// connect timeout is set here.
		lConfiguration = lConfiguration.property(ClientProperties.READ_TIMEOUT, 120000);
		client = ClientBuilder.newClient(lConfiguration);

		String lUrl = pUrl;
		// Without the slash, "renvotor/" would be glued onto the last segment of the base path.
		if (!lUrl.endsWith("/")) {
			lUrl = lUrl + "/";
		}
		lUrl = lUrl + "renvotor/";
	
		target = client.target(lUrl);

		Bst.cTx.log(3, "connect Renvotor-Server");
		Bst.cTx.log(5, "REST connect: "+ pUrl);
	}  // RenvotorRestClient

	
	public void destroy() throws Exception {
		client.close();
	} // destroy

	
	/**
	 * Requests page 1 of a catalogue search with 20 hits per page; pSucheNach is the search field
	 * segment. Example: Daisy, field "titel", term "a b" gives
	 * "katalog/daisy/name/20/1/titel/a+b/". The status is not checked here, so any non-500 body is
	 * read as the result class. A type number matching no case returns null without a request.
	 */
	public RenvotorResultXML sucheKatalog(String pSucheNach, SuchContext pSC) throws Exception {
		
		RenvotorResultXML lResult = null;
		String lSuchString = pSC.getSuchbegriffNr();

		switch (pSC.getTypWerkNr()) {
		case Bst.typWerkNrDaisy:
			lastResource1 = "katalog/daisy/name/20/";
			// Only the search term is encoded; pSucheNach goes into the path as it stands.
			lastResource2 = pSucheNach + "/" + encode(lSuchString) + "/";
			String lResource = lastResource1 + "1/" + lastResource2; 
			Response lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultDaisyXML.class);
			break;

		case Bst.typWerkNrBraille:
			lastResource1 = "katalog/braille/name/20/";
			lastResource2 = pSucheNach + "/" + encode(lSuchString) + "/";
			lResource = lastResource1 + "1/" + lastResource2; 
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultBrailleXML.class);
			break;

		case Bst.typWerkNrFilm:
			lastResource1 = "katalog/film/name/20/";
			lastResource2 = pSucheNach + "/" + encode(lSuchString) + "/";
			lResource = lastResource1 + "1/" + lastResource2; 
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultFilmXML.class);
			break;
		}  // switch
		return lResult;

	} // sucheKatalog
	

	/**
	 * Rebuilds the saved search path with the page from pSC.result.getAktSeiteNr(), e.g. page 3
	 * gives "katalog/daisy/name/20/3/titel/a+b/". It depends on sucheKatalog having set both
	 * fields. The type in pSC picks the result class, so it should be the type of the earlier
	 * search.
	 */
	public RenvotorResultXML sucheBlaettern(SuchContext pSC) throws Exception {
		
		RenvotorResultXML lResult = null;
		String lResource = lastResource1 + pSC.result.getAktSeiteNr() + "/" + lastResource2; 

		switch (pSC.getTypWerkNr()) {
		case Bst.typWerkNrDaisy:
			Response lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultDaisyXML.class);
			break;

		case Bst.typWerkNrBraille:
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultBrailleXML.class);
			break;

		case Bst.typWerkNrFilm:
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(RenvotorResultFilmXML.class);
			break;
		}  // switch
		return lResult;

	} // sucheBlaettern
 	
	
	/**
	 * Fetches works added between two dates, 300 per page, with the numeric type number in the
	 * path. Unlike sucheKatalog, any status other than 200 raises a RenvotorException to the
	 * caller.
	 */
	public RenvotorResultXML sucheNachtrag(SuchContext pSC, int pSeiteNr) throws Exception {
		
		RenvotorResultXML lResult = null;
		
		// Both dates are formatted by Bst.getDatumStr before they become path segments.
		String lResource = "nachtrag/" + pSC.getTypWerkNr() + "/" + 
			Bst.getDatumStr(pSC.getNachtragDatumVon()) + "/" + 
			Bst.getDatumStr(pSC.getNachtragDatumBis()) + "/" + 300 + "/" + pSeiteNr +"/"; 
		
		Response lResponse = callRest(lResource);
		int lStatus = lResponse.getStatus(); 
		if (lStatus != statusOK) {
			throw new RenvotorException("nachtrag: "+lStatus);
		}
		switch (pSC.getTypWerkNr()) {
		case Bst.typWerkNrDaisy:
			lResult = lResponse.readEntity(RenvotorResultDaisyXML.class);
			break;
			
		case Bst.typWerkNrBraille:
			lResult = lResponse.readEntity(RenvotorResultBrailleXML.class);
			break;

		case Bst.typWerkNrFilm:
			lResult = lResponse.readEntity(RenvotorResultFilmXML.class);
			break;
		}  // switch
		return lResult;

	} // sucheNachtrag
	
	
	/**
	 * Lists one family of works, 300 per page. One result class is used whatever the type number
	 * is.
	 */
	public RenvotorResultXML sucheFamilie(SuchContext pSC, int pSeiteNr) throws Exception {
		
		RenvotorResultXML lResult = null;
		
		String lResource = "familie/" + pSC.getTypWerkNr() + "/" + pSC.getFamNr() + "/" +300 + "/" + pSeiteNr +"/"; 
		
		Response lResponse = callRest(lResource);
		int lStatus = lResponse.getStatus(); 
		if (lStatus != statusOK) {
			throw new RenvotorException("nachtrag: "+lStatus);
		}
		lResult = lResponse.readEntity(RenvotorResultFamilieXML.class);
	
		return lResult;

	} // sucheFamilie
	
	
	/**
	 * Logs in by user number, name and birth date and returns true only on status 200. The request
	 * goes straight to target without cookies. On success the session cookies are stored, the
	 * download flag is set and the profile archive is read. An SQLException goes to Bst.abbruch;
	 * any other exception triggers a connection test. Both cases return false.
	 */
	public boolean login(int pNutzNr, String pVorname, String pNachname, String pGeburtsdatum) throws Exception {

		RenvotorResultProfilDownloadXML lResult = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}
			
			// The names are encoded; the birth date is inserted as given, so it must not contain
			// "/".
			String lResource = "login_online/" + lClient + "/" + pNutzNr + "/" + encode(pVorname) + "/" + 
					 encode(pNachname) + "/" + pGeburtsdatum + "/";
			 
			 
			 WebTarget lTarget = target.path(lResource);
			 Invocation.Builder lRequest = lTarget.request("application/json");
			 
			 Response lResponse = lRequest.get();
			 int lStatus = lResponse.getStatus(); 
			 Bst.log(3, "Status: "+lStatus + " " + lResponse);
			if (lStatus != statusOK) {
				Bst.log(3, "Status: "+lStatus);
				// The body is not read on this path, so the response is closed here to release the
				// connection.
				lResponse.close();
				return false;
			}
			// Cookies are taken before readEntity so that later callRest requests carry the new
			// session.
			extractCookies(lResponse); 
			lResult = lResponse.readEntity(RenvotorResultProfilDownloadXML.class);
			Bst.log(3, "lResult: "+ lResult);
			String lMitDownloadStr = "";
			if (lResult.istMitDownload()) lMitDownloadStr = " - mit Download";
			Bst.cTx.setMitDownload(lResult.istMitDownload());
			Bst.log(3, "Profile: "+ lResult.getAnzTreffer() + lMitDownloadStr);
			Bst.cTx.leseProfilArchiv(lResult);
		}  catch (SQLException esql) {
			Bst.abbruch("", esql);
			return false;
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return false;
		}
		return true;
	}  // login

	/**
	 * Logs in by e-mail and password. The password is sent only as its SHA-256 hex string. The
	 * client segment is always "pcDownload", and the user number from the response is stored in
	 * Bst.cTx. The return and error handling match login.
	 */
	public boolean loginMail(String pMail, String pPasswort) throws Exception {

		// Hashing runs outside the try, so a digest failure propagates to the caller instead of
		// returning false.
		String lPasswortSha = sha256(pPasswort); 

		RenvotorResultProfilDownloadXML lResult = null;
		
		try {
			String lResource = "login_online/" + "pcDownload" + "/" + encode(pMail) + "/" + 
					 encode(lPasswortSha) + "/";
			 
			 
			 WebTarget lTarget = target.path(lResource);
			 Invocation.Builder lRequest = lTarget.request("application/json");
			 
			 Response lResponse = lRequest.get();
			 int lStatus = lResponse.getStatus(); 
				if (lStatus != statusOK) {
					Bst.log(3, "Status: "+lStatus);
					lResponse.close();
					return false;
				}
				extractCookies(lResponse);
				lResult = lResponse.readEntity(RenvotorResultProfilDownloadXML.class);
				String lMitDownloadStr = "";
				if (lResult.istMitDownload()) lMitDownloadStr = " - mit Download";
				Bst.cTx.setMitDownload(lResult.istMitDownload());
				int lNutzerNr = lResult.getNutzerNr();
				Bst.log(3, "N-Nr: "+ lNutzerNr + " MitDownload: " + lResult.istMitDownload());
				Bst.cTx.setNutzerNr(lNutzerNr);
				Bst.log(5, "Profile: "+ lResult.getAnzTreffer() + lMitDownloadStr);
				Bst.cTx.leseProfilArchiv(lResult);
		}  catch (SQLException esql) {
			Bst.abbruch("", esql);
			return false;
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return false;
		}
		return true;
	}  // loginmail

	
	/**
	 * Returns null on success, the server's text on 400, "Verbindungsfehler: " plus the status on
	 * any other status, and the exception message on failure. A 500 ends up there because callRest
	 * throws. Both passwords are hashed before sending.
	 */
	public String changePW(String pAltesPW, String pNeuesPW) throws Exception {	
		int lStatus = 0;
		String lMsg = null;
		
		String lAltesPasswortSha = sha256(pAltesPW);
		String lNeuesPasswortSha = sha256(pNeuesPW);
		
		RenvotorResultProfilDownloadXML lResult = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}
			
			String lResource = "changePassword/" + lClient + "/" + encode(lAltesPasswortSha) + "/" + encode(lNeuesPasswortSha) + "/";
			
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
				if (lStatus != statusOK) {
					if (lStatus == status400) {
						lMsg = lResponse.readEntity(String.class);
					} else {
						lMsg = "Verbindungsfehler: " + lStatus;
					}
					Bst.log(3, "Status changePW: "+lStatus + " " + lMsg);
				}
				return lMsg;
			}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return e.getMessage();
		}
	}  // changePW
	
	/**
	 * Same return contract as changePW: null means the reset request got status 200.
	 */
	public String resetPW(String pMail) throws Exception {	
		int lStatus = 0;
		String lMsg = null;
		
		RenvotorResultProfilDownloadXML lResult = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}
			
			String lResource = "resetPassword/" + lClient + "/" + encode(pMail) + "/";
			
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
				if (lStatus != statusOK) {
					if (lStatus == status400) {
						lMsg = lResponse.readEntity(String.class);
					} else {
						lMsg = "Verbindungsfehler: " + lStatus;
					}
					Bst.log(3, "Status changePW: "+lStatus + " " + lMsg);
				}
				return lMsg;
			}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return e.getMessage();
		}
	}  // resetPW
	
	/**
	 * Returns 200 after the profile archive is read, the server's status on any other non-500
	 * status, and 0 on an exception, including a 500 from callRest. After an SQLException it
	 * returns lStatus, which is 200 when the failure comes after the status check.
	 */
	public int leseProfil() throws Exception {
		int lStatus = 0;
		int lRetStatus = statusOK;

		RenvotorResultProfilDownloadXML lResult = null;

			try {
			String lResource = "profil_pc_download/";

			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
				if (lStatus != statusOK) {
					Bst.log(3, "Status: "+lStatus);
					return lStatus;
				}
				lResult = lResponse.readEntity(RenvotorResultProfilDownloadXML.class); 
				String lMitDownloadStr = "";
				if (lResult.istMitDownload()) lMitDownloadStr = " - mit Download";
				Bst.cTx.setMitDownload(lResult.istMitDownload());
				Bst.log(5, "Profile: "+ lResult.getAnzTreffer() + lMitDownloadStr);
				Bst.cTx.leseProfilArchiv(lResult);
		}  catch (SQLException esql) {
			Bst.abbruch("", esql);
			return lStatus;
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			return 0;
		}
		return lRetStatus;
	}

	
	/**
	 * Reads the profile list for one type. A status other than 200 is turned into an exception and
	 * passed to Bst.abbruch, after which null is returned if abbruch returns.
	 */
	public RenvotorResultProfilDownloadXML leseProfilListe(int pTypWerkNr) throws Exception {

		RenvotorResultProfilDownloadXML lResult = null;      
		try {
			String lResource = "profil_pc_download/" + pTypWerkNr + "/";

			Response lResponse = callRest(lResource);
			int lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				throw new RenvotorException("bestListe: "+lStatus);
			}
			lResult = lResponse.readEntity(RenvotorResultProfilDownloadXML.class);
			String lMitDownloadStr = "";
			if (lResult.istMitDownload()) lMitDownloadStr = " - mit Download";
			Bst.log(5, "Profile: "+ lResult.getAnzTreffer() + lMitDownloadStr);
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
		}
		return lResult;
	}  // leseProfilListe   

	/**
	 * Returns true on 200. Because callRest runs extractCookies, the cookies afterwards are
	 * whatever the logout response set, possibly none. On an exception they are cleared
	 * explicitly.
	 */
	public boolean logout() throws Exception {
		String lResult = null; 
		try {
			String lResource = "logout/";

			Response lResponse = callRest(lResource);
			int lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				Bst.log(3, "Status: "+lStatus);
				return false;
			}
			lResult = lResponse.readEntity(String.class);
			Bst.log(3, "res: "+ lResult);
		}
		catch (Exception e) {
			nutzerCookie = null;
			tokenCookie = null;
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
			return false;
		}
		return true;
	}  // logout

	
	/**
	 * Sends the registration data as path segments, without cookies. Every field except the birth
	 * date is encoded. Any status other than 200 triggers a connection test, and any exception
	 * yields false.
	 */
	public boolean register(String pAnrede, String pVorname, String pNachname, String pGeburtsdatum,
			String pTelefon, String pEmail, String pAdresszusatz,
			String pStrasse, String pPlz, String pOrt, String pLand, 
			String pAusleihe, String pPunktschrift) throws Exception {
		String lResult = null;

		try {
		String lResource = "register/" + encode(pAnrede) + "/" + encode(pVorname) + "/" + encode(pNachname) + "/" +
			pGeburtsdatum + "/" + encode(pTelefon) + "/" + encode(pEmail) + "/" + encode(pAdresszusatz) + "/" +
			encode(pStrasse) + "/" + encode(pPlz) + "/" + encode(pOrt) + "/" + 
			encode(pLand) + "/" + encode(pAusleihe) + "/" + encode(pPunktschrift) + "/";
		 
		 // Logs the whole path, which contains the registration data.
		 Bst.log(3, lResource);
		 WebTarget lTarget = target.path(lResource);
		 Invocation.Builder lRequest = lTarget.request("application/json");
		 
		 Response lResponse = lRequest.get();
		 int lStatus = lResponse.getStatus(); 
		 if (lStatus != statusOK) {
			Bst.log(3, "Status: "+lStatus);
			Bst.cTx.testRestVerbindung();
			return false;
		 }
		 lResult = lResponse.readEntity(String.class);
		 Bst.log(3, "res: "+ lResult);
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			return false;
		}
		return true;
	}  // register

	/**
	 * Reports the application version as "V" plus Bst.appliVersion. The status is not checked. A
	 * ProcessingException, which Jersey raises when the request cannot be carried out, returns
	 * false without aborting. A 500 (a plain Exception from callRest) clears the cookies and goes
	 * to Bst.abbruch.
	 */
	public boolean info() throws Exception {
		String lResult = null;
		Response lResponse = null;
		try {
			String lResource = "info_pc/V"+Bst.appliVersion+"/";
			
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(String.class);
			Bst.log(5, "res: "+ lResult);
		} 
		 catch (ProcessingException pEX) {
			 Bst.log(3, "Info: pEX");
			return false;
		} catch (ConnectException con) {
			 Bst.log(3, "Info: Conn-Ex");
			return false;
		}
		catch (Exception e) {
			nutzerCookie = null;
			tokenCookie = null;
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
			return false;
		}
		return true;
	}  // info

	
	/**
	 * Sends a log message to the server. A ClientErrorException returns false quietly; any other
	 * failure clears the cookies and aborts.
	 */
	public boolean infoLog(String pMeldung) throws Exception {
		String lResult = null;
		Response lResponse = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}
			String lMeldung = pMeldung;
			// a slash would split the message into extra path segments
			if (lMeldung != null && lMeldung.length() > 0) {
				lMeldung = lMeldung.replace('/', '-');
			}
			String lResource = "info_log/" + lClient + "/" + 
					encode(lMeldung) + "/";
		
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(String.class);
			Bst.log(5, "res: "+ lResult);
		} 
		catch (ClientErrorException con) {
			return false;
		}
		 catch (Exception e) {
			nutzerCookie = null;
			tokenCookie = null;
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
			return false;
		}
		return true;
	}  // infoLog

	/**
	 * Returns the server's response body for the application version, or null on failure.
	 */
	public String getRenvotorVersionPC() throws Exception {
		String lResult = null;
		Response lResponse = null;
		try {
			String lResource = "get_renvotor_version_pc/V"+Bst.appliVersion+"/";
			lResponse = callRest(lResource);
			lResult = lResponse.readEntity(String.class);
			Bst.log(5, "res: "+ lResult);
		} 
		catch (ClientErrorException con) {
			return null;
		}
		 catch (Exception e) {
			nutzerCookie = null;
			tokenCookie = null;
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
			return null;
		}
		return lResult;
	}  // getRenvotorVersionPC
	
	/**
	 * A null pDatumVon selects the "archiv/" resource; otherwise "archivVon/" is used, with the
	 * date inserted unencoded. Example: type 1, no date, 50 per page, page 2 gives
	 * "archiv/1/endDatum/50/2/". A status other than 200 goes to Bst.abbruch, and null is returned
	 * afterwards.
	 */
	public RenvotorResultArchivXML leseArchiv(int pTypWerkNr, String pDatumVon, int pMaxAufSeite, int pSeiteNr) throws Exception {
		
		RenvotorResultArchivXML lResult = null;      
		
		try {
			String lResource = null;
			if (pDatumVon == null) {
				lResource = "archiv/" + pTypWerkNr + "/endDatum/" + pMaxAufSeite + "/" + pSeiteNr + "/"; 
			} else {
				lResource = "archivVon/" + pTypWerkNr + "/" + pDatumVon + "/endDatum/" + pMaxAufSeite + "/" + pSeiteNr + "/"; 
			}
			Response lResponse = callRest(lResource);
			int lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				throw new RenvotorException("Archiv: "+lStatus);
			}
			lResult = lResponse.readEntity(RenvotorResultArchivXML.class);
			Bst.log(3, "Archiv: "+ lResult.getAnzTreffer());
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
		}
		return lResult;
	}  // leseArchiv   
	
	
	/**
	 * Reads one page of a profile list's orders. Errors are handled as in leseArchiv.
	 */
	public RenvotorResultBestellungXML leseBestellListe(int pTypWerkNr, int pProfLiNr, int pMaxAufSeite, int pSeiteNr) throws Exception {

		RenvotorResultBestellungXML lResult = null;      
		try {
			String lResource = "bestListe/" + pTypWerkNr + "/" + pProfLiNr + "/" + pMaxAufSeite + "/" + pSeiteNr + "/"; 
			Response lResponse = callRest(lResource);
			int lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				throw new RenvotorException("bestListe: "+lStatus);
			}
			lResult = lResponse.readEntity(RenvotorResultBestellungXML.class);
			Bst.log(5, "bestListe: "+ lResult.getAnzTreffer());
		}
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
		}
		return lResult;
	}  // leseBestellListe   

	/**
	 * Returns a RenvotorResultBestellungXML on 200, an Integer for 400 or 408, and otherwise an
	 * Integer holding lStatus after a connection test. Example: a 404 throws inside the try and
	 * returns Integer 404. A 500 throws in callRest before lStatus is set, so it returns Integer
	 * 503.
	 */
	public Object bestelleWerk(int pTypWerkNr, int pProfLiNr, int pKatalogNr, boolean pMitPrio) throws Exception {

		// HTTP_UNAVAILABLE (503) is the value returned when a failure happens before any status is
		// known.
		int lStatus = HttpURLConnection.HTTP_UNAVAILABLE;
		RenvotorResultBestellungXML lResult = null;
		try {
			String lPrio = null;
			if (pMitPrio) lPrio = "true";
			else lPrio = "false";
			String lResource = "bestWerk/" + pTypWerkNr + "/" + pProfLiNr + "/" + pKatalogNr + "/" + lPrio + "/"; 
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				if (lStatus == status400 || lStatus == status408) {
					return new Integer(lStatus);
				}
				else {
					throw new RenvotorException("bestWerk: "+lStatus);
				}
			}
			lResult = lResponse.readEntity(RenvotorResultBestellungXML.class);
		}  // try
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return new Integer(lStatus);
		}
		return lResult;
	}  // bestelleWerk   

	/**
	 * Like bestelleWerk but returns a plain int: 200 on success, 400 or 408 as given, the received
	 * status for other codes, and 503 when callRest failed.
	 */
	public int bestWerkPrio(int pTypWerkNr, int pProfLiNr, int pKatalogNr, boolean pPrio) throws Exception {

		int lStatus = HttpURLConnection.HTTP_UNAVAILABLE;
		String lResult = null;
		String lPrioStr = null;
		if (pPrio) lPrioStr = "true";
		else lPrioStr = "false";
		try {
			String lResource = "bestWerkPrio/" + pTypWerkNr + "/" + pProfLiNr + "/" + pKatalogNr + "/" + lPrioStr + "/"; 
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
				if (lStatus != statusOK) {
					if (lStatus == status400 || lStatus == status408) {
						return lStatus;
					}
					else {
						throw new RenvotorException("bestWerkPrio: "+lStatus);
					}
				}
				lResult = lResponse.readEntity(String.class);
				Bst.log(3, "res: "+ lResult);
			}  // try
			catch (Exception e) {
				Bst.log(3, "res: "+ lResult);
				Bst.cTx.testRestVerbindung();
				return lStatus;
			}
		return lStatus;
	}  // bestWerkPrio   


	/**
	 * Returns an Integer for 400, 401 or 408. For 409 to 499 it returns the parsed
	 * RenvotorFehlerXML, or an Integer if the body yields null. Other non-200 codes go to
	 * Bst.abbruch and then return lStatus. On 200 the autoboxed status 200 is returned. A 500
	 * leaves lStatus at 0.
	 */
	public Object delBestWerk(int pTypWerkNr, int pProfLiNr, int pKatalogNr) throws Exception {
		int lStatus = 0;
		RenvotorFehlerXML lRenvotorFehler = null;
		String lResult = null;
		try {
			String lResource = "delBestWerk/" + pTypWerkNr + "/" + pProfLiNr + "/" + pKatalogNr + "/"; 
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				if (lStatus == status400 || lStatus == status401 || lStatus == status408) {
					return new Integer(lStatus);
				}
				else if (lStatus > status408 && lStatus < status500) {
					lRenvotorFehler = lResponse.readEntity(RenvotorFehlerXML.class);
					if (lRenvotorFehler != null) return lRenvotorFehler;
					else return new Integer(lStatus);
				}
				else {
					throw new RenvotorException("delBestWerk: "+lStatus);
				}
			}
			lResult = lResponse.readEntity(String.class);
			Bst.log(3, "res: "+ lResult);
		}  // try
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.abbruch("", e);
		}
		return lStatus;
	}  // delBestWerk   

	/**
	 * Starts a Daisy loan. 202 returns Integer 202, with no body read. Any 4xx returns the parsed
	 * RenvotorFehlerXML, or an Integer if that is null; 400 is included here. 200 returns the
	 * RenvotorResultDownloadXML. Other codes and exceptions return null after a connection test.
	 */
	public Object ausleiheDaisyWerk(int pTypWerkNr, int pProfLiNr, int pKatalogNr) throws Exception {

		int lStatus = HttpURLConnection.HTTP_UNAVAILABLE;
		RenvotorResultDownloadXML lResult = null;
		RenvotorFehlerXML lRenvotorFehler = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}

			String lResource = "ausleiheAsyncDaisyWerk/" + lClient + "/" + pTypWerkNr + "/" + pProfLiNr + "/" + pKatalogNr + "/";
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				if (lStatus == status202) {
					return new Integer(lStatus);
				}
				else if (lStatus >= status400 && lStatus < status500) {
					lRenvotorFehler = lResponse.readEntity(RenvotorFehlerXML.class);
					if (lRenvotorFehler != null) return lRenvotorFehler;
					else return new Integer(lStatus);
				}
				else {
					throw new RenvotorException("downloadWerk: "+lStatus);
				}
			}
			lResult = lResponse.readEntity(RenvotorResultDownloadXML.class);
		}  // try
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return null;
		}
		return lResult;
	}  // ausleiheDaisyWerk   

	/**
	 * Never returns the response body. It returns a RenvotorFehlerXML for 409 to 499 when one
	 * parses, and an Integer status otherwise, including 200 and codes outside the handled ranges.
	 * It returns 503 if callRest failed.
	 */
	public Object daisyOnlineWerkZurueck(int pTypWerkNr, int pProfLiNr, int pKatalogNr) throws Exception {

		int lStatus = HttpURLConnection.HTTP_UNAVAILABLE;
		RenvotorFehlerXML lRenvotorFehler = null;
		String lResult = null;
		try {
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}
			String lResource = "daisyWerkZurueck/" + lClient + "/" + pTypWerkNr + "/" + pProfLiNr + "/" + pKatalogNr + "/"; 
			Response lResponse = callRest(lResource);
			lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				if (lStatus == status400 || lStatus == status408) {
					return new Integer(lStatus);
				}
				else if (lStatus > status408 && lStatus < status500) {
					lRenvotorFehler = lResponse.readEntity(RenvotorFehlerXML.class);
					if (lRenvotorFehler != null) return lRenvotorFehler;
					else return new Integer(lStatus);
				}
			}
			return new Integer(lStatus);
		}  // try
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			Bst.cTx.testRestVerbindung();
			return new Integer(lStatus);
		}
	}  // daisyOnlineWerkZurueck   

	/**
	 * Fetches an audio sample as "audio/mp3" without cookies. It returns null on any status other
	 * than 200 and wraps exceptions in RenvotorException. The returned stream holds the connection
	 * open until the caller closes it.
	 */
	public InputStream getDaisyProbe(int pTypWerkNr, int pKatalogNr) throws Exception {

		InputStream lResult = null;
		try {
			Bst.log(5, "getDaisyProbe start: " + pKatalogNr + " / " + pKatalogNr);
			String lClient = null;
			if (Bst.cTx.istMac()) {
				lClient = "pcMac";
			} else {
				lClient = "pcDownload";
			}			
			String lResource = "getDaisyProbe/" + lClient + "/" + pTypWerkNr + "/" + pKatalogNr + "/"; 
			WebTarget lTarget = target.path(lResource);
			Invocation.Builder lRequest = lTarget.request("audio/mp3");
			Response lResponse = lRequest.get();
			int lStatus = lResponse.getStatus(); 
			if (lStatus != statusOK) {
				Bst.log(3, "getDaisyProbe: "+lStatus);
				return null;
			}
			lResult = lResponse.readEntity(InputStream.class);
			Bst.log(5, "getDaisyProbe stream");
		}  // try
		catch (Exception e) {
			Bst.log(3, "res: "+ lResult);
			throw new RenvotorException("Fehler bei getDaisyProbe", e);
		}
		return lResult;
	}  // getDaisyProbe

	/**
	 * Shared request path for cookie-bearing JSON calls: attaches the cookies, logs the status,
	 * and turns a 500 into an exception. Other statuses are returned for the caller to judge.
	 */
	private Response callRest(String pResource) throws Exception, ProcessingException {
		WebTarget lTarget = target.path(pResource);
		Invocation.Builder lRequest = lTarget.request("application/json");
		// The cookies are read through Bst.restClient's getters rather than this object's fields.
		Response lResponse = lRequest.cookie(Bst.restClient.getNutzerCookie()).cookie(Bst.restClient.getTokenCookie()).get();
		int lStatus = lResponse.getStatus();
		Bst.log(5, "REST: " + lStatus + " " + pResource);
		if (lStatus != statusOK) {
			Bst.log(3, "Status: "+lStatus);
		}
		// The throw comes before extractCookies, so a 500 leaves the held cookies unchanged.
		if (lStatus == status500) {
			throw new Exception("Server-Fehler");
		}
		// Runs for every non-500 response, so a response that sets neither cookie clears both.
		extractCookies(lResponse);
		return lResponse;
	}  // callRest
	
	
	/**
	 * Both fields are reset first, then set from the response's cookie map by name. A cookie that
	 * is absent therefore stays null.
	 */
	private void extractCookies(Response pResponse) throws Exception {
		nutzerCookie = null;
		tokenCookie = null;
		
		Map<String, NewCookie> lCookieMap = pResponse.getCookies();
		Iterator<Map.Entry<String, NewCookie>> lMES = lCookieMap.entrySet().iterator();
		while (lMES.hasNext()) {
			Map.Entry<String, NewCookie> lME = lMES.next();
			NewCookie lC = lME.getValue();
			if (lC.getName().equals(NUTZER_COOKIE_NAME)) {
				nutzerCookie = lC;
			}
			if (lC.getName().equals(TOKEN_COOKIE_NAME)) {
				tokenCookie = lC;
			}
		}  // while
		
	} // extractCookies

	
	public NewCookie getNutzerCookie() {
		return nutzerCookie;
	} // getNutzerCookie

	public NewCookie getTokenCookie() {
		return tokenCookie;
	} // getTokenCookie

	
	/**
	 * Form-style UTF-8 encoding: a space becomes "+" and "/" becomes "%2F", so a value stays one
	 * path segment; "ä b" becomes "%C3%A4+b".
	 */
	public static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * The do-while runs twice per byte: first for the high nibble, then for the low one. Sign
	 * extension from >>> is masked away by & 0x0F. Example: byte 0xAF (-81) gives 10 and then 15,
	 * so "af".
	 */
	private static String convertToHex(byte[] pData) {
		StringBuffer lBuf = new StringBuffer();
		for (int i = 0; i < pData.length; i++) {
			int lHalfbyte = (pData[i] >>> 4) & 0x0F;
			int lTwo_halfs = 0;
			do {
				if ((0 <= lHalfbyte) && (lHalfbyte <= 9))
					lBuf.append((char) ('0' + lHalfbyte));
				else
					lBuf.append((char) ( 'a' + (lHalfbyte - 10)));
				lHalfbyte = pData[i] & 0x0F;
			} while (lTwo_halfs++ < 1);
		}
		return lBuf.toString();
	}
	
	/**
	 * 0xff & widens the byte without its sign, and a single hex digit gets a leading zero.
	 * Example: 0x05 gives "05" and 0xAF gives "af".
	 */
	private static String convertToHex2(byte[] pData) throws Exception {
        StringBuffer lBuf = new StringBuffer();
        for (int i = 0; i < pData.length; i++) {
             String hex = Integer.toHexString(0xff & pData[i]);
             if(hex.length() == 1) lBuf.append('0');
             lBuf.append(hex);
        }
        return lBuf.toString();
    }

	/**
	 * Hashes the UTF-8 bytes of pText. The 32-byte digest becomes 64 lowercase hex characters,
	 * which URL encoding leaves unchanged.
	 */
	public static String sha256(String pText) throws NoSuchAlgorithmException, UnsupportedEncodingException, Exception {

		MessageDigest lSha = MessageDigest.getInstance("SHA-256");
		byte[] lShahash = lSha.digest(pText.getBytes("UTF-8"));

		return convertToHex2(lShahash);
	}  // sha256

}  // class RenvotorRestClient
