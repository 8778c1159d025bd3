/*
 * Random numbers from one Random shared by all callers.
 */
package melvavik.utils;

import java.util.Random;

public class Rnd
{
	private static final Random RANDOM = new Random();

	/** From min to max, both included */
	public static int get(int min, int max)
	{
		// get(3, 5) draws get(3), a value from 0 to 2, and adds 3.
		return min + get(max - min + 1);
	}

	/** From 0 to n, n left out; 0 when n is 0 */
	public static int get(int n)
	{
		return (int) (RANDOM.nextDouble() * n);
	}

	/** true with the given chance in percent */
	public static boolean chance(int percent)
	{
		return RANDOM.nextInt(100) < percent;
	}
}
