/*
 * Holds the client's shared state and the helpers its masks call: platform flags, the local user
 * and login state, the loaded libraries and current werk type, current profiles, display settings
 * read from properties, fonts, icons and the language bundle. Server work goes through
 * Bst.restClient. Login, profile, order and archive data are stored through the katalog classes
 * and RenvotorDB, with a commit after each user or order change. Long server jobs run on a worker
 * thread, while the UI thread shows a wait shell and pumps events in disposeWarteBild until the
 * worker calls warteDone and wakes the display. Start-up order matters: setSwt reads Bst.osName
 * and Bst.javaArch, which leseSysProp fills, and the font, message and wait methods need display
 * and aktShell set first.
 */
package renvotor;

import renvotor.bilder.BestellBild;
import renvotor.bilder.RenvotorInfoBild;
import renvotor.bilder.MeineDatenBild;
import renvotor.bilder.MenuBild;
import renvotor.bilder.SuchBild;
import renvotor.bilder.TrefferBild;
import renvotor.interfaces.RenvotorArchivXML;
import renvotor.interfaces.RenvotorBestellungXML;
import renvotor.interfaces.RenvotorProfilXML;
import renvotor.interfaces.RenvotorResultArchivXML;
import renvotor.interfaces.RenvotorResultBestellungXML;
import renvotor.interfaces.RenvotorResultDownloadXML;
import renvotor.interfaces.RenvotorResultProfilDownloadXML;
import renvotor.katalog.Archiv;
import renvotor.katalog.LadeXml;
import renvotor.katalog.Lib;
import renvotor.katalog.Nutzer;
import renvotor.katalog.OfflineBestellung;
import renvotor.katalog.Profil;
import renvotor.katalog.ProfilBestellung;
import renvotor.tools.BMenues;
import renvotor.tools.RenvotorCrypt;
import renvotor.tools.RenvotorException;
import renvotor.tools.RenvotorProperties;
import renvotor.tools.SuchContext;
import renvotor.tools.bild.AuswahlDialog;
import renvotor.tools.bild.BMaske;
import renvotor.tools.bild.DShell;
import renvotor.tools.db.RenvotorDB;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.ClientErrorException;

import javazoom.jl.player.Player;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Several methods call this class through Bst.cTx instead of this, so the instance stored in
 * Bst.cTx must be this one for those calls to act on the same state.
 */
public class RenvotorContext {

  /**
   * SWT display behind every color, font, image and shell made here; worker threads call wake on
   * it so a UI thread sleeping in disposeWarteBild checks warteDone again.
   */
  public Display display;
  /**
   * Shell wrapper of the current mask; message boxes, the choice dialog and the probe widgets use
   * its shell as parent, and the wait screen hides and shows it.
   */
  public DShell aktShell;
  
  private Shell warteShell;
  private Text warteText;
  /**
   * Written by the worker thread through warteDone and read in the event loop of disposeWarteBild;
   * zeigeWarteBild resets it to false for each new job.
   */
  private boolean warteDone;

  /**
   * setLoginTyp maps an int to these by ordinal, so beide, alt and mail are 0, 1 and 2, and their
   * order must not change.
   */
  public enum LoginTyp 
  {
      beide, alt, mail
  };
  
  /**
   * Indexed by mask number; zeigeNaechstesBild fills only the slots of the menu, search, hit,
   * order and personal data masks.
   */
  private Object[] frame = new Object[Bst.maxMaskenNr];
  public int retFrage = 0;
  /**
   * Set by zeigeInfoBild to the info window it opened most recently.
   */
  public RenvotorInfoBild infoFrame;

  /**
   * Both platform flags come from the os.name prefix in the constructor; a name that starts with
   * neither Mac nor Linux leaves both false.
   */
  private boolean unterLinux;
  private boolean unterMac;

  /**
   * Only setAktTypWerkNr assigns this, and it moves aktLib at the same time, so both stay in step.
   */
  private int aktTypWerkNr;

  private Nutzer nutzer;
  /**
   * Setting this true also raises archivVorhanden; nothing in this class ever sets archivVorhanden
   * back to false.
   */
  private boolean angemeldet;
  private boolean archivVorhanden;
  /**
   * Stays null until setLoginTyp receives an ordinal that matches a LoginTyp.
   */
  private LoginTyp loginTyp;
  
  /**
   * Detects the platform from os.name and stores this class's loader in Bst.cl, which setSwt,
   * ladeIcons and ladeSWTIcon then use for every resource lookup.
   */
  public RenvotorContext() throws Exception {
    String lSys = System.getProperty("os.name");
    if (lSys.startsWith("Mac"))
    {
      setUnterMac(true);
    }
    if (lSys.startsWith("Linux"))
    {
      setUnterLinux(true);
    }
    
    // Must be set before setSwt or ladeIcons runs, since both resolve their resources through
    // Bst.cl.
    Bst.cl = this.getClass().getClassLoader(); 
    Bst.log(5,"Ende RenvotorContext Constructor");
  }
  
  private void setUnterLinux(boolean pUnterLinux)
  {
    unterLinux = pUnterLinux;
  }
  public boolean istLinux()
  {
    return unterLinux;
  }

  private void setUnterMac(boolean pUnterMac)
  {
    unterMac = pUnterMac;
  }
  public boolean istMac()
  {
    return unterMac;
  }

  /**
   * Throws RenvotorException when no library has this werk type, leaving the current type unchanged.
   * Bst.letzterSC is cleared so a search context from another catalog is not reused.
   */
  public void setAktTypWerkNr(int pTypWerkNr) throws Exception
  {
    // The index comes from a linear scan of libArray; -1 also comes back while libArray is still
    // null, so calling this before leseAlleLibs always throws.
    int lLibNr = getLibNrMitTypWerkNr(pTypWerkNr);
    if(lLibNr == -1)
    {
      throw new RenvotorException("typWerkNr: "+pTypWerkNr);
    }
    aktTypWerkNr = pTypWerkNr;
    aktLib = libArray[lLibNr];
    log(3,"aktLib: "+aktLib.getLibKurzID());
    // Systematik and font are read only when the library reports its catalog as loaded; for a
    // library that is not loaded only aktLib and the werk type change.
    if(aktLib.istGeladen())
    {
      aktLib.leseSystematik();
      aktLib.leseSchriftart();
    }
    // Stores the short ID in the properties; initDialogRenvotor later takes it as the start
    // catalog when none was given.
    Bst.prop.setAktKatalog(aktLib.getLibKurzID());
    Bst.letzterSC=null;
  }
  public int getAktTypWerkNr()
  {
    return aktTypWerkNr;
  }

  
  public Nutzer getNutzer()
  {
    return nutzer;
  }
  /**
   * Every reload in this class reads user record number 1, so the client works with one local user
   * row.
   */
  public void leseNutzer() throws Exception
  {
    nutzer = Nutzer.leseNutzer(1);
  }
  public void setAngemeldet(boolean pAngemeldet)
  {
    angemeldet = pAngemeldet;
    if(pAngemeldet)
    {
      archivVorhanden = true;
    }
  }
  public boolean istAngemeldet()
  {
    return angemeldet;
  }

  /**
   * Only ever raises the flag; an empty archive leaves the earlier value, which may already be
   * true after a login.
   */
  public void setArchivVorhanden() throws Exception
  {
    if(Archiv.getAnzArchivGesamt()>0)
    {
      archivVorhanden = true;
    }
  }
  public boolean istArchivVorhanden()
  {
    return archivVorhanden;
  }

  public LoginTyp getLoginTyp()
  {
    return loginTyp;
  }
  /**
   * A value that matches no ordinal leaves loginTyp as it was. Example: 2 selects mail, 5 changes
   * nothing.
   */
  public void setLoginTyp(int pTyp) throws Exception
  {
    for(LoginTyp lLoginTyp:LoginTyp.values())
    {
        if (pTyp == lLoginTyp.ordinal())
        {
            loginTyp = lLoginTyp;
            Bst.log(5,"LoginTyp: "+lLoginTyp.toString());
            break;
        }
    }
  }
    
  /**
   * Checks the stored user number, first name, last name and birth date in that order. At the
   * first gap it shows a message and returns false, and only then does it log in over REST. On
   * success, queued offline orders are sent at once, so true comes back only after that send and
   * its summary message.
   */
  public boolean login() throws Exception
  {
    leseNutzer();
    int lNutzerNr = getNutzer().getNutzNr();
    // A number of 0 means none is stored; setNutzerNichtAnmelden writes 0 when it clears the login
    // data.
    if(lNutzerNr == 0)
    {
      meldung("Bitte Anmeldedaten eingeben - die Nutzernummer fehlt f\u00fcr die Anmeldung");
      return false;
    }
    
    String lVorname = getNutzer().getVorname();
    if(lVorname == null || lVorname.length()==0)
    {
      meldung("Der Vorname fehlt f\u00fcr die Anmeldung");
      return false;
    }

    String lNachname = getNutzer().getNachname();
    if(lNachname == null || lNachname.length()==0)
    {
      meldung("Der Nachname fehlt f\u00fcr die Anmeldung");
      return false;
    }

    Date lGeburtsdatum = getNutzer().getGeburtsdatum();
    if(lGeburtsdatum == null)
    {
      meldung("Das Geburtsdatum fehlt f\u00fcr die Anmeldung");
      return false;
    }
    
    // The birth date goes to the server as the string from Bst.getDatumStr.
    if(Bst.restClient.login(lNutzerNr, lVorname, lNachname, Bst.getDatumStr(lGeburtsdatum)))
    {
      Bst.cTx.setAngemeldet(true);
      // Offline orders are pushed only after a successful login; a failed login leaves them stored
      // for the next attempt.
      if(OfflineBestellung.getAnzOfflineBestellungen() != 0)
      {
        offlinebestellungenSenden();
      }
      return true;
    }
    else
    {
      meldung("Die Anmeldung ist fehlgeschlagen");
      return false;
    }
  }
  
  /**
   * Same flow as login, but with the stored mail address and password. Only the address is written
   * to the log, at level 3.
   */
  public boolean loginMail() throws Exception
  {
    leseNutzer();

    String lMail = getNutzer().getEMail();
    if(lMail == null || lMail.length()==0)
    {
      meldung("Die Mail-Adresse fehlt f\u00fcr die Anmeldung");
      return false;
    }

    String lPasswort = getNutzer().getPasswort();
    if(lPasswort == null || lPasswort.length()==0)
    {
      meldung("Das Passwort fehlt f\u00fcr die Anmeldung");
      return false;
    }

    Bst.log(3, "Login: "+lMail);
    if(Bst.restClient.loginMail(lMail, lPasswort))
    {
      Bst.cTx.setAngemeldet(true);
      if(OfflineBestellung.getAnzOfflineBestellungen() != 0)
      {
        offlinebestellungenSenden();
      }
      return true;
    }
    else
    {
      meldung("Die Anmeldung ist fehlgeschlagen");
      return false;
    }

  }
  /**
   * Saves and commits the new number before reloading, so the nutzer field then matches the
   * database row.
   */
  public void setNutzerNr(int pNutzerNr) throws Exception
  {
    getNutzer().setNutzNr(pNutzerNr);
    getNutzer().speichernDB();
    RenvotorDB.commit();
    leseNutzer();
  }
  
