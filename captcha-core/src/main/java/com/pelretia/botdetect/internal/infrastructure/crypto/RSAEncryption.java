package com.pelretia.botdetect.internal.infrastructure.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class RSAEncryption {

	private RSAEncryption() {
	}

	/**
	 * RSA with PKCS#1 padding under a Base64 X.509 public key. An empty or invalid key throws.
	 */
	public static byte[] encrypt(byte[] data, String publicKeyBase64) throws GeneralSecurityException {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
		// PKCS#1 v1.5 limits input to the key size minus 11 bytes, e.g. 245 bytes for a 2048-bit
		// key.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
