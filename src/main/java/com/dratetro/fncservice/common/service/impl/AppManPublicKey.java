/*
 * Holds a Diffie-Hellman public key as plain stored values, so a key received as separate parts
 * can be passed wherever the JCE expects a DHPublicKey. The static getKey builds the
 * DHParameterSpec from the prime and base. Each getter returns its stored field unchanged.
 */
package com.dratetro.fncservice.common.service.impl;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class AppManPublicKey implements DHPublicKey {
	// AppManPublicKey's public value
	private BigInteger	getY;
	// format of key
	private String format;
	// encoding of key
	private byte[] encoded;
	// algorithm of key
	private String algorithm;
	// prime and base
	private DHParameterSpec	dhParameterSpec;
	// serial version for object
	public long serialVersionUID;

	/**
	 * The constructor is private, so getKey is the only way to create an instance.
	 */
	private AppManPublicKey(String format, byte[] encoded,
			String algorithm, BigInteger getY, DHParameterSpec dh) {

		this.format = format;
		this.encoded = encoded;
		this.algorithm = algorithm;
		this.getY = getY;
		this.dhParameterSpec = dh;
	}

	/**
	 * The two-argument DHParameterSpec constructor leaves the private value length at zero,
	 * meaning no length is specified.
	 */
	public static DHPublicKey getKey(String format, byte[] encoded,
			String algorithm, BigInteger getY, BigInteger prime,
			BigInteger baseOfPrime, long l) {
		return new AppManPublicKey(format, encoded, algorithm, getY, new DHParameterSpec(prime, baseOfPrime));
	}

	@Override
	public BigInteger getY() {
		return getY;
	}

	@Override
	public DHParameterSpec getParams() {
		return dhParameterSpec;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public byte[] getEncoded() {
		// Returns the stored array itself, not a copy, so a caller that writes into it changes
		// this key's encoding.
		return encoded;
	}
}
