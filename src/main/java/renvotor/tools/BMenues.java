/*
 * Builds the program's menu model as a tree of BMenues nodes, plus a static HashMap that finds
 * each node by its int menu number. createMenuMap must run before getMenu. It creates a root node
 * and six group nodes (Datei, Werk, Sortiere, Einstellungen, Hilfe, Intern), then calls the
 * private createMenu methods, which add one leaf per action, store it in menuMap under its
 * constant and append it to its group. Each node carries a label, the name of the function to run,
 * an optional shortcut, an Alt key taken from the '&' in the label, an optional colour and icon,
 * and check-button and focus flags. The allowed and toolbar state each keep a new and an old
 * value, so hasChanged can report whether a node's settings now differ from the ones it was built
 * with.
 */
package renvotor.tools;

import renvotor.Bst;

import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Klasse 'Menue': verwaltet die im Programm moeglichen Menueeintraege
 * <P>enthaelt read-only Felder mit den Bezeichnungen und Namen der Menuepunkte
 * <P>
 * Erbt von DefaultMutableTreeNode, so dass MenueBaum entsteht, wobei der root
 * der Knoten ist, der alle anderen als Untermenueeintraege enthaelt <br>
 */

public class BMenues extends DefaultMutableTreeNode {

    /**
     * Shared by every BMenues. Each createMenuMap call replaces it with a new map, so nodes from
     * an earlier build can no longer be found through getMenu. Keys are boxed menu numbers, so a
     * second put under the same number would replace the first node.
     */
    private static HashMap menuMap; // key Menue-Nr, value: Menue-Objekt

    /**
     * Set in createMenuMap. Its children are the six group nodes in the order Datei, Werk,
     * Sortiere, Einstellungen, Hilfe, Intern, and its own menuNr is -1, so it is never stored in
     * menuMap.
     */
    private static BMenues menuRoot; // root des baums

    // ==================
    // definiert Menuenummern
    // ==================

    public static final int mToolbarTrenner = -1;
    /**
     * The createMenu methods build each entry under its constant, and getMenu looks entries up by
     * these numbers.
     */
    public static final int mDatei = 1000;
    /**
     * Numbers are grouped by thousands, but an entry's parent is decided by which createMenu
     * method adds it, not by its range. For example, mAktuelles (1080) is added under Hilfe, not
     * Datei.
     */
    public static final int mEnde = 1001;
    public static final int mAbbrechen = 1002;
    public static final int mZurueck = 1003;
    public static final int mSchliessen = 1004;
    public static final int mSpeichern = 1005;
    public static final int mAktualisieren = 1020;
    public static final int mZeigeWerkeLetzterNachtrag = 1070;
    public static final int mAktuelles = 1080;
    public static final int mDownloadInfo = 1081;

    public static final int mWerk = 2000;
    public static final int mSchnellSuche = 2020;
    public static final int mSchnellFindenAlles = 2021;
    public static final int mSchnellFindenTitel = 2022;
    public static final int mSchnellFindenName = 2023;
    public static final int mErweiterteSuche = 2024;
    public static final int mErweiterteSucheZuletzt = 2026;

    public static final int mZeigeTreffer = 2027;

    public static final int mAuswahlWerkBestellen = 2040;
    public static final int mAlleWerkeBestellen = 2041;
    public static final int mAlleFamWerkeBestellen = 2042;

    public static final int mBestellungenZeigen = 2050;
    public static final int mBestellListeLoeschen = 2053;
    public static final int mOfflineBestellungLoeschen = 2054;
    public static final int mBestellungNormPrio = 2055;
    public static final int mBestellungHohePrio = 2056;

    public static final int mBestellungLoeschen = 2058;

    public static final int mBestellungInDatei = 2061;
    public static final int mBestellungMailen = 2062;

    public static final int mBestellungErstellen = 2065;
    public static final int mBestellungSpeichern = 2066;

    public static final int mBestellungFuerDaisyOnline = 2071;

    public static final int mDownload = 2073;
    public static final int mDaisyOnlineZurueck = 2074;
    public static final int mDaisyOnlineExplorer = 2075;

    public static final int mHoerprobe = 2077;
    public static final int mHoerprobeStop = 2078;

    public static final int mFirstSeite = 2081;
    public static final int mLastSeite = 2084;
    public static final int mPriorSeite = 2086;
    public static final int mNextSeite = 2087;

    /**
     * mDaisyPlayBuch lies in this range, but createMenuWerk adds it under Werk, not Einstellungen.
     */
    public static final int mEinstellungen = 3000;
    public static final int mFensterMaximiert = 3010;
    public static final int mUpdateBeiStart = 3012;
    public static final int mZeigeEndeMeldung = 3013;
    public static final int mZeigeAlleMeldungen = 3014;
    public static final int mLoginDatenLoeschen = 3015;
    public static final int mOnlineSuche = 3016;
    public static final int mSetDaisyPlayer = 3021;
    public static final int mPlayAutomatisch = 3022;
    public static final int mDaisyPlayBuch = 3023;
    public static final int mGrosseSchrift = 3031;
    public static final int mFarbenVerwendet = 3032;

