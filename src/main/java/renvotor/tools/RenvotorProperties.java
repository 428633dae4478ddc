/*
 * Holds the user's settings, which are loaded from and saved to a properties file in the working
 * directory, plus the list of supported languages read from a bundled resource. The constructor
 * first reads the bundled resource to fill Bst.sprachSupport, then calls setSprachBundle, then
 * checks the user file and loads it if it is readable. Each getter returns the stored string or
 * null, and each setter converts its argument to text and goes through setProp, which marks the
 * settings as changed. schreibeProp saves them only when the file is writable and something
 * changed, and setAmisPlayerIni imports player settings from a one-off ini file.
 */
package renvotor.tools;

import renvotor.Bst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

public class RenvotorProperties
{

  // die Properties des Lesers

  private Properties mdp = new Properties();
  /**
   * This is a relative name, so java.io.File and the file streams resolve it against the process
   * working directory.
   */
  private final String mdpFileName = "meine.renvotor.properties";
  /**
   * Every setProp call sets this flag and a load clears it. Together with propFileSchreibbar it
   * decides whether schreibeProp writes.
   */
  private boolean propFileGeaendert = false;
  private boolean propFileLesbar = false;
  private boolean propFileSchreibbar = false;

  private final String maximiertStr = "Maximiert";
  private final String testBildGroesseStr = "TestBildGroesse";
  private final String lafStr = "laf";
  private final String spracheStr = "Sprache";
  private final String audioHinweisStr = "BeepHinweis";
  private final String audioFrageStr = "BeepFrage";
  private final String updateBeiStartStr = "UpdateBeiStart";
  private final String zeigeEndeMeldungStr = "EndeAbfrage";
  private final String zeigeAlleMeldungenStr = "alleMeldungen";
  private final String daisyPlayerPfadStr = "DaisyPlayerPfad";
  private final String daisyPlayerPrefsStr = "DaisyPlayerPrefs";
  private final String playAutomatischStr = "playAutomatisch";
  private final String grosseSchriftStr = "grosseSchrift";
  private final String farbenVerwendetStr = "FarbenVerwendet";
  private final String loginDatenLoeschenStr = "LoginDatenLoeschen";
  private final String aktKatalogStr = "AktKatalog";
  private final String trefferAnzeigeStr = "TrefferAnzeige";
  private final String bestellAnzeigeStr = "BestellAnzeige";

  public RenvotorProperties() throws Exception
  {
    Bst.cTx.log(5, "RenvotorProperties constructor");
    leseAllgemeineProperties();
    Bst.cTx.setSprachBundle();

    // Property-File finden
    File lFile = new File(mdpFileName);
    if (lFile.exists())
    {
      if (lFile.canRead()) { propFileLesbar = true; }
      if (lFile.canWrite()) propFileSchreibbar = true;
      Bst.cTx.log(5, mdpFileName
              + " lesbar=" + propFileLesbar
              + " schreibbar=" + propFileSchreibbar);
    }
    else // File existiert nicht
    { Bst.cTx.log(1, mdpFileName + " ist nicht vorhanden");
      // A missing file counts as writable so the first schreibeProp can create it. Nothing is
      // loaded because propFileLesbar stays false.
      propFileSchreibbar = true;  // versuchen wir mal
    }
    if (propFileLesbar)
    { leseProp(); }
  } // RenvotorProperties

  /**
   * Like every getter here, this returns the raw stored text, such as true or false, or null when
   * the key was never set or loaded.
   */
  public String getAnzeige()
  { return mdp.getProperty(maximiertStr);
  }

  public void setAnzeige(boolean pAnzeige)
  { setProp(maximiertStr, Boolean.toString(pAnzeige));
  }

  public String getTestBildGroesse()
  { return mdp.getProperty(testBildGroesseStr);
  }

  public void setTestBildGroesse(boolean pAnzeige)
  { setProp(testBildGroesseStr, Boolean.toString(pAnzeige));
  }

  public String getJLF()
  { return mdp.getProperty(lafStr);
  }

  public void setJLF(int jlf)
  { setProp(lafStr, Integer.toString(jlf));
  }
  
  public String getSprache() 
  { return mdp.getProperty(spracheStr);
  }
  
  public void setSprache(int pSprache)
  { setProp(spracheStr, Integer.toString(pSprache));
  }
  
