package com.pelretia.botdetect.internal.infrastructure.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Reversible keyed encoding of code text: the UTF-8 bytes are XORed with a stream derived from
 * the key by SHA-256 (key + block counter), then Base64 encoded. Not meant as strong encryption.
 */
public final class CodeCrypto {

	private CodeCrypto() {
	}

	public static String encode(String text, String key) {
		byte[] data = xor(text.getBytes(StandardCharsets.UTF_8), key);
		return Base64.getEncoder().encodeToString(data);
	}

	public static String decode(String text, String key) {
		// Invalid Base64 throws IllegalArgumentException; a wrong key yields garbled text rather
		// than an error.
		byte[] data = xor(Base64.getDecoder().decode(text), key);
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * XOR is its own inverse, so encode and decode share this one routine.
	 */
	private static byte[] xor(byte[] data, String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// String.valueOf turns a null key into the text "null" instead of throwing.
			byte[] keyBytes = String.valueOf(key).getBytes(StandardCharsets.UTF_8);
			byte[] result = new byte[data.length];
			byte[] block = null;
			for (int i = 0; i < data.length; i++) {
				// A fresh 32-byte SHA-256 block serves every 32 data bytes; byte 40 uses block 1
				// at offset 8.
				if (i % 32 == 0) {
					digest.update(keyBytes);
					// The counter is cast to one byte, so it repeats after 256 blocks, that is
					// 8192 bytes.
					digest.update((byte) (i / 32));
					// digest() resets the digest, so each block hashes only the key and its
					// counter.
					block = digest.digest();
				}
				result[i] = (byte) (data[i] ^ block[i % 32]);
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
