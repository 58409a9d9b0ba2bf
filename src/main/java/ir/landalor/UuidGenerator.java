/*
 * Returns a random UUID in its 36-character hyphenated text form.
 */
package ir.landalor;

import java.util.UUID;

public final class UuidGenerator {

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
