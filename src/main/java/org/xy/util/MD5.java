/*
 * Hashes a UTF-8 string or a whole file, read in 4 KB chunks, and formats the 16-byte digest as 32
 * hex characters.
 */
package org.xy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// 小写十六进制的MD5
public class MD5 {
	public static String getMd5(String text) {
		MessageDigest digest = newDigest();
		return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest = newDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[1024 * 4];
			int readsize;
			while ((readsize = in.read(buffer)) > 0) {
				digest.update(buffer, 0, readsize);
			}
		} finally {
			// The stream closes even when a read fails; the IOException still reaches the caller.
			in.close();
		}
		return toHex(digest.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is rethrown unchecked instead of
			// burdening callers.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b & 0xff stops sign extension, so byte -1 gives "ff", and %02x pads 10 to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
