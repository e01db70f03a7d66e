package com.pg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class FileUtils {

	/**
	 * Splits a file into chunks of the given sizes (the last chunk takes what is left), writes each chunk to
	 * the destination folder and returns the chunk file names with their MD5 checksums, in file order.
	 */
	public static Map<String, String> splitAndWrite(int[] chunkSizes, String sourcePath, String destinationFolder,
			String userName) throws IOException, NoSuchAlgorithmException {
		Map<String, String> chunks = new LinkedHashMap<>();
		File source = new File(sourcePath);
		new File(destinationFolder).mkdirs();
		try (InputStream in = Files.newInputStream(source.toPath())) {
			byte[] buffer = new byte[8192];
			for (int i = 0; i < chunkSizes.length; i++) {
				long remaining = i == chunkSizes.length - 1 ? Long.MAX_VALUE : chunkSizes[i];
				String chunkName = userName + "_" + source.getName() + "_" + i;
				MessageDigest md = MessageDigest.getInstance("MD5");
				try (OutputStream out = Files.newOutputStream(new File(destinationFolder, chunkName).toPath())) {
					int read;
					while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
						out.write(buffer, 0, read);
						md.update(buffer, 0, read);
						remaining -= read;
					}
				}
				chunks.put(chunkName, Hex.encodeHexString(md.digest()));
			}
		}
		return chunks;
	}
}
