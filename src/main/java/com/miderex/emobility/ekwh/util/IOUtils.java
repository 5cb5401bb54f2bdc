/*
 * Reads an InputStream fully into a byte array in 4096-byte chunks. The stream is closed even when
 * a read fails, and RestClient reads response bodies this way.
 */
package com.miderex.emobility.ekwh.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getBytesFromInputStream(final InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
}
