package com.zenvetia.changeimpact.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MessageDigestAlgorithms;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class HashUtils {

	/**
	 * Digest of the string's UTF-8 bytes.
	 */
	public static String md5(String s) {
		return DigestUtils.md5Hex(s);
	}

	/**
	 * Digest of the file's bytes. A file that cannot be read throws a RuntimeException.
	 */
	public static String md5(File f) {
		try {
			return new DigestUtils(MessageDigestAlgorithms.MD5).digestAsHex(f);
		} catch (IOException ex) {
			throw new RuntimeException("Failed to hash " + f.getAbsolutePath(), ex);
		}
	}
}