    /**
     * No group node uses a 4000 number; every entry from here down to mZeigeArchiv is added as a
     * child of Einstellungen.
     */
    public static final int mLogin = 4001;
    public static final int mLoginMail = 4002;
    public static final int mLogout = 4003;
    public static final int mRegistrieren = 4004;
    public static final int mNutzungsordnung = 4005;
    public static final int mMeineDaten = 4006;
    public static final int mChangePassword = 4007;
    public static final int mResetPassword = 4008;

    public static final int mZurMediathek = 4009;

    public static final int mWechselnZuDaisy = 4011;
    public static final int mWechselnZuBraille = 4012;
    public static final int mWechselnZuFilm = 4013;

    public static final int mKatalogLaden = 4021;
    public static final int mKatalogVomNetzLaden = 4022;
    public static final int mKatalogEntladen = 4024;
    public static final int mNeueWerkeLaden = 4025;

    public static final int mZeigeProfil = 4040;
    public static final int mZeigeArchiv = 4041;

    /**
     * The Sortiere group. Every entry below it is built with the six-argument constructor, so none
     * starts in the toolbar or has a shortcut.
     */
    public static final int mSort = 5000;
    public static final int mSortNameTitel = 5001;
    public static final int mSortTitel = 5002;
    public static final int mSortSystematik = 5003;
    public static final int mSortKatalogNr = 5004;
    public static final int mSortSprecher = 5005;
    public static final int mSortDauer = 5006;

    public static final int mSortSchrift = 5010;
    public static final int mSortDruckort = 5011;
    public static final int mSortAnzBand = 5012;
    public static final int mBestSortNameTitel = 5021;

    /**
     * The Intern group holds the Ok, Ja and Nein entries, all built with toolbar value 0. mHilfe
     * and the entries after it go under Hilfe.
     */
    public static final int mIntern = 9900;
    public static final int mOkEnter = 9901;
    public static final int mJa = 9902;
    public static final int mNeinEnter = 9903;
    public static final int mHilfe = 9910;
    public static final int mZeigeHilfe = 9911;
    public static final int mUeberRenvoTor = 9912;
    public static final int mNeuesInRenvoTor = 9915;

    /**
     * statische Methode zum Erstellen des Menuebaums
     */

    public static void createMenuMap() throws Exception {

        // Starting from a new map means a repeated call rebuilds every node. A node fetched
        // earlier keeps its own state but is no longer in the map.
        menuMap = new HashMap();

        /////////////////// Datei ///////////////////////
        int lGruppeNr = 1;
        // Value 1 is passed as both toolbarNeu and toolbarAlt for the group nodes built with the
        // seven-argument constructor, so those groups start with inToolbar true.
        int lToolbar = 1;

        // The root uses the two-argument constructor, the only one that passes a name to
        // DefaultMutableTreeNode, so it is the one node whose user object is set. The other
        // constructors leave the superclass user object unset.
        menuRoot = new BMenues("Gruppe", lGruppeNr);

        int lMNr = mDatei;
        // Datei is built with the six-argument constructor, so unlike the other groups its toolbar
        // value stays 0. Its empty function name keeps isMenu false, marking it as a group header,
        // and "&Datei" gives it the Alt key for 'd'.
        BMenues lMDatei = new BMenues(lGruppeNr, lMNr, "&Datei", "", 0, null);
        // Each group is put in the map and attached to the root before its createMenu method runs,
        // so the group node already exists when its children are added to it.
        menuMap.put(new Integer(lMNr), lMDatei);
        menuRoot.add(lMDatei);

        createMenuDatei(lMDatei);

        /////////////////// Werk ///////////////////////
        lMNr = mWerk;
        // Group nodes pass an empty function name and an empty key name, so isMenu is false and
        // taste stays 0. The label "&Werk" yields the Alt key for 'w'.
        BMenues lMWerk = new BMenues(lGruppeNr, lMNr, "&Werk", lToolbar, "", "", null);
        menuMap.put(new Integer(lMNr), lMWerk);
        menuRoot.add(lMWerk);

        createMenuWerk(lMWerk);

        /////////////////// lMSort ///////////////////////
        lMNr = mSort;
        // "Sortiere" has no '&', so this group's altKey stays 0.
        BMenues lMSort = new BMenues(lGruppeNr, lMNr, "Sortiere", lToolbar, "", "", null);
        menuMap.put(new Integer(lMNr), lMSort);
        menuRoot.add(lMSort);

        createMenuSort(lMSort);

        /////////////////// lMEinstellungen ///////////////////////
        lMNr = mEinstellungen;
        BMenues lMEinstellungen = new BMenues(lGruppeNr, lMNr, "&Einstellungen", lToolbar, "", "", null);
        menuMap.put(new Integer(lMNr), lMEinstellungen);
        menuRoot.add(lMEinstellungen);

        createMenuEinstellungen(lMEinstellungen);

        /////////////////// lMHilfe ///////////////////////
        lMNr = mHilfe;
        // Neither "Hilfe" nor "Intern" contains an '&', so both groups keep altKey 0, like
        // Sortiere.
        BMenues lMHilfe = new BMenues(lGruppeNr, lMNr, "Hilfe", lToolbar, "", "", null);
        menuMap.put(new Integer(lMNr), lMHilfe);
        menuRoot.add(lMHilfe);

        createMenuHilfe(lMHilfe);

        /////////////////// lMIntern ///////////////////////
        lMNr = mIntern;
        BMenues lMIntern = new BMenues(lGruppeNr, lMNr, "Intern", lToolbar, "", "", null);
        menuMap.put(new Integer(lMNr), lMIntern);
        menuRoot.add(lMIntern);

        // Intern is attached last, so it is the final child of the root and its entries come last
        // in the tree.
        createMenuIntern(lMIntern);
    }

