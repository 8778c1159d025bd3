/*
 * Converts bytes to a BitSet and back in one high-bit-first order; toByteArray drops trailing zero
 * bytes.
 */
package melvavik.utils;

import java.util.BitSet;

/**
 * Bit i of a stream is bit (7 - i % 8) of byte i / 8: the first bit is the high bit of the first
 * byte.
 */
public class BitUtils
{
	/** The bits of the first size bytes */
	public static BitSet fromByteArray(byte[] bytes, int size)
	{
		BitSet bits = new BitSet(size * 8);
		for (int i = 0; i < size * 8; i++)
			if ((bytes[i / 8] & (0x80 >>> (i % 8))) != 0)
				bits.set(i);
		return bits;
	}

	/** Bytes enough for the highest set bit */
	public static byte[] toByteArray(BitSet bits)
	{
		// length() is one past the highest set bit, so bits 0 and 9 give (10 + 7) / 8 = 2 bytes.
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
			bytes[i / 8] |= 0x80 >>> (i % 8);
		return bytes;
	}
}
