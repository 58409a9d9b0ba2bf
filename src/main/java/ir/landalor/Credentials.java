/*
 * Supplies the two fixed strings that Crypto concatenates, code then token, into its HMAC key.
 */
package ir.landalor;

/**
 * The secret this library shares with its ad server: the AES key of AesCipher (code) and the
 * token, 16 characters each, which together also sign the JWTs.
 */
public final class Credentials {

    public static String getCode() {
        return "Landalor-Code-16";
    }

    public static String getToken() {
        return "Landalor-Token16";
    }
}