  /**
   * bestelleWerk returns either a RenvotorResultBestellungXML on success or an Integer HTTP status.
   * Only 200 counts as ordered.
   */
  private void offlinebestellungenSenden() throws Exception
  {
    // Collects one line per failed order; the header with the failure count is put in front only
    // when at least one order failed.
    StringBuffer lsb = new StringBuffer();
    int lAnzBest = 0;
    int lAnzFehler = 0;
    ArrayList lListe = OfflineBestellung.leseBestellungen();
    for(int i=0; i<lListe.size();i++)
    {
      int lStatus = 0;
      RenvotorBestellungXML lBestXML = null;
      
      OfflineBestellung lOBest = (OfflineBestellung)lListe.get(i);
      // Each order is placed under the current profile of its werk type; getAktProfLiNr throws for
      // types other than Daisy, Braille and film, which ends the whole loop.
      Object lRet = Bst.restClient.bestelleWerk(lOBest.getTypWerkNr(), getAktProfLiNr(lOBest.getTypWerkNr()), lOBest.getKatalogNr(), false);
      RenvotorResultBestellungXML lResult = null;
      if(lRet instanceof RenvotorResultBestellungXML)
      {
        lResult = (RenvotorResultBestellungXML)lRet;
        lStatus = RenvotorRestClient.statusOK;
        ArrayList lBestListe = lResult.getTrefferliste();
        // Only the first entry of the returned list is taken.
        lBestXML = (RenvotorBestellungXML)lBestListe.get(0);
      }
      else
      {
        // A return that is not a result object is cast to Integer as the HTTP status; any other
        // type would throw ClassCastException.
        lStatus = (Integer)lRet;
      }
      if (lStatus == RenvotorRestClient.statusOK) 
      {
        lAnzBest++;
        // A sent order is recorded locally as a profile order dated today with order number 0,
        // keeping name and title from the offline entry.
        ProfilBestellung lBest = new ProfilBestellung(lOBest.getTypWerkNr(), getAktProfLiNr(lOBest.getTypWerkNr()), lOBest.getKatalogNr(),0,Bst.getDatumStr(Bst.heute));
        lBest.setName1(lOBest.getName1());
        lBest.setTitel(lOBest.getTitel());
        lBest.speichernDB();
        // The offline entry is marked deleted and saved, and each order is committed on its own,
        // so orders sent before a later exception stay recorded.
        lOBest.delete();
        lOBest.speichernDB();
        RenvotorDB.commit();
      }
      else
      {
        lAnzFehler++;
        lsb.append("\n"+Bst.typWerkStr[lOBest.getTypWerkNr()]+" Werk-Nr: "+lOBest.getKatalogNr()+" "+lOBest.getName1()+" - "+lOBest.getTitel());
      }
    }
    if(lsb.length()>0)
    {
      lsb.insert(0,"\nFolgende "+lAnzFehler+" Titel k\u00f6nnen nicht bestellt werden: ");
    }
    // Example: 3 sent and 1 failed gives the line that 3 titles are ordered, then the header
    // naming 1 failed title, then that title's line.
    lsb.insert(0,lAnzBest+" Titel aus der Offline-Bestellliste sind bestellt.");
    meldung(lsb.toString());
  }
  /**
   * Stores the auto-login flag as 1 and reloads the user, so later reads see the committed row.
   */
  public void setNutzerImmerAnmelden() throws Exception
  {
    nutzer.setAnmelden(1);
    nutzer.speichernDB();
    RenvotorDB.commit();
    nutzer = Nutzer.leseNutzer(1);
  }
  /**
   * When the loginDatenLoeschen setting is on, this also clears number, names, birth date, mail
   * and password, so login and loginMail then stop at their first missing field.
   */
  public void setNutzerNichtAnmelden() throws Exception
  {
    nutzer.setAnmelden(0);
    if(getLoginDatenLoeschen())
    {
      nutzer.setNutzNr(0);
      nutzer.setVorname(null);
      nutzer.setNachname(null);
      nutzer.setGeburtsdatum(null);
      nutzer.setEMail(null);
      nutzer.setPasswort(null);
    }
    nutzer.speichernDB();
    RenvotorDB.commit();
    nutzer = Nutzer.leseNutzer(1);
  }
  
  /**
   * Runs leseProfilArchivStart on a new thread while this UI thread shows the wait shell and
   * dispatches events until that thread finishes. An Exception comes back as the SuchContext error
   * text and is shown as a message; any other Throwable goes to Bst.abbruch.
   */
  public void leseProfilArchiv(RenvotorResultProfilDownloadXML pResult) throws Exception
  {
    // Serves only to hold an error message that the worker writes and the UI thread reads after
    // the wait.
    final SuchContext lSC = new SuchContext(Bst.cTx.getAktTypWerkNr(), SuchContext.suchtypSchnellAlles);
    final RenvotorResultProfilDownloadXML lResult = pResult;
    Runnable lLongJob = new Runnable()
    {
      public void run()
      {
        // BusyIndicator.showWhile runs lLongJob on the UI thread, so the real work is handed to a
        // second thread and showWhile returns right after starting it; the waiting itself happens
        // in disposeWarteBild.
        Thread lThread = new Thread(new Runnable()
        {
          public void run()
          {
            lSC.setFehlermeldung(null);
            try
            {
              leseProfilArchivStart(lResult);
            }
            catch (ClientErrorException cex)
            {
              lSC.setFehlermeldung(cex.getMessage());
            }
            catch (Exception e)
            {
              lSC.setFehlermeldung(e.getMessage());
            }
            catch (Throwable t)
            {
              Bst.abbruch("", t);
            }
            // Completion is signalled after errors too; without it disposeWarteBild would loop
            // until the user closed the wait shell.
            Bst.cTx.warteDone();
            // Wakes a UI thread asleep in display.sleep so the wait loop checks warteDone again.
            Bst.cTx.display.wake();
          }
        });
        lThread.start();
      }
    };
    Bst.cTx.zeigeWarteBild(Bst.appliName+" Mediathek wird gelesen");
    BusyIndicator.showWhile(Bst.cTx.display, lLongJob);
    Bst.cTx.disposeWarteBild();
    if(lSC.getFehlermeldung() != null)
    {
      meldung("Fehler: "+lSC.getFehlermeldung());
      return;
    }
  }
  /**
   * Replaces all online data. It deletes the online tables and resets the current profiles. Then
   * it stores each downloaded profile with its order list, plus the archive of each werk type. It
   * runs on the worker thread, so it must not touch SWT widgets.
   */
  public void leseProfilArchivStart(RenvotorResultProfilDownloadXML pResult) throws Exception
  {
    log(5,"Start leseProfilArchiv");
    RenvotorDB.deleteOnlineTabellen(false);
    // Reset so the first profile of each werk type becomes its current profile in the loop below.
    resetAktProfLiNr();
    int lTypWerkNrAlt = -1;
    ArrayList lProfilListe = pResult.getTrefferliste();
    log(5,"Start Profile: "+lProfilListe.size());
    for(int i=0; i<lProfilListe.size(); i++) {
      RenvotorProfilXML lProfXML = (RenvotorProfilXML)lProfilListe.get(i);
      int lTypWerkNr = lProfXML.getTypWerkNr();
      int lProfLiNr = lProfXML.getProfLiNr();
      String lProfLiName = lProfXML.getProfLiName();
      Profil lProfil = new Profil(lTypWerkNr, lProfLiNr, lProfLiName);
      lProfil.setBedarf(lProfXML.getBedarf());
      lProfil.setBedarfOffen(lProfXML.getBedarfOffen());
      lProfil.setVersandart(lProfXML.getVersandart());
      lProfil.setAnzAusleihen(lProfXML.getAnzAusleihen());
      lProfil.setAnzBestellungen(lProfXML.getAnzBestellungen());
      lProfil.speichernDB();
      log(5,"Profil: "+lProfLiName+" "+lTypWerkNr+"/"+lProfLiNr);
      // Example: profiles Daisy/5 and then Daisy/7 make 5 current, because after the first the
      // stored value is no longer 0.
      if(getAktProfLiNr(lTypWerkNr) == 0)
      {
        setAktProfLiNr(lTypWerkNr, lProfLiNr);
      }
      leseBestListe(lTypWerkNr, lProfLiNr);
      // The archive is read once per run of equal werk types; a list where types alternate reads
      // the same type's archive again at each change.
      if(lTypWerkNr != lTypWerkNrAlt)
      {
        lTypWerkNrAlt = lTypWerkNr;
        leseArchiv(lTypWerkNr);
      }
    }
    // Stamps the user with this online update and commits the rows written above together with the
    // user row.
    nutzer.setLastOnlineUpdateDatum();
    nutzer.speichernDB();
    RenvotorDB.commit();
    nutzer = Nutzer.leseNutzer(1);
  }
  
  /**
   * Profiles shown in the UI, set through setProfilListe; getAnzProfile throws
   * NullPointerException if it was never set.
   */
  private ArrayList profilListe;
  /**
   * Index kept for the UI; nothing here checks it against the size of profilListe.
   */
  private int aktProfilInd;
  public void setProfilListe(ArrayList pProfilListe)
  {
    profilListe = pProfilListe;
  }
  public ArrayList getProfilListe()
  {
    return profilListe;
  }
  public int getAktProfilInd()
  {
    return aktProfilInd;
  }
  public void setAktProfilInd(int pInd)
  {
    aktProfilInd = pInd;
  }
  /**
   * Counts from the in-memory profilListe, not the database, so the result reflects the last
   * setProfilListe.
   */
  public int getAnzProfile(int pTypWerkNr) throws Exception
  {
    int lAnz = 0;
    for(int i=0; i<profilListe.size();i++)
    {
      Profil lProfil = (Profil)profilListe.get(i);
      // Profil 24 überspringen
      if(lProfil.getTypWerkNr() == pTypWerkNr && lProfil.getProfLiNr() != 24)
      {
        lAnz++;
      }
    }
    return lAnz;
  }
  private boolean profLiAktualisieren = false;
  public void setProfLiAktualisieren(boolean pAktualisieren)
  {
    profLiAktualisieren = pAktualisieren;
  }
  public boolean getProfLiAktualisieren()
  {
    return profLiAktualisieren;
  }
  /**
   * Deletes and downloads the profiles of the given type, then reloads profilListe from the
   * database for the current werk type, whatever type was passed.
   */
  public void aktualisierenProfilListe(int pTypWerkNr) throws Exception
  {
    RenvotorDB.deleteProfile(pTypWerkNr);
    leseProfilListe(pTypWerkNr);
    setProfilListe(Profil.leseProfile(this.getAktTypWerkNr()));
  }
  /**
   * Stores each downloaded profile without deleting old rows and without a commit;
   * aktualisierenProfilListe does the delete beforehand.
   */
  public void leseProfilListe(int pTypWerkNr) throws Exception
  {
    RenvotorResultProfilDownloadXML lResult = Bst.restClient.leseProfilListe(pTypWerkNr);
    ArrayList lProfilListe = lResult.getTrefferliste();
    for(int i=0; i<lProfilListe.size(); i++) {
      RenvotorProfilXML lProfXML = (RenvotorProfilXML)lProfilListe.get(i);
      int lTypWerkNr = lProfXML.getTypWerkNr();
      int lProfLiNr = lProfXML.getProfLiNr();
      String lProfLiName = lProfXML.getProfLiName();
      Profil lProfil = new Profil(lTypWerkNr, lProfLiNr, lProfLiName);
      lProfil.setBedarf(lProfXML.getBedarf());
      lProfil.setBedarfOffen(lProfXML.getBedarfOffen());
      lProfil.setVersandart(lProfXML.getVersandart());
      lProfil.setAnzAusleihen(lProfXML.getAnzAusleihen());
      lProfil.setAnzBestellungen(lProfXML.getAnzBestellungen());
      
      Bst.log(3,"Profil: "+lTypWerkNr+" / "+lProfLiNr);
      lProfil.speichernDB();
    }
  }
  /**
   * Deletes this profile's online orders first, since leseBestListe only adds rows.
   */
  public void aktualisierenBestListe(int pTypWerkNr, int pProfLiNr) throws Exception
  {
    RenvotorDB.deleteOnlineBestellung(pTypWerkNr, pProfLiNr);
    leseBestListe(pTypWerkNr, pProfLiNr);
  }
  /**
   * Fetches the order list page by page, starting at page 1, and stores each entry as a
   * ProfilBestellung without committing. The server's page count ends the loop: 0 stops at once,
   * otherwise it stops after the page whose number equals that count. Example: a count of 3
   * fetches pages 1, 2 and 3.
   */
  public void leseBestListe(int pTypWerkNr, int pProfLiNr) throws Exception
  {
    log(5,"Start BestListe");
    int lSeiteNr = 1;
    while (true) {
      RenvotorResultBestellungXML lResult = Bst.restClient.leseBestellListe(pTypWerkNr, pProfLiNr, 0, lSeiteNr);
      if(lResult.getAnzSeiten()==0)
      {
        break;
      }
      ArrayList lBestListe = lResult.getTrefferliste();
      for(int j=0; j<lBestListe.size(); j++) {
        RenvotorBestellungXML lBestXML = (RenvotorBestellungXML)lBestListe.get(j);
        // Catalog and family numbers are cast to int for the local record.
        ProfilBestellung lBest = new ProfilBestellung(lBestXML.getTypWerkNr(), lBestXML.getProfLiNr(), (int)lBestXML.getKatalogNr(), lBestXML.getBestNr(), lBestXML.getBestDatum());
        lBest.setFamNr((int)lBestXML.getFamNr());
        lBest.setFamFolgeNr(lBestXML.getFamFolgeNr());
        lBest.setZusatz(lBestXML.getBestZusatz());
        lBest.setStatus(lBestXML.getBestStatus());
        lBest.setStatusNr(lBestXML.getBestStatusNr());
        lBest.setPrioNr(lBestXML.getBestPrioNr());
        lBest.setAusleihDatum(lBestXML.getAusleihDatum());
        lBest.setMahnDatum(lBestXML.getMahnDatum());
        lBest.setName1(lBestXML.getName1());
        lBest.setTitel(lBestXML.getTitel());
        lBest.setSpielzeit(lBestXML.getSpielzeit());
        lBest.setAnzBand(lBestXML.getAnzBaende());
        log(5,"speichern Best: "+j+" = "+lBestXML.getKatalogNr()+" "+lBest.getStatusNr()+"");
        lBest.speichernDB();
      }
      if(lResult.getAnzSeiten()==lSeiteNr)
      {
        break;
      }
      lSeiteNr++;
    }
  }

