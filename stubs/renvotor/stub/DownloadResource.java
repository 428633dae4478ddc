/*
 * Stand-in for the library's download server (not part of the program): the Daisy book files of
 * a loan, the program version offered and its update jar, and the catalogue zips.
 */
package renvotor.stub;

import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.stub.ServerDaten.Bestellung;

import java.nio.file.Files;
import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class DownloadResource {

  private final ServerDaten daten;

  public DownloadResource(ServerDaten pDaten) {
    daten = pDaten;
  }

  /** Only a file of a running loan of this user, order and work is served. */
  @GET
  @Path("download/renvotor/cGetDaisyRange/{client}/{sigel}/{typ}/{katalogNr}/{bestNr}/{nutzerNr}/{datei}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response datei(@PathParam("sigel") int pSigel, @PathParam("typ") int pTyp, @PathParam("katalogNr") long pKatalogNr,
      @PathParam("bestNr") int pBestNr, @PathParam("nutzerNr") int pNutzerNr, @PathParam("datei") String pDatei)
      throws Exception {
    synchronized (daten) {
      ServerDaten.Nutzer lN = daten.nutzer.get(pNutzerNr);
      Bestellung lB = lN == null ? null : daten.bestellung(pNutzerNr, pTyp, 0, pKatalogNr);
      if (lB == null || lN.sigelNr != pSigel || lB.xml.getBestNr() != pBestNr
          || lB.xml.getBestStatusNr() != RenvotorBestellungXML.bestStatusAusgeliehen) {
        return Response.status(403).build();
      }
      for (java.nio.file.Path lDatei : daten.daisyDateien(pKatalogNr)) {
        if (lDatei.getFileName().toString().equals(pDatei)) {
          return Response.ok(Files.readAllBytes(lDatei)).build();
        }
      }
      return Response.status(404).build();
    }
  }

  @GET
  @Path("download/renvotor/get_renvotor_version_pc/{version}")
  @Produces(MediaType.APPLICATION_JSON)
  public String version() {
    return System.getProperty("renvotor.server.version", "");
  }

  @GET
  @Path("download/renvotor/getUpdateStream/{version}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response update() throws Exception {
    String lJar = System.getProperty("renvotor.server.jar");
    if (lJar == null || !Files.exists(java.nio.file.Path.of(lJar))) {
      return Response.status(404).build();
    }
    return Response.ok(Files.readAllBytes(java.nio.file.Path.of(lJar))).build();
  }

  /** A library's catalogue with its supplement works, as the server built it at its start. */
  @GET
  @Path("kataloge/{zip}")
  @Produces("application/zip")
  public Response katalog(@PathParam("zip") String pZip) {
    byte[] lZip = daten.katalogZips.get(pZip);
    if (lZip == null) {
      return Response.status(404).build();
    }
    return Response.ok(lZip).lastModified(daten.katalogZeit).build();
  }
}
