/*
 * Reads and writes integers bit by bit over a BitSet. Reads and writes share one cursor, so a read
 * after a write continues past the written bits.
 */
package melvavik.utils;

import java.util.BitSet;

public class BitStream
{
	private BitSet _bitSet;
	private int _bitIndex;
	
	public BitStream()
	{
		_bitSet = new BitSet();
	}
	
	public BitStream(final byte[] bytes, final int size)
	{
		_bitSet = BitUtils.fromByteArray(bytes, size);
	}
	
	/**
	 * Builds the value most significant bit first, so the bits 1,0,1 give 5.
	 */
	public int read(final int size)
	{
		int result = 0;
		
		for (int i = 0; i < size; i++)
		{
			result <<= 1;
			result |= get();
		}
		
		return result;
	}
	
	/**
	 * Emits the top bit first to mirror read: writing 5 with size 3 tests the masks 4, 2 and 1.
	 */
	public void write(final int value, final int size)
	{
		for (int i = 0; i < size; i++)
			set((value & 1 << (size - 1 - i)) != 0);
	}

	public int get()
	{
		return _bitSet.get(_bitIndex++) ? 1 : 0;
	}
	
	public void set(final boolean value)
	{
		this.set(value ? 1 : 0);
	}
	
	public void set(final int value)
	{
		if (value != 0)
			_bitSet.set(_bitIndex++);
		else
			_bitSet.clear(_bitIndex++);
	}
	
	public byte[] array()
	{
		return BitUtils.toByteArray(_bitSet);
	}
	
	public int size()
	{
		// Gives the BitSet's allocated capacity in bits, not the cursor position.
		return _bitSet.size();
	}
	
	public int position()
	{
		return _bitIndex;
	}
}