  /**
   * Sends the latest end date already stored for this type, or null when there is none, and stores
   * every returned page, using the same paging rule as leseBestListe.
   */
  private void leseArchiv(int pTypWerkNr) throws Exception
  {
    Date lEndDatum = Archiv.getLastEndDatum(pTypWerkNr);
    String lEndDatumStr = null;
    if (lEndDatum != null)
    {
      lEndDatumStr = Bst.getDatumStr(lEndDatum);
    }

    int lSeiteNr = 1;
    while (true) {
      RenvotorResultArchivXML lResult = Bst.restClient.leseArchiv(pTypWerkNr, lEndDatumStr, 0, lSeiteNr);
      if(lResult.getAnzSeiten()==0)
      {
        break;
      }
      ArrayList lArchivListe = lResult.getTrefferliste();
      for(int j=0; j<lArchivListe.size(); j++) {
        RenvotorArchivXML lArchivXML = (RenvotorArchivXML)lArchivListe.get(j);
        // A stored entry with the same loan number is deleted first, so an entry the server sends
        // again replaces the row instead of adding a second one.
        Archiv lArchiv = Archiv.leseArchivMitAusleihNr(lArchivXML.getAusleihNr());
        if(lArchiv != null)
        {
          lArchiv.delete();
          lArchiv.speichernDB();
        }
        Bst.log(5,"Arch: "+lArchivXML.getKatalogNr()+ " / "+lArchivXML.getEndDatum());
        lArchiv = new Archiv(lArchivXML.getAusleihNr(),lArchivXML.getTypWerkNr(),(int)lArchivXML.getKatalogNr(),lArchivXML.getBestDatum(),lArchivXML.getAusleihDatum(),lArchivXML.getEndDatum());
        lArchiv.setName1(lArchivXML.getName1());
        lArchiv.setTitel(lArchivXML.getTitel());
        lArchiv.speichernDB();
      }
      if(lResult.getAnzSeiten()==lSeiteNr)
      {
        break;
      }
      lSeiteNr++;
    }
  }
  /***********************************************************
    Betriebssystem feststellen
   ***********************************************************/
  public void leseSysProp() {
    // The copy keeps the system properties as defaults, and getProperty searches the defaults, so
    // every lookup below still finds the JVM values.
    Properties lSysProp = null;
    try {
      lSysProp = new Properties(System.getProperties());
    } catch (SecurityException e) {
      Bst.cTx.log(1, "sysprop kann nicht gelesen werden");
    }
    if(lSysProp != null) {
      try {
        // The trailing slash makes URLs resolved against userDirUrl land inside the working
        // directory.
        Bst.userDirUrl = new URL("file:"+lSysProp.getProperty(Bst.userDirStr)+"/");
        Bst.cTx.log(5,"userDirUrl: "+Bst.userDirUrl);
      } catch (Exception e) {
        Bst.abbruch("userDir URL", e);
      }
      Bst.userDir = lSysProp.getProperty(Bst.userDirStr);
      Bst.cTx.log(5,"ArbeitsVerz: "+Bst.userDir);

      Bst.userHome = lSysProp.getProperty(Bst.userHomeStr);
      Bst.cTx.log(5,"home-Verz: "+Bst.userHome);

      Bst.userLanguage = lSysProp.getProperty(Bst.userLanguageStr);
      Bst.userCountry = lSysProp.getProperty(Bst.userCountryStr);
      Bst.cTx.log(3,"Sprache: "+Bst.userLanguage+"/"+Bst.userCountry);

      Bst.fileSeparator = lSysProp.getProperty(Bst.fileSeparatorStr);
      Bst.cTx.log(5,"file.separator: "+ Bst.fileSeparator);

      Bst.osName = lSysProp.getProperty(Bst.osNameStr);
      Bst.osArch = lSysProp.getProperty(Bst.osArchStr);
      // May be null on some systems; it is only logged.
      Bst.patchLevel = lSysProp.getProperty("sun.os.patch.level");
      Bst.cTx.log(1,"Betriebssystem: "+Bst.osName+" - "+Bst.patchLevel+" - "+Bst.osArch);

      Bst.javaVersion = lSysProp.getProperty(Bst.javaVersionStr);
      Bst.javaArch = lSysProp.getProperty(Bst.javaArchStr);
      Bst.cTx.log(1,"Java-Version: "+Bst.javaVersion+" - "+Bst.javaArch);

      Bst.accessBridgeRet = lSysProp.getProperty(Bst.accessBridgeStr);
      // Only the exact string true turns the flag on; other values leave Bst.accessBridge as it
      // was.
      if(Bst.accessBridgeRet != null && Bst.accessBridgeRet.equals("true")) {
        Bst.accessBridge = true;
      }
      Bst.cTx.log(1,"AccessBridge: "+Bst.accessBridge+"/"+Bst.accessBridgeRet);
    } else {
      // Without system properties all other Bst fields here stay unset, and setSwt then throws
      // because Bst.osName is null.
      Bst.fileSeparator = "/";
    }
  }
  
  /***********************************************************
    setzt den Pfad für die swt.jar in den SystemClasspath
   ***********************************************************/
  public void setSwt() throws Exception
  {
    String lSys = null;
    String lArch = null;
    String lOsNameProperty = Bst.osName;
    if (lOsNameProperty == null) {
        throw new RuntimeException("os.name property is not set");
    }
    // Matching ignores case and runs in this order. Example: Windows 10 gives win, Mac OS X gives
    // osx, and Linux gives linux; anything else throws.
    lOsNameProperty = lOsNameProperty.toLowerCase();
    if (lOsNameProperty.contains("win")) {
        lSys = "win";
    } else if (lOsNameProperty.contains("mac")) {
        lSys = "osx";
    } else if (lOsNameProperty.contains("linux") || lOsNameProperty.contains("nix")) {
        lSys = "linux";
    } else {
        throw new RuntimeException("Unknown OS name: " + lOsNameProperty);
    }
    // Only "32" and "64" give an architecture. Any other value leaves lArch null and builds a name
    // like "win_null/swt.jar", which normally is not found, so the RenvotorException below is thrown.
    // Example: Windows with "64" gives "win_x64/swt.jar".
    if(Bst.javaArch.equals("32"))
    {
      lArch = "x32";
    }
    if(Bst.javaArch.equals("64"))
    {
      lArch = "x64";
    }
    String lJarDirname = lSys+"_"+lArch+"/swt.jar";
    // The jar is looked up through the loader saved in the constructor, so it must sit on that
    // loader's path under exactly this name.
    URL lSWTUrl = Bst.cl.getResource(lJarDirname);
    if (lSWTUrl == null) {
        throw new RenvotorException("swt.jar fehlt: " + lJarDirname);
    }
    Bst.log(3,"SWT-Url: "+lSWTUrl.toString());
    // Adds the jar to the system class loader by calling its protected addURL through reflection;
    // the cast requires the system loader to be a URLClassLoader, as it is up to Java 8.
    URLClassLoader lUrlClassLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
    Method lMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
    lMethod.setAccessible(true);
    lMethod.invoke(lUrlClassLoader, new Object[] { lSWTUrl });  
  }
  
  /***********************************************************
    Prop für DB einlesen
   ***********************************************************/
  public void initLadeDB() throws Throwable {
    String lWert;
    int lSprache = 0;
    // Creates the properties holder that later code reads through Bst.prop; initDialog replaces it
    // with a new instance.
    Bst.prop = new RenvotorProperties();
/*
** Sprache ///////////////////////////////////////////////////////////////////////////////
*/
    lWert = Bst.prop.getSprache();
    // A missing or non-numeric language falls back to 0, the first entry of Bst.sprachSupport; a
    // number beyond that array makes setSprachBundle throw.
    if(lWert != null) {
      try {
        lSprache = Integer.parseInt(lWert);
      } catch (NumberFormatException e) {
        log(1, "nicht numerischer Wert in Prop Sprache: "+lWert);
        lSprache = 0;
      }
    }
    setSprache(lSprache);
  }
  
