/*
 * Checks AesCipher: the hex of a ciphertext decrypts to the original UTF-8 text, and empty or null
 * input is refused with the message "Empty string".
 */
package ir.landalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void whatIsEncryptedDecryptsFromHexToTheSameText() throws Exception {
        AesCipher cipher = new AesCipher();
        // The non-ASCII digits check the UTF-8 round trip.
        String text = "app_code=landalor&ad=۱۲۳";
        byte[] decrypted = cipher.decrypt(AesCipher.toHex(cipher.encrypt(text)));
        assertEquals(text, new String(decrypted, StandardCharsets.UTF_8));
        // Two encryptions of the same text differ, so the cipher is not deterministic.
        assertNotEquals(AesCipher.toHex(cipher.encrypt(text)), AesCipher.toHex(cipher.encrypt(text)));
    }

    @Test
    public void emptyOrNullInputIsRefused() {
        AesCipher cipher = new AesCipher();
        for (String input : new String[]{"", null}) {
            assertEquals("Empty string", assertThrows(Exception.class, () -> cipher.encrypt(input)).getMessage());
            assertEquals("Empty string", assertThrows(Exception.class, () -> cipher.decrypt(input)).getMessage());
        }
    }
}
