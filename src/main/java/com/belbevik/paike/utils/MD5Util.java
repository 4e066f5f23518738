/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits, or null if anything
 * throws.
 */
package com.belbevik.paike.utils;

import java.security.MessageDigest;

public class MD5Util {
	/**
	 * 32位小写十六进制MD5
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff prints byte -1 as ff rather than a sign-extended value, and
				// %02x pads 10 to 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
