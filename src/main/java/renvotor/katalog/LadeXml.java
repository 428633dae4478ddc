/*
 * Loads a catalog XML file from a library ZIP resource with a validating SAX parse and writes what
 * it reads into the database. lesen finds the resource and parses it into a fresh handler
 * instance. In that instance, startElement records the current record kind in aktEintrag and
 * characters collects element text in textBuffer. endElement then sends each closing tag to the
 * matching neuerEintrag method. Leaf elements set fields on the current Nutzer, Lib, Familie, Werk
 * or Name2Werk, and the record's own closing tag saves it and commits. Systematik and Schriftart
 * names become numbers through maps loaded in startDocument, with new rows created for unseen
 * names.
 */
package renvotor.katalog;

import renvotor.Bst;
import renvotor.tools.RenvotorException;
import renvotor.tools.db.RenvotorDB;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lesen der Katalog-XML-Datei in die Datenbanktabellen HB und Werke
 */
public class LadeXml
    extends DefaultHandler
{
    /** 1: Rest, 2: Lib, 3: Familie, 4: Werk, 5: Namen/Funktion */
    private int        aktEintrag;
    /**
     * Record-kind codes stored in aktEintrag; endElement uses them as case labels, which compiles
     * only while they stay final with constant initializers. aktEintrag starts at 0, which matches
     * no code.
     */
    private final int  aktEintragRest      = 1;
    private final int  aktEintragLib       = 2;
    private final int  aktEintragFamilie   = 3;
    private final int  aktEintragWerk      = 4;
    private final int  aktEintragName2Werk = 5;

    /**
     * True when the constructor got a null library short ID; startDocument then skips loading the
     * current library and the lookup maps, and endDocument does not mark the library as loaded.
     */
    private boolean    ladeLibs = false;
    private Nutzer     aktNutzer;
    private int        libNr;
    private Lib        aktLib;

    private Integer	          katNummer;

    private int                   famNr;
    private String                famTitel;
    /**
     * Counts finished Familie records, only for the log line in neuerEintragFamilie.
     */
    private int                   anzFamNr             = 0;
    private Familie               aktFamilie           = null;

    private Werk                  aktWerk              = null;
    private Name2Werk             aktN2W               = null;

    /**
     * Text gathered from characters calls since the last leaf element closed; the leaf branches of
     * the neuerEintrag methods set it back to null after use.
     */
    private StringBuffer          textBuffer;
    private String                katLocation;
    /**
     * Input source for the parse, built in lesen from the resource stream, with its system id set
     * to the resource URL.
     */
    private InputSource           is;

    /**
     * Element names as they appear in the catalog file; each neuerTag method compares the closing
     * element name against them.
     */
    private static String         xmlWerk              = "Katalog_Titel";
    private static String         xmlNamenFunktion     = "Namen_Funktion";
    private static String         xmlFamilie           = "Familie";
    private static String         xmlKatalogNr         = "Katalog_Nr";
    private static String         xmlFamNr             = "Fam_Nr";
    private static String         xmlFamFolgeNr        = "Fam_Folge_Nr";
    private static String         xmlLfdNr             = "Lfd_Nr";
    private static String         xmlName              = "Name";
    private static String         xmlFunktion          = "Funktion";
    private static String         xmlSortierTitel      = "Werk_SortierTitel";
    private static String         xmlTitel             = "Werk_Titel";
    private static String         xmlFamTitel          = "Fam_Titel";
    private static String         xmlVerlag            = "Verlag";
    private static String         xmlOrtErsch          = "Ort_Ersch";
    private static String         xmlJahrErsch         = "Jahr_Ersch";
    private static String         xmlSeitenzahl        = "Seitenzahl";
    private static String         xmlAnnotation        = "Annotation";
    private static String         xmlSystematikName    = "Systematik_Name";
    private static String         xmlProdOrt           = "Produktionsort";
    private static String         xmlInstKurz          = "InstKurz";
    private static String         xmlAusleihbarSeit    = "AusleihbarSeit";
    private static String         xmlAufspracheDatum   = "Aufsprachedatum";
    private static String         xmlSprecher          = "Sprecher";
    private static String         xmlSpielzeit         = "Audio_Spielzeit";
    private static String         xmlIsbnNr            = "ISBN-Nr";
    private static String         xmlDruckOrt          = "Druckort";
    private static String         xmlDruckJahr         = "Druckjahr";
    private static String         xmlSchrift           = "Schriftart";
    private static String         xmlAnzBand           = "AnzBand";
    private static String         xmlSpieldauer        = "Spieldauer";
    private static String         xmlOriginaltitel     = "Originaltitel";
    private static String         xmlErstsendejahr     = "Erstsendejahr";
    private static String         xmlFskNr             = "FskNr";
    private static String         xmlFilmCode          = "FilmCode";

    /**
     * Maps a Systematik name to its number. It is filled from Systematik.leseMaps in startDocument
     * and grows as insertKategorie creates rows. aktSystematikNr is the next number to give out.
     */
    private TreeMap               systematikMap;
    private int                   aktSystematikNr;

    /**
     * Same scheme as systematikMap, for Schriftart names and numbers used by insertSchriftart.
     */
    private TreeMap               schriftartMap;
    private int                   aktSchriftartNr;

    public LadeXml() throws Exception
    {
        Bst.log( 5, "LadeXml constructor" );
    }

    /**
     * A null pLadeLibKurzID selects library loading (ladeLibs true); any other value, including an
     * empty string, selects loading into the current library.
     */
    public LadeXml( String pLadeLibKurzID ) throws Exception
    {
        Bst.log( 5, "LadeXml Event constructor" );

        if ( pLadeLibKurzID == null )
        {
            ladeLibs = true;
        }
        else
        {
            ladeLibs = false;
        }
    }

    /**
     * XML-Datei aus Bibliotheks-ZIP-Datei lesen
     * 
     * @param pLadeLibKurzID Libkurz-ID bei Nutzer-Laden, sonst null
     * @param pLadeLibName Name der Zip-Datei
     * @param pLadeLibLoader ClassLoader
     * @param pZipDir Verzeichnis der XML-Datei in der Zip-Datei
     * @param pXMLName meist katalog.xml
     * @return Fehler-Nummer
     * @throws Exception
     */
    public int lesen( String pLadeLibKurzID, String pLadeLibName, URLClassLoader pLadeLibLoader, String pZipDir, String pXMLName ) throws Exception
    {
        // The resource is first looked up under pZipDir, then under the bare file name; if both
        // lookups return null, a RenvotorException leaves the method before any parsing.
        String lKat = pXMLName;

        String katName = pZipDir + lKat;
        Bst.cTx.log( 5, "Katalog = " + katName );
        URL katUrl = pLadeLibLoader.getResource( katName );
        if ( katUrl == null )
        {
            katName = lKat;
            katUrl = pLadeLibLoader.getResource( katName );
            if ( katUrl == null )
            {
                String fehler = "URL: Die Datei ist" + "nicht vorhanden: " + katName;
                throw new RenvotorException( fehler );
            }
        }

        // The parse runs on a new handler built from pLadeLibKurzID, not on this instance, so all
        // record state during the parse lives in that handler.
        DefaultHandler handler = new LadeXml( pLadeLibKurzID );
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Validation makes the parser report validity errors to error(), which rethrows them, so a
        // catalog that breaks its DTD stops the parse and ends in the SAXParseException branch.
        factory.setValidating( true );

        try // Parse the lKat file.
        {
            is = new InputSource( pLadeLibLoader.getResourceAsStream( katName ) );
            // The system id lets the parser resolve relative references such as a DTD next to the
            // XML file, and it appears in parse error messages.
            is.setSystemId( pLadeLibLoader.getResource( katName ).toString() );
            Bst.cTx.log( 5, "parsen..." );

            // External general and parameter entities and XInclude are switched off. These calls
            // sit inside the try, so an unsupported feature is caught below and also yields -1.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setXIncludeAware( false );

            SAXParser lSaxParser = factory.newSAXParser();
            lSaxParser.parse( is, handler );

            // 0 means the whole document was parsed; every catch branch returns -1.
            return 0;
        }
        catch ( SAXParseException spe )
        {
            // Error generated by the parser
            String fehler = "Fehler beim Lesen XML, Zeilennummer " + spe.getLineNumber() + ", URL " + spe.getSystemId();

            // Each message goes to the log, to standard output and to the context's status text.
            Bst.cTx.log( 1, fehler );
            System.out.println( fehler );
            Bst.cTx.setHwText( fehler );

            fehler = "   " + spe.getMessage();
            Bst.cTx.log( 1, fehler );
            System.out.println( fehler );
            Bst.cTx.setHwText( fehler );

            // Use the contained exception, if present.
            Exception x = spe;
            // A SAXParseException can wrap the exception that caused it; the stack trace of that
            // inner exception is printed when present.
            if ( spe.getException() != null )
            {
                x = spe.getException();
            }
            x.printStackTrace();

            return -1;
        }
        catch ( SAXException sxe )
        {
            // Error generated by this application
            // (or a parser-initialization error)
            Exception x = sxe;
            // This branch is only reached after the SAXParseException branch, because that class
            // extends SAXException.
            if ( sxe.getException() != null )
            {
                x = sxe.getException();
            }
            x.printStackTrace();

            return -1;
        }
        catch ( ParserConfigurationException pce )
        {
            // Parser with specified options can't be built
            String fehler = "Parser Konfigurationsfehler " + pce.getMessage();
            Bst.cTx.log( 1, fehler );
            System.out.println( fehler );
            Bst.cTx.setHwText( fehler );
            pce.printStackTrace();

            return -1;
        }
        catch ( IOException ioe )
        {
            String fehler = "I/O-Fehler " + ioe.getMessage();
            Bst.cTx.log( 1, fehler );
            System.out.println( fehler );
            Bst.cTx.setHwText( fehler );
            ioe.printStackTrace();

            return -1;
        }
        catch ( Throwable t )
        {
            String fehler = "Sonst. Fehler " + t.getMessage();
            Bst.cTx.log( 1, fehler );
            System.out.println( fehler );
            Bst.cTx.setHwText( fehler );
            t.printStackTrace();

            return -1;
        }
    }

    // ===========================================================
    // SAX DocumentHandler methods
    // ===========================================================

    @Override
	public void setDocumentLocator( Locator l )
    {
        // Save this to resolve relative URIs or to give diagnostics.
        katLocation = l.getSystemId();
        // katLocation is used only for this log line.
        Bst.cTx.log( 5, "KatalogDatei: " + katLocation );
    }

    @Override
	public void startDocument() throws SAXException
    {
        try
        {
            Bst.cTx.log( 5, "startDocument" );

            if ( ladeLibs )
            {
                Bst.cTx.log( 5, "startDocument ladeLibs" );
            }
            else
            {
                // Catalog loading writes into the library the context holds as current;
                // endDocument saves it if it changed.
                aktLib = Bst.cTx.getAktLib();

                TreeMap[] lSystematikMaps = Systematik.leseMaps();
                // Index 1 of the arrays from leseMaps is taken as the name-to-number map used by
                // insertKategorie and insertSchriftart.
                systematikMap = lSystematikMaps[ 1 ];
                aktSystematikNr = Systematik.getMaxSystematikNr();
                // New numbers start one above the current maximum. For example, a maximum of 17
                // makes the first new Systematik number 18.
                aktSystematikNr++;

                TreeMap[] lSchriftartMaps = Schriftart.leseMaps();
                schriftartMap = lSchriftartMaps[ 1 ];
                aktSchriftartNr = Schriftart.getMaxSchriftartNr();
                aktSchriftartNr++;
            }
        }
        catch ( Exception e )
        {
            Bst.abbruch( "", e );
        }
    }

    @Override
	public void endDocument() throws SAXException
    {
        try
        {
            Bst.cTx.log( 5, "endDocument" );
            // aktLib is null when nothing set it: a library load with no typWerkNr element, or a
            // Lib element that opened and never got a typWerkNr.
            if ( aktLib != null )
            {
                if ( !ladeLibs )
                {
                    aktLib.setGeladen( true );
                }
                // The library row is written back and committed only if istGeaendert reports a
                // change, for example after setGeladen or after attributes set in startElement.
                if ( aktLib.istGeaendert() )
                {
                    Bst.log( 3, "Lib wird zurückgeschrieben" );
                    aktLib.speichernDB();
                    RenvotorDB.commit();
                }
            }
        }
        catch ( Throwable t )
        {
            Bst.abbruch( "", t );
        }
    }

    @SuppressWarnings("boxing")
	@Override
	public void startElement( String namespaceURI, String sName, // simple name
            String qName, // qualified name
            Attributes attrs ) throws SAXException
    {
        try
        {
            // When the parser gives no local name, the qualified name is used instead.
            String eName = sName; // element name
            if ( "".equals( eName ) )
            {
                eName = qName;
            }

            if ( "Rest".equals( eName ) )
            {
                Bst.cTx.log( 5, "Start Rest" );
                // Rest switches the record kind to user settings and takes the context's current
                // Nutzer as the object to fill.
                aktEintrag = aktEintragRest;
                aktNutzer = Bst.cTx.getNutzer();
            }
            else if ( "Lib".equals( eName ) )
            {
                Bst.cTx.log( 5, "Start Lib" );
                aktEintrag = aktEintragLib;
                // aktLib is cleared so that a typWerkNr child must pick or create the library
                // before any hb element sets a field on it.
                aktLib = null;
            }
            else
            {
                if ( xmlWerk != null )
                {
                    if ( xmlWerk.equals( eName ) )
                    {
                        aktEintrag = aktEintragWerk;
                        aktWerk = new Werk();
                    }
                    else if ( xmlNamenFunktion.equals( eName ) )
                    {
                        aktEintrag = aktEintragName2Werk;
                        aktN2W = new Name2Werk();
                    }
                    else if ( xmlFamilie.equals( eName ) )
                    {
                        aktEintrag = aktEintragFamilie;
                        // Each Familie starts with an empty Familie object and a reset number and
                        // title; a following Fam_Nr may replace the object with one read from the
                        // database.
                        famNr = 0;
                        famTitel = null;
                        aktFamilie = new Familie();
                    }
                }
            }
            Bst.cTx.log( 5, "startElement " + eName );
            // Status slot 0 holds the current tag. stringInt and endElement include these status
            // texts in their error messages, so a failure shows where in the file it happened.
            Bst.cTx.setHwText( 0, "Aktueller tag: " + eName );

            if ( attrs != null )
            {
                for ( int i = 0; i < attrs.getLength(); i++ )
                {
                    String aName = attrs.getLocalName( i ); // Attr name
                    if ( "".equals( aName ) )
                    {
                        aName = attrs.getQName( i );
                    }
                    Bst.cTx.log( 5, "Attr: " + aName + "=" + attrs.getValue( i ) );

                    // The Titel, Datum and Nachtrag attributes are applied to aktLib whatever
                    // element carries them, so aktLib must be set when such an element opens.
                    if ( "Titel".equals( aName ) )
                    {
                        aktLib.setLibKatalogTitel( attrs.getValue( i ) );
                    }
                    if ( "Datum".equals( aName ) )
                    {
						// Dates use the day.month.year pattern of Bst.df_ttmmjjjj. A parse failure
						// throws, and the catch below passes it to Bst.abbruch.
						Date lJavaDate = Bst.df_ttmmjjjj.parse( attrs.getValue( i ) );
                        java.sql.Date lSQLDate = null;
                        if ( lJavaDate != null )
                        {
                            lSQLDate = new java.sql.Date( lJavaDate.getTime() );
                        }
                        aktLib.setLibKatalogDatum( lSQLDate );
                    }
                    if ( "Nachtrag".equals( aName ) )
                    {
						Date lJavaDate = Bst.df_ttmmjjjj.parse( attrs.getValue( i ) );
                        java.sql.Date lSQLDate = null;
                        if ( lJavaDate != null )
                        {
                            lSQLDate = new java.sql.Date( lJavaDate.getTime() );
                        }
                        aktLib.setLibNachtragDatum( lSQLDate );
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            Bst.abbruch( "", t );
        }
    }

    @Override
	public void endElement( String namespaceURI, String sName, // simple name
            String qName // qualified name
    )
    {
        try
        {
            String eName = sName; // element name
            if ( "".equals( eName ) )
            {
                eName = qName;
            }
            Bst.cTx.log( 5, "EndeElement: " + eName );
            Bst.cTx.log( 5, "EndeElement akt: " + aktEintrag );

            // Closing tags are routed by the record kind set in startElement. A closing tag met
            // while aktEintrag is still 0, before any recognised record element has opened,
            // reaches the default branch and is thrown.
            switch ( aktEintrag )
            {
                case aktEintragRest:
                    neuerEintragRest( eName );
                    break;

                case aktEintragLib:
                    neuerEintragLib( eName );
                    break;

                case aktEintragFamilie:
                    neuerEintragFamilie( eName );
                    break;

                case aktEintragWerk:
                    neuerEintragWerk( eName );
                    break;

                case aktEintragName2Werk:
                    neuerEintragName2Werk( eName );
                    break;

                default:
                    throw new RenvotorException( "aktEintrag: " + aktEintrag + " eName: " + eName );
            }
        }
        catch ( Throwable t )
        {
            // The collected status texts (current tag, current number, last saved number) are
            // passed to abbruch with the error.
            String fehler = Bst.cTx.getHwTexte();
            Bst.abbruch( fehler, t );
        }
    }

    /**
     * SAX may split one text node into several calls, so the pieces are appended until the
     * enclosing element closes.
     */
    @Override
	public void characters( char buf[], int offset, int len )
    {
        String s = new String( buf, offset, len );

        if ( textBuffer == null )
        {
            textBuffer = new StringBuffer( s );
        }
        else
        {
            textBuffer.append( s );
        }
    }

    /**
     * Whitespace the validating parser marks as ignorable, between child elements, is dropped and
     * never reaches textBuffer.
     */
    @Override
	public void ignorableWhitespace( char buf[], int offset, int len )
    {}

    @Override
	public void processingInstruction( String target, String data ) throws SAXException
    {}

    // ===========================================================
    // SAX ErrorHandler methods
    // ===========================================================

    /** Fehler nicht ignorieren, sondern weiterwerfen */

    @Override
	public void error( SAXParseException e ) throws SAXParseException
    {
        // Validity errors would otherwise only be reported; rethrowing ends the parse, and lesen
        // returns -1.
        throw e;
    }

    /**
     * Warnung
     * 
     * @param err
     * @throws SAXParseException
     */

    @Override
	public void warning( SAXParseException err ) throws SAXParseException
    {
        // Warnings are only logged and printed; parsing goes on.
        String warnung = "** Warning, line " + err.getLineNumber() + ", uri " + err.getSystemId();
        Bst.cTx.log( 1, warnung );
        System.out.println( warnung );

        warnung = "   " + err.getMessage();
        Bst.cTx.log( 1, warnung );
        System.out.println( warnung );
    }

    // ===========================================================
    // Private Methods
    // ===========================================================

    private void neuerEintragRest( String eName ) throws Exception
    {
        // The closing Rest tag saves and commits the user settings, then reloads the Nutzer
        // through the context so that later code sees the stored values.
        if ( "Rest".equals( eName ) )
        {
            aktNutzer.speichernDB();
            RenvotorDB.commit();

            Bst.cTx.leseNutzer();
            aktNutzer = Bst.cTx.getNutzer();

        }
        else
        {
            // Any other closing tag inside Rest is a leaf: its text has newlines cleaned, is
            // trimmed, and is applied only if not empty. Empty elements leave the current value
            // unchanged.
            if ( textBuffer != null )
            {
                textBereinigen();
            }

            if ( textBuffer != null )
            {
                String s = textBuffer.toString();
                s = s.trim();
                if ( !s.equals( "" ) )
                {
                    neuerTagRest( eName, s );
                }
            }
            textBuffer = null;
        }
    }

    private void neuerTagRest( String eName, String s ) throws Exception
    {
        Bst.cTx.log( 5, "Rest: " + eName + " = " + s );

        // Element names that match none of these tests are ignored.
        if ( eName.equals( "RestURL" ) )
        {
            aktNutzer.setRestUrl( s );
        }
        if ( eName.equals( "DownloadURL" ) )
        {
            aktNutzer.setDownloadUrl( s );
        }
        if ( eName.equals( "LoginTyp" ) )
        {
            // LoginTyp must be a decimal integer; any other text goes to stringInt's error path.
            int lLoginTypNr = stringInt( s );
            aktNutzer.setLoginTypNr( lLoginTypNr );
        }
    }

    // ***********************************

    private void neuerEintragLib( String eName ) throws Exception
    {
        if ( "Lib".equals( eName ) )
        {
            // The closing Lib tag saves and commits the library, then rereads it by typWerkNr into
            // the context, so that startDocument and endDocument work on the stored version.
            aktLib.speichernDB();
            RenvotorDB.commit();

            Bst.cTx.setAktLib( Lib.leseLib( aktLib.getTypWerkNr() ) );
            aktLib = Bst.cTx.getAktLib();

            return;
        }
        else
        {
            if ( textBuffer != null )
            {
                textBereinigen();
            }

            if ( textBuffer != null )
            {
                String s = textBuffer.toString();
                s = s.trim();
                if ( !s.equals( "" ) )
                {
                    neuerTagLib( eName, s );
                }
            }
            textBuffer = null;
        }
    }

    private void neuerTagLib( String eName, String s ) throws Exception
    {
        // Passwort nicht ins Log schreiben
        Bst.cTx.log( 5, "Lib: " + eName + " = " + ( eName.equals( "hbMailUserPW" ) ? "***" : s ) );

        if ( eName.equals( "typWerkNr" ) )
        {
            // typWerkNr selects the library: an existing row is read, otherwise a new Lib with
            // that number is created. It must come before the hb elements, which all write to
            // aktLib.
            libNr = stringInt( s );
            aktLib = Lib.leseLib( libNr );
            if ( aktLib == null )
            {
                Bst.cTx.log( 5, "Neue Lib: " + libNr );
                aktLib = new Lib( libNr );
            }

            Bst.cTx.setHwText( 1, "Aktuelle lib-Nr: " + s );
        }

        if ( eName.equals( "hbName" ) )
        {
            aktLib.setLibName( s );
        }

        if ( eName.equals( "hbKurzID" ) )
        {
            // The short ID is stored in lower case, so an input of ABC is saved as abc.
            aktLib.setLibKurzID( s.toLowerCase() );
        }

        if ( eName.equals( "hbKurzName" ) )
        {
            aktLib.setLibKurzName( s );
        }

        if ( eName.equals( "hbAdresse1" ) )
        {
            aktLib.setLibAdr1( s );
        }

        if ( eName.equals( "hbAdresse2" ) )
        {
            aktLib.setLibAdr2( s );
        }

        if ( eName.equals( "hbEMail" ) )
        {
            aktLib.setLibEMail( s );
        }

        if ( eName.equals( "hbMailHost" ) )
        {
            aktLib.setLibMailHost( s );
        }

        if ( eName.equals( "hbMailUser" ) )
        {
            aktLib.setLibMailUser( s );
        }

        if ( eName.equals( "hbMailUserPW" ) )
        {
            aktLib.setLibMailUserPW( s );
        }

        if ( eName.equals( "hbKatalogURL" ) )
        {
            aktLib.setLibKatalogURL( s );
        }

        if ( eName.equals( "hbNutzungsordnungURL" ) )
        {
            aktLib.setLibNutzungsordnungURL( s );
        }
    }

    // ***********************************

    private void neuerEintragFamilie( String eName ) throws Exception
    {
        if ( xmlFamilie.equals( eName ) )
        {
            // The closing Familie tag saves and commits whichever object aktFamilie holds, either
            // the new one or one read for its Fam_Nr.
            anzFamNr++;
            Bst.log( 5, "Fam-Nr: " + anzFamNr + " = " + aktFamilie.getFamNr() );
            aktFamilie.speichernDB();
            RenvotorDB.commit();

            // Status slot 2 keeps the last saved family number for error messages; famNr is then
            // reset for the next family.
            Bst.cTx.setHwText( 2, "Letzte Bufam-Nr: " + famNr );
            famNr = 0;

            return;
        }
        else
        {
            if ( textBuffer != null )
            {
                textBereinigen();
            }

            if ( textBuffer != null )
            {
                String s = textBuffer.toString();
                s = s.trim();
                if ( !s.equals( "" ) )
                {
                    neuerTagFamilie( eName, s );
                }
            }
            textBuffer = null;
        }
    }

    private void neuerTagFamilie( String eName, String s ) throws Exception
    {
        if ( eName.equals( xmlFamNr ) )
        {
            famNr = stringInt( s );

            // If a family with this number already exists, the read object replaces the fresh one,
            // so later fields update that row. Fam_Titel must come after Fam_Nr to land on it.
            Familie lFam = Familie.leseFamilie( famNr );
            if ( lFam != null )
            {
                aktFamilie = lFam;
            }
            else
            {
                aktFamilie.setFamNr( famNr );
            }

            Bst.cTx.setHwText( 1, "Aktuelle fam-Nr: " + s );
        }

        if ( eName.equals( xmlFamTitel ) )
        {
            // famTitel keeps a copy for the record that is in progress; startElement clears it for
            // each new Familie.
            famTitel = new String( s );
            aktFamilie.setFamTitel( famTitel );
        }
    }

    // ***********************************

    private void neuerEintragWerk( String eName ) throws Exception
    {
        // The closing Katalog_Titel tag checks the Werk with plausi, saves it, then saves each
        // Name2Werk gathered from its Namen_Funktion children, all in one commit.
        if ( xmlWerk.equals( eName ) )
        {

            Bst.cTx.log( 5, "Letzte Katalog-Nr: " + aktWerk.getKatalogNrStr() );

            aktWerk.plausi();

            aktWerk.speichernDB();

            ArrayList lN2WListe = aktWerk.getN2WListe();
            for ( int i = 0; i < lN2WListe.size(); i++ )
            {
                Name2Werk lN2W = (Name2Werk) lN2WListe.get( i );
                lN2W.speichernDB();
            }

            RenvotorDB.commit();

            Bst.cTx.setHwText( 2, "Letzte Katalog-Nr: " + aktWerk.getKatalogNrStr() );
            // aktWerk is cleared, so a Namen_Funktion outside a Katalog_Titel would meet a null
            // aktWerk.
            aktWerk = null;
            return;
        }
        else
        {
            if ( textBuffer != null )
            {
                textBereinigen();
            }

            if ( textBuffer != null )
            {
                String s = textBuffer.toString();
                s = s.trim();
                if ( !s.equals( "" ) )
                {
                    neuerTagWerk( eName, s );
                }
            }
            textBuffer = null;
        }
    }

    private void neuerTagWerk( String eName, String s ) throws Exception
    {
        if ( eName.equals( xmlKatalogNr ) )
        {
            String lKatalogNrStr = s;
            // A leading h or H is dropped before the number is parsed. For example, H1234 becomes
            // 1234, and h0012 becomes 12.
            if ( lKatalogNrStr.toLowerCase().startsWith( "h" ) )
            {
                lKatalogNrStr = lKatalogNrStr.substring( 1 );
            }

            int lKatalogNr = stringInt( lKatalogNrStr );

            // An existing Werk with this catalog number replaces the new object, so the entry
            // updates it. Fields read before Katalog_Nr stay on the discarded object.
            Werk lWerk = Werk.leseWerk( lKatalogNr );
            if ( lWerk != null )
            {
                aktWerk = lWerk;
            }
            else
            {
                aktWerk.setKatalogNr( lKatalogNr );
            }

            Bst.cTx.setHwText( 1, "Aktuelle Katalog-Nr: " + s );
        }
        if ( eName.equals( xmlFamNr ) )
        {
            aktWerk.setFamNr( stringInt( s ) );
        }
        if ( eName.equals( xmlFamFolgeNr ) )
        {
            aktWerk.setFamFolgeNr( stringInt( s ) );
        }
        if ( eName.equals( xmlSortierTitel ) )
        {
            aktWerk.setSortierTitel( s );
        }
        if ( eName.equals( xmlTitel ) )
        {
            // Titles are cut to 400 characters. A 450-character title keeps characters 0 to 399,
            // and a title of exactly 400 passes through substring unchanged.
            if ( s.length() > 399 )
            {
                aktWerk.setTitel( s.substring( 0, 400 ) );
            }
            else
            {
                aktWerk.setTitel( s );
            }
        }
        if ( eName.equals( xmlVerlag ) )
        {
            aktWerk.setVerlag( s );
        }
        if ( eName.equals( xmlOrtErsch ) )
        {
            aktWerk.setOrtErsch( s );
        }
        if ( eName.equals( xmlJahrErsch ) )
        {
            aktWerk.setJahrErsch( s );
        }
        if ( eName.equals( xmlSeitenzahl ) )
        {
            aktWerk.setSeitenzahl( s );
        }
        if ( eName.equals( xmlAnnotation ) )
        {
            aktWerk.setAnnotation( s );
        }
        if ( eName.equals( xmlSystematikName ) )

        {
            // The number comes from the name insertKategorie may shorten to three levels, while
            // setSystematikName gets the full text. For example, A/B/C/D is stored as the name
            // with the number of A/B/C.
            int lSystematikNr = insertKategorie( s );
            aktWerk.setSystematikNr( lSystematikNr );
            aktWerk.setSystematikName( s );
        }
        if ( eName.equals( xmlIsbnNr ) )
        {
            aktWerk.setIsbnNr( s );
        }
        if ( eName.equals( xmlProdOrt ) )
        {
            aktWerk.setProduktionsOrt( s );
        }
        if ( eName.equals( xmlInstKurz ) )
        {
            aktWerk.setInstKurz( s );
        }
        if ( eName.equals( xmlAusleihbarSeit ) )
        {
            String lDatum = null;
            // A four-character value is taken as a bare year and becomes 01.01. plus that year;
            // anything else must already match the date pattern.
            if ( s.length() == 4 ) lDatum = "01.01." + s;
            else
                lDatum = s;

			Date lJavaDate = Bst.df_ttmmjjjj.parse( lDatum );
            java.sql.Date lSQLDate = null;
            if ( lJavaDate != null )
            {
                lSQLDate = new java.sql.Date( lJavaDate.getTime() );
            }
            aktWerk.setAusleihbarSeit( lSQLDate );
        }
        if ( eName.equals( xmlAufspracheDatum ) )
        {

			Date lJavaDate = Bst.df_ttmmjjjj.parse( s );
            java.sql.Date lSQLDate = null;
            if ( lJavaDate != null )
            {
                lSQLDate = new java.sql.Date( lJavaDate.getTime() );
            }
            aktWerk.setAufspracheDatum( lSQLDate );
        }
        if ( eName.equals( xmlSprecher ) )
        {
            aktWerk.setSprecher( s );
        }
        if ( eName.equals( xmlSpielzeit ) )
        {
            aktWerk.setSpielzeit( stringInt( s ) );
        }
        // Druckort is written to the same field as Produktionsort, so whichever element closes
        // later wins.
        if ( eName.equals( xmlDruckOrt ) )
        {
            aktWerk.setProduktionsOrt( s );
        }
        if ( eName.equals( xmlDruckJahr ) )
        {
            aktWerk.setDruckJahr( stringInt( s ) );
        }
        if ( eName.equals( xmlSchrift ) )
        {
            aktWerk.setSchriftartName( s );
            // The Schriftart name is stored as given, and the number comes from the shared map,
            // which creates a new Schriftart row the first time a name appears.
            int lSchriftartNr = insertSchriftart( s );
            aktWerk.setSchriftartNr( lSchriftartNr );
        }
        if ( eName.equals( xmlAnzBand ) )
        {
            aktWerk.setAnzBand( stringInt( s ) );
        }
        // Spieldauer and Audio_Spielzeit both set the Spielzeit field as whole numbers.
        if ( eName.equals( xmlSpieldauer ) )
        {
            aktWerk.setSpielzeit( stringInt( s ) );
        }
        if ( eName.equals( xmlOriginaltitel ) )
        {
            aktWerk.setOriginalTitel( s );
        }
        if ( eName.equals( xmlErstsendejahr ) )
        {
            aktWerk.setErstsendejahr( stringInt( s ) );
        }
        if ( eName.equals( xmlFskNr ) )
        {
            aktWerk.setFskNr( stringInt( s ) );
        }
        if ( eName.equals( xmlFilmCode ) )
        {
            aktWerk.setFilmCode( s );
        }
    }

    // ***********************************

    private void neuerEintragName2Werk( String eName ) throws Exception
    {
        // Closing Namen_Funktion attaches the entry to the enclosing Werk's list without saving
        // it; it is written when the Werk closes.
        if ( xmlNamenFunktion.equals( eName ) )
        {
            Bst.cTx.log( 5, "Letzte Katalog-Nr: " + aktN2W.getKatalogNr() );

            aktWerk.addN2W( aktN2W );

            Bst.cTx.setHwText( 2, "Letzte Katalog-Nr: " + aktN2W.getKatalogNr() );

            aktN2W = null;

            // Switching back to Werk routes the remaining Werk fields and the closing
            // Katalog_Titel to neuerEintragWerk.
            aktEintrag = aktEintragWerk;// zurück zum Werk

            return;
        }
        else
        {
            if ( textBuffer != null )
            {
                textBereinigen();
            }

            if ( textBuffer != null )
            {
                String s = textBuffer.toString();
                s = s.trim();
                if ( !s.equals( "" ) )
                {
                    neuerTagName2Werk( eName, s );
                }
            }
            textBuffer = null;
        }
    }

    private void neuerTagName2Werk( String eName, String s ) throws Exception
    {
        if ( eName.equals( xmlKatalogNr ) )
        {
            // Unlike Katalog_Nr in a Werk, no leading h is removed here, so h1234 fails in
            // stringInt.
            int lKatalogNr = stringInt( s );
            aktN2W.setKatalogNr( lKatalogNr );
            Bst.cTx.setHwText( 1, "Aktuelle katalog-Nr n2W: " + s );
        }

        if ( eName.equals( xmlLfdNr ) )
        {
            int lLfdNr = stringInt( s );
            aktN2W.setFolgeNr( lLfdNr );
        }

        if ( eName.equals( xmlName ) )
        {
            aktN2W.setName( s );
        }

        if ( eName.equals( xmlFunktion ) )
        {
            aktN2W.setFunktion( s );
        }
    }

    // ***********************************

    /**
     * Insert Rubrik
     * 
     * @param pSystematikName
     * @return SystematikNr
     * @throws Exception
     */
    private int insertKategorie( String pSystematikName ) throws Exception
    {
        // Korrektur der Kat-Stufen
        String lSystematikName = pSystematikName;
        int lPos = 0;
        int lAnz = 0;

        // At most three slash-separated levels are kept.
        int lMaxStufen = 3;
        if ( "dzb".equalsIgnoreCase( Bst.cTx.getAktLib().getLibKurzName() ) ) lMaxStufen = 3;

        while ( true )
        {
            // The loop counts slashes from left to right. When the third one is found (lAnz
            // reaching lMaxStufen - 1), everything from that slash on is cut. For example, A/B/C/D
            // is cut at index 5 and gives A/B/C, while A/B/C has only two slashes and stays whole.
            int lSlashPos = pSystematikName.indexOf( "/", lPos );
            if ( lSlashPos == -1 )  break; 
            
            lPos = lSlashPos + 1;
            if ( lAnz++ == lMaxStufen - 1 )
            {
                // es kommt noch eine + x Stufen, Rest abschneiden
                lSystematikName = pSystematikName.substring( 0, lPos - 1 );
                break;
            }
        }

        // Names already in the map, from the database or from earlier in this file, reuse their
        // number. A new name gets the next free number, is saved and committed at once, and is
        // added to the map, so later entries with the same name reuse it.
        Integer lSystematikNr = (Integer) systematikMap.get( lSystematikName );
        if ( lSystematikNr == null )
        {
            Systematik lSys = new Systematik();

            lSys.setSystematikNr( aktSystematikNr++ );
            lSys.setSystematikName( lSystematikName );
            lSys.speichernDB();

            lSystematikNr = new Integer( lSys.getSystematikNr() );
            RenvotorDB.commit();

            systematikMap.put( lSystematikName, lSystematikNr );
        }

        return lSystematikNr.intValue();
    }

    // ***********************************

    private int insertSchriftart( String pSchriftartName ) throws Exception
    {
        // Same lookup-or-create scheme as insertKategorie, with the name used unchanged as the
        // key.
        Integer lSchriftartNr = (Integer) schriftartMap.get( pSchriftartName );
        if ( lSchriftartNr == null )
        {
            Schriftart lSchrift = new Schriftart();

            lSchrift.setSchriftartNr( aktSchriftartNr++ );
            lSchrift.setSchriftartName( pSchriftartName );
            lSchrift.speichernDB();

            lSchriftartNr = new Integer( lSchrift.getSchriftartNr() );
            RenvotorDB.commit();

            schriftartMap.put( pSchriftartName, lSchriftartNr );
        }

        return lSchriftartNr.intValue();
    }

    // ***********************************

    private void textBereinigen()
    {
        // Zeilenumbrüche am Anfang und Ende entfernen, innere durch Leerzeichen ersetzen
        if ( textBuffer != null && textBuffer.length() != 0 && textBuffer.charAt( 0 ) == '\n' )
        {
            // Only one newline is removed at each end. Any further leading or trailing newlines
            // become spaces and are removed later by trim in the callers. For example, a newline,
            // A, a newline, B and a newline become A B.
            textBuffer.deleteCharAt( 0 );
        }
        if ( textBuffer != null && textBuffer.length() != 0 && textBuffer.charAt( textBuffer.length() - 1 ) == '\n' )
        {
            textBuffer.deleteCharAt( textBuffer.length() - 1 );
        }
        int i;
        // Only \n is replaced. A \r from CRLF text would stay, but an XML parser turns CRLF into
        // \n before reporting text.
        while ( textBuffer != null && textBuffer.length() != 0 && ( i = textBuffer.indexOf( "\n" ) ) != -1 )
        {
            textBuffer.setCharAt( i, ' ' );
        }
    }

    private int stringInt( String s )
    {
        int i = 0;
        try
        {
            // parseInt accepts an optional sign and decimal digits only, so surrounding spaces or
            // a value outside the int range go to the catch.
            i = Integer.parseInt( s );
        }
        catch ( Exception e )
        {
            // The error message includes the status texts so the failing catalog or family number
            // can be found. If Bst.abbruch returns, the result is 0.
            String fehler = "Fehler bei parseInt stringInt\n" + Bst.cTx.getHwTexte() + e.getMessage();
            Bst.abbruch( fehler, e );
        }
        return i;
    }
    // ***********************************

}