  /***********************************************************
  Prop einlesen
 ***********************************************************/
public void initDialog() throws Throwable {
  Rectangle lDR;
  String lWert;
  int lSprache = 0;
    // Only logs the memory figures; the returned string is not used.
    speicherbelegung();
 
  // A fresh instance replaces the one made in initLadeDB.
  Bst.prop = new RenvotorProperties();
  Bst.prop.setAmisPlayerIni();

/*
** Maximiert //////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getAnzeige();
  // Each setting below follows one pattern: a missing value takes the default in its null branch,
  // and anything else goes through new Boolean, so only true in any letter case gives true.
  // Example: yes gives false.
  if(lWert == null) {
    maximiert = false;
  } else {
    maximiert = new Boolean(lWert).booleanValue();
  }
/*
** Testbildgroesse //////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getTestBildGroesse();
  if(lWert == null) {
    testBildGroesse = false;
  } else {
    testBildGroesse = new Boolean(lWert).booleanValue();
  }
/*
** Grosse Schrift //////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getGrosseSchrift();
  if(lWert == null) {
    grosseSchrift = false;
  } else {
    grosseSchrift = new Boolean(lWert).booleanValue();
  }
/*
** Farben //////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getFarbenVerwendet();
  if(lWert == null) {
    farbenVerwendet = true;
  } else {
    farbenVerwendet = new Boolean(lWert).booleanValue();
  }

  // Needs display and aktShell already set, because setFontsUndFarben builds its probe widgets in
  // aktShell.
  lDR = display.getBounds();
  log(3,"Bildschirmgr\u00f6\u00dfe Breite = "+lDR.width+" H\u00f6he = "+lDR.height);
  log(3,"Maximiert = "+maximiert);
  setFontsUndFarben();

/*
** Sprache ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getSprache();
  if(lWert != null) {
    try {
      lSprache = Integer.parseInt(lWert);
    } catch (NumberFormatException e) {
      log(1, "nicht numerischer Wert in Prop Sprache: "+lWert);
      lSprache = 0;
    }
  }
  setSprache(lSprache);
/*
** AudioHinweis ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getAudioHinweis();
  if(lWert == null) {
    setAudioHinweis(true);
  } else {
    setAudioHinweis(new Boolean(lWert).booleanValue());
  }
/*
** AudioFrage ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getAudioFrage();
  if(lWert == null) {
    setAudioFrage(true);
  } else {
    setAudioFrage(new Boolean(lWert).booleanValue());
  }

/*
** UpdateBeiStart ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getUpdateBeiStart();
  if(lWert == null) {
    updateBeiStart = true;
  } else {
    updateBeiStart = new Boolean(lWert).booleanValue();
  }

/*
** ZeigeEndeMeldung ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getZeigeEndeMeldung();
  if(lWert == null) {
    zeigeEndeMeldung = true;
  } else {
    zeigeEndeMeldung = new Boolean(lWert).booleanValue();
  }

/*
** Alle Meldungen ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getZeigeAlleMeldungen();
  if(lWert == null) {
    zeigeAlleMeldungen = true;
  } else {
    zeigeAlleMeldungen = new Boolean(lWert).booleanValue();
  }
/*
** Login Daten loeschen ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getLoginDatenLoeschen();
  if(lWert == null) {
    loginDatenLoeschen = true;
  } else {
    loginDatenLoeschen = new Boolean(lWert).booleanValue();
  }
/*
** Daisy-Player ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getDaisyPlayerPfad();
  // The Daisy player counts as present only when both a path and a prefs name are stored; the
  // files themselves are checked only in startDaisyPlayer.
  if(lWert != null) {
    setDaisyPlayerPfad(lWert);
  }
  lWert = Bst.prop.getDaisyPlayerPrefs();
  if(lWert != null) {
    setDaisyPlayerPrefs(lWert);
  }
  if(getDaisyPlayerPfad() != null && getDaisyPlayerPrefs() != null) {
    istDaisyPlayerVorhanden = true;
  }
/*
** Play-Automatisch ///////////////////////////////////////////////////////////////////////////////
*/
  lWert = Bst.prop.getPlayAutomatisch();
  // Automatic play stored as on is switched off and written back when no Daisy player is
  // configured.
  if(lWert == null) {
    playAutomatisch = false;
  } else {
    playAutomatisch = new Boolean(lWert).booleanValue();
    if(playAutomatisch && !istDaisyPlayerVorhanden) {
      setPlayAutomatisch(false);
      Bst.prop.setPlayAutomatisch(getPlayAutomatisch());
    }
  }
  // Fills Bst.iconMap with every image found under images/; this needs the display set.
  ladeIcons();
}
  
  /**
   * Creates the shared colors and, for each widget kind, a font grosseSchriftPlus points larger
   * than that widget's default. The defaults are read from temporary widgets in a throwaway
   * composite on aktShell, which is disposed at the end. The fonts and colors live on until
   * disposeFonts. Example: a default Text font of 9 points gives a grosserFontText of 13.
   */
  private void setFontsUndFarben() throws Exception
  {
    Bst.cSGruen = new Color(display,0,128,0);
    Bst.cSBlau = new Color(display,171,221,255);
    Bst.cSBraun = new Color(display,90,30,20);
    Bst.cSRot = new Color(display,255,150,150);
    Bst.cSAlpha = 90;
    
    Bst.statusFontBold = new Font(Bst.cTx.display, "AREAL", 10, SWT.BOLD);
    Composite lTopMaske = new Composite(aktShell.getShell(), SWT.NONE);
    FontData[] lFontData = null;
    
    Text lText = new Text(lTopMaske, SWT.BORDER | SWT.MULTI | SWT.WRAP);
    lFontData = lText.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"TextFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      Bst.log(5,"TextFont: "+lFontData[i].toString());
      // getFontData returns copies, so changing heights here leaves the probe widget's own font
      // untouched.
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
      Bst.log(5,"TextFont: "+lFontData[i].toString());
    }
    Bst.log(5,"Farbe f/b: "+lText.getForeground()+" / "+lText.getBackground());
    Bst.grosserFontText = new Font(display, lFontData);
    
    Label lLabel = new Label(lTopMaske, SWT.LEFT);  
    lFontData = lLabel.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"LabelFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lLabel.getForeground()+" / "+lLabel.getBackground());
    Bst.grosserFontLabel = new Font(display, lFontData);

    Button lButton = new Button(lTopMaske, SWT.PUSH);
    lFontData = lButton.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"ButtonFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lButton.getForeground()+" / "+lButton.getBackground());
    Bst.grosserFontButton = new Font(display, lFontData);
    
    Button lCheckButton = new Button(lTopMaske, SWT.CHECK);
    lFontData = lCheckButton.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"CheckButtonFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lCheckButton.getForeground()+" / "+lCheckButton.getBackground());
    Bst.grosserFontCheckButton = new Font(display, lFontData);
    
    Button lRadioButton = new Button(lTopMaske, SWT.RADIO);
    lFontData = lRadioButton.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"RadioButtonFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lRadioButton.getForeground()+" / "+lRadioButton.getBackground());
    Bst.grosserFontRadioButton = new Font(display, lFontData);
    
    Combo lCombo = new Combo(lTopMaske, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL );  
    lFontData = lCombo.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"ComboFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lCombo.getForeground()+" / "+lCombo.getBackground());
    Bst.grosserFontCombo = new Font(display, lFontData);

    Table lTable = new Table(lTopMaske, SWT.NONE);
    lFontData = lTable.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"TableFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lTable.getForeground()+" / "+lTable.getBackground());
    Bst.grosserFontTable = new Font(display, lFontData);

    // A TableItem needs a parent Table, so the probe table above serves for this one as well.
    TableItem lTI = new TableItem(lTable, SWT.NONE);
    lFontData = lTI.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"TIFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lTI.getForeground()+" / "+lTI.getBackground());
    Bst.grosserFontTableItem = new Font(display, lFontData);
    
    List lList = new List(lTopMaske, SWT.NONE);
    lFontData = lList.getFont().getFontData();
    for(int i=0;i<lFontData.length;i++)
    {
      Bst.log(5,"ListFont: "+lFontData[i].getName()+" / "+lFontData[i].getHeight());
      lFontData[i].setHeight(lFontData[i].getHeight()+getGrosseSchriftPlus());
    }
    Bst.log(5,"Farbe f/b: "+lList.getForeground()+" / "+lList.getBackground());
    Bst.grosserFontList = new Font(display, lFontData);

