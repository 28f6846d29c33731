/*
 * Loads the native Boot library and exposes its byte-array encrypt and decrypt functions.
 */
package com.ralratia.util;

public abstract class BootLib {
	public native static byte[] localEncrypt(byte[] locVersionBytes);
	public native static byte[] localDecrypt(byte[] locVersionBytes);
	
	static{
		System.loadLibrary("Boot");
	}
}
