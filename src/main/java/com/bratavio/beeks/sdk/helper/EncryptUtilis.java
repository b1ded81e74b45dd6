package com.bratavio.beeks.sdk.helper;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and ciphers of the beacon's authentication: a password becomes a 16-byte AES key (PBKDF2),
 * a beacon without a password uses DEFAULT_KEY. Also formats bytes as hex for logs.
 */
public class EncryptUtilis {

	/** the key of a beacon whose password was never set (or was set empty) */
	public static final byte[] DEFAULT_KEY = {
			0x42, 0x65, 0x65, 0x6b, 0x73, 0x2d, 0x64, 0x65,
			0x66, 0x61, 0x75, 0x6c, 0x74, 0x2d, 0x6b, 0x31};

	/**
	 * @return the 16-byte key of the password (PBKDF2WithHmacSHA1, 1000 iterations, 128 bits)
	 */
	public static byte[] generateKey(char[] password, byte[] salt) {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(password, salt, 1000, 128);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the 16-byte block encrypted with the key (AES/ECB/NoPadding)
	 */
	public static byte[] encrypt(byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Formats length bytes from offset as two-digit hex, the separator between them
	 * (e.g. ":" gives "0a:1b").
	 */
	public static String b2hexString(byte[] bytes, int offset, int length, String separator) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			if (i > offset) {
				hex.append(separator);
			}
			hex.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return hex.toString();
	}
}