    // Disposing the composite disposes all probe widgets with it; the Font objects built from
    // their data are separate and remain valid.
    lTopMaske.dispose();
  }
  
  /**
   * Frees every Color and Font built in setFontsUndFarben; SWT releases these system resources
   * only on dispose, not through garbage collection.
   */
  public void disposeFonts() throws Exception {
    Bst.cSGruen.dispose();
    Bst.cSBlau.dispose();
    Bst.cSBraun.dispose();
    Bst.cSRot.dispose();
    Bst.statusFontBold.dispose();

    Bst.grosserFontButton.dispose();
    Bst.grosserFontCheckButton.dispose();
    Bst.grosserFontRadioButton.dispose();
    Bst.grosserFontCombo.dispose();
    Bst.grosserFontLabel.dispose();
    Bst.grosserFontText.dispose();
    Bst.grosserFontTable.dispose();
    Bst.grosserFontTableItem.dispose();
    Bst.grosserFontList.dispose();
  }
  /***********************************************************
  Prop einlesen
  ***********************************************************/
  public void initDialogRenvotor() throws Throwable 
  {
    // A start catalog set earlier takes precedence over the one saved in the properties.
    if(Bst.startKat==null)
    {
      Bst.startKat = Bst.prop.getAktKatalog();
    }
  } 
  
  
  /***********************************************************
  Images einlesen
***********************************************************/
  
  private void ladeIcons() throws Throwable
  {
    // Starts a new map keyed by file name relative to images/.
    Bst.iconMap = new HashMap<String,Image>();

    // The images folder is found through Bst.cl. From a directory its files are listed; from a jar
    // the entries under that folder are scanned.
    URL lUrl = Bst.cl.getResource("images/");
    String lProtocol = lUrl.getProtocol();
    String lFileName = lUrl.getPath();
    // Only names directly inside the images directory are listed.
    if(lProtocol.equals("file"))
    {
      File fDir = new File(lUrl.toURI());
      String[] fListe = fDir.list();
      for(int i=0;i<fListe.length;i++)
      {
        ladeSWTIcon(fListe[i]);
      }
    }
    
    if(lProtocol.equals("jar"))
    {
      // A jar URL path is the jar file's URL, then '!', then the entry path; a path without '!' is
      // treated as an error.
      int lTrenner = lFileName.indexOf('!');
      log(4,"Trenner: "+lTrenner+" Name: "+lFileName);
      
      if(lTrenner== -1)
      {
        throw new RenvotorException(lFileName);
      }
      // lPfx characters are cut from the front of the path, one fewer on Mac, to turn the jar
      // file's URL into a local file name.
      int lPfx = 6;
      if(istMac())
      {
        lPfx = 5;
      }
      String lJarName = lFileName.substring(lPfx,lTrenner);
      // Skipping '!' and the slash after it leaves the entry prefix. Example: a path ending in
      // x.jar!/images/ gives images/.
      String lJarDir = lFileName.substring(lTrenner+2,lFileName.length());
      log(4,"JarDir: "+lJarDir);
      log(4,"JarName: "+lJarName);
      // Only encoded spaces are decoded; other percent escapes in the jar path stay as they are.
      lJarName = lJarName.replace("%20"," ");
      
      log(4,"Name: "+lJarName);
      JarFile jf = new JarFile( lJarName );
      Enumeration     e  = jf.entries();
      while ( e.hasMoreElements() )
      {
          JarEntry je   = (JarEntry)e.nextElement();
          String   name = je.getName();
          // Entries in nested folders also start with the prefix, so their keys keep the subfolder
          // part, such as sub/a.png.
          if ( !je.isDirectory() && name.startsWith(lJarDir))
          {
            ladeSWTIcon(name.substring(lJarDir.length(),name.length()));
          }
      }
      jf.close();
    }
  }
  /**
   * Decodes one image through SWT from images/ plus the given name and stores it under that name;
   * a name that matches no resource is only logged.
   */
  private void ladeSWTIcon(String bildName) throws Throwable
  {
    Image image = null;
    URL iconURL = Bst.cl.getResource("images/"+bildName);
    
    if(iconURL != null)
    {
      InputStream lStream = iconURL.openStream();
      image = new Image(display, lStream);
      lStream.close();
      if (image != null)
      {
        Bst.iconMap.put(bildName,image);
        log(4,bildName+" geladen");
      }
    }
    else
    {
      log(3,bildName+"nicht geladen");
    }
  }
  /**
   * Returns null when the menu entry has no icon name or no image was loaded under that name.
   */
  public Image getIcon(BMenues pMenue)
  {
    Image lImage = null;
    
    String lIconName = pMenue.getIconName();
    if(lIconName != null)
    {
      lImage = (Image) Bst.iconMap.get(lIconName);
    }
    return lImage;
  }
  
  // hinweis und Warn Texte verwalten
  private String[] hwTexte = null;
  /**
   * Capacity of the hint buffer; setHwText keeps at most the 6 most recent texts.
   */
  private final int hwTexteAnz=6;
  
  /**
   * Joins the stored texts, each preceded by CR LF, up to the first empty slot, then clears the
   * buffer, so each text is reported only once. Example: texts A and B give CR LF A CR LF B; an
   * empty buffer gives an empty string.
   */
  public String getHwTexte() 
  {
    StringBuffer texte = new StringBuffer(512);
    if(hwTexte == null)
    {
      return "";
    }
    for(int i=0; i<hwTexte.length;i++) 
    {
      if(hwTexte[i] == null) 
      {
        break;
      } 
      else 
      {
        texte.append("\r\n"+hwTexte[i]);
      }
    }
    hwTexte = null;
    return texte.toString();
  }

  /**
   * Appends to the first free slot. Once all 6 slots are full, the oldest text is dropped by
   * shifting every slot one place left. Example: with A to F stored, adding G leaves B to G.
   */
  public void setHwText(String pText) 
  {
    int i;
    
    if(hwTexte==null) 
    {
      hwTexte= new String[hwTexteAnz];
    }
    if(hwTexte[hwTexte.length-1]!=null) 
    {
      for(i=0; i<hwTexte.length-1;i++)
      {
        hwTexte[i]=hwTexte[i+1];
      }
      hwTexte[hwTexte.length-1]=pText;
    } 
    else 
    {
      for(i=0; i<hwTexte.length && hwTexte[i]!=null; i++) 
      {
      }
      hwTexte[i]=pText;
    }
  }

  /**
   * Writes straight at pIndex and may leave gaps; getHwTexte stops at the first null, so texts
   * after a gap are not returned, and an index of 6 or more throws.
   */
  public void setHwText(int pIndex, String pText) 
  {
    if (hwTexte == null) 
    {
      hwTexte = new String[hwTexteAnz];
    }
    hwTexte[pIndex] = pText;
  }
  
  /**
   * Starts true, but initDialog sets it false when no display setting is stored.
   */
  private boolean maximiert = true;

  public boolean getMaximiert()
  {
    return maximiert;
  }
  public void setMaximiert(boolean pMaximiert)
  {
    maximiert = pMaximiert;
  }

  private boolean testBildGroesse = false;

  public boolean getTestBildGroesse()
  {
    return testBildGroesse;
  }
  public void setTestBildGroesse(boolean pTestBildGroesse)
  {
    testBildGroesse = pTestBildGroesse;
  }

  
  private boolean grosseSchrift = false;
  /**
   * Points added to each default font size in setFontsUndFarben; the larger fonts are built
   * whether grosseSchrift is on or not.
   */
  private int grosseSchriftPlus = 4;
  public boolean getGrosseSchrift()
  {
    return grosseSchrift;
  }
  public int getGrosseSchriftPlus()
  {
    return grosseSchriftPlus;
  }

  public void setGrosseSchrift(boolean pGrosseSchrift)
  {
    grosseSchrift = pGrosseSchrift;
  }
  
  private boolean farbenVerwendet = true;

  public boolean getFarbenVerwendet()
  {
    return farbenVerwendet;
  }
  public void setFarbenVerwendet(boolean pFarbenVerwendet)
  {
    farbenVerwendet = pFarbenVerwendet;
  }
  
  
  private boolean loginDatenLoeschen = true;
  public boolean getLoginDatenLoeschen()
  {
    return loginDatenLoeschen;
  }
  public void setLoginDatenLoeschen(boolean pLoginDatenLoeschen)
  {
    loginDatenLoeschen = pLoginDatenLoeschen;
  }
  
  private boolean erstmals=true;
  /**
   * Returns true only on the first call after construction or after setErstmals(true); that call
   * itself clears the flag.
   */
  public boolean istErstmals()
  {
    if(erstmals)
    {
      erstmals = false;
      return true;
    }
    else
    {
      return false;
    }
  }
  public void setErstmals(boolean pErstmals)
  {
    erstmals = pErstmals;
  }
  
  
  /**
   * Starts false, but initDialog sets it true when no setting is stored; zeigeEndeMeldung below
   * follows the same rule.
   */
  private boolean updateBeiStart = false;

  public boolean getUpdateBeiStart()
  {
    return updateBeiStart;
  }
  public void setUpdateBeiStart(boolean pUpdateBeiStart)
  {
    updateBeiStart = pUpdateBeiStart;
  }
  
  
  private boolean zeigeEndeMeldung = false;

  public boolean getZeigeEndeMeldung()
  {
    return zeigeEndeMeldung;
  }
  public void setZeigeEndeMeldung(boolean pZeigeEndeMeldung)
  {
    zeigeEndeMeldung = pZeigeEndeMeldung;
  }
  
  private boolean zeigeAlleMeldungen = true;
  /**
   * Written by the worker thread in testRestVerbindung and read on the UI thread after the wait
   * loop.
   */
  private boolean restVerbindungOK;
  private String restUrl;
  private String downloadUrl;
  public boolean getZeigeAlleMeldungen()
  {
    return zeigeAlleMeldungen;
  }
  public void setZeigeAlleMeldungen(boolean pZeigeAlleMeldungen)
  {
    zeigeAlleMeldungen = pZeigeAlleMeldungen;
  }
  public boolean istRestVerbindungOK()
  {
    return restVerbindungOK;
  }
  /**
   * Follows the same worker and wait-shell pattern as leseProfilArchiv, sending the server info
   * request. Any exception goes to Bst.abbruch instead of to the caller.
   */
  public boolean testRestVerbindung() throws Exception
  {
    Runnable lLongJob = new Runnable()
    {
      public void run()
      {
        Thread lThread = new Thread(new Runnable()
        {
          public void run()
          {
            try
            {
              if(Bst.restClient.info())
              {
                restVerbindungOK = true;
              }
              else
              {
                restVerbindungOK = false;
              }
            }
            catch (Exception e)
            {
              Bst.abbruch("", e);
            }
            catch (Throwable t)
            {
              Bst.abbruch("", t);
            }
  
            warteDone();
            display.wake();
          }
        });
        lThread.start();
      }
    };
  
    zeigeWarteBild("Die Verbindung zum Renvotor-Server wird \u00fcberpr\u00fcft");
    BusyIndicator.showWhile(display, lLongJob);
    disposeWarteBild();
    return restVerbindungOK;
  }
  public void setRestUrl(String pUrl)
  {
    restUrl = pUrl;
  }
  public String getRestUrl()
  {
    return restUrl;
  }
  public void setDownloadUrl(String pUrl)
  {
    downloadUrl = pUrl;
  }
  public String getDownloadUrl()
  {
    return downloadUrl;
  }
  /**
   * Sends a text to the server log; a refusal is logged locally at level 3 and reported as false.
   */
  public boolean infoLogServer(String pMeldung) throws Exception
  {
    if(!Bst.restClient.infoLog(pMeldung))
    {
      log(3, "Kein Log? "+pMeldung);
      return false;
    }
    else
    {
      return true;
    }
  }
  /**
   * Asks the download service at the user's stored download URL for the current PC version. It
   * flags a new version when the answer differs from Bst.appliVersion by plain string comparison,
   * so any difference, higher or lower, sets the flag. Returns the server's answer, which may be
   * null.
   */
  public String testRenvotorVersionPC() throws Exception
  {
    String lVersion = null;
    RenvotorDownloadClient lDownloadClient = null;
    String lUrl = getNutzer().getDownloadUrl();
    lDownloadClient = new RenvotorDownloadClient(lUrl);
    try {
      lVersion = lDownloadClient.getRenvotorVersionPC();
    } finally {
      // destroy runs even when the request throws, so the client is released either way.
      lDownloadClient.destroy();
    }
    if(lVersion != null && lVersion.length()> 0)
    {
      if(!lVersion.equals(Bst.appliVersion))
      {
        Bst.log(3,"Neue Version: "+lVersion+" - dise Version: "+Bst.appliVersion);
        // zeigeNaechstesBild checks this flag while building the menu mask and calls endeShell on
        // it.
        setNeueVersionLaden(true);
      }
      else
      {
        Bst.log(3,"Gleiche Version vom Server");
      }
    }
    else
    {
      Bst.log(3,"Keine Version vom Server");
    }
    return lVersion;
  }
  
  private boolean neueVersionLaden = false;
  private void setNeueVersionLaden(boolean pNeueVersionLaden)
  {
    neueVersionLaden = pNeueVersionLaden;
  }
  public boolean getNeueVersionLaden()
  {
    return neueVersionLaden;
  }
  
  private boolean onlineSuche = false;
  public boolean istOnlineSuche()
  {
    return onlineSuche;
  }
  public void setOnlineSuche(boolean pOnlineSuche)
  {
    onlineSuche = pOnlineSuche;
  }
  
  private boolean mitDownload = false;
  public boolean istMitDownload()
  {
    return mitDownload;
  }
  public void setMitDownload(boolean pMitDownload)
  {
    mitDownload = pMitDownload;
  }
  
  private boolean detailStyledText = false;

  /**
   * Libraries in the order Lib.leseAlleLibs returned them; lookups by werk type take the first
   * match.
   */
  private Lib[] libArray;
  /**
   * Current library; set by setAktTypWerkNr, setAktLib or setKatalogZumLaden, and used for mask
   * titles and mail support.
   */
  private Lib aktLib;


  private String ladeLibKurzID;
  private String ladeLibName;

  /**
   * Class loader over the catalog zip; leseXML reads the XML through it, and setKatalogZumLaden
   * closes the old one when replacing it.
   */
  private URLClassLoader ladeLibLoader;
  public boolean istDetailStyledText()
  {
    return detailStyledText;
  }
  public void setDetailStyledText(boolean pDetailStyledText)
  {
    detailStyledText = pDetailStyledText;
  }
  public void setAktLib(Lib pLib) throws Exception
  {
    aktLib = pLib;
  }
  public Lib getAktLib()
  {
    return aktLib;
  }
  /**
   * Returns 0 while libArray is null, so lookups before leseAlleLibs find nothing.
   */
  public int getAnzLibs()
  {
    int lAnzLibs = 0;
    if(libArray != null)
    {
      lAnzLibs = libArray.length;
    }
    return lAnzLibs;
  }
  /**
   * No bounds check; an index outside 0 to getAnzLibs() minus 1, or a null libArray, throws.
   */
  public Lib getLib(int pLibNr) throws Exception 
  {
    return libArray[pLibNr];
  }
  public int getLibNrMitTypWerkNr(int pTypWerkNr) throws Exception
  {
    int lLibNr = -1;
    if(getAnzLibs()>0)
    {
      for(int i=0; i<libArray.length; i++)
      {
        Lib lLib = libArray[i];
        if(lLib.getTypWerkNr() == pTypWerkNr)
        {
          lLibNr = i;
          break;
        }
      }
    }
    return lLibNr;
  }
  /**
   * Same scan as getLibNrMitTypWerkNr, returning the Lib itself, or null when none matches.
   */
  public Lib getLibMitTypWerkNr(int pTypWerkNr) throws Exception 
  {
    Lib  lLibRet = null;
    if(getAnzLibs()>0)
    {
      for(int i=0; i<libArray.length; i++)
      {
        Lib lLib = libArray[i];
        if(lLib.getTypWerkNr() == pTypWerkNr)
        {
          lLibRet = lLib;
          break;
        }
      }
    }
    return lLibRet;
  }
  
  /**
   * Loads the library list from bibliothek.zip in the library folder under the working directory,
   * reading bibliothek.xml at the zip root through leseXML. A missing folder is first shown to the
   * user and then thrown.
   */
  public void ladeLibs() throws Exception
  {
    String lKatalogZipDir;
    String lZipFileName;
    
    File lKatalogDir = new File(Bst.userDir, Bst.libVerzeichnis);
    if(!lKatalogDir.exists())
    {
      String lMsg = "Bibliotheken k\u00f6nnen nicht geladen werden";
      meldung(lMsg);
      throw new RenvotorException(lMsg);
    }

    String lKatalogName = "bibliothek";
    String lKatalogXMLDir = "/";
    String lLibXMLFileName = lKatalogName+".xml";
    
    lZipFileName = lKatalogName+".zip";
      
    File lZipFile = new File(lKatalogDir, lZipFileName);
    
    lKatalogZipDir = lKatalogXMLDir;
    // Passing no Lib clears aktLib and ladeLibKurzID, so this load is not tied to one catalog.
    setKatalogZumLaden(null, lZipFile, null);
    leseXML(lKatalogZipDir, lLibXMLFileName);
  }

  /*****************************************************************
   * ueber diese Methode werden die einzelnen Kataloge geladen
   * es wird ueberprueft, ob diese exisitieren  
   *****************************************************************/
  public boolean leseAlleLibs(String pKatKurz) throws Exception
  {
    // True only when pKatKurz names a library whose catalog is loaded. The comparison lowercases
    // the library ID but not pKatKurz, so pKatKurz must already be in lower case.
    boolean lGeladen = false;
    int lTypWerkNr = -1;
    ArrayList lLibs = Lib.leseAlleLibs();
    Bst.cTx.log(5,"Anz Libs: "+lLibs.size());
    if(lLibs.size()>0)
    {
      libArray = new Lib[lLibs.size()];
      Lib lLib = null;
      int i = 0;
      for(i=0; i<lLibs.size();i++)
      {
        lLib = (Lib)lLibs.get(i);
        if(pKatKurz != null && pKatKurz.equals(lLib.getLibKurzID().toLowerCase()))
        {
          if(lLib.istGeladen())
          {
            lGeladen = true;
          }
          lTypWerkNr = lLib.getTypWerkNr();
        }
        libArray[i] = lLib;
        Bst.log(3,"Kat: "+lLib.getLibKurzID());
      }
      // Without a match the first library's werk type is used, so a current library is chosen
      // whenever any exist; if several match, the last one's type wins, and setAktTypWerkNr then
      // selects the first library with that type.
      if(lTypWerkNr == -1)
      {
        lLib = (Lib)lLibs.get(0);
        lTypWerkNr = lLib.getTypWerkNr();
      }
      if(lTypWerkNr != -1)
      {
        setAktTypWerkNr(lTypWerkNr);
      }
    }
    return lGeladen;
  }
  public void setKatalogZumLaden(String pTypStr, File pZipFile, Lib pLib) throws Exception
  {
    aktLib = pLib;
    String lKurz=null;
    if (pLib != null)
    {
      lKurz = pLib.getLibKurzID();
    }
    ladeLibKurzID = lKurz;
    URL lKatalogUrl = pZipFile.toURI().toURL();
    
    if(lKatalogUrl==null)
    {
      String lMsg = pZipFile.getPath()+" ist nicht vorhanden";
      Bst.cTx.log(1, lMsg);
      throw new RenvotorException(lMsg);
    }
    URL[] lUrls = new URL[1];
    lUrls[0] = lKatalogUrl;
    
    URLClassLoader lLoader = new URLClassLoader(lUrls);
    // closing the previous loader also drops its cached zip, which a newer download may replace
    if (ladeLibLoader != null)
    {
      ladeLibLoader.close();
    }
    ladeLibLoader = lLoader;
    log(5,"Loader für: "+ "Katalog");
  }
  
  /**
   * Parses pName inside pZipDir through the current catalog loader. A nonzero result throws with
   * the collected hint texts appended, which also empties the hint buffer.
   */
  public void leseXML(String pZipDir, String pName) throws Exception
  {
    int lRet = 0;
 
    Bst.cTx.log(5, "Lade XML: " + pName);
    LadeXml lParser = new LadeXml();
    lRet = lParser.lesen(ladeLibKurzID, ladeLibName, ladeLibLoader,pZipDir,pName);
    if(lRet != 0) 
    {
      String fehler = "Fehler beim Lesen des XML-Katalogs - Abbruch!"+getHwTexte();
      throw new RenvotorException(fehler);
    }
  }
  
  /**
   * Index = werk type - 1. Only Daisy, Braille and films exist here; the get and set methods below throw
   * for others.
   */
  private int[] profLiNrArray = new int[3];
  public int getAktProfLiNr(int pTypWerkNr) throws Exception
  {
    switch (pTypWerkNr) 
    {
    case Bst.typWerkNrDaisy: return profLiNrArray[0];
    case Bst.typWerkNrBraille: return profLiNrArray[1];
    case Bst.typWerkNrFilm: return profLiNrArray[2];
    default: 
      throw new RenvotorException("Werktyp: "+pTypWerkNr);
    }
  }
  /**
   * Sets all three current profiles to 0, which leseProfilArchivStart treats as none chosen yet.
   */
  public void resetAktProfLiNr() throws Exception
  {
    for(int i=0; i<profLiNrArray.length;i++)
    {
      profLiNrArray[i] = 0;
    }
  }
  public void setAktProfLiNr(int pTypWerkNr, int pProfLiNr) throws Exception
  {
    switch (pTypWerkNr) 
    {
    case Bst.typWerkNrDaisy: profLiNrArray[0] = pProfLiNr;
    break;
    case Bst.typWerkNrBraille: profLiNrArray[1] = pProfLiNr;
    break;
    case Bst.typWerkNrFilm: profLiNrArray[2] = pProfLiNr;
      break;
    default: 
      throw new RenvotorException("Werktyp: "+pTypWerkNr);
    }
  }
  
  public int getSprache() 
  {
    return Bst.sprache;
  }

  /**
   * Rebuilds the resource bundle at once, so text fetched later through gS uses the new language;
   * titles already shown keep their old text.
   */
  public void setSprache(int pSprache) throws Exception
  {
    Bst.sprache = pSprache;
    setSprachBundle();
  }
