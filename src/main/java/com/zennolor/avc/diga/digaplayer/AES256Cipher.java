/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns Base64 text, and
 * AES_Decode reverses that. Each call builds a new Cipher from the caller's key and the shared
 * ivBytes. A value decodes only with the same key and the same ivBytes contents used to encode it.
 */
package com.zennolor.avc.diga.digaplayer;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

	

	public static byte[] ivBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	// AES 암호화(Encrypt)
	public static String AES_Encode(String str, byte[] key)
			throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		byte[] textBytes = str.getBytes();
		
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		// SecretKeySpec accepts any key length, but Cipher.init rejects an AES key that is not 16,
		// 24 or 32 bytes with InvalidKeyException.
		SecretKeySpec newKey = new SecretKeySpec(key, "AES");
		Cipher cipher = null;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

		// Padding always adds at least one byte and rounds up to 16-byte blocks, so 5 text bytes
		// give 16 cipher bytes (24 Base64 characters) and 16 text bytes give 32; flag 0 is
		// Base64.DEFAULT.
		return Base64.encodeToString(cipher.doFinal(textBytes),0);

	}

	// AES 복호화(Decode)
	public static String AES_Decode(String str, byte[] key)
			throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		byte[] textBytes = Base64.decode(str,0);
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec newKey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
		return new String(cipher.doFinal(textBytes), "UTF-8");
	}
}
