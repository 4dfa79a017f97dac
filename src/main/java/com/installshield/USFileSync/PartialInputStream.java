package com.installshield.USFileSync;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads no more than a given number of bytes of another stream.
 */
public class PartialInputStream extends FilterInputStream {
	private long remaining;

	public PartialInputStream(InputStream in, long length) {
		super(in);
		remaining = length;
	}

	public int read() throws IOException {
		if (remaining <= 0)
			return -1;
		int b = in.read();
		if (b >= 0)
			remaining--;
		return b;
	}

	public int read(byte buffer[], int offset, int length) throws IOException {
		if (remaining <= 0)
			return -1;
		int count = in.read(buffer, offset, (int) Math.min(length, remaining));
		if (count > 0)
			remaining -= count;
		return count;
	}

	/**
	 * Skips by reading, so that all of count is skipped unless the stream ends first.
	 */
	public long skip(long count) throws IOException {
		byte buffer[] = new byte[4096];
		long skipped = 0;
		while (skipped < count) {
			int read = read(buffer, 0, (int) Math.min(buffer.length, count - skipped));
			if (read <= 0)
				break;
			skipped += read;
		}
		return skipped;
	}

	public int available() throws IOException {
		return (int) Math.min(in.available(), remaining);
	}

	public boolean markSupported() {
		return false;
	}
}