/*
** Audio-Hilfen
*/
  private boolean audioHinweis=true;

  public boolean getAudioHinweis()
  {
    return audioHinweis;
  }
  
  public void setAudioHinweis(boolean pAudioHinweis)
  {
    audioHinweis = pAudioHinweis;
  }
  
  private boolean audioFrage=true;
  private boolean istDaisyPlayerVorhanden;
  
  public boolean getAudioFrage()
  {
    return audioFrage;
  }
  
  public void setAudioFrage(boolean pAudioFrage)
  {
    audioFrage = pAudioFrage;
  }
  
  /**
   * Beeps pAnzahl times, 300 ms apart, and blocks the calling thread meanwhile; 0 or a negative
   * count does nothing.
   */
  public void beep(int pAnzahl)
  {
    for(int i=0; i< pAnzahl; i++)
    {
      display.beep();
      try{Thread.sleep(300);} catch (Exception e){}
    }
  }
  
  /**
   * Opens the link in the system's default browser through AWT Desktop; a malformed link throws
   * URISyntaxException.
   */
  public void startIE(String pLink) throws Exception
  {
    Desktop desktop = Desktop.getDesktop();
    URI lUri = new URI(pLink);
    
    desktop.browse(lUri);
  }
  /**
   * Runs the file through cmd /c, on Windows only; other systems throw. After one second it tries
   * to read the exit code. IllegalThreadStateException there means the process is still running.
   * The process is returned in both cases.
   */
  public Process startProcess(String pDatei) throws Exception
  {
    Process lProcess = null;
    
    log(5,"CMD: "+pDatei);
    Runtime lRT = Runtime.getRuntime();
    if (Bst.osName.toLowerCase().startsWith("windows"))
    {
      log(5,"exec...");
      lProcess = lRT.exec("cmd /c "+pDatei);
      log(5,"exec o.k.");
      try
      {
        Thread.sleep(1000);
      }
      catch(Exception exSleep)
      {
        throw new RenvotorException("sleep");
      }
      log(5,"exec nach wait");
      try
      {
        int lExit = lProcess.exitValue();
        log(5,"lExit: "+lExit);
      }
      catch(IllegalThreadStateException iex1)
      {
        log(3,"exec: IllegalThreadStateException");
      }
      return lProcess;
    }
    else
    {
      throw new RenvotorException("Betriebssystem??? "+Bst.osName);
    }
  }

  /**
   * Opens the folder in the system's file manager through AWT Desktop.
   */
  public void startExplorer(File pDir) throws Exception
  {
    Desktop desktop = Desktop.getDesktop();
    desktop.open(pDir);
  }
  
  private boolean playAutomatisch = false;

  private String daisyPlayerPfad;
  private String daisyPlayerPrefs;
  
  /**
   * Reflects only the settings read in initDialog; setDaisyPlayerPfad and setDaisyPlayerPrefs do
   * not update it.
   */
  public boolean mitDaisyPlayer()
  {
    return istDaisyPlayerVorhanden;
  }
  
  public boolean getPlayAutomatisch()
  {
    return playAutomatisch;
  }
  
  public void setPlayAutomatisch(boolean pPlayAutomatisch)
  {
    playAutomatisch = pPlayAutomatisch;
  }
  
  public String getDaisyPlayerPfad()
  {
    return daisyPlayerPfad;
  }
  
  public void setDaisyPlayerPfad(String pPfad)
  {
    daisyPlayerPfad = pPfad;
  }
  
  public String getDaisyPlayerPrefs()
  {
    return daisyPlayerPrefs;
  }
  
  public void setDaisyPlayerPrefs(String pPrefs)
  {
    daisyPlayerPrefs = pPrefs;
  }
  
  /**
   * Writes a one-line callamis.bat in the current working directory that starts the player with
   * its prefs file and the given NCC file, then runs it through startProcess. It returns false,
   * starting nothing, when the path or prefs setting is missing or either file does not exist.
   * Every path is quoted so spaces survive cmd parsing.
   */
  public boolean startDaisyPlayer(File pNccFile) throws Exception
  {
    String lPlayerPfad = getDaisyPlayerPfad();
    if (lPlayerPfad == null)
    {
      log(3,"lPlayerPfad");
      return false;
    }
    
    File lPlayerFile = new File(lPlayerPfad);
    if(!lPlayerFile.exists())
    {
      log(3,"lPlayerFile");
      return false;
    }
    String lCmd = "\""+lPlayerFile.getPath()+"\"";

    String lNcc = "\""+pNccFile.getAbsolutePath()+"\"";
    
    String lPrefsName = getDaisyPlayerPrefs();
    if(lPrefsName == null)
    {
      log(3,"lPrefsName");
      return false;
    }
    String lPrefs = "-prefs ";
    File lPrefsFile = new File(lPrefsName);
    if(!lPrefsFile.exists())
    {
      log(3,lPrefsName+" AMIS-Renvotor-Prefs nicht vorhanden");
      return false;
    }
    String lPrefsPfad = "\""+lPrefsFile.getPath()+"\"";

    log(3,"startPlayer: "+lCmd+" "+lPrefs+lPrefsPfad+" "+lNcc);
    File lBatFile = new File("callamis.bat");
    OutputStreamWriter lOut = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(lBatFile)),"CP850");
    lOut.write(lCmd+" "+lPrefs+lPrefsPfad+" "+lNcc);
    lOut.flush();
    lOut.close();
    
    // The returned Process is not kept; true only means the batch file was started.
    startProcess(lBatFile.getPath());
    return true;
  }
  /**
   * Turns a title into a folder name. Each character in lUngueltig becomes an underscore, the
   * result is cut to 60 characters, trailing dots and spaces are removed, and accents are stripped
   * to ASCII. Example: Café: Teil 1. becomes Cafe_ Teil 1.
   */
  public String replaceFileName(String pOrdner) throws Exception 
  {
    String lOrdner=pOrdner;
    String lUngueltig = "\\/:*?\"<>|[]";
    for(int i=0; i<lUngueltig.length();i++)
    {
      char lCH = lUngueltig.charAt(i);
      // replace already changes every occurrence, so this inner loop replaces at most once per
      // character.
      while(true)
      {
        int lInd = lOrdner.indexOf(lCH);
        if(lInd == -1)
        {
          break;
        }
        lOrdner = lOrdner.replace(lCH, '_');
      }
    }
    if (lOrdner.length() > 60) {
      lOrdner = lOrdner.substring(0, 60);
    }
    // Trims and drops one trailing dot per pass until the name ends in neither. Example: a . .
    // ends as a.
    while (true) {
      lOrdner=lOrdner.trim();
      if(lOrdner.endsWith("."))
      {
        lOrdner = lOrdner.substring(0, lOrdner.length()-1); 
      }
      else
      {
        break;
      }
    }
    // Flattening runs after the 60-character cut, so the final name can be shorter than 60 when
    // characters are dropped.
    lOrdner = flattenToAscii(lOrdner);
    lOrdner=lOrdner.trim();
    return lOrdner;
  }
  
  /**
   * Decomposes with NFD, so accented letters become a base letter plus combining marks, then keeps
   * only characters up to 0x7F. Example: ü gives u, while ß has no decomposition and is dropped.
   */
  public static String flattenToAscii(String pString) throws Exception 
  {
      char[] lOut = new char[pString.length()];
      String lStr = Normalizer.normalize(pString, Normalizer.Form.NFD);
      int j = 0;
      for (int i = 0, n = lStr.length(); i < n; ++i) 
      {
          char c = lStr.charAt(i);
          if (c <= '\u007F') lOut[j++] = c;
      }
      return new String(lOut, 0, j);
  }

  private boolean sucheMitNormalize = true;
  public boolean getSucheMitNormalize()
  {
    return sucheMitNormalize;
  }
  public void setSucheMitNormalize(boolean pSucheMitNormalize)
  {
    sucheMitNormalize = pSucheMitNormalize;
  }
  /**
   * Compares strings, not numbers: pMindestVersion against the first three characters of
   * Bst.javaVersion. Example: minimum 1.7 with version 1.8.0 compares 1.7 with 1.8 and returns
   * true. A version string shorter than three characters throws.
   */
  public boolean testJavaVersion(String pMindestVersion) throws Exception
  {
    if(pMindestVersion.compareTo(Bst.javaVersion.substring(0,3)) > 0)
    {
      return false;
    }
    return true;
  }
  /**
   * Indexed by mask number; every entry, including the plain words, is passed to gS as a bundle
   * key.
   */
  private static String []maskenTitel = {
    "keine Maske",
    "yMenueTitel",
    "ySuchTitel",
    "yMediathekTitel",
    "yTrefferTitel",
    "yBestellListeTitel",
    "yPersDatenTitel",
    "yKonfigTitel",
    "yHinweisTitel",
    "RENVOTOR Info",
    "RENVOTOR"
  };
  /**
   * Current, requested and previous mask numbers; zeigeNaechstesBild moves aktMaskeNr into
   * priorMaskeNr and nextMaskeNr into aktMaskeNr.
   */
  private int aktMaskeNr = 0;
  private int nextMaskeNr = 0;
  /**
   * Argument for the next mask; it is kept after use, so a direct call to zeigeNaechstesBild
   * reuses the last one.
   */
  private Object nextParam;
  private int priorMaskeNr = 0;
  public int getPriorMaskenNr()
  {
    return priorMaskeNr;
  }
  public void zeigeNeuesBild(int pBildNr) throws Exception
  {
    zeigeNeuesBild(pBildNr, null);
  }
  /**
   * Closes the current shell and clears the leaving mask's slot before building the requested
   * mask, so returning to a mask later builds a new object.
   */
  public void zeigeNeuesBild(int pBildNr, Object pParam) throws Exception
  {
    nextMaskeNr = pBildNr;
    nextParam = pParam;
    if (aktMaskeNr != Bst.keineMaske) 
    {
      log(5, "dispose Nr: "+aktMaskeNr);
      if(frame[aktMaskeNr] != null)
      {
        shellToAltShell(false);
        frame[aktMaskeNr] = null;
      }
    }
    
    zeigeNaechstesBild();
   }
   
   /**
    * Builds and shows mask nextMaskeNr when its slot is empty; an object already in the slot is
    * left as it is. Numbers outside the five handled cases are logged and thrown.
    */
   public void zeigeNaechstesBild() throws Exception
   {
    priorMaskeNr = aktMaskeNr;
    aktMaskeNr = nextMaskeNr;
    // The title is built before the switch, so it names the library that is current at this
    // moment.
    String lTitel = createMaskenTitel();
    switch (aktMaskeNr) {
    case Bst.bMenuBildMaske: {
      if (frame[aktMaskeNr] == null) 
      {
        MenuBild lM = new MenuBild(lTitel);
        frame[aktMaskeNr] = lM;
        lM.createMaske();
        // A pending new version makes the new menu call endeShell right after it is built.
        if(getNeueVersionLaden())
        {
          lM.endeShell();
        }
      }
      break;
    }
    case Bst.suchMaske: {
      if (frame[aktMaskeNr] == null) 
      {
        SuchBild lM = new SuchBild(lTitel);
        frame[aktMaskeNr] = lM;
        lM.createMaske();
      }
      break;
    
    }
    case Bst.trefferMaske: {
      if (frame[aktMaskeNr] == null) 
      {
        // The hit mask expects a SuchContext parameter; the order and personal data masks expect
        // an Integer or null.
        TrefferBild lM = new TrefferBild(lTitel, (SuchContext)nextParam);
        frame[aktMaskeNr] = lM;
        lM.createMaske();
      }
      break;
    }
    case Bst.bestellungenMaske: {
      if (frame[aktMaskeNr] == null) 
      {
        BestellBild lM = null;
        if(nextParam == null)
        {
          lM = new BestellBild(lTitel);
        }
        else
        {
          lM = new BestellBild(lTitel, (Integer)nextParam);
        }
        frame[aktMaskeNr] = lM;
        lM.createMaske();
      }
      break;
    }
    case Bst.meineDatenMaske: {
      if (frame[aktMaskeNr] == null) 
      {
        MeineDatenBild lM = null;
        if(nextParam == null)
        {
          lM = new MeineDatenBild(lTitel);
        }
        else
        {
          lM = new MeineDatenBild(lTitel, (Integer)nextParam);
        }
        frame[aktMaskeNr] = lM;
        lM.createMaske();
      }
      break;
    }
    
    default:
      String fehler = "nextMaske unzul\u00e4ssig: "+aktMaskeNr;
      log(1, fehler);
      throw new RenvotorException(fehler);
    }
  }

  public void meldung(String pText) throws Exception
  {
    // Uses the bundle text yHinweisText as the window title.
    meldung(pText, gS("yHinweisText"));
  }
  
  /**
   * Blocks in a modal info box on aktShell until OK is pressed; aktShell must be set.
   */
  public void meldung(String pText, String pTitel) throws Exception
  {
    log(5, "Hinweis: "+pText);
    MessageBox lMB = new MessageBox(aktShell.getShell(), SWT.ICON_INFORMATION|SWT.OK);
    lMB.setMessage(pText);
    lMB.setText(pTitel);
    lMB.open();
  }
  /**
   * Returns SWT.YES or SWT.NO, whichever the user chose in the modal question box.
   */
  public int frage(String pFrText, String pFrTitel) throws Exception
  {
    log(5,"Frage: "+pFrText);
    MessageBox lMB = new MessageBox(aktShell.getShell(), SWT.ICON_QUESTION|SWT.YES|SWT.NO);
    lMB.setMessage(pFrText);
    lMB.setText(pFrTitel);
    return lMB.open();
  }
  
  /**
   * Errors while building the info window go to Bst.abbruch, not to the caller.
   */
  public void zeigeInfoBild(String pDateiname)
  {
    try {
    infoFrame = new RenvotorInfoBild("Info", pDateiname); 
    infoFrame.createInfoMaske();    
    } catch (Exception e) {
      Bst.abbruch("",e);
    } 
  }

  //erwartet die Wahl in Form eines int-Wertes
  public int [] zeigeAuswahl(String[] pListe) throws Exception 
  {
    return zeigeAuswahl(null, pListe);
  }

  // erlaubt Textzeilen als Info
  public int [] zeigeAuswahl(String pHinweis, String[] pListe) throws Exception
  {
    int [] lAuswahlArray = new int[1];
    lAuswahlArray[0] = -1;
    AuswahlDialog lAD = new AuswahlDialog(aktShell.getShell(), pHinweis, pListe);
    lAD.setText("Bitte ausw\u00e4hlen");
    Object[] lRet = lAD.open();
    if (lRet != null) {
      lAuswahlArray = new int[lRet.length];
      for (int i = 0; i < lRet.length; i++) {
        lAuswahlArray[i] = (Integer) lRet[i];
      }
      return lAuswahlArray;
    }
    return lAuswahlArray;
  }
  public void shellToAltShell() throws Exception
  {
    shellToAltShell(false);
  }
  public void shellToAltShell(boolean pClose) throws Exception
  {
    aktShell.closeShell(pClose);
  }
  
  /**
   * Opens a small shell with the message and hides aktShell. The caller then starts the work and
   * calls disposeWarteBild, which waits and shows aktShell again. Since all wait state lives in
   * single fields, only one wait screen can run at a time.
   */
  public void zeigeWarteBild(String pMsg) throws Exception
  {
    warteDone = false;
    warteShell = new Shell(display);
    warteShell.setText("Renvotor ...");
    
    Composite lWarteMaske = new Composite(warteShell, SWT.NONE);
    lWarteMaske.setLayout(new FormLayout());
    
    warteText = new Text(lWarteMaske, SWT.NONE);
    warteText.setLayoutData(new GridData(GridData.FILL_BOTH));
    warteText.setText(pMsg);
    if(getGrosseSchrift())
    {
      warteText.setFont(Bst.grosserFontLabel);
    }
    warteText.setBackground(warteShell.getBackground());
    BMaske.configureLayout(warteText, new FormAttachment(0,10),new FormAttachment(0,10),new FormAttachment(100,0),null );

    lWarteMaske.pack();
    // Fixed size of 550 by 150, or maximized when the main window setting says so.
    warteShell.setSize(550, 150);
    warteShell.setMaximized(Bst.cTx.getMaximiert());
    warteShell.open();
    aktShell.setVisible(false);
  }
  /**
   * Called from the worker thread; it only sets the flag, so the caller must also wake the
   * display.
   */
  public void warteDone()
  {
    warteDone = true;
  }
  /**
   * Runs the SWT event loop until the worker reports done or the user closes the wait shell, then
   * shows aktShell again. Closing the wait shell ends the wait even while the worker is still
   * running.
   */
  public void disposeWarteBild() throws Exception
  {
    while (!warteDone && !warteShell.isDisposed()) {
      if (!display.readAndDispatch())
      {
        display.sleep();
      }
    }
    aktShell.setVisible(true);
    warteShell.dispose();
    warteShell=null;
  }
  
