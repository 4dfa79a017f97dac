package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.exceptions.KeyIsNotGeneratedException;
import com.dratetro.fncservice.common.service.CipherService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * Diffie-Hellman key agreement with the client, then AES on the messages.
 * <p>
 * keyAgreement takes the client's DH public key as "y,p,g": its public value, the prime and the
 * base as decimal integers joined by commas. The helper makes a key pair of its own on the same
 * p and g and answers its public key in the same form ("y,p,g"). The agreed secret is
 * g^(xy) mod p as an unsigned big-endian byte array as long as p (the JCE "DH" KeyAgreement
 * result); the AES-128 key is the first 16 bytes of the SHA-256 digest of that array.
 * <p>
 * encipherMessage and decipherMessage use AES/CBC/PKCS5Padding on the UTF-8 bytes of the text.
 * The ciphered text is the Base64 (standard alphabet, no line breaks) of a random 16-byte IV
 * followed by the cipher bytes. Until a key agreement has succeeded both throw
 * KeyIsNotGeneratedException.
 */
@Service
public class CipherServiceImpl implements CipherService {
	final static public String KEY_ALGORITHM = "DH";
	final static public String DIGEST_ALGORITHM = "SHA-256";
	final static public String SECRET_KEY_ALGORITHM = "AES";
	final static public String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	final static public String KEY_SEPARATOR = ",";

	private volatile SecretKey secretKey;

	private final SecureRandom random = new SecureRandom();

	@Override
	public String keyAgreement(String key) throws Exception {
		String[] values = key.trim().split(KEY_SEPARATOR);
		DHPublicKey clientPublicKey = AppManPublicKey.getKey(null, null, KEY_ALGORITHM,
				new BigInteger(values[0].trim()), new BigInteger(values[1].trim()), new BigInteger(values[2].trim()), 0L);

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		keyPairGenerator.initialize(clientPublicKey.getParams());
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		KeyAgreement keyAgreement = KeyAgreement.getInstance(KEY_ALGORITHM);
		keyAgreement.init(keyPair.getPrivate());
		keyAgreement.doPhase(clientPublicKey, true);
		byte[] digest = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(keyAgreement.generateSecret());
		secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), SECRET_KEY_ALGORITHM);

		DHPublicKey helperPublicKey = (DHPublicKey) keyPair.getPublic();
		return helperPublicKey.getY() + KEY_SEPARATOR + helperPublicKey.getParams().getP()
				+ KEY_SEPARATOR + helperPublicKey.getParams().getG();
	}

	@Override
	public String encipherMessage(String message) throws KeyIsNotGeneratedException {
		SecretKey key = getSecretKey();
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new FncServiceException(e);
		}
	}

	@Override
	public String decipherMessage(String message) throws KeyIsNotGeneratedException {
		SecretKey key = getSecretKey();
		try {
			byte[] bytes = Base64.getDecoder().decode(message.trim());
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
			byte[] decrypted = cipher.doFinal(bytes, 16, bytes.length - 16);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new FncServiceException(e);
		}
	}

	private SecretKey getSecretKey() throws KeyIsNotGeneratedException {
		SecretKey key = secretKey;
		if (key == null) {
			throw new KeyIsNotGeneratedException("Key is not generated");
		}
		return key;
	}
}
