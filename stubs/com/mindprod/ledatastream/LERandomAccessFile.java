package com.mindprod.ledatastream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for a shrunk third-party class that no registry serves: a RandomAccessFile that reads
 * ints little-endian.
 */
public final class LERandomAccessFile {

	public final RandomAccessFile a;

	public LERandomAccessFile(File file, String mode) throws IOException {
		a = new RandomAccessFile(file, mode);
	}

	public final void a(long position) throws IOException {
		a.seek(position);
	}

	public final int readInt() throws IOException {
		return Integer.reverseBytes(a.readInt());
	}

	public final void a(byte[] data) throws IOException {
		a.readFully(data);
	}
}
