/*
 * Holds a raw RSA signature value as given, without copying or checking it.
 */
package ch.ethz.ssh2.signature;

public class RSASHA2Signature
{
	private byte[] signature;

	public RSASHA2Signature(byte[] signature)
	{
		this.signature = signature;
	}

	public byte[] getSignature()
	{
		return signature;
	}
}
