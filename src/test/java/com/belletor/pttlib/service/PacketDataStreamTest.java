/*
 * Checks PacketDataStream's variable-length integers: how many bytes each value takes, reading
 * back from the same buffer everything that was written, one fixed three-byte input, and refusal
 * of a block longer than what is left.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketDataStreamTest {

	@Test
	public void varintsRoundTripInTheirPrefixLengths() {
		// value, encoded length: sequence numbers and the 720-byte length (2 bytes), a sequence
		// past 16383 (3), sessions up to 64 bits, and the negative forms
		long[][] cases = { { 0, 1 }, { 127, 1 }, { 200, 2 }, { 720, 2 }, { 16384, 3 }, { 0x1FFFFF, 3 },
				{ 0x200000, 4 }, { 0x10000000, 5 }, { 0x100000000L, 9 }, { -1, 1 }, { -4, 1 }, { -5, 2 } };
		// The cases take 1+1+2+2+3+3+4+5+9+1+1+2 = 34 bytes, which fits in 64.
		byte[] buf = new byte[64];
		PacketDataStream out = new PacketDataStream(buf);
		for (long[] c : cases) {
			int before = out.size();
			out.writeLong(c[0]);
			assertEquals("length of " + c[0], c[1], out.size() - before);
		}
		PacketDataStream in = new PacketDataStream(buf);
		for (long[] c : cases) {
			assertEquals(c[0], in.readLong());
		}
		// The reader must have used exactly as many bytes as were written.
		assertEquals(out.size(), in.size());
		assertTrue(in.isValid());

		// AudioInput's marker for its own recordings reads as one 3-byte session
		PacketDataStream marker = new PacketDataStream(new byte[] { (byte) 0xCF, 'F', '+' });
		// The expected value is the low four bits of 0xCF (0x0F) followed by 'F' (0x46) and '+'
		// (0x2B).
		assertEquals(0x0F462B, marker.readLong());
		assertEquals(3, marker.size());

		// a block longer than what is left is refused
		marker.rewind();
		// After rewind, next() skips one of the three bytes and leaves two. Asking for 3 then
		// returns an empty block and marks the stream invalid.
		marker.next();
		assertEquals(0, marker.dataBlock(3).length);
		assertFalse(marker.isValid());
	}
}
