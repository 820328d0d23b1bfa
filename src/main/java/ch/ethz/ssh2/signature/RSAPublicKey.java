/*
 * Holds an RSA public exponent e and modulus n, both fixed after construction and returned as
 * given.
 */
package ch.ethz.ssh2.signature;

import java.math.BigInteger;

/**
 * Container for an RSA public key.
 */
public class RSAPublicKey
{
	private final BigInteger e;
	private final BigInteger n;

	public RSAPublicKey(BigInteger e, BigInteger n)
	{
		this.e = e;
		this.n = n;
	}

	public BigInteger getE()
	{
		return e;
	}

	public BigInteger getN()
	{
		return n;
	}
}
