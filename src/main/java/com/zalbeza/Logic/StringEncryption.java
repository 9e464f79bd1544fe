/*
 * Turns a string into one Base64 line: the random 16-byte IV followed by the AES-CBC ciphertext of
 * the string's UTF-8 bytes, under a key derived from the package name.
 */
package com.zalbeza.Logic;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts one log entry with AES. The key is derived from the package name; the random IV
 * comes first, and the whole is Base64 on a single line.
 */
public class StringEncryption {

	public static String encryptString(String text, Context context) throws Exception
	{
		// The key is the first 16 bytes of the SHA-256 of the package name (AES-128), so every
		// call derives the same key; LoggerTest's decrypt repeats this.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// IV first, then ciphertext, so a reader takes bytes 0-15 as the IV and decrypts the rest.
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
