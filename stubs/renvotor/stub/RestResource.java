/*
 * Stand-in for the library's REST server (not part of the program): the resources the client
 * calls under <RestURL>/renvotor/, computed from the data of ServerDaten.
 */
package renvotor.stub;

import renvotor.interfaces.RenvotorArchivXML;
import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.interfaces.RenvotorFamilieXML;
import renvotor.interfaces.RenvotorFehlerXML;
import renvotor.interfaces.RenvotorNameFunktionXML;
import renvotor.interfaces.RenvotorProfilXML;
import renvotor.interfaces.RenvotorResultArchivXML;
import renvotor.interfaces.RenvotorResultBestellungXML;
import renvotor.interfaces.RenvotorResultBrailleXML;
import renvotor.interfaces.RenvotorResultDaisyXML;
import renvotor.interfaces.RenvotorResultDownloadXML;
import renvotor.interfaces.RenvotorResultFamilieXML;
import renvotor.interfaces.RenvotorResultFilmXML;
import renvotor.interfaces.RenvotorResultProfilDownloadXML;
import renvotor.interfaces.RenvotorResultXML;
import renvotor.interfaces.RenvotorTransferDateiXML;
import renvotor.interfaces.RenvotorWerkBrailleXML;
import renvotor.interfaces.RenvotorWerkDaisyXML;
import renvotor.interfaces.RenvotorWerkFilmXML;
import renvotor.interfaces.RenvotorWerkXML;
import renvotor.stub.ServerDaten.Ausleihe;
import renvotor.stub.ServerDaten.Bestellung;
import renvotor.stub.ServerDaten.Nutzer;
import renvotor.stub.ServerDaten.Sitzung;
import renvotor.stub.ServerDaten.Werk;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.CookieParam;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

@Path("rest/renvotor")
@Produces(MediaType.APPLICATION_JSON)
public class RestResource {

  private final ServerDaten daten;
  private final String downloadUrl;

  public RestResource(ServerDaten pDaten, String pDownloadUrl) {
    daten = pDaten;
    downloadUrl = pDownloadUrl;
  }

  private static String text(String pRoh) {
    return URLDecoder.decode(pRoh, StandardCharsets.UTF_8);
  }

  /** The answer to a request of a session carries both cookies again. */
  private static Response antwort(Response.ResponseBuilder pB, Sitzung pS) {
    if (pS != null) {
      pB.cookie(new NewCookie("nutzer", String.valueOf(pS.nutzerNr), "/", null, null, -1, false),
          new NewCookie("token", pS.token, "/", null, null, -1, false));
    }
    return pB.build();
  }

  private static Response fehler(int pStatus, String pText, Sitzung pS) {
    return antwort(Response.status(pStatus).entity(pText).type(MediaType.TEXT_PLAIN), pS);
  }

  private static Response fehlerXML(int pStatus, String pText, Sitzung pS) {
    RenvotorFehlerXML lF = new RenvotorFehlerXML();
    lF.setStatusNr(pStatus);
    lF.setFehlertext(pText);
    return antwort(Response.status(pStatus).entity(lF), pS);
  }

  /** A missing or expired session: a new answer each time (a built Response is sent only once). */
  private static Response zeitablauf() {
    return Response.status(408).entity("Zeitablauf").type(MediaType.TEXT_PLAIN).build();
  }

  /** Fills the paging fields: all hits on one page when pMax is 0, anzSeiten 0 without hits. */
  private static <T> List<T> seite(RenvotorResultXML pR, List<T> pAlle, int pMax, int pSeite) {
    int lMax = pMax <= 0 ? Math.max(1, pAlle.size()) : pMax;
    pR.setAnzTreffer(pAlle.size());
    pR.setAnzSeiten((pAlle.size() + lMax - 1) / lMax);
    pR.setAktSeiteNr(pSeite);
    int lVon = Math.min(pAlle.size(), (pSeite - 1) * lMax);
    return pAlle.subList(lVon, Math.min(pAlle.size(), lVon + lMax));
  }

