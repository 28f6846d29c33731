/*
 * Gives a file's MD5 as 32 lowercase hex digits; %032x restores the leading zeros that the
 * positive BigInteger drops.
 */
package com.ralratia.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {
	public static String getFileMD5String(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = VersionManager.readBytes(new FileInputStream(file));
		return String.format("%032x", new BigInteger(1, digest.digest(bytes)));
	}
}
