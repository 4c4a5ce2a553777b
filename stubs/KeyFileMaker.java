/*
 * Stand-in for the bank's key centre, which is outside this project: it writes a key file
 * in the layout that TBisKeyFile.readKFile reads, with fresh random keys.
 * It uses javax.crypto directly, not the library's own DesOp.
 *
 * Usage: java stubs/KeyFileMaker.java OUT NODE
 * writes OUT with NODE as the local node and two records: NODE and the CCB node 000000000,
 * both holding the same RSA-1024 pair.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyFileMaker {
	// the local master key's inputs and IVs, as the library has them by default
	private static final byte[] LMK_VER = ascii("05052801");
	private static final byte[] VIV_KEY = ascii("01234567");
	private static final byte[] LIV_KEY = ascii("01234567");
	private static final String CCBNODE = "000000000";

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || args[1].length() != 9) {
			System.err.println("usage: java stubs/KeyFileMaker.java OUT NODE  (NODE: 9 characters)");
			System.exit(2);
		}
		SecureRandom random = new SecureRandom();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024, random);
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		byte[] mkKey = new byte[24];
		random.nextBytes(mkKey);

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(ascii("0202020200"));                                  // alg_pin, alg_mac, alg_pkg, alg_dac, alg_sig
		plain.write(des3(lmk(), MessageDigest.getInstance("MD5").digest(LMK_VER)));
		plain.write(ascii(args[1]));                                       // local node
		plain.write(mkKey);
		plain.write(ascii("0002"));                                        // record count
		for (String node : new String[] { args[1], CCBNODE }) {
			plain.write(ascii(node));
			plain.write(0);
			for (int i = 0; i < 4; i++) {                                  // pin, mac, pkg and dac keys
				byte[] key = new byte[24];
				random.nextBytes(key);
				plain.write(des3(mkKey, key));
			}
			plain.write(rsaKey(mkKey, rsa.getModulus(), rsa.getPublicExponent()));
			plain.write(rsaKey(mkKey, rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrivateExponent(),
					rsa.getPrimeP(), rsa.getPrimeQ(), rsa.getPrimeExponentP(), rsa.getPrimeExponentQ(),
					rsa.getCrtCoefficient()));
			plain.write(ascii("0000102400001024"));                        // public and private key bits
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toByteArray());
		plain.write(des3(mkKey, digest));
		while (plain.size() % 8 != 0) {
			plain.write(0);
		}
		try (FileOutputStream out = new FileOutputStream(args[0])) {
			out.write(des3(lmk(), plain.toByteArray()));
		}
	}

	// 2 bytes of bits, then the numbers (128 bytes for the first three, 64 for the rest) under mk_key
	private static byte[] rsaKey(byte[] mkKey, BigInteger... numbers) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < numbers.length; i++) {
			body.write(unsigned(numbers[i], i < 3 ? 128 : 64));
		}
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		key.write(1024 >> 8);
		key.write(1024 & 0xff);
		key.write(des3(mkKey, body.toByteArray()));
		return key.toByteArray();
	}

	private static byte[] unsigned(BigInteger number, int length) {
		byte[] bytes = number.toByteArray();
		byte[] out = new byte[length];
		int copied = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - copied, out, length - copied, copied);
		return out;
	}

	// LMK = DES(LMK_KEY1) | DES(LMK_KEY2) | DES(LMK_KEY1) of lmk_ver, as the library derives it
	private static byte[] lmk() throws Exception {
		byte[] part1 = encrypt("DES", ascii("LMK_KEY1"), LMK_VER, VIV_KEY);
		byte[] part2 = encrypt("DES", ascii("LMK_KEY2"), LMK_VER, VIV_KEY);
		byte[] lmk = new byte[24];
		System.arraycopy(part1, 0, lmk, 0, 8);
		System.arraycopy(part2, 0, lmk, 8, 8);
		System.arraycopy(part1, 0, lmk, 16, 8);
		return lmk;
	}

	// 3DES-CBC under liv_key, no padding
	private static byte[] des3(byte[] key, byte[] data) throws Exception {
		return encrypt("DESede", key, data, LIV_KEY);
	}

	private static byte[] encrypt(String alg, byte[] key, byte[] data, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}
}
