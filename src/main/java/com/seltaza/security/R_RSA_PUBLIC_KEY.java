/*
 * Holds a raw public-key block and slices it into fixed 128-byte fields. setContents must come
 * before setPropoties, which fills modulus from offset 2 and exponent from offset 130; a block
 * shorter than 258 bytes throws ArrayIndexOutOfBoundsException. bits is never derived from
 * contents and must be set separately.
 */
package com.seltaza.security;

public class R_RSA_PUBLIC_KEY {
	private short bits;/* length in bits of modulus */
	private byte[] modulus;/* modulus */
	private byte[] exponent;/* public exponent */
	private byte[] contents;

	public void setPropoties(){
		setModulus();
		setExponent();
	}

	public short getBits() {
		return bits;
	}
	public void setBits(short bits) {
		this.bits = bits;
	}
	public byte[] getExponent() {
		return exponent;
	}
	public void setExponent() {
		// Skips the 2 leading bytes and the 128-byte modulus: 2 + 128 = 130.
		int start = 2+128;
		byte[] tmp=new byte[128];
		for(int i=0; i<128; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.exponent = tmp;
	}
	public byte[] getModulus() {
		return modulus;
	}
	public void setModulus() {
		int start = 2;
		byte[] tmp=new byte[128];
		for(int i=0; i<128; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.modulus = tmp;
	}

	public byte[] getContents() {
		return contents;
	}
	public void setContents(byte[] content) {
		this.contents = content;
	}
}
