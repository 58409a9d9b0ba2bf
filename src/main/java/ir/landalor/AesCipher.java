/*
 * Encrypts text with AES in CBC mode with PKCS5 padding under a key built from the bytes of
 * Credentials.getCode(), and decrypts hex text back to bytes. encrypt puts a fresh random 16-byte
 * IV in front of the ciphertext and returns raw bytes. decrypt expects that same layout as hex, so
 * callers pass encrypt's output through toHex, and decrypt reverses it with fromHex. The cipher
 * and iv fields are reassigned on every call, so calls on one instance must not overlap.
 */
package ir.landalor;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * class AesCipher is used to encrypt/decrypt data using AES algorithm.
 * </p>
 * 
 * <li>
 * Transformation used in this class is <b>AES/CBC/PKCS5Padding</b></li>
 * <li>
 * Each message starts with its own random 16-byte IV.</li>
 */
public final class AesCipher {

	/**
	 * <p>
	 * algorithm name of the secret key.
	 * </p>
	 */
	private enum Algorithm {
		AES
	}

	/**
	 * <p>
	 * parts of the cipher transformation.
	 * </p>
	 */
	private enum Transformation {
		AES, CBC, PKCS5Padding
	}

	private javax.crypto.Cipher cipher = null;
	/**
	 * Holds only the IV of the most recent encrypt or decrypt call; each message carries its own
	 * IV.
	 */
	private IvParameterSpec iv;
	private SecretKeySpec key;

	public AesCipher() {
		String code = Credentials.getCode();
		// The key is the default-charset bytes of the code string. AES accepts only 16, 24 or 32
		// key bytes, so any other length makes cipher.init throw in encrypt and decrypt.
		key = new SecretKeySpec(code.getBytes(), Algorithm.AES.toString());

		try {
			cipher = javax.crypto.Cipher
					.getInstance(Transformation.AES.toString()
							+ "/"
							+ Transformation.CBC.toString()
							+ "/"
							+ Transformation.PKCS5Padding
							.toString());
		} catch (Exception e) {
			// If getInstance fails, cipher stays null, so every later encrypt or decrypt fails
			// inside its try and comes out as a wrapped Exception.
			e.printStackTrace();
		}

	}

	/**
	 * <p>
	 * encrypts the UTF-8 bytes of <b>data</b>.
	 * </p>
	 * 
	 * @param data
	 *            the text to encrypt
	 * @return the random IV followed by the encrypted bytes
	 * @throws Exception
	 *             if <b>data</b> is null or empty or encryption fails
	 */
	public byte[] encrypt(String data) throws Exception {
		if (data == null || data.length() == 0) {
			throw new Exception("Empty string");
		}
		try {
			byte[] random_iv = new byte[16];
			// A new IV per message makes equal plaintexts encrypt differently; it is sent in clear
			// as the first 16 bytes.
			new SecureRandom().nextBytes(random_iv);
			iv = new IvParameterSpec(random_iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			// The copy is zero-extended to the full length and then the ciphertext fills the tail.
			// Example: "hi" is 2 UTF-8 bytes, padded to one 16-byte block, so the message is 16 +
			// 16 = 32 bytes, or 64 hex characters.
			byte[] message = Arrays.copyOf(random_iv, random_iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, message, random_iv.length, encrypted.length);
			return message;

		} catch (Exception e) {
			// Only the message text is kept, prefixed with the method name; the original exception
			// type is not passed on.
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}

	/**
	 * <p>
	 * decrypts a hexadecimal encoded cipher text.
	 * </p>
	 * 
	 * @param code
	 *            the hexadecimal IV and cipher text, as encrypt gives them
	 * @return the decrypted bytes
	 * @throws Exception
	 *             if <b>code</b> is null or empty or decryption fails
	 */
	public byte[] decrypt(String code) throws Exception {
		if (code == null || code.length() == 0) {
			throw new Exception("Empty string");
		}
		byte[] decrypted = null;
		try {
			byte[] message = fromHex(code);
			// Bytes 0 to 15 are the IV written by encrypt. A message under 16 bytes, or null from
			// fromHex, throws here and comes out as a "[decrypt]" Exception.
			iv = new IvParameterSpec(message, 0, 16);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			// Everything after the IV is ciphertext; doFinal checks and strips the padding, so a
			// wrong key or damaged text can fail here.
			decrypted = cipher.doFinal(message, 16, message.length - 16);
			return decrypted;
		} catch (Exception e) {
			throw new Exception("[decrypt] " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param buf
	 *            the bytes to convert
	 * @return a lowercase hexadecimal string of <b>buf</b>, or null if
	 *         <b>buf</b> is null.
	 */
	public static String toHex(byte[] buf) {
		if (buf == null)
			return null;
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xff turns signed bytes into 0 to 255, e.g. (byte) -1 becomes 255 and
			// prints "ff" rather than a negative number.
			int value = buf[i] & 0xff;
			// Values below 16 would give one digit, so a leading zero keeps every byte at two
			// characters, e.g. 5 becomes "05".
			if (value < 16)
				result.append("0");
			result.append(Integer.toHexString(value));
		}
		return result.toString();
	}

	/**
	 * 
	 * @param hexString
	 *            a hexadecimal string
	 * @return the bytes of <b>hexString</b>, or null if it is null or shorter
	 *         than two characters; the reverse of {@link #toHex(byte[])}.
	 */
	private static byte[] fromHex(String hexString) {
		if (hexString == null) {
			return null;
		}
		if (hexString.length() < 2) {
			return null;
		}
		// Each pair of characters makes one byte; with an odd length the last character is
		// dropped, e.g. "abc" gives the single byte 0xab.
		byte[] result = new byte[hexString.length() / 2];
		for (int i = 0; i < result.length; i++) {
			String k = hexString.substring(2 * i, 2 * i + 2);
			// A non-hex pair throws NumberFormatException; the cast keeps the low eight bits of 0
			// to 255.
			result[i] = (byte) Integer.parseInt(k, 16);
		}
		return result;
	}
}