  public String getAudioHinweis()
  { return mdp.getProperty(audioHinweisStr);
  }

  public void setAudioHinweis(boolean pAnzeige)
  { setProp(audioHinweisStr, Boolean.toString(pAnzeige));
  }

  public String getAudioFrage()
  { return mdp.getProperty(audioFrageStr);
  }

  public void setAudioFrage(boolean pAnzeige)
  { setProp(audioFrageStr, Boolean.toString(pAnzeige));
  }

  public String getUpdateBeiStart()
  { return mdp.getProperty(updateBeiStartStr);
  }

  public void setUpdateBeiStart(boolean pAnzeige)
  { setProp(updateBeiStartStr, Boolean.toString(pAnzeige));
  }

  public String getZeigeEndeMeldung()
  { return mdp.getProperty(zeigeEndeMeldungStr);
  }

  public void setEndeMeldung(boolean pAnzeige)
  { setProp(zeigeEndeMeldungStr, Boolean.toString(pAnzeige));
  }

  public String getZeigeAlleMeldungen()
  { return mdp.getProperty(zeigeAlleMeldungenStr);
  }

  public void setAlleMeldungen(boolean pAnzeige)
  { setProp(zeigeAlleMeldungenStr, Boolean.toString(pAnzeige));
  }

  public String getDaisyPlayerPfad()
  { return mdp.getProperty(daisyPlayerPfadStr);
  }

  public void setDaisyPlayerPfad(String pWert)
  { setProp(daisyPlayerPfadStr, pWert);
  }

  public String getDaisyPlayerPrefs()
  { return mdp.getProperty(daisyPlayerPrefsStr);
  }

  public void setDaisyPlayerPrefs(String pWert)
  { setProp(daisyPlayerPrefsStr, pWert);
  }

  public String getPlayAutomatisch()
  { return mdp.getProperty(playAutomatischStr);
  }

  public void setPlayAutomatisch(boolean pAnzeige)
  { setProp(playAutomatischStr, Boolean.toString(pAnzeige));
  }

  public String getGrosseSchrift()
  { return mdp.getProperty(grosseSchriftStr);
  }

  public void setGrosseSchrift(boolean pAnzeige)
  { setProp(grosseSchriftStr, Boolean.toString(pAnzeige));
  }

  public String getFarbenVerwendet()
  { return mdp.getProperty(farbenVerwendetStr);
  }

  public void setFarbenVerwendet(boolean pAnzeige)
  { setProp(farbenVerwendetStr, Boolean.toString(pAnzeige));
  }

  public String getLoginDatenLoeschen()
  { return mdp.getProperty(loginDatenLoeschenStr);
  }

  public void setLoginDatenLoeschen(boolean pAnzeige)
  { setProp(loginDatenLoeschenStr, Boolean.toString(pAnzeige));
  }

  public String getAktKatalog()
  { return mdp.getProperty(aktKatalogStr);
  }

  public void setAktKatalog(String name)
  { setProp(aktKatalogStr, name);
  }

  public String getTrefferAnzeige()
  { return mdp.getProperty(trefferAnzeigeStr);
  }

  public void setTrefferAnzeige(int pAnzeige)
  { setProp(trefferAnzeigeStr, Integer.toString(pAnzeige));
  }

  public String getBestellAnzeige()
  { return mdp.getProperty(bestellAnzeigeStr);
  }

  public void setBestellAnzeige(int pAnzeige)
  { setProp(bestellAnzeigeStr, Integer.toString(pAnzeige));
  }

  /**
   * p is the key and name is the value. setProperty returns the previous value, which lets the log
   * tell a new key from a changed one. The changed flag is set even if the value is identical.
   */
  private void setProp(String p, String name)
  { String alt = (String) mdp.setProperty(p, name);
    propFileGeaendert = true;
    if (alt == null)
    { Bst.cTx.log(5, "Prop neu: " + p + "=" + name); }
    else
    { Bst.cTx.log(5, "Prop geändert: " + p + "=" + name + " vorher=" + alt); }

  } // setProp


  private void leseProp()
  { try
    { InputStream propIn = new FileInputStream(mdpFileName);
      mdp.load(propIn);
      // The settings in memory now match the file, so a later schreibeProp writes nothing until a
      // setter runs.
      propFileGeaendert = false;
      propIn.close();
      Bst.cTx.log(5, "Properties geladen von: " + mdpFileName);
    }
    catch (Exception e)
    { Bst.abbruch("load properties", e);
    }
  } // leseProp