    // -------------------------------------------------------------------------------------------------------
    // createMenueDatei
    // -------------------------------------------------------------------------------------------------------
    private static void createMenuDatei(BMenues pMDatei) throws Exception {

        // Here lToolbar only reaches the three entries built with the seven-argument constructor.
        // The others get toolbar 0 because the six-argument constructor never sets it.
        int lGruppeNr = 1;
        int lToolbar = 1;

        // Ende, Abbrechen and Zurueck all pass the key name "ESCAPE", so all three end up with
        // taste SWT.ESC and the same getTaste value.
        int lMNr = mEnde;
        // Ende, Abbrechen and Zurueck use the seven-argument constructor, which takes a key name.
        // Schliessen and the entries below use the six-argument one, which takes a key code.
        BMenues lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aEnde"), lToolbar, "endeFkt", "ESCAPE", null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        lMNr = mAbbrechen;
        // Unlike its neighbours, Abbrechen's label is a fixed string rather than a text looked up
        // through Bst.cTx.gS. Abbrechen and Aktualisieren are the Datei entries that carry a
        // colour.
        lM = new BMenues(lGruppeNr, lMNr, "Abbrechen", lToolbar, "abbrechenFkt", "ESCAPE", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        lMNr = mZurueck;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZurueck"), lToolbar, "zurueckFkt", "ESCAPE", null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        lMNr = mSchliessen;
        // A key code of 0 means no shortcut, so getTaste returns 0 for this entry and for the
        // other Datei entries built this way, except Aktualisieren.
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSchliessen"), "schliessenFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        lMNr = mSpeichern;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSpeichern"), "speichernFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        // SWT.F5 is passed directly as a code. The key-name table in the seven-argument
        // constructor has no "F5" name, so that constructor would leave taste at 0 for it.
        lMNr = mAktualisieren;
        lM = new BMenues(
                lGruppeNr,
                lMNr,
                Bst.cTx.gS("aAktualisieren"),
                "aktualisierenFkt",
                SWT.F5,
                Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        lMNr = mZeigeWerkeLetzterNachtrag;
        lM = new BMenues(
                lGruppeNr,
                lMNr,
                Bst.cTx.gS("aZeigeWerkeLetzterNachtrag"),
                "zeigeWerkeLetzterNachtragFkt",
                0,
                null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);

        // DownloadInfo is the last child of Datei. mAktuelles shares this thousand range, but
        // createMenuHilfe builds it.
        lMNr = mDownloadInfo;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aDownloadInfo"), "downloadInfoFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMDatei.add(lM);
    }

    private static void createMenuEinstellungen(BMenues pMEinstellungen) throws Exception {

        // Entries built with the seven-argument constructor start with toolbar value 1; those
        // built with the six-argument constructor start at 0.
        int lGruppeNr = 1;
        int lToolbar = 1;

        int lMNr = mFensterMaximiert;
        BMenues lM;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aFensterMaximiert"), lToolbar, "maximiertFkt", "", null);
        // Check-button status is set after construction because neither constructor takes it. The
        // flag is only stored here and read back through isCheckButton.
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mUpdateBeiStart;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aUpdateBeiStart"), lToolbar, "updateBeiStartFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mZeigeEndeMeldung;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZeigeEndeMeldung"), lToolbar, "zeigeEndeMeldungFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mZeigeAlleMeldungen;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZeigeAlleMeldungen"), lToolbar, "zeigeAlleMeldungenFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mLoginDatenLoeschen;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aLoginDatenLoeschen"), lToolbar, "loginDatenLoeschenFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mOnlineSuche;
        // mOnlineSuche is a check button too, but it uses the six-argument constructor, so unlike
        // the check buttons before it it starts outside the toolbar.
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aOnlineSuche"), "onlineSucheFkt", 0, null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        // Setting the player is a plain action. It is not marked as a check button and, with key
        // code 0, has no shortcut.
        lMNr = mSetDaisyPlayer;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSetDaisyPlayer"), "setDaisyPlayerFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mPlayAutomatisch;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aPlayAutomatisch"), lToolbar, "playAutomatischFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mGrosseSchrift;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aGrosseSchrift"), lToolbar, "grosseSchriftFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mFarbenVerwendet;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aFarbenVerwendet"), lToolbar, "farbenVerwendetFkt", "", null);
        lM.setIsCheckButton(true);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        // The three switch entries and the login entries that follow are coloured with Bst.cSBlau
        // and are not check buttons.
        lMNr = mWechselnZuDaisy;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aWechselnZuDaisy"), lToolbar, "wechselnZuDaisyFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mWechselnZuBraille;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aWechselnZuBraille"), lToolbar, "wechselnZuBrailleFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mWechselnZuFilm;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aWechselnZuFilm"), lToolbar, "wechselnZuFilmFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mLogin;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aLogin"), lToolbar, "loginFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mLoginMail;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aLoginMail"), lToolbar, "loginMailFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mLogout;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aLogout"), lToolbar, "logoutFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mMeineDaten;
        // The label key aPersoenlicheDaten differs from the constant name. getMenu(mMeineDaten)
        // still finds this node because lookup goes by number, not by label.
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aPersoenlicheDaten"), "meineDatenFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mRegistrieren;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aRegistrieren"), "registrierenFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mNutzungsordnung;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZeigeNutzung"), "zeigeNutzungsordnungFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mChangePassword;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aChangePW"), lToolbar, "changePWFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mResetPassword;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aResetPW"), lToolbar, "resetPWFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mZurMediathek;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aWechselnZurMediathek"), "zurMediathekFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mZeigeProfil;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZeigeProfil"), "zeigeProfilFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mZeigeArchiv;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aZeigeArchiv"), "zeigeArchivFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mKatalogLaden;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aKatalogLaden"), "katalogLadenFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mKatalogVomNetzLaden;
        // This label is a fixed string, not looked up through Bst.cTx.gS, so it stays the same
        // whatever Bst.cTx.gS returns for the other entries.
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        "Katalog vom Netz Laden",
                        "katalogVomNetzLadenFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mKatalogEntladen;
        // KatalogEntladen and NeueWerkeLaden close the group without a colour, so getFarbe returns
        // null for them.
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aKatalogEntladen"), "katalogEntladenFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

        lMNr = mNeueWerkeLaden;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aNeueWerkeLaden"), "neueWerkeLadenFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMEinstellungen.add(lM);

    }

    private static void createMenuWerk(BMenues pMWerk) throws Exception {

        // Every Werk entry gets a colour except the four paging entries at the end. Those carry
        // icons and shortcuts instead.
        int lGruppeNr = 1;
        int lToolbar = 1;

        int lMNr = mSchnellSuche;
        // The search entries use the seven-argument constructor with an empty key name, so they
        // start in the toolbar but have no shortcut.
        BMenues lM = new BMenues( lGruppeNr, lMNr, Bst.cTx.gS("aSchnellSuche"), lToolbar, "schnellSucheFkt", "", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mSchnellFindenAlles;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aSchnellSuchenAlles"),
                        lToolbar,
                        "schnellFindenAllesFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mSchnellFindenTitel;
        lM = new BMenues(
                lGruppeNr,
                lMNr,
                Bst.cTx.gS("aSchnellSuchenTitel"),
                lToolbar,
                "schnellFindenTitelFkt",
                "",
                Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mSchnellFindenName;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,Bst.cTx.gS("aSchnellSuchenName"),
                        lToolbar,
                        "schnellFindenNameFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mErweiterteSuche;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,Bst.cTx.gS("aErweiterteSuche"),
                        lToolbar,
                        "erweiterteSucheFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mErweiterteSucheZuletzt;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aErweiterteSucheZuletzt"),
                        lToolbar,
                        "erweiterteSucheZuletztFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mZeigeTreffer;
        lM = new BMenues(
                lGruppeNr,
                lMNr,
                Bst.cTx.gS("aZeigeTreffer"),
                lToolbar,
                "zeigeTrefferFkt",
                "",
                Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mAuswahlWerkBestellen;
        // Ordering the selected work uses the six-argument constructor, so unlike the ordering
        // entries around it it does not start in the toolbar.
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr, Bst.cTx.gS("aWerkBestellen"),
                        "werkBestellenFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mAlleWerkeBestellen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aWerkeBestellen"),
                        lToolbar,
                        "alleWerkeBestellenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);
        
        lMNr = mAlleFamWerkeBestellen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aFamTitelBestellen"),
                        lToolbar,
                        "alleFamTitelBestellenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungenZeigen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestListe"),
                        lToolbar,
                        "bestellungenZeigenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellListeLoeschen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestListeLoeschen"),
                        lToolbar,
                        "deleteBestListeFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mOfflineBestellungLoeschen;
        // The deletion and priority entries below use key code 0 and keep toolbar 0, so they have
        // no shortcut and start outside the toolbar.
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aOfflineBestellungLoeschen"),
                        "deleteOfflineBestellungFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungNormPrio;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestellungNormPrio"),
                        "bestellungNormPrioFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungHohePrio;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestellungHohePrio"),
                        "bestellungHohePrioFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungLoeschen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestellungLoeschen"),
                        "deleteBestellungFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungErstellen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestellungErstellen"),
                        lToolbar,
                        "bestellungErstellenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungSpeichern;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestellungSpeichern"),
                        lToolbar,
                        "bestellungErstellenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungInDatei;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDateiErstellen"),
                        lToolbar,
                        "bestellungInDateiFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungMailen;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aMailSenden"),
                        lToolbar,
                        "bestellungMailenFkt",
                        "",
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mBestellungFuerDaisyOnline;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aWerkFuerDaisyOnlineBestellen"),
                        "werkFuerDaisyOnlineBestellenFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mDownload;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aDownload"), "downloadFkt", 0, Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        // DaisyOnlineZurueck is the one Werk entry coloured with Bst.cSRot instead of Bst.cSBlau.
        lMNr = mDaisyOnlineZurueck;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDaisyOnlineZurueck"),
                        "daisyOnlineZurueckFkt",
                        0,
                        Bst.cSRot);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mDaisyOnlineExplorer;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDaisyOnlineExplorer"),
                        "daisyOnlineExplorerFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        // mDaisyPlayBuch belongs to the 3xxx number range, but it is added here under Werk, so its
        // parent is Werk.
        lMNr = mDaisyPlayBuch;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDaisyPlayBuch"),
                        "daisyPlayBuchFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mHoerprobe;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDaisyHoerprobe"),
                        "daisyHoerprobeFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        lMNr = mHoerprobeStop;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aDaisyHoerprobeStop"),
                        "daisyHoerprobeStopFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

        // The four paging entries rely on the key-name parsing in the seven-argument constructor.
        // "ctrl HOME" gives taste SWT.CTRL | SWT.HOME, while "PAGE_UP" gives SWT.PAGE_UP with no
        // modifier.
        lMNr = mFirstSeite;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("yZumAnfang"),
                        lToolbar,
                        "firstSeiteFkt",
                        "ctrl HOME",
                        null);
        // setIcon stores the same size as both width and height, so the icon is square. It is set
        // after construction because no constructor takes an icon.
        lM.setIcon(Bst.iconHomeStr, Bst.iconGroesse26);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);
        lMNr = mLastSeite;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("yZumEnde"),
                        lToolbar,
                        "lastSeiteFkt",
                        "ctrl END",
                        null);
        lM.setIcon(Bst.iconEndStr, Bst.iconGroesse26);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);
        lMNr = mPriorSeite;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("yPriorSeite"),
                        lToolbar,
                        "priorSeiteFkt",
                        "PAGE_UP",
                        null);
        lM.setIcon(Bst.iconPriorStr, Bst.iconGroesse26);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);
        lMNr = mNextSeite;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("yNextSeite"),
                        lToolbar,
                        "nextSeiteFkt",
                        "PAGE_DOWN",
                        null);
        lM.setIcon(Bst.iconNextStr, Bst.iconGroesse26);
        menuMap.put(new Integer(lMNr), lM);
        pMWerk.add(lM);

    }

    private static void createMenuSort(BMenues pMSort) throws Exception {

        // No toolbar variable is needed. Every Sort entry uses the six-argument constructor with
        // key code 0, so none starts in the toolbar or has a shortcut.
        int lGruppeNr = 1;

        int lMNr = mSortNameTitel;
        BMenues lM;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortNameTitel"), "sortNameTitelFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortTitel;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortTitel"), "sortTitelFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortSystematik;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortSystematik"), "sortSystematikFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortKatalogNr;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortKatalogNr"), "sortKatalogNrFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortSprecher;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortSprecher"), "sortSprecherFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortDauer;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortDauer"), "sortDauerFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortSchrift;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortSchrift"), "sortSchriftFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortDruckort;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortDruckort"), "sortDruckortFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mSortAnzBand;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aSortAnzBand"), "sortAnzBandFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

        lMNr = mBestSortNameTitel;
        // mBestSortNameTitel is the only sort entry with a colour; all the others pass null.
        lM = new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aBestSortNameTitel"),
                        "bestSortNameTitelFkt",
                        0,
                        Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMSort.add(lM);

    }

    private static void createMenuHilfe(BMenues pMHilfe) throws Exception {
        int lGruppeNr = 1;
        int lToolbar = 1;

        // The key name "F1" maps to SWT.F1, and the entry gets an icon of size Bst.iconGroesse26.
        int lMNr = mZeigeHilfe;
        BMenues lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aHilfe"),
                        lToolbar,
                        "zeigeHilfe",
                        "F1",
                        null);
        lM.setIcon(Bst.iconHilfeStr, Bst.iconGroesse26);
        menuMap.put(new Integer(lMNr), lM);
        pMHilfe.add(lM);

        lMNr = mAktuelles;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aAktuelles"), "aktuellesFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMHilfe.add(lM);

        lMNr = mUeberRenvoTor;
        // mUeberRenvoTor is also given "F1", so it and mZeigeHilfe return the same getTaste value.
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("aUeberRenvoTor"),
                        lToolbar,
                        "aboutFkt",
                        "F1",
                        null);
        // In this class keinFocus is set only for this entry; every other node keeps the default
        // false.
        lM.setKeinFocus(true);
        menuMap.put(new Integer(lMNr), lM);
        pMHilfe.add(lM);

        lMNr = mNeuesInRenvoTor;
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aNeuesInRenvoTor"), "neuesFkt", 0, null);
        menuMap.put(new Integer(lMNr), lM);
        pMHilfe.add(lM);
    }

    private static void createMenuIntern(BMenues pMIntern) throws Exception {
        int lGruppeNr = 1;
        // Toolbar value 0 keeps all three confirmation entries out of the toolbar; setInToolbar
        // can still change that for each node.
        int lToolbar = 0;

        int lMNr = mOkEnter;
        // Ok and Nein both map "ENTER" to SWT.CR, so they share the same taste value. The Ok label
        // is a fixed string, not a looked-up text.
        BMenues lM = new BMenues(lGruppeNr, lMNr, "Ok", lToolbar, "okFkt", "ENTER", Bst.cSBlau);
        menuMap.put(new Integer(lMNr), lM);
        pMIntern.add(lM);

        lMNr = mJa;
        // Ja gets an empty key name, so its taste stays 0 and it has no shortcut.
        lM = new BMenues(lGruppeNr, lMNr, Bst.cTx.gS("aJa"), lToolbar, "jaFkt", "", null);
        menuMap.put(new Integer(lMNr), lM);
        pMIntern.add(lM);

        lMNr = mNeinEnter;
        lM =
                new BMenues(
                        lGruppeNr,
                        lMNr,
                        Bst.cTx.gS("yNein"),
                        lToolbar,
                        "neinFkt",
                        "ENTER",
                        null);
        menuMap.put(new Integer(lMNr), lM);
        pMIntern.add(lM);
    }

    // ===================================
    // getMenue fuer logische Menuenummer
    // ===================================

    public static BMenues getMenu(int pMenuNr) {
        // The number is looked up as a boxed Integer. The result is null for a number that was
        // never registered, such as mToolbarTrenner. The call throws NullPointerException if
        // createMenuMap has not run yet, because menuMap is still null.
        return (BMenues) menuMap.get(new Integer(pMenuNr));
    }

    // ==========
    // Felder
    // ==========

    private boolean isMenu = false; // kennzeichnet, ob echter Menueeintrag !

    /**
     * Set to -1 only by the root constructor; every other node takes the number passed to its
     * constructor.
     */
    private int menuNr; // logische Menuenummer, -1 beim Wurzelknoten

    /**
     * Every node built in this class gets group 1.
     */
    private int gruppeNr; // logische Gruppenummer, menuGruppen

    private String name; // Name des Menues

    /**
     * For every node except the root, setNameAltKey fills this with the same text as name, '&'
     * included, so getMenuText and getName return equal strings. The root never calls
     * setNameAltKey, so its menuText stays null.
     */
    private String menuText; // langer Menuetext

    /**
     * Independent of the allowed state: setEnabled changes only this flag, and toggle or
     * setAllowed never touch it.
     */
    private boolean enabled; // ist das Menue gerade grau, dann FALSE

    private String fktName; // Name der Funktion, die ausgefuehrt werden soll (ohne Klammern)

    private String kurzname; // zu normalem Menuenamen alternativer Name

    private int menuTyp;

    private String iconName;

    private int iconBreit;

    private int iconHoch;

    /**
     * No code in this class sets it, so it stays false unless a caller uses setIconOnly.
     */
    private boolean iconOnly;

    /**
     * The shortcut as an SWT key code, possibly combined with SWT.CTRL. It is 0 when there is no
     * shortcut.
     */
    private int taste;

    private int altKey; // aus dem &-Zeichen im Namen ermittelt, sonst 0

    /**
     * Stays null when the constructor gets no colour, so callers of getFarbe must allow for null.
     */
    private Color farbe; // rot oder blau

    // ausschalten der (Un-)freischaltung

    private boolean modified; // true - modifiziert

    /**
     * hasChanged compares each Neu value with its Alt partner. The Alt values are set only in the
     * constructors, so they hold the state the node was built with. The root constructor sets
     * neither allowed flag, so both stay false there.
     */
    private boolean isAllowedNeu; // neuer Wert, default:true

    private boolean isAllowedAlt; // alter Wert, default:true

    /**
     * Holds the constructor's toolbar value, then 0 or 1 once setInToolbar has run. inToolbar
     * treats any non-zero value as true.
     */
    private int toolbarNeu;

    /**
     * Only the seven-argument constructor sets this. Elsewhere it stays 0, equal to the starting
     * toolbarNeu, so a new node never reports a toolbar change.
     */
    private int toolbarAlt;

    private boolean keinFocus;

    private boolean isCheckButton;

    /**
     * Only stored and returned; no code in this class sets it.
     */
    private String helpDateiName; // Name der Hilfedatei

    // ======================================
    // Konstruktoren : einfach : group, name
    // ======================================

    public BMenues(String pName, int pGruppeNr) {
        // brauche ich fuer den Baum, der aus dem Hauptmenu aufgebaut wird !

        super(pName);

        // The root skips setNameAltKey, fktName and the allowed flags, so its menuText and fktName
        // are null, altKey is 0 and isAllowed returns false.
        name = pName;
        enabled = true;
        gruppeNr = pGruppeNr;
        menuNr = -1;
    }

    public BMenues(
            int pGruppeNr,
            int pMenuNr,
            String pName,
            int pToolbar,
            String pFktName,
            String pTaste,
            Color pFarbe) {

        // Both constructors set isMenu the same way: only a non-empty function name marks a real
        // entry. The group nodes, built with "", stay false.
        if (pFktName != null && pFktName.length() != 0) isMenu = true; // = echter Menueeintrag

        gruppeNr = pGruppeNr;
        menuNr = pMenuNr;
        name = pName;
        enabled = true;
        // setNameAltKey fills menuText and altKey. pName must not be null, because new
        // StringBuffer(null) throws NullPointerException.
        setNameAltKey(pName);
        isAllowedAlt = true;
        isAllowedNeu = true;
        fktName = pFktName;
        // Neu and Alt start equal, so hasChanged is false until setInToolbar or setAllowed writes
        // a different Neu value.
        toolbarNeu = pToolbar;
        toolbarAlt = pToolbar;
        // The key name ("ESCAPE", "ctrl END", ...) becomes the SWT key code; "" leaves taste 0.
        int lCtrl = pTaste.startsWith("ctrl ") ? SWT.CTRL : 0;
        // pTaste must not be null, since startsWith is called on it. The "ctrl " prefix, with its
        // trailing space, is cut off before the lookup, so "ctrl HOME" looks up "HOME".
        String lTaste = lCtrl == 0 ? pTaste : pTaste.substring(5);
        String[] lNamen = { "ESCAPE", "ENTER", "F1", "HOME", "END", "PAGE_UP", "PAGE_DOWN" };
        int[] lCodes = { SWT.ESC, SWT.CR, SWT.F1, SWT.HOME, SWT.END, SWT.PAGE_UP, SWT.PAGE_DOWN };
        // The names are distinct, so at most one matches. An unknown name such as "F5", or "ctrl"
        // with no key after it, leaves taste 0. Matching is case-sensitive, so "escape" also gives
        // 0.
        for (int i = 0; i < lNamen.length; i++) {
            // For example, "ctrl END" yields SWT.CTRL | SWT.END, while "ENTER" yields SWT.CR with
            // no modifier bit.
            if (lNamen[i].equals(lTaste)) taste = lCtrl | lCodes[i];
        }

        if (pFarbe != null) farbe = pFarbe;
    }

    // ====================================================
    // Konstruktoren : gruppe, menueNr, name, fkt, taste, farbe
    // ====================================================

    public BMenues(
            int pGruppeNr,
            int pMenuNr,
            String pName,
            String pFktName,
            int pTaste,
            Color pFarbe) {

        if (pFktName != null && pFktName.length() != 0) isMenu = true; // = echter Menueeintrag

        // This constructor never assigns toolbarNeu or toolbarAlt, so both stay 0 and entries
        // built with it start outside the toolbar.
        gruppeNr = pGruppeNr;
        menuNr = pMenuNr;
        name = pName;
        enabled = true;
        setNameAltKey(pName);
        isAllowedAlt = true;
        isAllowedNeu = true;
        fktName = pFktName;
        // The key code is taken as given, for example SWT.F5, with no name lookup; 0 means no
        // shortcut.
        taste = pTaste;

        if (pFarbe != null) farbe = pFarbe;
    }

    // ============================================
    // "&" im Namen finden
    // ============================================

    private void setNameAltKey(String name) {
        // The parameter shadows the name field. The buffer is never edited, so menuText ends up
        // equal to the text passed in.
        StringBuffer t = new StringBuffer(name);

        // Only the first '&' counts. A label without one leaves altKey at its default of 0.
        int i = t.indexOf("&");
        if (i != -1) {
            // A trailing '&' with nothing after it is ignored, so "Datei&" yields altKey 0. For
            // "&Datei" the '&' is at index 0 and the next character, lowered, is 'd' (0x64),
            // giving altKey 0x1010064.
            if (i + 1 < t.length()) {
                // Tastencode aus dem Zeichen nach dem '&', kombiniert mit dem Alt-Bit
                altKey = 0x1010000 | name.toLowerCase().charAt(i + 1);
            }
        }

        menuText = t.toString();
    }

    // =================================
    // Gets
    // =================================

    public int getGruppeNr() {
        return gruppeNr;
    }

    public int getMenuNr() {
        return menuNr;
    }

    public String getName() {
        return name;
    }

    public String getMenuText() {
        return menuText;
    }

    public String getKurzname() {
        return kurzname;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setIcon(String pIconName, int pIconGroesse) {
        // Width and height both take pIconGroesse, so icons set through this method are always
        // square.
        setIconName(pIconName);
        setIconBreit(pIconGroesse);
        setIconHoch(pIconGroesse);
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String s) {
        iconName = s;
    }

    public int getIconBreit() {
        return iconBreit;
    }

    public void setIconBreit(int i) {
        iconBreit = i;
    }

    public int getIconHoch() {
        return iconHoch;
    }

    public void setIconHoch(int i) {
        iconHoch = i;
    }

    public boolean getIconOnly() {
        return iconOnly;
    }

    public void setIconOnly(boolean b) {
        iconOnly = b;
    }

    public String getFktName() {
        return fktName;
    }

    public int getAltKey() {
        return altKey;
    }

    public int getTaste() {
        return taste;
    }

    public Color getFarbe() {
        return farbe;
    }

    /**
     * True for action entries and false for the root and the six group nodes, whose function name
     * is unset or empty.
     */
    public boolean isTypMenu() {
        return isMenu;
    }

    // =============================
    // freischalten ?
    // =============================

    public boolean isAllowed() {
        return isAllowedNeu;
    }

    public void setAllowed(boolean pAllow) {
        // Only a real change sets modified. modified is never reset in this class, so it stays
        // true even after a second call restores the old value. hasChanged, which compares against
        // isAllowedAlt, then reports false.
        if (pAllow != isAllowedNeu) {

            modified = true;
            isAllowedNeu = pAllow;
        }
    }

    // =============================
    // in Toolbar moeglich oder untersagt ?
    // =========================================

    public int getToolbar() {
        return toolbarNeu;
    }

    public boolean inToolbar() {
        if (toolbarNeu == 0) return false;

        return true;
    }

    public void setInToolbar(boolean pToolbar) {
        int lToolbar;

        // The boolean is turned into 0 or 1. Because only a differing value is written, a node
        // built with toolbar 1 and given setInToolbar(true) stays unmodified.
        lToolbar = 0;
        if (pToolbar) {
            lToolbar = 1;
        }

        // For example, a node built with toolbar 1 that gets setInToolbar(false) stores 0 and sets
        // modified. hasChanged then becomes true because toolbarAlt is still 1.
        if (lToolbar != toolbarNeu) {

            modified = true;
            toolbarNeu = lToolbar;
        }
    }

    // ====================
    // Toggles
    // ====================

    public void toggle() {
        // Flips the new allowed value through setAllowed, so each toggle counts as a change. Two
        // toggles bring isAllowedNeu back to its start, and hasChanged back to false.
        setAllowed(!isAllowed());
    }

    public void toggleToolbar() {
        // Any non-zero value counts as in the toolbar, so toggling from it always writes 0, and
        // toggling from 0 always writes 1.
        if (toolbarNeu == 0) setInToolbar(true);
        else setInToolbar(false);
    }

    // ================================
    // hat sich der Allowed-Status geaendert ?
    // ================================

    public boolean hasChanged() {
        // Compares only the Neu/Alt pairs, not enabled, icons or check state. A node switched off
        // and back on again reports no change.
        if (toolbarNeu == toolbarAlt && isAllowedNeu == isAllowedAlt) return false;

        return true;
    }

    // ================================
    // bekommt das Menu den Focus?
    // ================================

    public boolean getKeinFocus() {
        return keinFocus;
    }

    public void setKeinFocus(boolean b) {
        keinFocus = b;
    }

    // ================================
    // ist das Menu ein Checkbox ?
    // ================================

    public boolean isCheckButton() {
        return isCheckButton;
    }

    public void setIsCheckButton(boolean b) {
        isCheckButton = b;
    }

    public void setHelpDateiName(String s) {
        helpDateiName = s;
    }

    public String getHelpDateiName() {
        return helpDateiName;
    }
}
