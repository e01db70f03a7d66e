/*
 * Computes a file's MD5 as lowercase hex by streaming its bytes, closing the stream even when
 * reading fails.
 */
package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Generator {

	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		}
	}
}