/******************** Download BG *************************/  
  private boolean downloadBGAktiv = false;
  public void setDownloadBGAktiv(boolean pDownloadBGAktiv)
  {
    downloadBGAktiv = pDownloadBGAktiv;
  }
  public boolean istDownloadBGAktiv()
  {
    return downloadBGAktiv;
  }
  /**
   * Background download status; this class only stores these values, and zeigeDownloadEndeMeldung
   * shows the status text.
   */
  private boolean downloadBGBeendet = false;
  private RenvotorResultDownloadXML downloadResult;
  private String downloadStatusText;
  private String downloadStatusWerk;
  public void setDownloadBGBeendet(boolean pDownloadBGBeendet)
  {
    downloadBGBeendet = pDownloadBGBeendet;
  }
  public boolean istDownloadBGBeendet()
  {
    return downloadBGBeendet;
  }
  public void zeigeDownloadEndeMeldung() throws Exception
  {
    meldung(getDownloadStatusText());
  }
  public void setDownloadResult(RenvotorResultDownloadXML pResult)
  {
    downloadResult = pResult;
  }
  public RenvotorResultDownloadXML getDownloadResult()
  {
    return downloadResult;
  }
  public void setDownloadStatusText(String pText)
  {
    downloadStatusText = pText;
  }
  public String getDownloadStatusText()
  {
    return downloadStatusText;
  }
  public void setDownloadStatusWerk(String pWerk)
  {
    downloadStatusWerk = pWerk;
  }
  public String getDownloadStatusWerk()
  {
    return downloadStatusWerk;
  }
  
