package de.intarsys.tools.randomaccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a shrunk third-party class that no registry serves: a little-endian cursor over a
 * byte array. Every read and write moves the position a_3.
 */
public final class b_2 {

	private final ByteBuffer buffer;
	public int a_3;

	public b_2(byte[] data) {
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public final void a(long position) {
		a_3 = (int) position;
	}

	public final void a(byte value) {
		buffer.put(a_3, value);
		a_3 += 1;
	}

	public final void a(short value) {
		buffer.putShort(a_3, value);
		a_3 += 2;
	}

	public final void b(int value) {
		buffer.putInt(a_3, value);
		a_3 += 4;
	}

	public final void a_3(byte[] data, int length) {
		buffer.put(a_3, data, 0, length);
		a_3 += length;
	}

	public final int a() {
		int value = buffer.getInt(a_3);
		a_3 += 4;
		return value;
	}

	public final short a_4() {
		short value = buffer.getShort(a_3);
		a_3 += 2;
		return value;
	}

	public final byte a_5() {
		byte value = buffer.get(a_3);
		a_3 += 1;
		return value;
	}
}
