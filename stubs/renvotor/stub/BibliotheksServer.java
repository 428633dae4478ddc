/*
 * Stand-in for the library's REST and download server (not part of the program): a small Jersey
 * server on localhost that serves the resources the client calls, with real behaviour on its own
 * data. Settings (system properties): renvotor.server.port (default 8080), renvotor.server.version
 * and renvotor.server.jar (the update offered; none by default), renvotor.server.sitzung.minuten
 * (idle time of a session, default 60).
 */
package renvotor.stub;

import java.net.URI;
import java.nio.file.Path;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import com.sun.net.httpserver.HttpServer;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

public class BibliotheksServer {

  /** Failures become 4xx answers the client handles: the server never answers 500. */
  public static class FehlerMapper implements ExceptionMapper<Throwable> {
    public Response toResponse(Throwable pFehler) {
      if (pFehler instanceof WebApplicationException) {
        return ((WebApplicationException) pFehler).getResponse();
      }
      pFehler.printStackTrace();
      return Response.status(400).entity(String.valueOf(pFehler.getMessage())).type(MediaType.TEXT_PLAIN).build();
    }
  }

  /** Starts the server on localhost; pKatalogDir holds the catalogue zips, pDatenDir its data. */
  public static HttpServer starte(int pPort, Path pKatalogDir, Path pDatenDir) throws Exception {
    ServerDaten lDaten = new ServerDaten(pKatalogDir, pDatenDir);
    String lBasis = "http://localhost:" + pPort;
    ResourceConfig lConfig = new ResourceConfig()
        .registerInstances(new RestResource(lDaten, lBasis + "/download"), new DownloadResource(lDaten))
        .register(FehlerMapper.class)
        .property(ServerProperties.WADL_FEATURE_DISABLE, true);
    return JdkHttpServerFactory.createHttpServer(URI.create(lBasis + "/"), lConfig);
  }

  public static void main(String[] pArgs) throws Exception {
    int lPort = Integer.getInteger("renvotor.server.port", 8080);
    starte(lPort, Path.of("kataloge"), Path.of("stubs", "daten"));
    System.out.println("Renvotor-Server (Stand-in) auf http://localhost:" + lPort + "/");
  }
}