/******************** Verzeichnis-Name ermitteln *************************/
  public static File getDownloadDir(File pDaisyDir, String pOrdnername) throws Exception
  {
    File lDownloadDir = new File(pDaisyDir, pOrdnername);
    if(!lDownloadDir.exists())
    {
      String [] lFileArray = pDaisyDir.list();
      for(int i=0; i<lFileArray.length; i++)
      {
        String lFileName = lFileArray[i];
        if(lFileName.startsWith(pOrdnername+"_"))
        {
          lDownloadDir = new File(pDaisyDir, lFileName);
          break;
        }
      }
    }
    return lDownloadDir;
  }
  
  /**
   * Non-null only while playProbe is playing, which lets stopProbe tell whether a sample is
   * running.
   */
  private Player playMP3Probe = null;
  BufferedInputStream probeStream=null;
  /**
   * Plays an MP3 sample with JLayer and blocks until it ends or stopProbe closes the player from
   * another thread; an exception from play is only logged. Both the buffered stream and pStream
   * are closed afterwards.
   */
  public void playProbe(InputStream pStream) throws Exception
  {
    log(5,"start play");
    probeStream = new BufferedInputStream(pStream);
    playMP3Probe = new Player(probeStream);
    try
    {
      playMP3Probe.play();
    }
    catch(Exception iEX)
    {
      log(5,"play abgebrochen");
    }
    log(5,"ende play");
    if(probeStream != null)
    {
      probeStream.close();
    }
    pStream.close();
    playMP3Probe = null;
  }
  
  // Rückgabe true= abgebrochen, false = beendet, der Stream ist noch ofen und muss geschlossen werden
  public boolean stopProbe() throws Exception
  {
    boolean lRet = false;
    log(5,"stop probe");
    if(playMP3Probe != null)
    {
      // Drains the rest of the stream in 8 KB reads before closing it and the player.
      if(probeStream != null)
      {
        lRet = true;
        byte[] lBytes = new byte[8192];
        while(probeStream.read(lBytes) != -1);
        probeStream.close();
      }
      playMP3Probe.close();
      probeStream = null;
    }
    return lRet;
  }
  private boolean probeAktiv=false;
  public void setProbeAktiv(boolean pAktiv)
  {
    probeAktiv = pAktiv;
  }
  public boolean istProbeAktiv()
  {
    return probeAktiv;
  }
  
  private String createMaskenTitel() throws Exception
  {
    return createMaskenTitel(aktMaskeNr);
  }

  /**
   * Example: application name "Renvotor", mask title "Suche" and library short ID "AB" give "Renvotor
   * Suche - AB". With no current library the suffix is empty.
   */
  public String createMaskenTitel(int pMaskenNummer) throws Exception
  {
    String lTitel = null;
    String lKurz = null;
    
    if(aktLib == null)
    {
      lKurz = "";
    }
    else
    {
      lKurz = " - "+aktLib.getLibKurzID();
    }
    // pMaskenNummer must lie within maskenTitel, otherwise ArrayIndexOutOfBoundsException is
    // thrown.
    lTitel = Bst.appliName+" "+gS(maskenTitel[pMaskenNummer])+lKurz;
    return lTitel;
  }
  
  private int bestellDarstellung = Bst.darstellungTabelle;
  private int trefferSortTyp;
  private int bestSortTyp;
  private ResourceBundle rb;
  
  public int getBestellDarstellung()
  {
    return bestellDarstellung;
  }
  /**
   * Also stores the choice in Bst.prop as the order display setting.
   */
  public void setBestellDarstellung(int pDarstellung)
  {
    bestellDarstellung = pDarstellung;
    Bst.prop.setBestellAnzeige(pDarstellung);
  }

  public void setTrefferSortTyp(int pSortTyp)
  {
    trefferSortTyp = pSortTyp;
  }
  public int getTrefferSortTyp()
  {
    return trefferSortTyp;
  }
  public void setBestSortTyp(int pSortTyp)
  {
    bestSortTyp = pSortTyp;
  }
  public int getBestSortTyp()
  {
    return bestSortTyp;
  }

  /**
   * Needs a current library; with aktLib null this throws NullPointerException.
   */
  public boolean sendMailSupport()
  {
    return aktLib.mitMailSupport();
  }
  /**
   * Creates the shared crypt instance on first use by encrypt or decrypt.
   */
  private void initCrypt() throws Exception
  {
    Bst.crypt = RenvotorCrypt.getInstance();
    Bst.crypt.init();
  }
  public String encrypt(String pStr) throws Exception
  {
    if(Bst.crypt == null)
    {
      initCrypt();
    }
    return Bst.crypt.encrypt(pStr);
  }
  public String decrypt(String pStr) throws Exception
  {
    if(Bst.crypt == null)
    {
      initCrypt();
    }
    return Bst.crypt.decrypt(pStr);
  }
  /**
   * Loads properties/blibustrings for the locale at index Bst.sprache in Bst.sprachSupport; a
   * missing bundle throws MissingResourceException.
   */
  public void setSprachBundle() throws Exception
  {
    rb = ResourceBundle.getBundle("properties/blibustrings",Bst.sprachSupport[Bst.sprache]);
  }
  /**
   * Returns the bundle text for a key. A missing key or a null bundle shows a message naming the
   * key and returns two question marks. If that message itself throws, the Throwable goes to
   * Bst.abbruch and null is returned.
   */
  public String gS(String suchString) {
    String lText = null;
    try {      
      try {
        lText = rb.getString(suchString);
      } catch (Exception e) {
        lText = null;
      }
      if(lText != null)
      {
        return lText;
      }
      else
      {
        meldung("blibustring nicht gefunden: "+suchString);
        return "??";
      }
    } catch (Throwable t2) {
      Bst.abbruch("",t2);
    }
    return lText;
  }
  /**
   * Removes the first ampersand, the mnemonic marker that gSAlt reads, so the text reads plainly.
   * Example: &Suchen gives Suchen.
   */
  public String gSText(String suchString)
  {
    StringBuffer lSb = new StringBuffer(gS(suchString));
    try {
      int i=lSb.indexOf("&");
      if(i != -1)
      {
        lSb.deleteCharAt(i);
      }
    } catch (Throwable t2) {
      Bst.abbruch("",t2);
    }
    return lSb.toString();
  }
  /**
   * Returns the lower-case character after the first ampersand as an int, or 0 when there is none
   * or it is the last character. Example: Be&stellen gives s.
   */
  public int gSAlt(String suchString) {
    String t = null;
    int i=0;
    
    int alt=0;

    try {
      t = gS(suchString);
      i=t.indexOf("&");
      if(i!=-1 && i+1<t.length()) {
        alt=t.toLowerCase().charAt(i+1);
      }
    } catch (Throwable t2) {
      Bst.abbruch("",t2);
    }
    return alt;
  }
  public String getDatumStr()
  {
    return Bst.df_ttmmjjjj.format(new java.util.Date()); 
  }
  /**
   * Counts non-empty lines: each newline-ended segment with at least one character counts, empty
   * lines do not, and a trailing part without a newline counts once. Example: a, two newlines, b
   * gives 2. At most 9999 newlines are examined.
   */
  public static int getAnzZeilen(String pText) 
  {
    int lAnz=0, lStart=0, lLen;
    for(int i=0; i<9999;i++) 
    {
      lLen=pText.substring(lStart).indexOf('\n');
      if(lLen==-1) 
      {
        break;
      } 
      else 
      {
        if(lLen>0) 
        {
          lAnz++;
        }
        lLen++;
        lStart+=lLen;
      }
    }
    if(pText.substring(lStart).length()>0) 
    {
      lAnz++;
    }
    return lAnz;
  }
  
  /**
   * Reports total, free and maximum heap in KB, rounded up. Example: 1025 bytes gives 2.
   */
  public String speicherbelegung() throws Exception
  {
    Runtime lRT = Runtime.getRuntime();
    int kb = 1024;
    long lTotalMem = (lRT.totalMemory() + kb - 1)/kb;
    long lFreeMem = (lRT.freeMemory() + kb -1)/kb;
    long lMaxMem = (lRT.maxMemory() + kb -1)/kb;
    String lTotalMemStr = lTotalMem+" Total Mem";
    String lFreeMemStr = lFreeMem+" Free Mem";
    String lMaxMemStr = lMaxMem+" Max Mem";
    log(3,lTotalMemStr);
    log(3,lFreeMemStr);
    log(3,lMaxMemStr);
    return lTotalMemStr+"\n"+lFreeMemStr+"\n"+lMaxMemStr;
  }

  /**
   * Any Throwable from Bst.log goes to Bst.abbruch, so callers need no handling around logging.
   */
  public void log(int pEbene, String pText) 
  {
    try {
      Bst.log(pEbene, pText);
    } catch (Throwable t) {
      Bst.abbruch("", t);
    }
  }
  
}