  /**
   * Overwrites the whole file with all current keys. Failures go to Bst.abbruch instead of being
   * thrown to the caller.
   */
  public void schreibeProp()
  { if (propFileSchreibbar && propFileGeaendert)
    { try
      { OutputStream propOut = new FileOutputStream(mdpFileName);
        mdp.store(propOut, "meine Properties");
        propOut.close();
        Bst.cTx.log(5, "Properties geschrieben in: " + mdpFileName);
      }
      catch (Exception e)
      { Bst.abbruch("store properties", e);
      }
    }
  } // schreibeProp

  private void leseAllgemeineProperties() throws Exception
  {
    String adpFileName = "properties/renvotor.properties";
    Properties adp = new Properties();
    // The lookup goes through the class loader held in Bst.cl, so the file must be on the
    // classpath. If it is absent, construction stops with a RenvotorException.
    URL propUrl = Bst.cl.getResource(adpFileName);
    if (propUrl == null)
    { throw new RenvotorException("Allgemeine Properties fehlen: " + adpFileName); }
    Bst.cTx.log(5, "allg.PropUrl: " + propUrl.toString());
    InputStream propIn = Bst.cl.getResourceAsStream(adpFileName);
    adp.load(propIn);
    propIn.close();
    Bst.cTx.log(5, "Properties geladen von: " + adpFileName);

    // Sprachunterstützung eintragen
    int i=0;
    // Counts consecutive keys Sprache0, Sprache1 and so on, up to 20. The first missing key, or
    // the first value shorter than five characters, ends the count, so entries after a gap are
    // ignored.
    while(i < 20)
    { String s = adp.getProperty("Sprache" + i);
      if (s == null) break;
      if (s.length() < 5) break;
      Bst.cTx.log(5, "Sprache " + i + "=" + s);
      i++;
    }
    int sAnz = i;
    if (sAnz > 0)
    { Bst.sprachSupport = new Locale[i];
      for (i=0; i<sAnz; i++)
      { String s = adp.getProperty("Sprache" + i);
        // Expects the language at positions 0-1 and the country at 3-4 with one separator between
        // them. For example, de_DE gives Locale de, DE, and any characters after the fifth are
        // ignored.
        String s1 = s.substring(0, 2);
        String s2 = s.substring(3, 5);
        Bst.sprachSupport[i] = new Locale(s1, s2);
      }
    }
    else
    { Bst.sprachSupport = new Locale[1];
      Bst.sprachSupport[0] = new Locale("de", "DE");
    }
  } // leseAllgemeineProperties

  /**
   * The ini file is applied once. Its values are copied, the properties file is written, and then
   * the ini is deleted, unless the properties file cannot be written.
   */
  public void setAmisPlayerIni() throws Exception
  {
    // wenn vorhanden, renvotor_amis.ini einlesen, für die
    // Einstellungen benutzen und danach löschen

    String lAmisIniFileName = "renvotor_amis.ini";
    File lAmisIniFile = new File(lAmisIniFileName);
    if (lAmisIniFile.exists())
    {
      Bst.log(3, lAmisIniFileName + " wird ausgewertet");
      FileInputStream lPropIn = new FileInputStream(lAmisIniFile);
      Properties lAmisProps = new Properties();
      lAmisProps.load(lPropIn);
      lPropIn.close();
      Bst.cTx.log(5, "Properties geladen von: " + lAmisIniFileName);
      String s = lAmisProps.getProperty("amisAufruf");
      if (s != null)
      {
        s = s.replace("//", "\\\\");
        Bst.log(5, "amisAufruf = " + s);
        setDaisyPlayerPfad(s);
      }
      s = lAmisProps.getProperty("amisPrefs");
      if (s != null)
      {
        Bst.log(5, "amisPrefs = " + s);
        setDaisyPlayerPrefs(s);
      }
      // The write happens before the delete so the imported values are kept. If neither key was
      // present and no other setter ran, nothing is written, yet the ini is still deleted whenever
      // the file is writable.
      schreibeProp();
      if (propFileSchreibbar)
        lAmisIniFile.delete();
    }
    else
    { Bst.log(3, "Keine Datei: " + lAmisIniFileName); }

  } // setAmisPlayerIni








} // class RenvotorProperties
