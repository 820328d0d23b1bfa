package ch.ethz.ssh2.signature;

import java.math.BigInteger;

/**
 * Container for an RSA private key: private exponent and modulus.
 */
public class RSAPrivateKey
{
	private final BigInteger d;
	private final BigInteger n;

	/**
	 * Only d and n are kept; nothing checks they belong together.
	 */
	public RSAPrivateKey(BigInteger d, BigInteger n)
	{
		this.d = d;
		this.n = n;
	}

	public BigInteger getD()
	{
		return d;
	}

	public BigInteger getN()
	{
		return n;
	}
}
