/*
 * Holds one RSA private key as a raw byte block plus fields copied out of it at fixed offsets. The
 * caller stores the block with setContents, and setPropoties then copies the modulus, the private
 * exponent and the public exponent. The prime factors are filled only by setPrime(), and bits only
 * by setBits. Layout: two leading bytes, a 128-byte modulus at 2, a 128-byte public exponent at
 * 130, a 128-byte private exponent at 258, then two 64-byte primes from 386.
 */
package com.seltaza.security;

public class R_RSA_PRIVATE_KEY {
	private short bits;/* length in bits of modulus */
	private byte[] modulus;/* modulus */
	private byte[]	publicExponent;/* public exponent */
	private byte[]  exponent;/* private exponent */
	private byte[][]	prime;/* prime factors */
	private byte[][] 	primeExponent;/*exponent for the prime factors*/
	private byte[]     coefficient;/* CRT coefficient */
	/**
	 * Must be set before any no-arg setter runs. A null block throws NullPointerException, and a
	 * block shorter than the last byte read (385 for the exponent, 513 for the primes) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] contents;

	public void setPropoties(){
		setModulus();
		setExponent();
		setPublicExponent();
	}

	
	public short getBits() {
		return bits;
	}
	public void setBits(short bits) {
		this.bits = bits;
	}
	public byte[] getCoefficient() {
		return coefficient;
	}
	public void setCoefficient() {
	
	}
	public void setCoefficient(byte[] coefficient) {
		this.coefficient = coefficient;
	}
	public byte[] getExponent() {
		return exponent;
	}
	public void setExponent() {
		// 258 is the 2-byte prefix plus the modulus and the public exponent, so bytes 258..385 are
		// copied into a new array.
		int start = 2+128+128;
		byte[] tmp=new byte[128];
		for(int i=0; i<128; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.exponent = tmp;
	}
	public void setExponent(byte[] exponent) {
		this.exponent = exponent;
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
	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public byte[][] getPrime() {
		return prime;
	}

	public void setPrime() {
		// 386 starts right after the private exponent; the first factor is bytes 386..449 and the
		// second is 450..513.
		int start = 2+128+128+128;
		byte[][] tmp=new byte[2][64];
		for(int i=0; i<64; i++)
		{
			tmp[0][i] = contents[i+start];
			tmp[1][i] = contents[i+64+start];
		}
		this.prime = tmp;		
	}
	
	public void setPrime(byte[][] prime) {
		this.prime = prime;
		
	}
	public byte[][] getPrimeExponent() {
		return primeExponent;
	}
	public void setPrimeExponent(byte[][] primeExponent) {
		this.primeExponent = primeExponent;
	}
	public byte[] getPublicExponent() {
		return publicExponent;
	}
	
	public void setPublicExponent() {
		int start = 2+128;
		byte[] tmp=new byte[128];
		for(int i=0; i<128; i++)
		{
			tmp[i] = contents[i+start];
		}
		this.publicExponent = tmp;		
	}
	
	public void setPublicExponent(byte[] publicExponent) {
		this.publicExponent = publicExponent;
	}

	public byte[] getContents() {
		return contents;
	}
	public void setContents(byte[] content) {
		this.contents = content;
	}
}
