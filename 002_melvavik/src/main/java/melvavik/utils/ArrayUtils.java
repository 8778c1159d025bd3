/*
 * Grows arrays by copying: each call returns a new, longer array and leaves its inputs as they
 * were.
 */
package melvavik.utils;

import java.util.Arrays;

public class ArrayUtils
{
	public static int[] add(int[] array, int element)
	{
		int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static <T> T[] add(T[] array, T element)
	{
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/** a followed by the first n bytes of b */
	public static byte[] merge(byte[] a, byte[] b, int n)
	{
		byte[] result = Arrays.copyOf(a, a.length + n);
		// An n above b.length makes System.arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(b, 0, result, a.length, n);
		return result;
	}
}
