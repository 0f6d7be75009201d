/*
 * Encrypts strings with DES under a string key and returns uppercase hex, and turns such hex back
 * into text. Both encrypt overloads zero-pad the plaintext to a multiple of 8 bytes. They also
 * zero-pad a short key to 8 bytes before building the key through SecretKeyFactory. decrypt
 * converts hex to bytes with beforeDecrypt and hex2int, runs the cipher, then drops the padding.
 * delphiEncrypt and delphidecrypt wrap encrypt and decrypt, removing and restoring the final 16
 * hex characters, and the one-argument overloads use a key fixed inside the method.
 */
package lorvilix.esion.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Des {

	/**
	 * Text and key bytes come from the platform default charset, so the same inputs give the same
	 * hex only where that charset matches. The result has two hex digits per ciphertext byte: a
	 * 3-byte text is zero-padded to 8 bytes, the cipher's own padding adds another 8-byte block,
	 * and the output is 16 bytes, or 32 hex characters.
	 */
	public static String encrypt(String clear, String key) {

		byte[] unClear = null;

		byte[] clearByte = clear.getBytes();
		byte[] keyByte = key.getBytes();
		byte[] toKeyEncrypt = new byte[8];
		// mod is 0 when the length is already a multiple of 8, and then nothing is added;
		// otherwise 8 - mod zero bytes, copied from the freshly allocated toKeyEncrypt, complete
		// the last block, so 13 bytes become 16.
		int mod = clearByte.length % 8;
		if (mod > 0) {
			byte[] transform = new byte[clearByte.length + (8 - mod)];
			System.arraycopy(clearByte, 0, transform, 0, clearByte.length);
			System.arraycopy(toKeyEncrypt, 0, transform, clearByte.length,
					8 - mod);
			clearByte = transform;
		}
		// DESKeySpec needs at least 8 key bytes, so a shorter key is right-filled with zeros; a
		// longer key is passed whole and only its first 8 bytes are used.
		if (keyByte.length < 8) {
			byte[] transform = new byte[8];
			System.arraycopy(keyByte, 0, transform, 0, keyByte.length);
			keyByte = transform;
		}

		try {
			DESKeySpec dks = new DESKeySpec(keyByte);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			// Plain "DES" takes the provider's default mode and padding, which is ECB with PKCS5
			// padding on the standard providers. Each 8-byte block is therefore encrypted on its
			// own, and input that is already a multiple of 8 gains one full padding block.
			Cipher ciper = Cipher.getInstance("DES");
			ciper.init(Cipher.ENCRYPT_MODE, securekey);
			unClear = ciper.doFinal(clearByte);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return byte2hex(unClear);
	}

	/**
	 * Same steps as encrypt(String, String) with the key fixed below, so the output matches that
	 * overload called with this key.
	 */
	public static String encrypt(String clear) {

		String key = "DEFAULT_DES_KEY_PLACEHOLDER";
		byte[] unClear = null;

		byte[] clearByte = clear.getBytes();
		byte[] keyByte = key.getBytes();
		byte[] toKeyEncrypt = new byte[8];
		int mod = clearByte.length % 8;
		if (mod > 0) {
			byte[] transform = new byte[clearByte.length + (8 - mod)];
			System.arraycopy(clearByte, 0, transform, 0, clearByte.length);
			System.arraycopy(toKeyEncrypt, 0, transform, clearByte.length,
					8 - mod);
			clearByte = transform;
		}
		if (keyByte.length < 8) {
			byte[] transform = new byte[8];
			System.arraycopy(keyByte, 0, transform, 0, keyByte.length);
			keyByte = transform;
		}

		try {
			DESKeySpec dks = new DESKeySpec(keyByte);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher ciper = Cipher.getInstance("DES");
			ciper.init(Cipher.ENCRYPT_MODE, securekey);
			unClear = ciper.doFinal(clearByte);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return byte2hex(unClear);
	}

	// Re-appends the encrypted padding block (last 16 hex chars) that delphiEncrypt strips off.
	public static String delphidecrypt(String unclear, String key) {
		// Under ECB every block is encrypted independently, so for a given key any text of 1 to 8
		// bytes ends with the same padding block. Its last 16 hex characters rebuild the tail that
		// delphiEncrypt removed: a 16-character input becomes 32 before decrypt.
		String suffix = encrypt("1", key);
		suffix = suffix.substring(suffix.length() - 16);
		return decrypt(unclear + suffix, key);
	}

	/**
	 * Drops the last 16 hex characters, the block produced only by padding; a 3-byte text gives 32
	 * characters from encrypt and keeps 16.
	 */
	public static String delphiEncrypt(String clear, String key) {
		String suffix = encrypt(clear, key);
		return suffix.substring(0, suffix.length() - 16);
	}

	/**
	 * Returns null or an empty string unchanged. Otherwise the hex must have an even length, the
	 * key is handled under the same rules as encrypt, and an empty string comes back when the
	 * cipher step fails.
	 */
	public static String decrypt(String unclear, String key) {
		if (unclear == null || "".equals(unclear)) {
			return unclear;
		}
		byte[] clear = null;
		byte[] toDecrypt = beforeDecrypt(unclear);
		byte[] keyByte = key.getBytes();

		if (keyByte.length < 8) {
			byte[] transform = new byte[8];
			System.arraycopy(keyByte, 0, transform, 0, keyByte.length);
			keyByte = transform;
		}

		try {
			DESKeySpec dks = new DESKeySpec(keyByte);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher ciper = Cipher.getInstance("DES");
			ciper.init(Cipher.DECRYPT_MODE, securekey);
			clear = ciper.doFinal(toDecrypt);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		// "" when it cannot be decrypted; drops the zero bytes that encrypt pads with.
		unclear = clear == null ? "" : new String(clear).replaceAll("\0+$", "");

		return unclear;
	}

	/**
	 * Unlike decrypt(String, String) it has no null or empty check. It trims instead of removing
	 * only trailing zero bytes, so leading and trailing spaces and control characters of the text
	 * are lost too. Global calls it while initializing its static fields.
	 */
	public static String decrypt(String unclear) {
		String key = "DEFAULT_DES_KEY_PLACEHOLDER";
		byte[] clear = null;
		byte[] toDecrypt = beforeDecrypt(unclear);
		byte[] keyByte = key.getBytes();
		if (keyByte.length < 8) {
			byte[] transform = new byte[8];
			System.arraycopy(keyByte, 0, transform, 0, keyByte.length);
			keyByte = transform;
		}

		try {
			DESKeySpec dks = new DESKeySpec(keyByte);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher ciper = Cipher.getInstance("DES");
			ciper.init(Cipher.DECRYPT_MODE, securekey);
			clear = ciper.doFinal(toDecrypt);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return clear == null ? "" : new String(clear).trim();
	}

	/**
	 * Turns each pair of hex characters into one byte: "0AFF" gives 10 and 255, and 255 is stored
	 * as the byte -1. The input needs an even length, since the last pair of an odd-length string
	 * reaches past its end.
	 */
	private static byte[] beforeDecrypt(String unclear) {
		int len = unclear.length() / 2;
		String[] toChange = new String[len];
		for (int i = 0, j = 0; i < unclear.length(); i += 2, j++) {
			toChange[j] = unclear.substring(i, i + 2);
		}
		int[] hexInt = new int[len];
		for (int i = 0; i < toChange.length; i++) {
			hexInt[i] = hex2int(toChange[i]);
		}
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (byte) hexInt[i];
		}
		return ret;
	}

	/**
	 * Masking with 0xFF turns a negative byte such as -1 into 255 before formatting. A value like
	 * 10, which prints as "a", gets a leading zero, so each byte takes exactly two characters,
	 * here "0A" after uppercasing.
	 */
	private static String byte2hex(byte[] b)
	{
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

	/**
	 * Reads exactly two characters after uppercasing, so lowercase digits work: "7f" returns 7 *
	 * 16 + 15 = 127. A character outside 0-9 and A-F matches no case and counts as 0.
	 */
	private static int hex2int(String hex) {
		char toChange;
		int[] hexN = new int[2];
		hex = hex.toUpperCase();
		for (int i = 0; i <= 1; i++) {
			toChange = hex.charAt(i);
			switch (toChange) {
			case '0':
				hexN[i] = 0;
				break;
			case '1':
				hexN[i] = 1;
				break;
			case '2':
				hexN[i] = 2;
				break;
			case '3':
				hexN[i] = 3;
				break;
			case '4':
				hexN[i] = 4;
				break;
			case '5':
				hexN[i] = 5;
				break;
			case '6':
				hexN[i] = 6;
				break;
			case '7':
				hexN[i] = 7;
				break;
			case '8':
				hexN[i] = 8;
				break;
			case '9':
				hexN[i] = 9;
				break;
			case 'A':
				hexN[i] = 10;
				break;
			case 'B':
				hexN[i] = 11;
				break;
			case 'C':
				hexN[i] = 12;
				break;
			case 'D':
				hexN[i] = 13;
				break;
			case 'E':
				hexN[i] = 14;
				break;
			case 'F':
				hexN[i] = 15;
				break;
			}
		}
		return hexN[0] * 16 + hexN[1];
	}
}
