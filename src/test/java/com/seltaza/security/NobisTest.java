/*
 * Exercises Nobis end to end against a key file that KeyFileMaker writes once, for node 010104001,
 * into a class-wide temporary folder. Before each test a new instance reads that file and must
 * return 0. Tests then check round trips for packets, compressed packets, PINs, MACs, plain files
 * and gzipped files. Refusals must surface as BaseException carrying a specific code, checked
 * through assertCode.
 */
package com.seltaza.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import stubs.KeyFileMaker;

public class NobisTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String keyFile;
	private Nobis nobis;

	@BeforeClass
	public static void makeKeyFile() throws Exception {
		keyFile = makeKeyFile("key.dat");
	}

	private static String makeKeyFile(String name) throws Exception {
		String path = new File(folder.getRoot(), name).getPath();
		KeyFileMaker.main(new String[] { path, "010104001" });
		return path;
	}

	/**
	 * assertThrows returns the thrown exception, so its message can be compared with the expected
	 * code.
	 */
	private static void assertCode(String code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(BaseException.class, call).getMessage());
	}

	@Before
	public void readKey() throws Exception {
		// A fresh instance per test keeps keys read by one test, such as other.dat, from leaking
		// into the next.
		nobis = Nobis.nobisFactory();
		assertEquals(0, nobis.bisReadKey(keyFile));
	}

	@Test
	public void missingKeyFileIsRefused() {
		assertCode("30001", () -> nobis.bisReadKey(new File(folder.getRoot(), "none.dat").getPath()));
	}

	@Test
	public void packetRoundTripStripsPadding() throws Exception {
		byte[] sealed = nobis.bisPkgEncrypt("transfer 100.00");
		// The 15-byte text is padded up to the next 8-byte multiple, 16, and decryption must strip
		// that padding again.
		assertEquals(16, sealed.length);
		assertEquals("transfer 100.00", new String(nobis.bisPkgDecrypt(sealed)));
	}

	@Test
	public void compressedPacketRoundTrip() throws Exception {
		byte[] sealed = nobis.bisPkgCompressEnc("哈哈");
		// The two characters are 6 UTF-8 bytes; after compression the sealed result must be 24
		// bytes, three 8-byte blocks.
		assertEquals(24, sealed.length);
		assertEquals("哈哈", new String(nobis.bisPkgDecompressDec(sealed), StandardCharsets.UTF_8));
	}

	@Test
	public void compressedPacketFromAnotherKeyFileIsRefused() throws Exception {
		byte[] sealed = nobis.bisPkgCompressEnc("哈哈");
		// The second key file holds fresh random keys for the same node, so the packet sealed
		// under the first keys must be refused with 30014.
		nobis.bisReadKey(makeKeyFile("other.dat"));
		assertCode("30014", () -> nobis.bisPkgDecompressDec(sealed));
	}

	@Test
	public void pinRoundTrip() throws Exception {
		String sealed = nobis.bisPinEncrypt("123456");
		// Sixteen lowercase hex digits make 8 bytes, one DES block.
		assertTrue(sealed, sealed.matches("[0-9a-f]{16}"));
		assertEquals("123456", nobis.bisPinDecrypt(sealed));
	}

	@Test
	public void macIsMadeAndChecked() throws Exception {
		String mac = nobis.bisMacGen("account=622700;amount=100.00");
		assertTrue(mac, mac.matches("[0-9a-f]{16}"));
		assertEquals(0, nobis.bisMacChk("account=622700;amount=100.00", mac));
		// A mismatched MAC returns -1 instead of throwing.
		assertEquals(-1, nobis.bisMacChk("account=622700;amount=900.00", mac));
	}

	@Test
	public void mainPrintsCiphertextThenPlainTextInHex() throws Exception {
		String sealed = Nobis.byte2hex(nobis.bisPkgCompressEnc("哈哈"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured as UTF-8 and restored in finally, so later tests print normally
		// even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Nobis.main(new String[] { keyFile, sealed });
		} finally {
			System.setOut(stdout);
		}
		// main echoes the hex ciphertext, then prints the plaintext as hex, e59388 for each of the
		// two characters.
		assertEquals(sealed + System.lineSeparator() + "e59388e59388" + System.lineSeparator(), out.toString("UTF-8"));
	}

	private File sealFile(byte[] content) throws Exception {
		File in = folder.newFile(), sealed = folder.newFile();
		Files.write(in.toPath(), content);
		assertEquals(0, nobis.bisFileEncrypt(in.getPath(), sealed.getPath()));
		return sealed;
	}

	@Test
	public void fileRoundTripTwiceInOneProcess() throws Exception {
		// A value of -1 means no baseline has been taken yet, so only the second round is compared
		// against the first.
		int openFiles = -1;
		for (String text : new String[] { "statement 2026-12, 29 bytes.", "second file" }) {
			File back = folder.newFile();
			assertEquals(0, nobis.bisFileDecrypt(sealFile(text.getBytes()).getPath(), back.getPath()));
			assertEquals(text, new String(Files.readAllBytes(back.toPath())));
			// Counts this process's open descriptors through the Linux /proc filesystem, so a
			// handle left open by the first round shows up as a difference.
			int now = new File("/proc/self/fd").list().length;
			if (openFiles >= 0)
				assertEquals("file handles left open", openFiles, now);
			openFiles = now;
		}
	}

	@Test
	public void gzippedFileRoundTrip() throws Exception {
		File in = folder.newFile(), sealed = folder.newFile(), back = folder.newFile();
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Matches work files left in the temporary directory by the gzip path, so their count can
		// be compared before and after.
		FilenameFilter work = (dir, name) -> name.startsWith("adteczipfile");
		int workFiles = tmp.list(work).length;
		Files.write(in.toPath(), "line of a statement\n".repeat(50).getBytes());
		assertEquals(0, nobis.bisFzipEncrypt(in.getPath(), sealed.getPath()));
		assertFalse(new File("adteczipfile080811").exists());
		assertEquals(workFiles, tmp.list(work).length);
		assertEquals(0, nobis.bisFunzipDecrypt(sealed.getPath(), back.getPath()));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void changedSealedFileIsRefused() throws Exception {
		File sealed = sealFile("statement 2026-12, 29 bytes.".getBytes());
		byte[] bytes = Files.readAllBytes(sealed.toPath());
		// Flipping the lowest bit of the last byte must make decryption fail with 30012.
		bytes[bytes.length - 1] ^= 1;
		Files.write(sealed.toPath(), bytes);
		assertCode("30012", () -> nobis.bisFileDecrypt(sealed.getPath(), folder.newFile().getPath()));
	}

	@Test
	public void fileEncryptNeedsTheCcbRecord() throws Exception {
		// CCBNODE is static and shared by all tests, so it is saved here and restored in finally.
		String ccbNode = Nobis.getCCBNODE();
		File in = folder.newFile();
		// No record in the key file has this node, so after the key is read again, encryption must
		// fail with 30009.
		Nobis.setCCBNODE("999999999");
		try {
			nobis.bisReadKey(keyFile);
			assertCode("30009", () -> nobis.bisFileEncrypt(in.getPath(), folder.newFile().getPath()));
		} finally {
			Nobis.setCCBNODE(ccbNode);
		}
	}
}
