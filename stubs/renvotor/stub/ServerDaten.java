/*
 * Stand-in for the library's REST and download server (not part of the program): its data, held
 * in memory. Catalogue works come from the same catalogue zips the client loads (kataloge/) and
 * from supplement files (stubs/daten/nachtrag_<kurzid>.xml); users from stubs/daten/nutzer.txt;
 * Daisy book files from stubs/daten/daisy/<katalogNr>/.
 */
package renvotor.stub;

import renvotor.interfaces.RenvotorArchivXML;
import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.interfaces.RenvotorFamilieXML;
import renvotor.interfaces.RenvotorNameFunktionXML;
import renvotor.interfaces.RenvotorProfilXML;
import renvotor.interfaces.RenvotorWerkBrailleXML;
import renvotor.interfaces.RenvotorWerkDaisyXML;
import renvotor.interfaces.RenvotorWerkFilmXML;
import renvotor.interfaces.RenvotorWerkXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerDaten {

  static final String[] TYP_NAME = { "", "daisy", "braille", "film" };
  static final int DOWNLOAD_LISTE = 36;

  static class Nutzer {
    int nr;
    int sigelNr;
    String vorname, nachname, geburtsdatum, mail, passwortSha;
    final List<RenvotorProfilXML> profile = new ArrayList<>();
  }

  static class Werk {
    RenvotorWerkXML xml;
    Date ausleihbarSeit;
    boolean nachtrag;
  }

  static class Bestellung {
    int nutzerNr;
    RenvotorBestellungXML xml;
  }

  static class Ausleihe {
    int nutzerNr;
    RenvotorArchivXML xml;
  }

  static class Sitzung {
    int nutzerNr;
    String token;
    long zuletzt;
  }

  final Path datenDir;
  final Map<Integer, List<Werk>> werke = new HashMap<>();
  final Map<Integer, TreeMap<Long, RenvotorFamilieXML>> familien = new HashMap<>();
  final Map<Integer, Nutzer> nutzer = new TreeMap<>();
  final List<Bestellung> bestellungen = new ArrayList<>();
  final List<Ausleihe> archiv = new ArrayList<>();
  final Map<String, Sitzung> sitzungen = new HashMap<>();
  final Map<String, byte[]> katalogZips = new HashMap<>();
  final List<String> log = new ArrayList<>();
  final Date katalogZeit = new Date((System.currentTimeMillis() / 1000) * 1000);
  private int naechsteBestNr = 1;
  private int naechsteAusleihNr = 1;
  private final SecureRandom zufall = new SecureRandom();

  ServerDaten(Path pKatalogDir, Path pDatenDir) throws Exception {
    datenDir = pDatenDir;
    for (int lTyp = 1; lTyp <= 3; lTyp++) {
      werke.put(lTyp, new ArrayList<>());
      familien.put(lTyp, new TreeMap<>());
    }
    try (var lZips = Files.newDirectoryStream(pKatalogDir, "renvotor_*.zip")) {
      for (Path lZip : lZips) {
        ladeKatalog(lZip);
      }
    }
    for (String lZeile : Files.readAllLines(pDatenDir.resolve("nutzer.txt"), StandardCharsets.UTF_8)) {
      if (!lZeile.isBlank() && !lZeile.startsWith("#")) {
        ladeNutzer(lZeile.split(";"));
      }
    }
  }

  static String datum(Date pDatum) {
    return pDatum == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(pDatum);
  }

  static Date datum(String pDatum) throws Exception {
    if (pDatum.length() == 4) {
      pDatum = "01.01." + pDatum;
    }
    SimpleDateFormat lFormat = new SimpleDateFormat("dd.MM.yyyy");
    lFormat.setLenient(false);
    return lFormat.parse(pDatum);
  }

  static Date heute() throws Exception {
    return datum(datum(new Date()));
  }

  /** Nutzer-Zeile: nr;sigel;vorname;nachname;geburtsdatum;mail;sha256[;typ:profLiNr:name:bedarf:versandart,...] */
  private void ladeNutzer(String[] pF) {
    Nutzer lN = new Nutzer();
    lN.nr = Integer.parseInt(pF[0]);
    lN.sigelNr = Integer.parseInt(pF[1]);
    lN.vorname = pF[2];
    lN.nachname = pF[3];
    lN.geburtsdatum = pF[4];
    lN.mail = pF[5];
    lN.passwortSha = pF[6];
    for (String lP : pF.length > 7 ? pF[7].split(",") : new String[0]) {
      String[] lT = lP.split(":");
      RenvotorProfilXML lProfil = new RenvotorProfilXML();
      lProfil.setTypWerkNr(Integer.parseInt(lT[0]));
      lProfil.setProfLiNr(Integer.parseInt(lT[1]));
      lProfil.setProfLiName(lT[2]);
      lProfil.setBedarf(Integer.parseInt(lT[3]));
      lProfil.setVersandart(lT[4]);
      lN.profile.add(lProfil);
    }
    nutzer.put(lN.nr, lN);
  }

  /** The catalogue of one library and its supplement; the zip served is rebuilt from both. */
  private void ladeKatalog(Path pZip) throws Exception {
    String lName = null;
    byte[] lXml = null;
    try (ZipInputStream lZin = new ZipInputStream(Files.newInputStream(pZip))) {
      for (ZipEntry lE; (lE = lZin.getNextEntry()) != null;) {
        if (lE.getName().endsWith(".xml")) {
          lName = lE.getName();
          lXml = lZin.readAllBytes();
        }
      }
    }
    String lKurzId = pZip.getFileName().toString().replace("renvotor_", "").replace(".zip", "");
    Document lDoc = parse(lXml);
    int lTyp = typ(lDoc);
    lese(lDoc, lTyp, false);
    String lKatalog = new String(lXml, StandardCharsets.UTF_8);
    Path lNachtrag = datenDir.resolve("nachtrag_" + lKurzId + ".xml");
    if (Files.exists(lNachtrag)) {
      byte[] lNachtragXml = Files.readAllBytes(lNachtrag);
      lese(parse(lNachtragXml), lTyp, true);
      String lElemente = new String(lNachtragXml, StandardCharsets.UTF_8);
      lElemente = lElemente.substring(lElemente.indexOf("<Nachtrag>") + 10, lElemente.indexOf("</Nachtrag>"));
      lKatalog = lKatalog.replace("</Katalog>", lElemente + "</Katalog>");
    }
    ByteArrayOutputStream lZip = new ByteArrayOutputStream();
    try (ZipOutputStream lZout = new ZipOutputStream(lZip)) {
      lZout.putNextEntry(new ZipEntry(lName));
      lZout.write(lKatalog.getBytes(StandardCharsets.UTF_8));
    }
    katalogZips.put(pZip.getFileName().toString(), lZip.toByteArray());
  }

  private static Document parse(byte[] pXml) throws Exception {
    DocumentBuilderFactory lF = DocumentBuilderFactory.newInstance();
    lF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return lF.newDocumentBuilder().parse(new ByteArrayInputStream(pXml));
  }

  /** The media type follows from the fields the works carry. */
  private static int typ(Document pDoc) {
    if (pDoc.getElementsByTagName("Sprecher").getLength() > 0) {
      return 1;
    }
    return pDoc.getElementsByTagName("Schriftart").getLength() > 0 ? 2 : 3;
  }

  private void lese(Document pDoc, int pTyp, boolean pNachtrag) throws Exception {
    NodeList lFam = pDoc.getElementsByTagName("Familie");
    for (int i = 0; i < lFam.getLength(); i++) {
      Element lE = (Element) lFam.item(i);
      RenvotorFamilieXML lF = new RenvotorFamilieXML();
      lF.setTypWerkNr(pTyp);
      lF.setFamNr(Long.parseLong(text(lE, "Fam_Nr")));
      lF.setTitel(text(lE, "Fam_Titel"));
      familien.get(pTyp).put(lF.getFamNr(), lF);
    }
    NodeList lTitel = pDoc.getElementsByTagName("Katalog_Titel");
    for (int i = 0; i < lTitel.getLength(); i++) {
      werke.get(pTyp).add(werk((Element) lTitel.item(i), pTyp, pNachtrag));
    }
  }

  private static String text(Element pE, String pTag) {
    for (Node lK = pE.getFirstChild(); lK != null; lK = lK.getNextSibling()) {
      if (lK instanceof Element && pTag.equals(lK.getNodeName())) {
        return lK.getTextContent().trim();
      }
    }
    return null;
  }

  private static int zahl(Element pE, String pTag) {
    String lT = text(pE, pTag);
    return lT == null ? 0 : Integer.parseInt(lT);
  }

  private Werk werk(Element pE, int pTyp, boolean pNachtrag) throws Exception {
    RenvotorWerkXML lX;
    if (pTyp == 1) {
      RenvotorWerkDaisyXML lD = new RenvotorWerkDaisyXML();
      lD.setVerlag(text(pE, "Verlag"));
      lD.setOrtErsch(text(pE, "Ort_Ersch"));
      lD.setJahrErsch(text(pE, "Jahr_Ersch"));
      lD.setSprecher(text(pE, "Sprecher"));
      lD.setSpielzeit(zahl(pE, "Audio_Spielzeit"));
      lD.setAufsprachedatum(text(pE, "Aufsprachedatum"));
      lD.setProduktionsort(text(pE, "Produktionsort"));
      lX = lD;
    } else if (pTyp == 2) {
      RenvotorWerkBrailleXML lB = new RenvotorWerkBrailleXML();
      lB.setVerlag(text(pE, "Verlag"));
      lB.setOrtErsch(text(pE, "Ort_Ersch"));
      lB.setJahrErsch(text(pE, "Jahr_Ersch"));
      lB.setDruckort(text(pE, "Druckort"));
      lB.setDruckjahr(zahl(pE, "Druckjahr"));
      lB.setSchriftart(text(pE, "Schriftart"));
      lB.setAnzBaende(zahl(pE, "AnzBand"));
      lX = lB;
    } else {
      RenvotorWerkFilmXML lF = new RenvotorWerkFilmXML();
      lF.setJahrErsch(text(pE, "Jahr_Ersch"));
      lF.setSpielzeit(zahl(pE, "Spieldauer"));
      lF.setOriginaltitel(text(pE, "Originaltitel"));
      lF.setErstsendejahr(zahl(pE, "Erstsendejahr"));
      lF.setFskNr(zahl(pE, "FskNr"));
      lF.setFilmCode(text(pE, "FilmCode"));
      lX = lF;
    }
    lX.setTypWerkNr(pTyp);
    lX.setKatalogNr(Long.parseLong(text(pE, "Katalog_Nr").replaceFirst("^[hH]", "")));
    lX.setTitel(text(pE, "Werk_Titel"));
    lX.setSortierTitel(text(pE, "Werk_SortierTitel"));
    lX.setAnnotation(text(pE, "Annotation"));
    lX.setSystematikName(text(pE, "Systematik_Name"));
    lX.setAusleihbarSeit(text(pE, "AusleihbarSeit"));
    lX.setAusleihbar(true);
    lX.setFamNr(zahl(pE, "Fam_Nr"));
    lX.setFamFolgeNr(zahl(pE, "Fam_Folge_Nr"));
    RenvotorFamilieXML lFam = familien.get(pTyp).get(lX.getFamNr());
    lX.setFamTitel(lFam == null ? null : lFam.getTitel());
    List<RenvotorNameFunktionXML> lNamen = new ArrayList<>();
    for (Node lK = pE.getFirstChild(); lK != null; lK = lK.getNextSibling()) {
      if (lK instanceof Element && "Namen_Funktion".equals(lK.getNodeName())) {
        RenvotorNameFunktionXML lN = new RenvotorNameFunktionXML();
        lN.setLfdNr(zahl((Element) lK, "Lfd_Nr"));
        lN.setName(text((Element) lK, "Name"));
        lN.setFunktion(text((Element) lK, "Funktion"));
        lNamen.add(lN);
      }
    }
    lNamen.sort(Comparator.comparingInt(RenvotorNameFunktionXML::getLfdNr));
    lX.setNamenFunktion(lNamen.toArray(new RenvotorNameFunktionXML[0]));
    Werk lW = new Werk();
    lW.xml = lX;
    lW.ausleihbarSeit = datum(lX.getAusleihbarSeit());
    lW.nachtrag = pNachtrag;
    return lW;
  }

  Werk werk(int pTyp, long pKatalogNr) {
    for (Werk lW : werke.get(pTyp)) {
      if (lW.xml.getKatalogNr() == pKatalogNr) {
        return lW;
      }
    }
    return null;
  }

  // ---------------- sessions ----------------

  Sitzung neueSitzung(Nutzer pNutzer) {
    Sitzung lS = new Sitzung();
    lS.nutzerNr = pNutzer.nr;
    lS.token = Long.toHexString(zufall.nextLong()) + Long.toHexString(zufall.nextLong());
    lS.zuletzt = System.currentTimeMillis();
    sitzungen.put(lS.token, lS);
    return lS;
  }

  /** The session of these cookies, or null when there is none or it has expired. */
  Sitzung sitzung(String pNutzer, String pToken) {
    Sitzung lS = pToken == null ? null : sitzungen.get(pToken);
    long lMinuten = Long.getLong("renvotor.server.sitzung.minuten", 60);
    if (lS == null || !String.valueOf(lS.nutzerNr).equals(pNutzer)
        || System.currentTimeMillis() - lS.zuletzt > lMinuten * 60000) {
      return null;
    }
    lS.zuletzt = System.currentTimeMillis();
    return lS;
  }

  static String normiert(String pText) {
    String lT = Normalizer.normalize(pText == null ? "" : pText, Normalizer.Form.NFD);
    return lT.replaceAll("\\p{M}", "").replace("ß", "ss").toLowerCase(Locale.GERMAN);
  }

  // ---------------- orders and loans ----------------

  List<Bestellung> bestellungen(int pNutzerNr, int pTyp, int pProfLiNr) {
    List<Bestellung> lListe = new ArrayList<>();
    for (Bestellung lB : bestellungen) {
      if (lB.nutzerNr == pNutzerNr && lB.xml.getTypWerkNr() == pTyp
          && (pProfLiNr == 0 || lB.xml.getProfLiNr() == pProfLiNr)) {
        lListe.add(lB);
      }
    }
    return lListe;
  }

  Bestellung bestellung(int pNutzerNr, int pTyp, int pProfLiNr, long pKatalogNr) {
    for (Bestellung lB : bestellungen(pNutzerNr, pTyp, pProfLiNr)) {
      if (lB.xml.getKatalogNr() == pKatalogNr) {
        return lB;
      }
    }
    return null;
  }

  Bestellung bestelle(Nutzer pNutzer, Werk pWerk, int pProfLiNr, boolean pHohePrio) throws Exception {
    Bestellung lB = new Bestellung();
    lB.nutzerNr = pNutzer.nr;
    RenvotorBestellungXML lX = new RenvotorBestellungXML();
    lX.setBestNr(naechsteBestNr++);
    lX.setTypWerkNr(pWerk.xml.getTypWerkNr());
    lX.setProfLiNr(pProfLiNr);
    lX.setKatalogNr(pWerk.xml.getKatalogNr());
    lX.setBestDatum(datum(heute()));
    lX.setBestPrioNr(pHohePrio ? 10 : 0);
    setzeStatus(lX, RenvotorBestellungXML.bestStatusBestellt);
    lX.setName1(pWerk.xml.getNamenFunktion()[0].getName());
    lX.setName1Funktion(pWerk.xml.getNamenFunktion()[0].getFunktion());
    lX.setTitel(pWerk.xml.getTitel());
    lX.setFamNr(pWerk.xml.getFamNr());
    lX.setFamFolgeNr(pWerk.xml.getFamFolgeNr());
    if (pWerk.xml instanceof RenvotorWerkDaisyXML) {
      lX.setSpielzeit(((RenvotorWerkDaisyXML) pWerk.xml).getSpielzeit());
    } else if (pWerk.xml instanceof RenvotorWerkFilmXML) {
      lX.setSpielzeit(((RenvotorWerkFilmXML) pWerk.xml).getSpielzeit());
    } else {
      lX.setAnzBaende(((RenvotorWerkBrailleXML) pWerk.xml).getAnzBaende());
    }
    lB.xml = lX;
    bestellungen.add(lB);
    return lB;
  }

  static void setzeStatus(RenvotorBestellungXML pX, int pStatus) {
    pX.setBestStatusNr(pStatus);
    pX.setBestStatus(pStatus == RenvotorBestellungXML.bestStatusAusgeliehen ? "ausgeliehen"
        : pStatus == RenvotorBestellungXML.bestStatusDownloadVorbereitung ? "Download wird vorbereitet"
        : pStatus == RenvotorBestellungXML.bestStatusWartet ? "wartet" : "bestellt");
  }

  /** Turns the order into a loan. */
  void leiheAus(Bestellung pB) throws Exception {
    setzeStatus(pB.xml, RenvotorBestellungXML.bestStatusAusgeliehen);
    pB.xml.setAusleihDatum(datum(heute()));
  }

  /** Ends the loan: its archive row is written with the day of return as end date. */
  void gibZurueck(Bestellung pB) throws Exception {
    bestellungen.remove(pB);
    Ausleihe lA = new Ausleihe();
    lA.nutzerNr = pB.nutzerNr;
    RenvotorArchivXML lX = new RenvotorArchivXML();
    lX.setAusleihNr(naechsteAusleihNr++);
    lX.setTypWerkNr(pB.xml.getTypWerkNr());
    lX.setKatalogNr(pB.xml.getKatalogNr());
    lX.setBestDatum(pB.xml.getBestDatum());
    lX.setAusleihDatum(pB.xml.getAusleihDatum());
    lX.setEndDatum(datum(heute()));
    lX.setName1(pB.xml.getName1());
    lX.setTitel(pB.xml.getTitel());
    lA.xml = lX;
    archiv.add(lA);
  }

  /** Profiles with their counts: loans, open orders and the open demand. */
  List<RenvotorProfilXML> profile(Nutzer pNutzer, int pTyp) {
    List<RenvotorProfilXML> lListe = new ArrayList<>();
    for (RenvotorProfilXML lP : pNutzer.profile) {
      if (pTyp == 0 || lP.getTypWerkNr() == pTyp) {
        int lAusleihen = 0;
        int lBestellt = 0;
        for (Bestellung lB : bestellungen(pNutzer.nr, lP.getTypWerkNr(), lP.getProfLiNr())) {
          if (lB.xml.getBestStatusNr() == RenvotorBestellungXML.bestStatusAusgeliehen) {
            lAusleihen++;
          } else {
            lBestellt++;
          }
        }
        lP.setAnzAusleihen(lAusleihen);
        lP.setAnzBestellungen(lBestellt);
        lP.setBedarfOffen(Math.max(0, lP.getBedarf() - lAusleihen));
        lListe.add(lP);
      }
    }
    return lListe;
  }

  boolean hatProfil(Nutzer pNutzer, int pTyp, int pProfLiNr) {
    for (RenvotorProfilXML lP : pNutzer.profile) {
      if (lP.getTypWerkNr() == pTyp && lP.getProfLiNr() == pProfLiNr) {
        return true;
      }
    }
    return false;
  }

  /** The Daisy book files of a work, ncc.html first; empty when there are none. */
  List<Path> daisyDateien(long pKatalogNr) throws Exception {
    List<Path> lListe = new ArrayList<>();
    Path lDir = datenDir.resolve("daisy").resolve(String.valueOf(pKatalogNr));
    if (Files.isDirectory(lDir)) {
      try (var lDateien = Files.list(lDir)) {
        lDateien.sorted(Comparator.comparing((Path p) -> !p.getFileName().toString().equals("ncc.html"))
            .thenComparing(Path::getFileName)).forEach(lListe::add);
      }
    }
    return lListe;
  }

  synchronized void log(String pZeile) {
    log.add(pZeile);
    System.out.println("[Server] " + pZeile);
  }
}
