/*
 * Reports upload progress by wrapping the output stream in a counter each time the entity is
 * written. The listener is called with the running byte total after every write.
 */
package com.belbevik.paike.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 报告已写出字节数的multipart实体
 */
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	class CountingOutputStream extends FilterOutputStream {
		private long transferred = 0;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Passing the whole array on, instead of FilterOutputStream's byte-by-byte default,
			// avoids one listener call per byte and double counting.
			out.write(b, off, len);
			count(len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		private void count(long n) {
			transferred += n;
			if (listener != null) {
				listener.transferred(transferred);
			}
		}
	}
}
