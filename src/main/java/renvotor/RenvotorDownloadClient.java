/*
 * Downloads files and a version string over HTTP with a Jersey JAX-RS client, under the path
 * "renvotor/" appended to the base URL. The constructor calls connect, which builds the client and
 * the shared WebTarget; each method appends its own resource path to that target at call time.
 * downloadDaisyRange retries failed requests by destroying and reconnecting, then streams the body
 * through saveFile, optionally into a ".partial" file that is renamed when complete. destroy
 * closes the shared client, so connect must run again before any further request.
 */
package renvotor;

import renvotor.interfaces.RenvotorResultXML;
import renvotor.tools.RenvotorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class RenvotorDownloadClient {

    /**
     * Kept exactly as given; connect builds the full target from it each time, so reconnecting
     * never stacks a second "renvotor/" suffix.
     */
    private String url;
    private Client   client;
    /**
     * Replaced on every connect; methods read it per request, so a retry after reconnect uses the
     * new client.
     */
    private WebTarget target;

    private String  path = "renvotor";

    public final static int statusOK      = 200;
    public final static int status400   = 400;
    public final static int status408   = 408;

    public RenvotorDownloadClient(String pUrl) throws Exception {
        Bst.cTx.log(5, "downloadUrl: " + pUrl);
        this.url = pUrl;
        connect();
    }

    public void connect() throws Exception {
        ClientConfig lConfiguration = new ClientConfig();
        // Value is in milliseconds (60000 = 60 s) and limits only reading the response; no connect
        // timeout is set here.
        lConfiguration = lConfiguration.property(ClientProperties.READ_TIMEOUT,  60000);
        client = ClientBuilder.newClient(lConfiguration);
        String lUrl = url;
        if (lUrl.endsWith("/") == false) {
            lUrl += "/";
        }
        lUrl += path + "/";
        target = client.target(lUrl);
        Bst.cTx.log(5, "Download connect: " + url);
    }

    public void destroy() throws Exception {
        this.client.close();
    }

    /**
     * pDateiname is both the last URL segment and the local file name in pDownloadDir. Every
     * failure, including a non-200 status, is passed to Bst.abbruch and then rethrown wrapped in a
     * RenvotorException.
     */
    public File downloadDaisyRange(int pSigelNr, int pTypWerkNr, int pKatalogNr, int pBestNr, File pDownloadDir, String pDateiname, boolean pMitRename) throws Exception {
        RenvotorResultXML lResult = null;
        try {
            Bst.log(5, "downloadRange start: " + pKatalogNr + " / " + pDateiname);

            String lClient = null;
            if (Bst.cTx.istMac()) {
                lClient = "pcMac";
            } else {
                lClient = "pcDownload";
            }

            Response lResponse = null;
            int lAnzConnects = 0;
            // Only exceptions thrown by get() are retried; an HTTP error status leaves the loop
            // with a response. The counter rises before each try and the fifth failure (>4)
            // throws, so at most five requests are made, with four reconnects about one second
            // apart.
            do {
                try {
                    lAnzConnects++;
                    // Path:
                    // cGetDaisyRange/<client>/<sigel>/<typWerk>/<katalog>/<best>/<nutzNr>/<dateiname>/;
                    // the user number is read again on every attempt.
                    String lResource = "cGetDaisyRange/" + lClient + "/" + pSigelNr + "/" + pTypWerkNr + "/" + pKatalogNr + "/" + pBestNr + "/" + Bst.cTx.getNutzer().getNutzNr() + "/" + pDateiname + "/";
                    WebTarget lTarget = target.path(lResource);
                    Invocation.Builder lRequest = lTarget.request(MediaType.APPLICATION_OCTET_STREAM);

                    lResponse = lRequest.get();
                    break;
                } catch (Exception cEX) {
                    Bst.log(3, lAnzConnects + " Keine Verbindung: " + cEX.getMessage());
                    if (lAnzConnects > 4) {
                        // Verbindung verloren!
                        throw new Exception("Keine Verbindung zum Server!", cEX);
                    } else {
                        // The old client is closed before connect replaces client and target.
                        destroy();
                        Thread.sleep(1000);
                        connect();
                        Thread.sleep(10);
                    }
                }
            } while (true);

            int lStatus = lResponse.getStatus();
            if (lStatus != statusOK) {
                Bst.log(3, "Download Status: " + lStatus);
                // Releases the connection before throwing, since the body is never read.
                lResponse.close();
                throw new RenvotorException("downloadDaisy: " + lStatus);
            }

            Bst.log(5, "downloadDaisy stream");
            InputStream lStream = lResponse.readEntity(InputStream.class);
            String lFilenameRename = null;
            // With rename, the target name appears only after the whole stream is written: any
            // existing file of that name is deleted and the ".partial" file is renamed onto it.
            if (pMitRename) {
                lFilenameRename = pDateiname + ".partial";
            } else {
                lFilenameRename = pDateiname;
            }
            // Without rename both File objects name the same file, so the returned file is the one
            // written.
            File lFileOut = new File(pDownloadDir, pDateiname);
            File lFileOutRename = new File(pDownloadDir, lFilenameRename);
            saveFile(lStream, lFileOutRename);
            lStream.close();
            if (pMitRename) {
                lFileOut.delete();
                lFileOutRename.renameTo(lFileOut);
            }
            Bst.log(5, "downloadDaisy end");
            lResponse.close();

            Thread.sleep(250);

            return lFileOut;
        } catch (Exception e) {
            Bst.log(3, "res: " + lResult);
            Bst.abbruch("", e);
            throw new RenvotorException("Fehler bei Download", e);
        }
    }

    /**
     * 
     * Ermittelt vom Web-Server die aktuelle Version des Jar-Files
     */
    public String getRenvotorVersionPC() throws Exception {
        String lResult = null;
        try {
            // The server receives the running version as "V" plus Bst.appliVersion. Cookies come
            // from Bst.restClient, which must exist before this call. Null is returned for a
            // non-200 status, a ClientErrorException, or any other exception after Bst.abbruch.
            String lResource = "get_renvotor_version_pc/" + "V" + Bst.appliVersion + "/";
            WebTarget lTarget = target.path(lResource);
            Invocation.Builder lRequest = lTarget.request(MediaType.APPLICATION_JSON);

            Response lResponse = lRequest.cookie(Bst.restClient.getNutzerCookie()).cookie(Bst.restClient.getTokenCookie()).get();

            int lStatus = lResponse.getStatus();
            if (lStatus != statusOK) {
                Bst.log(3, "Version Status: " + lStatus);
                lResponse.close();
                return null;
            }
            lResult = lResponse.readEntity(String.class);
            Bst.log(5, "res: " + lResult);
            return lResult;
        } catch (ClientErrorException con) {
            return null;
        } catch (Exception e) {
            Bst.log(3, "res: " + lResult);
            Bst.abbruch("", e);
        }
        return null;
    }

    /**
     * 
     * Lädt vom Web-Server das Renvotor-Jar-File
     */
    public File downloadRenvotorJar(File pJarDir, String pDateiname, boolean pMitRename) throws Exception {
        try {
            Bst.log(3, "downloadRenvotorJar start");

            // Same version segment as the version query, but sent without cookies and without
            // retries; a non-200 status throws.
            String lResource = "getUpdateStream/" + "V" + Bst.appliVersion + "/";
            WebTarget lTarget = target.path(lResource);
            Invocation.Builder lRequest = lTarget.request(MediaType.APPLICATION_OCTET_STREAM);
            Response lResponse = lRequest.get();

            int lStatus = lResponse.getStatus();
            if (lStatus != statusOK) {
                Bst.log(3, "Download Status: " + lStatus);
                throw new RenvotorException("getUpdateJar: " + lStatus);
            }

            InputStream lStream = lResponse.readEntity(InputStream.class);
            Bst.log(3, "start save: " + pDateiname);
            String lFilenameRename = null;
            if (pMitRename) {
                lFilenameRename = pDateiname + ".partial";
            } else {
                lFilenameRename = pDateiname;
            }
            File lFileOut = new File(pJarDir, pDateiname);
            File lFileOutRename = new File(pJarDir, lFilenameRename);
            saveFile(lStream, lFileOutRename);
            lStream.close();
            // The response is closed after the body has been copied and before the rename.
            lResponse.close();
            if (pMitRename) {
                lFileOut.delete();
                lFileOutRename.renameTo(lFileOut);
            }
            Bst.log(5, "getUpdateJar end");

            return lFileOut;
        } catch (Exception e) {
            throw new RenvotorException("Fehler bei Download", e);
        }
    }

    /**
     * Creates or overwrites pOutFile and copies in 4096-byte chunks until read returns -1; 10000
     * bytes take at least three reads, e.g. 4096, 4096 and 1808. The output stream is closed in
     * finally even if reading fails, while the caller closes the input stream.
     */
    private void saveFile(InputStream pStream, File pOutFile) throws Exception {
        OutputStream lOutpuStream = new FileOutputStream(pOutFile);
        try {
            int lRead = 0;
            byte[] lBytes = new byte[4096];
            while ((lRead = pStream.read(lBytes)) != -1) {
                lOutpuStream.write(lBytes, 0, lRead);
            }
            lOutpuStream.flush();
        } finally {
            lOutpuStream.close();
        }
    }
}