  private static RenvotorResultXML werkResult(int pTyp, List<RenvotorWerkXML> pWerke, int pMax, int pSeite) throws Exception {
    RenvotorResultXML lR;
    if (pTyp == 1) {
      RenvotorResultDaisyXML lD = new RenvotorResultDaisyXML();
      lD.setTreffer(seite(lD, pWerke, pMax, pSeite).toArray(new RenvotorWerkDaisyXML[0]));
      lR = lD;
    } else if (pTyp == 2) {
      RenvotorResultBrailleXML lB = new RenvotorResultBrailleXML();
      lB.setTreffer(seite(lB, pWerke, pMax, pSeite).toArray(new RenvotorWerkBrailleXML[0]));
      lR = lB;
    } else {
      RenvotorResultFilmXML lF = new RenvotorResultFilmXML();
      lF.setTreffer(seite(lF, pWerke, pMax, pSeite).toArray(new RenvotorWerkFilmXML[0]));
      lR = lF;
    }
    lR.setTypWerkNr(pTyp);
    return lR;
  }

  // ---------------- catalogue ----------------

  @GET
  @Path("katalog/{art}/{sort}/{max}/{seite}/{modus}/{begriff}")
  public Response katalog(@PathParam("art") String pArt, @PathParam("max") int pMax, @PathParam("seite") int pSeite,
      @PathParam("modus") String pModus, @Encoded @PathParam("begriff") String pBegriff,
      @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken) throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      int lTyp = List.of(ServerDaten.TYP_NAME).indexOf(pArt);
      String lBegriff = text(pBegriff).trim();
      List<String> lTerme = new ArrayList<>();
      Matcher lM = Pattern.compile("'([^']*)'|(\\S+)").matcher(lBegriff);
      while (lM.find()) {
        lTerme.add(ServerDaten.normiert(lM.group(1) != null ? lM.group(1) : lM.group(2)));
      }
      List<RenvotorWerkXML> lTreffer = new ArrayList<>();
      for (Werk lW : daten.werke.get(lTyp)) {
        if (passt(lW.xml, pModus, lBegriff, lTerme)) {
          lTreffer.add(lW.xml);
          lW.xml.setBestellt(false);
          lW.xml.setAusgeliehen(false);
          lW.xml.setImArchiv(false);
          if (lS != null) {
            flags(lS.nutzerNr, lW.xml);
          }
        }
      }
      lTreffer.sort(Comparator.comparing((RenvotorWerkXML w) -> ServerDaten.normiert(w.getNamenFunktion()[0].getName()))
          .thenComparing(w -> ServerDaten.normiert(w.getTitel())));
      return antwort(Response.ok(werkResult(lTyp, lTreffer, pMax, pSeite)), lS);
    }
  }

  private static boolean passt(RenvotorWerkXML pW, String pModus, String pBegriff, List<String> pTerme) {
    if (pBegriff.matches("\\d+")) {
      long lNr = Long.parseLong(pBegriff);
      return lNr < 100000 ? pW.getKatalogNr() == lNr : pW.getFamNr() == lNr;
    }
    StringBuilder lNamen = new StringBuilder();
    for (RenvotorNameFunktionXML lN : pW.getNamenFunktion()) {
      lNamen.append(' ').append(lN.getName());
    }
    String lText = "titel".equals(pModus) ? pW.getTitel()
        : "nachname".equals(pModus) ? lNamen.toString() : pW.getTitel() + lNamen + " " + pW.getAnnotation();
    lText = ServerDaten.normiert(lText);
    for (String lTerm : pTerme) {
      if (!lText.contains(lTerm)) {
        return false;
      }
    }
    return !pTerme.isEmpty();
  }

  private void flags(int pNutzerNr, RenvotorWerkXML pW) {
    for (Bestellung lB : daten.bestellungen(pNutzerNr, pW.getTypWerkNr(), 0)) {
      if (lB.xml.getKatalogNr() == pW.getKatalogNr()) {
        if (lB.xml.getBestStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
          pW.setAusgeliehen(true);
        } else {
          pW.setBestellt(true);
        }
      }
    }
    for (Ausleihe lA : daten.archiv) {
      if (lA.nutzerNr == pNutzerNr && lA.xml.getTypWerkNr() == pW.getTypWerkNr() && lA.xml.getKatalogNr() == pW.getKatalogNr()) {
        pW.setImArchiv(true);
      }
    }
  }

  @GET
  @Path("nachtrag/{typ}/{von}/{bis}/{max}/{seite}")
  public Response nachtrag(@PathParam("typ") int pTyp, @PathParam("von") String pVon, @PathParam("bis") String pBis,
      @PathParam("max") int pMax, @PathParam("seite") int pSeite) throws Exception {
    synchronized (daten) {
      Date lVon = ServerDaten.datum(pVon);
      Date lBis = ServerDaten.datum(pBis);
      List<RenvotorWerkXML> lNeu = new ArrayList<>();
      for (Werk lW : daten.werke.get(pTyp)) {
        if (!lW.ausleihbarSeit.before(lVon) && !lW.ausleihbarSeit.after(lBis)) {
          lNeu.add(lW.xml);
        }
      }
      return Response.ok(werkResult(pTyp, lNeu, pMax, pSeite)).build();
    }
  }

  @GET
  @Path("familie/{typ}/{abFamNr}/{max}/{seite}")
  public Response familie(@PathParam("typ") int pTyp, @PathParam("abFamNr") long pAb, @PathParam("max") int pMax,
      @PathParam("seite") int pSeite) throws Exception {
    synchronized (daten) {
      RenvotorResultFamilieXML lR = new RenvotorResultFamilieXML();
      lR.setTypWerkNr(pTyp);
      List<RenvotorFamilieXML> lAlle = new ArrayList<>(daten.familien.get(pTyp).tailMap(pAb).values());
      lR.setTreffer(seite(lR, lAlle, pMax, pSeite).toArray(new RenvotorFamilieXML[0]));
      return Response.ok(lR).build();
    }
  }

  // ---------------- login and user ----------------

  private Response anmelden(Nutzer pN) {
    if (pN == null) {
      return fehler(401, "Anmeldung fehlgeschlagen", null);
    }
    return antwort(Response.ok(profile(pN, 0)), daten.neueSitzung(pN));
  }

  private RenvotorResultProfilDownloadXML profile(Nutzer pN, int pTyp) {
    RenvotorResultProfilDownloadXML lR = new RenvotorResultProfilDownloadXML();
    List<RenvotorProfilXML> lP = daten.profile(pN, pTyp);
    try {
      lR.setTreffer(lP.toArray(new RenvotorProfilXML[0]));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    lR.setAnzTreffer(lP.size());
    lR.setAnzSeiten(lP.isEmpty() ? 0 : 1);
    lR.setAktSeiteNr(1);
    lR.setNutzerNr(pN.nr);
    lR.setMitDownload(daten.hatProfil(pN, 1, ServerDaten.DOWNLOAD_LISTE));
    return lR;
  }

  @GET
  @Path("login_online/{client}/{nr}/{vorname}/{nachname}/{geburtsdatum}")
  public Response login(@PathParam("nr") int pNr, @Encoded @PathParam("vorname") String pVorname,
      @Encoded @PathParam("nachname") String pNachname, @PathParam("geburtsdatum") String pGeb) {
    synchronized (daten) {
      Nutzer lN = daten.nutzer.get(pNr);
      boolean lOk = lN != null && lN.vorname.equalsIgnoreCase(text(pVorname).trim())
          && lN.nachname.equalsIgnoreCase(text(pNachname).trim()) && lN.geburtsdatum.equals(pGeb);
      return anmelden(lOk ? lN : null);
    }
  }

  @GET
  @Path("login_online/{client}/{mail}/{sha}")
  public Response loginMail(@Encoded @PathParam("mail") String pMail, @PathParam("sha") String pSha) {
    synchronized (daten) {
      for (Nutzer lN : daten.nutzer.values()) {
        if (lN.mail.equalsIgnoreCase(text(pMail).trim()) && pSha.equals(lN.passwortSha)) {
          return anmelden(lN);
        }
      }
      return anmelden(null);
    }
  }

  @GET
  @Path("profil_pc_download")
  public Response profil(@CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken) {
    return profilTyp(0, pNutzer, pToken);
  }

  @GET
  @Path("profil_pc_download/{typ}")
  public Response profilTyp(@PathParam("typ") int pTyp, @CookieParam("nutzer") String pNutzer,
      @CookieParam("token") String pToken) {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      return antwort(Response.ok(profile(daten.nutzer.get(lS.nutzerNr), pTyp)), lS);
    }
  }

  @GET
  @Path("changePassword/{client}/{alt}/{neu}")
  public Response changePassword(@PathParam("alt") String pAlt, @PathParam("neu") String pNeu,
      @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken) {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return fehler(400, "Bitte zuerst anmelden", null);
      }
      Nutzer lN = daten.nutzer.get(lS.nutzerNr);
      if (!pAlt.equals(lN.passwortSha)) {
        return fehler(400, "Das alte Passwort ist falsch", lS);
      }
      lN.passwortSha = pNeu;
      return antwort(Response.ok("ok"), lS);
    }
  }

  @GET
  @Path("resetPassword/{client}/{mail}")
  public Response resetPassword(@Encoded @PathParam("mail") String pMail) throws Exception {
    synchronized (daten) {
      for (Nutzer lN : daten.nutzer.values()) {
        if (lN.mail.equalsIgnoreCase(text(pMail).trim())) {
          String lNeu = Long.toString(System.nanoTime() % 100000000L, 36);
          lN.passwortSha = sha256(lNeu);
          daten.log("Mail an " + lN.mail + ": Ihr neues Passwort ist " + lNeu);
          return Response.ok("ok").build();
        }
      }
      return fehler(400, "Unbekannte Mail-Adresse", null);
    }
  }

  static String sha256(String pText) throws Exception {
    byte[] lHash = java.security.MessageDigest.getInstance("SHA-256").digest(pText.getBytes(StandardCharsets.UTF_8));
    StringBuilder lSb = new StringBuilder();
    for (byte lB : lHash) {
      lSb.append(String.format("%02x", lB));
    }
    return lSb.toString();
  }

  @GET
  @Path("logout")
  public Response logout(@CookieParam("token") String pToken) {
    synchronized (daten) {
      if (pToken != null) {
        daten.sitzungen.remove(pToken);
      }
      return Response.ok("ok").build();
    }
  }

  @GET
  @Path("register/{anrede}/{vorname}/{nachname}/{geburtsdatum}/{telefon}/{email}/{zusatz}/{strasse}/{plz}/{ort}/{land}/{ausleihe}/{punktschrift}")
  public Response register(@Encoded @PathParam("vorname") String pVorname, @Encoded @PathParam("nachname") String pNachname,
      @PathParam("geburtsdatum") String pGeb, @Encoded @PathParam("email") String pMail,
      @Encoded @PathParam("ausleihe") String pAusleihe) {
    synchronized (daten) {
      try {
        ServerDaten.datum(pGeb);
      } catch (Exception e) {
        return fehler(400, "Das Geburtsdatum ist ungültig", null);
      }
      daten.log("Registrierung: " + text(pVorname) + " " + text(pNachname) + ", " + pGeb + ", " + text(pMail)
          + ", " + text(pAusleihe));
      return Response.ok("ok").build();
    }
  }

  @GET
  @Path("info_pc/{version}")
  public Response infoPc(@PathParam("version") String pVersion, @CookieParam("nutzer") String pNutzer,
      @CookieParam("token") String pToken) {
    synchronized (daten) {
      return antwort(Response.ok("Renvotor-Server " + pVersion), daten.sitzung(pNutzer, pToken));
    }
  }

  @GET
  @Path("info_log/{client}/{meldung}")
  public Response infoLog(@Encoded @PathParam("meldung") String pMeldung, @CookieParam("nutzer") String pNutzer,
      @CookieParam("token") String pToken) {
    synchronized (daten) {
      daten.log("info_log " + pNutzer + ": " + text(pMeldung));
      return antwort(Response.ok("ok"), daten.sitzung(pNutzer, pToken));
    }
  }

  // ---------------- orders, archive ----------------

  @GET
  @Path("bestListe/{typ}/{profLiNr}/{max}/{seite}")
  public Response bestListe(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr, @PathParam("max") int pMax,
      @PathParam("seite") int pSeite, @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken)
      throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      List<RenvotorBestellungXML> lListe = new ArrayList<>();
      for (Bestellung lB : daten.bestellungen(lS.nutzerNr, pTyp, pProfLiNr)) {
        lListe.add(lB.xml);
      }
      lListe.sort(Comparator.comparing((RenvotorBestellungXML b) -> -b.getBestPrioNr()).thenComparing(b -> b.getBestNr()));
      RenvotorResultBestellungXML lR = new RenvotorResultBestellungXML();
      lR.setTypWerkNr(pTyp);
      lR.setTreffer(seite(lR, lListe, pMax, pSeite).toArray(new RenvotorBestellungXML[0]));
      return antwort(Response.ok(lR), lS);
    }
  }

  @GET
  @Path("bestWerk/{typ}/{profLiNr}/{katalogNr}/{prio}")
  public Response bestWerk(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr,
      @PathParam("katalogNr") long pKatalogNr, @PathParam("prio") boolean pPrio, @CookieParam("nutzer") String pNutzer,
      @CookieParam("token") String pToken) throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      Nutzer lN = daten.nutzer.get(lS.nutzerNr);
      Werk lW = daten.werk(pTyp, pKatalogNr);
      if (lW == null || !daten.hatProfil(lN, pTyp, pProfLiNr)) {
        return fehler(400, "Bestellung nicht möglich", lS);
      }
      for (Bestellung lB : daten.bestellungen(lN.nr, pTyp, 0)) {
        if (lB.xml.getKatalogNr() == pKatalogNr) {
          return fehler(400, "Das Werk ist bereits bestellt", lS);
        }
      }
      if (pProfLiNr == ServerDaten.DOWNLOAD_LISTE && daten.daisyDateien(pKatalogNr).isEmpty()) {
        return fehler(400, "Das Werk ist nicht als Download vorhanden", lS);
      }
      RenvotorResultBestellungXML lR = new RenvotorResultBestellungXML();
      lR.setTypWerkNr(pTyp);
      lR.setTreffer(seite(lR, List.of(daten.bestelle(lN, lW, pProfLiNr, pPrio).xml), 0, 1)
          .toArray(new RenvotorBestellungXML[0]));
      return antwort(Response.ok(lR), lS);
    }
  }

  @GET
  @Path("bestWerkPrio/{typ}/{profLiNr}/{katalogNr}/{prio}")
  public Response bestWerkPrio(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr,
      @PathParam("katalogNr") long pKatalogNr, @PathParam("prio") boolean pPrio, @CookieParam("nutzer") String pNutzer,
      @CookieParam("token") String pToken) {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      Bestellung lB = daten.bestellung(lS.nutzerNr, pTyp, pProfLiNr, pKatalogNr);
      if (lB == null || lB.xml.getBestStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
        return fehler(400, "Die Priorität kann nicht geändert werden", lS);
      }
      lB.xml.setBestPrioNr(pPrio ? 10 : 0);
      return antwort(Response.ok("ok"), lS);
    }
  }

  @GET
  @Path("delBestWerk/{typ}/{profLiNr}/{katalogNr}")
  public Response delBestWerk(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr,
      @PathParam("katalogNr") long pKatalogNr, @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken) {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      Bestellung lB = daten.bestellung(lS.nutzerNr, pTyp, pProfLiNr, pKatalogNr);
      if (lB == null) {
        return fehlerXML(409, "Bestellung nicht gefunden", lS);
      }
      if (lB.xml.getBestStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
        return fehlerXML(409, "ausgeliehene Bestellungen können nicht gelöscht werden", lS);
      }
      daten.bestellungen.remove(lB);
      return antwort(Response.ok("ok"), lS);
    }
  }

  @GET
  @Path("ausleiheAsyncDaisyWerk/{client}/{typ}/{profLiNr}/{katalogNr}")
  public Response ausleihe(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr,
      @PathParam("katalogNr") long pKatalogNr, @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken)
      throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      if (pProfLiNr != ServerDaten.DOWNLOAD_LISTE) {
        return fehlerXML(400, "Nur Werke der Download-Liste können geladen werden", lS);
      }
      Nutzer lN = daten.nutzer.get(lS.nutzerNr);
      Bestellung lB = daten.bestellung(lN.nr, pTyp, pProfLiNr, pKatalogNr);
      if (lB == null) {
        return fehlerXML(409, "Das Werk ist nicht bestellt", lS);
      }
      List<java.nio.file.Path> lDateien = daten.daisyDateien(pKatalogNr);
      if (lB.xml.getBestStatusNr() != RenvotorBestellungXML.bestStatusAusgeliehen) {
        RenvotorProfilXML lProfil = daten.profile(lN, pTyp).stream().filter(p -> p.getProfLiNr() == pProfLiNr).findFirst().get();
        if (lProfil.getAnzAusleihen() >= lProfil.getBedarf()) {
          return fehlerXML(409, "Es sind bereits " + lProfil.getAnzAusleihen() + " Werke ausgeliehen", lS);
        }
        if (lDateien.isEmpty()) {
          return fehlerXML(409, "Das Werk ist nicht als Download vorhanden", lS);
        }
        daten.leiheAus(lB);
      }
      RenvotorResultDownloadXML lR = new RenvotorResultDownloadXML(lN.sigelNr, pTyp);
      lR.setKatalogNr((int) pKatalogNr);
      lR.setBestNr(lB.xml.getBestNr());
      List<RenvotorTransferDateiXML> lTransfer = new ArrayList<>();
      long lBytes = 0;
      for (java.nio.file.Path lDatei : lDateien) {
        RenvotorTransferDateiXML lT = new RenvotorTransferDateiXML();
        lT.setName(lDatei.getFileName().toString());
        lT.setAnzahlBytes(Files.size(lDatei));
        lBytes += lT.getAnzahlBytes();
        lTransfer.add(lT);
      }
      lR.setTransferDateien(lTransfer.toArray(new RenvotorTransferDateiXML[0]));
      lR.setAnzDateien(lTransfer.size());
      lR.setAnzBytes(lBytes);
      lR.setAnzMB((int) ((lBytes + 1048575) / 1048576));
      lR.setUrlPFX(downloadUrl + "/renvotor/cGetDaisyRange/pcDownload/" + lN.sigelNr + "/" + pTyp + "/" + pKatalogNr + "/"
          + lB.xml.getBestNr() + "/" + lN.nr + "/");
      return antwort(Response.ok(lR), lS);
    }
  }

  @GET
  @Path("daisyWerkZurueck/{client}/{typ}/{profLiNr}/{katalogNr}")
  public Response zurueck(@PathParam("typ") int pTyp, @PathParam("profLiNr") int pProfLiNr,
      @PathParam("katalogNr") long pKatalogNr, @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken)
      throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      Bestellung lB = daten.bestellung(lS.nutzerNr, pTyp, pProfLiNr, pKatalogNr);
      if (lB == null || lB.xml.getBestStatusNr() != RenvotorBestellungXML.bestStatusAusgeliehen) {
        return fehlerXML(409, "Kein ausgeliehenes Werk", lS);
      }
      daten.gibZurueck(lB);
      return antwort(Response.ok("ok"), lS);
    }
  }

  @GET
  @Path("archiv/{typ}/{sort}/{max}/{seite}")
  public Response archiv(@PathParam("typ") int pTyp, @PathParam("max") int pMax, @PathParam("seite") int pSeite,
      @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken) throws Exception {
    return archivVon(pTyp, null, pMax, pSeite, pNutzer, pToken);
  }

  @GET
  @Path("archivVon/{typ}/{von}/{sort}/{max}/{seite}")
  public Response archivVon(@PathParam("typ") int pTyp, @PathParam("von") String pVon, @PathParam("max") int pMax,
      @PathParam("seite") int pSeite, @CookieParam("nutzer") String pNutzer, @CookieParam("token") String pToken)
      throws Exception {
    synchronized (daten) {
      Sitzung lS = daten.sitzung(pNutzer, pToken);
      if (lS == null) {
        return zeitablauf();
      }
      Date lVon = pVon == null ? null : ServerDaten.datum(pVon);
      List<RenvotorArchivXML> lListe = new ArrayList<>();
      for (Ausleihe lA : daten.archiv) {
        if (lA.nutzerNr == lS.nutzerNr && lA.xml.getTypWerkNr() == pTyp
            && (lVon == null || !ServerDaten.datum(lA.xml.getEndDatum()).before(lVon))) {
          lListe.add(lA.xml);
        }
      }
      RenvotorResultArchivXML lR = new RenvotorResultArchivXML();
      lR.setTypWerkNr(pTyp);
      lR.setTreffer(seite(lR, lListe, pMax, pSeite).toArray(new RenvotorArchivXML[0]));
      return antwort(Response.ok(lR), lS);
    }
  }

  @GET
  @Path("getDaisyProbe/{client}/{typ}/{katalogNr}")
  @Produces("audio/mp3")
  public Response probe(@PathParam("katalogNr") long pKatalogNr) throws Exception {
    for (java.nio.file.Path lDatei : daten.daisyDateien(pKatalogNr)) {
      if (lDatei.toString().endsWith(".mp3")) {
        return Response.ok(Files.readAllBytes(lDatei)).build();
      }
    }
    return Response.status(404).build();
  }
}
