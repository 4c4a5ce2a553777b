/*
 * Turns raw big-endian modulus and exponent bytes into JCA RSA keys through KeyFactory, then runs
 * single-block RSA with PKCS#1 v1.5 padding in either direction. Any Key type may be passed to
 * encrypt or decrypt; both share one private helper that creates a new Cipher per call, so no
 * cipher state is kept between calls.
 */
package com.seltaza.security;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaOp {
	// 模和指数均为大端无符号字节串
	public static RSAPublicKey generateRSAPublicKey(byte[] modulus, byte[] exponent) throws Exception {
		// Signum 1 keeps a leading byte such as 0x80 from being read as a negative number.
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
	}

	public static RSAPrivateKey generateRSAPrivateKey(byte[] modulus, byte[] exponent) throws Exception {
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
	}

	// 私钥加密即签名, 公钥解密即验签
	public static byte[] encrypt(Key key, byte[] data) throws Exception {
		return rsa(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(Key key, byte[] data) throws Exception {
		return rsa(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		// PKCS#1 padding takes 11 bytes of the block, so a 1024-bit key accepts at most 128 − 11 =
		// 117 input bytes; longer data makes doFinal throw.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
