package ir.landalor;

/**
 * The secret this library shares with its ad server: the AES key (code) and IV (token) of
 * AesCipher, 16 characters each, which together also sign the JWTs.
 */
public final class Credentials {

    public static String getCode() {
        return "Landalor-Code-16";
    }

    public static String getToken() {
        return "Landalor-Token16";
    }
}
