/*
 * Encrypts and decrypts strings with AES, using one encrypting and one decrypting Cipher built
 * from the same key. Text becomes UTF-8 bytes before encryption, and ciphertext is carried as
 * Base64 text. The no-argument constructor derives its key from DEFAULT_KEY. A different key can
 * be passed in, or swapped in later with reinitWithKey. The ciphers are shared state, so all the
 * public methods that use them are synchronized.
 */
package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.CryptService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

import java.util.Base64;

@Service
public class CryptServiceImpl implements CryptService {
	final static public String DEFAULT_ENCODING = "UTF-8";
	/**
	 * The algorithm name carries no mode or padding, so Cipher.getInstance uses the provider's
	 * default transformation for AES. Both ciphers get the same default.
	 */
	final static public String DEFAULT_ALGORITHM = "AES";
	final static public String DEFAULT_KEY = "<DEFAULT_KEY_PLACEHOLDER>";

	/**
	 * Each Cipher is reused across calls, because doFinal resets it to its initialized state for
	 * the next message.
	 */
	Cipher encrypter;
	Cipher decrypter;

	public CryptServiceImpl() {
		this(createDefaultKey());
	}

	/**
	 * Any of the three setup failures is wrapped in the unchecked FncServiceException, so
	 * construction fails without a checked exception.
	 */
	public CryptServiceImpl(SecretKey key)  {
		try {
			reinitWithKey(key);
		} catch (NoSuchPaddingException e) {
			throw new FncServiceException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new FncServiceException(e);
		} catch (InvalidKeyException e) {
			throw new FncServiceException(e);
		}
	}

	/**
	 * Both ciphers are replaced under the instance lock, so a synchronized encrypt or decrypt
	 * never runs between the two swaps and sees an old cipher paired with a new one.
	 */
	public synchronized void reinitWithKey(SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
		encrypter = Cipher.getInstance(DEFAULT_ALGORITHM);
		decrypter = Cipher.getInstance(DEFAULT_ALGORITHM);

		encrypter.init(Cipher.ENCRYPT_MODE, key);
		decrypter.init(Cipher.DECRYPT_MODE, key);
	}

	/**
	 * KeyGenerator is not initialized here, so the key size is the provider's default for AES.
	 */
	protected static SecretKey createRandomKey() {
		SecretKey secretKey = null;
		try {
			secretKey = KeyGenerator.getInstance(DEFAULT_ALGORITHM).generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new FncServiceException(e);
		}
		return secretKey;
	}

	/**
	 * Hashes the UTF-8 bytes of DEFAULT_KEY with SHA-1, which gives 20 bytes, then keeps the first
	 * 16 as an AES key. The same text always yields the same key.
	 */
	protected static SecretKey createDefaultKey() {
		SecretKeySpec secretKey = null;
		MessageDigest sha = null;
		byte[] key = null;

		try {
			sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(DEFAULT_KEY.getBytes(DEFAULT_ENCODING));
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			secretKey = new SecretKeySpec(key, DEFAULT_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new FncServiceException(e);
		} catch (UnsupportedEncodingException e) {
			throw new FncServiceException(e);
		}

		return secretKey;
	}

	@Override
	public synchronized String encrypt(String plainText) {
		String encryptedString = null;
		byte[] bytes = new byte[0];
		try {
			// A null plainText throws NullPointerException here. That exception is not wrapped in
			// FncServiceException.
			bytes = plainText.getBytes(DEFAULT_ENCODING);
			byte[] enc = encrypter.doFinal(bytes);
			// The basic encoder writes a single line with no line separators. With the SunJCE
			// default of PKCS5 padding, a 5-byte text becomes one 16-byte block, which Base64
			// writes as 24 characters.
			encryptedString = Base64.getEncoder().encodeToString(enc);
		} catch (UnsupportedEncodingException e) {
			throw new FncServiceException(e);
		} catch (BadPaddingException e) {
			throw new FncServiceException(e);
		} catch (IllegalBlockSizeException e) {
			throw new FncServiceException(e);
		}

		return encryptedString;
	}

	@Override
	public synchronized String decrypt(String encryptedStr) {
		byte[] bytes = null;
		String decrypted = null;

		try {
			// The MIME decoder ignores characters outside the Base64 alphabet, such as line
			// breaks, so wrapped input decodes the same as a single line.
			bytes = Base64.getMimeDecoder().decode(encryptedStr);
			byte[] utf8 = decrypter.doFinal(bytes);
			decrypted = new String(utf8, DEFAULT_ENCODING);
		} catch (IOException e) {
			throw new FncServiceException(e);
		} catch (BadPaddingException e) {
			throw new FncServiceException(e);
		} catch (IllegalBlockSizeException e) {
			throw new FncServiceException(e);
		}


		return decrypted;
	}
}
