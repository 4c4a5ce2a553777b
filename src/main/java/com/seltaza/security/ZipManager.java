/*
 * Compresses and decompresses zlib data held in byte arrays, and writes or reads gzip data between
 * files and arrays. Every method closes its streams through try-with-resources. The zlib reader
 * also verifies that the stream reached its end marker.
 */
package com.seltaza.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class ZipManager {
	// zlib 压缩
	public static byte[] writeCompressObject(byte[] input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream finishes the deflater and writes the zlib trailer; reading out before
		// the block ends would return a truncated stream.
		try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
			zip.write(input);
		}
		return out.toByteArray();
	}

	// zlib 解压, 压缩数据之后的补零被忽略
	public static byte[] readCompressObject(byte[] input) throws IOException {
		// The inflater is created here so finished() can be queried; a stream given its own
		// inflater does not release it on close, hence end() in finally.
		Inflater inflater = new Inflater();
		try (InflaterInputStream zip = new InflaterInputStream(new ByteArrayInputStream(input), inflater)) {
			byte[] output = zip.readAllBytes();
			// False means the end marker was never reached, so partial output is refused rather
			// than returned.
			if (!inflater.finished()) {
				throw new ZipException("zlib数据不完整");
			}
			return output;
		} finally {
			inflater.end();
		}
	}

	public static void writeGZip(String inFile, File gzOut) throws IOException {
		// Closing writes the gzip trailer and closes the underlying file stream.
		try (GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(gzOut))) {
			Files.copy(Paths.get(inFile), zip);
		}
	}

	public static void readGZip(byte[] gz, String outFile) throws IOException {
		try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(gz))) {
			// REPLACE_EXISTING lets outFile be overwritten; without it an existing file raises
			// FileAlreadyExistsException.
			Files.copy(zip, Paths.get(outFile), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
