/*
 * A cursor over a byte array owned by the caller. Every read and write works on that array in
 * place and advances one offset. Errors never throw; they set a flag that only rewind() clears, so
 * callers check isValid() once after a whole sequence of calls.
 */
package com.belletor.pttlib.service;

/**
 * Reads and writes a UDP voice packet in place. Integers are prefix varints: the leading bits of
 * the first byte give the length (0xxxxxxx 7 bits, 10xxxxxx 14, 110xxxxx 21, 1110xxxx 28,
 * 111100__ 32 in 4 more bytes, 111101__ 64 in 8 more bytes, 111110__ the bitwise NOT of the varint
 * that follows, 111111xx the NOT of xx). size() is the current offset, i.e. the bytes read or
 * written so far. Reading or writing past the end stops at the end and makes isValid() false.
 */
public class PacketDataStream {
	private final byte[] data;
	private int offset;
	/**
	 * Stays false once cleared, until rewind(). Reads past the end return 0.
	 */
	private boolean ok = true;

	public PacketDataStream(byte[] d) {
		data = d;
	}

	public int size() {
		return offset;
	}

	private int left() {
		return data.length - offset;
	}

	public boolean isValid() {
		return ok;
	}

	public void rewind() {
		offset = 0;
		ok = true;
	}

	public void skip(int n) {
		if (n <= left()) {
			offset += n;
		} else {
			offset = data.length;
			ok = false;
		}
	}

	public int next() {
		if (offset < data.length) {
			return data[offset++] & 0xFF;
		}
		// Reading past the end returns 0 without moving, so a truncated varint decodes with zeros
		// in place of its missing bytes.
		ok = false;
		return 0;
	}

	private void put(long v) {
		if (offset < data.length) {
			data[offset++] = (byte) v;
		} else {
			// A byte past the end is dropped and the offset stays at the end.
			ok = false;
		}
	}

	public void append(byte[] d) {
		if (d.length <= left()) {
			System.arraycopy(d, 0, data, offset, d.length);
			offset += d.length;
		} else {
			offset = data.length;
			ok = false;
		}
	}

	/**
	 * The next n bytes, or an empty block (and isValid() false) when fewer than n are left.
	 */
	public byte[] dataBlock(int n) {
		if (n < 0 || n > left()) {
			offset = data.length;
			ok = false;
			return new byte[0];
		}
		byte[] block = new byte[n];
		System.arraycopy(data, offset, block, 0, n);
		offset += n;
		return block;
	}

	public long readLong() {
		int v = next();
		if ((v & 0x80) == 0x00) {
			return v & 0x7F;
		} else if ((v & 0xC0) == 0x80) {
			// The two-byte form, for example 0x81 0x2C gives (0x01 << 8) | 0x2C = 300.
			return (v & 0x3F) << 8 | next();
		} else if ((v & 0xE0) == 0xC0) {
			return (v & 0x1F) << 16 | next() << 8 | next();
		} else if ((v & 0xF0) == 0xE0) {
			return (v & 0x0F) << 24 | next() << 16 | next() << 8 | next();
		}
		switch (v & 0xFC) {
		case 0xF0:
			// The cast to long stops the top byte from making the result negative. For example, F0
			// FF FF FF FF gives 4294967295, not -1.
			return (long) next() << 24 | next() << 16 | next() << 8 | next();
		case 0xF4:
			long i = 0;
			for (int n = 0; n < 8; n++) {
				i = i << 8 | next();
			}
			return i;
		case 0xF8:
			// Recursive: reads the varint that follows and returns its bitwise NOT.
			return ~readLong();
		default: // 0xFC
			// For example, 0xFD gives ~1 = -2.
			return ~(long) (v & 0x03);
		}
	}

	public void writeLong(long value) {
		long i = value;
		// Negative values store their bitwise NOT. Values from -1 to -4 fit in one byte, for
		// example -2 gives ~(-2) = 1, which is written as 0xFD. Larger negatives get 0xF8 before
		// the positive form of ~value.
		if (i < 0) {
			i = ~i;
			if (i <= 0x3) {
				put(0xFC | i);
				return;
			}
			put(0xF8);
		}
		// Each range picks the shortest form. put() keeps only the low byte of its argument, so
		// the higher bits need no masking.
		if (i < 0x80) {
			put(i);
		} else if (i < 0x4000) {
			put(i >> 8 | 0x80);
			put(i);
		} else if (i < 0x200000) {
			put(i >> 16 | 0xC0);
			put(i >> 8);
			put(i);
		} else if (i < 0x10000000) {
			put(i >> 24 | 0xE0);
			put(i >> 16);
			put(i >> 8);
			put(i);
		} else if (i < 0x100000000L) {
			put(0xF0);
			put(i >> 24);
			put(i >> 16);
			put(i >> 8);
			put(i);
		} else {
			put(0xF4);
			// Eight bytes, highest first, matching the loop in readLong.
			for (int n = 56; n >= 0; n -= 8) {
				put(i >> n);
			}
		}
	}
}
