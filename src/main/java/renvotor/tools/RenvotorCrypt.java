/*
 * Encrypts and decrypts strings with AES in GCM mode through one shared instance that getInstance
 * creates on first use. init must run before encrypt or decrypt, because it creates the 128-bit
 * key that both use. The key exists only in this object's private field, so a text encrypted in
 * one run can be decrypted only in that same run. An encrypted string is the Base64 form of a
 * random 12-byte nonce followed by the ciphertext with its authentication tag.
 */
package renvotor.tools;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Ver- und Entschlüsseln von Texten mit AES/GCM. Der Schlüssel wird bei init() für die Laufzeit
 * des Programms erzeugt; ein verschlüsselter Text ist Base64 aus Nonce und Chiffrat.
 */
public class RenvotorCrypt {

  /**
   * 12 bytes (96 bits) is the usual nonce size for GCM; decrypt depends on this same length to
   * split the nonce off the front.
   */
  private static final int nonceLaenge = 12;
  private static RenvotorCrypt instanz;

  private SecretKey schluessel;
  private final SecureRandom zufall = new SecureRandom();

  private RenvotorCrypt() {
  }

  public static synchronized RenvotorCrypt getInstance() {

    if (instanz == null) {
      instanz = new RenvotorCrypt();
    }
    return instanz;
  }

  public void init() throws Exception {

    // A second call keeps the existing key, so texts encrypted earlier can still be decrypted.
    if (schluessel == null) {
      KeyGenerator lGen = KeyGenerator.getInstance("AES");
      lGen.init(128);
      schluessel = lGen.generateKey();
    }
  }

  public String encrypt(String pStr) throws Exception {

    byte[] lNonce = new byte[nonceLaenge];
    // Each call draws a fresh nonce, so the same text encrypts differently each time; GCM must
    // never use one nonce twice with the same key.
    zufall.nextBytes(lNonce);
    Cipher lCipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128 is the tag length in bits, so doFinal appends 16 tag bytes; for "abc" that gives 3+16
    // cipher bytes plus 12 nonce bytes, 31 bytes, which Base64 turns into 44 characters.
    lCipher.init(Cipher.ENCRYPT_MODE, schluessel, new GCMParameterSpec(128, lNonce));
    byte[] lChiffrat = lCipher.doFinal(pStr.getBytes(StandardCharsets.UTF_8));
    byte[] lAlles = new byte[lNonce.length + lChiffrat.length];
    System.arraycopy(lNonce, 0, lAlles, 0, lNonce.length);
    System.arraycopy(lChiffrat, 0, lAlles, lNonce.length, lChiffrat.length);
    return Base64.getEncoder().encodeToString(lAlles);
  }

  public String decrypt(String pStr) throws Exception {

    byte[] lAlles = Base64.getDecoder().decode(pStr);
    Cipher lCipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The nonce comes from the first 12 bytes and the rest is decrypted; doFinal checks the tag
    // and throws if the data was altered or was encrypted with another key.
    lCipher.init(Cipher.DECRYPT_MODE, schluessel, new GCMParameterSpec(128, lAlles, 0, nonceLaenge));
    byte[] lText = lCipher.doFinal(lAlles, nonceLaenge, lAlles.length - nonceLaenge);
    return new String(lText, StandardCharsets.UTF_8);
  }
}
