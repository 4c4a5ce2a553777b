/*
 * Static DES, triple-DES and MD5 helpers; every cipher call funnels into cbc with NoPadding, so
 * callers supply block-aligned data, an 8-byte IV, and a key of the size the algorithm accepts (8
 * bytes for DES, 16 or 24 for DESede).
 */
package com.seltaza.security;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesOp {
	// 调用方自行补零到8字节的倍数, 故不填充
	public static byte[] encryptDESCBC(byte[] key, byte[] data, byte[] iv) throws Exception {
		return cbc("DES", Cipher.ENCRYPT_MODE, key, data, iv);
	}

	public static byte[] encrypt3DESCBC(byte[] key, byte[] data, byte[] iv) throws Exception {
		return cbc("DESede", Cipher.ENCRYPT_MODE, key, data, iv);
	}

	public static byte[] decrypt3DESCBC(byte[] key, byte[] data, byte[] iv) throws Exception {
		return cbc("DESede", Cipher.DECRYPT_MODE, key, data, iv);
	}

	/**
	 * Returns the 16-byte MD5 digest of the whole array.
	 */
	public static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static byte[] cbc(String alg, int mode, byte[] key, byte[] data, byte[] iv) throws Exception {
		// NoPadding makes doFinal throw IllegalBlockSizeException when data length is not a
		// multiple of 8, for example 15 bytes.
		Cipher cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
