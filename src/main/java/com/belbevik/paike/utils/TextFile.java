/*
 * Reads and writes whole text files as UTF-8; on failure read returns null and write only prints
 * the stack trace.
 */
package com.belbevik.paike.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * UTF-8文本文件读写，失败时不抛出异常
 */
public class TextFile {

	/**
	 * 文件不存在或读不了时返回null
	 */
	public static String read(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			// The buffer is sized from the file length at the time of reading; the loop stops
			// early at end of stream, and only the n bytes actually read are decoded.
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			return new String(data, 0, n, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void write(String path, String text) {
		try {
			File file = new File(path);
			// A bare file name has no parent, so mkdirs is skipped; otherwise any missing folders
			// are created first.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			// Null text writes an empty file, replacing any old content.
			out.write((text == null ? "" : text).getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
