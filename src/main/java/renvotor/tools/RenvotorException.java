package renvotor.tools;

/**
 * Fehler der Anwendung selbst (fehlende Daten, ungültige Dateien, Server-Fehler).
 */
public class RenvotorException extends Exception {

  private static final long serialVersionUID = 1L;

  public RenvotorException(String pMsg) {

    super(pMsg);
  }

  public RenvotorException(String pMsg, Throwable pCause) {

    super(pMsg, pCause);
  }
}
