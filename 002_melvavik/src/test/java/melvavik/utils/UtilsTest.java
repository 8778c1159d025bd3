/*
 * Tests the bit stream, collection helpers, relative paths, the process lock, size estimates and
 * the call protector. The lock test starts a second JVM running this class's main, so it can check
 * a lock held by another process.
 */
package melvavik.utils;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bitStreamsReadWhatTheyWrite()
	{
		BitStream out = new BitStream();
		// 5 in 3 bits, 0x1FF in 9 bits and 1 in 4 bits pack as 101 11111 | 1111 0001, that is 0xBF
		// 0xF1.
		out.write(5, 3);
		out.write(0x1FF, 9);
		out.write(1, 4);
		assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0xF1}, out.array());
		BitStream in = new BitStream(out.array(), 2);
		assertEquals(5, in.read(3));
		assertEquals(0x1FF, in.read(9));
		assertEquals(1, in.read(4));
		assertEquals(16, in.position());
		assertEquals(1, new BitStream(new byte[] {(byte) 0x80, 1}, 1).read(1));
		// With size 1 only the first byte counts: bits past it read as 0, so the 0xFF byte is
		// never seen.
		assertEquals(0, new BitStream(new byte[] {(byte) 0x80, (byte) 0xFF}, 1).read(16) & 0xFF);
	}

	@Test
	public void collectionsSortMergeSearchAndPick()
	{
		List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 2));
		CollectionUtils.sort(list, (a, b) -> a - b);
		assertEquals(Arrays.asList(1, 2, 3), list);
		// merge appends and keeps duplicates, and a value that is not found gives -1 from
		// binarySearch.
		assertEquals(Arrays.asList(1, 2, 3, 2), CollectionUtils.merge(list, Arrays.asList(2)));
		assertEquals(2, CollectionUtils.binarySearch(list, 3, (a, b) -> a - b));
		assertEquals(-1, CollectionUtils.binarySearch(list, 4, (a, b) -> a - b));
		for (int i = 0; i < 50; i++)
			assertTrue(list.contains(CollectionUtils.getRandomElement(list)));
	}

	@Test
	public void relativePathsLocksAndSizes() throws Exception
	{
		File base = tmp.getRoot();
		assertEquals("a/b.txt", FileUtils.getRelativePath(base, new File(base, "a/b.txt")));
		File lockFile = new File(base, "proc.lck");
		ProcessLocker locker = new ProcessLocker(lockFile.getPath());
		assertTrue(locker.lock(42));
		assertTrue(lockFile.exists());
		locker.unlock();
		assertFalse(lockFile.exists());
		assertEquals(4, SizeOf.of(7));
		assertEquals(8, SizeOf.of(7L));
		assertEquals(-1, SizeOf.of(new Object()));
		assertTrue(SizeOf.of("abc") > 3);
		// Written adds 500 bytes to its serialized form, and SizeOf is expected to grow by at
		// least that; a plain Object gives -1.
		assertTrue(SizeOf.of(new Written(500)) >= SizeOf.of(new Written(0)) + 500);
	}

	@Test
	public void aLockedNameIsRefusedToOthersUntilUnlocked() throws Exception
	{
		String name = new File(tmp.getRoot(), "held.lck").getPath();
		ProcessLocker holder = new ProcessLocker(name);
		ProcessLocker other = new ProcessLocker(name);
		assertTrue(holder.lock(42));
		assertFalse(other.lock(7));
		// The refused locker reads the holder's pid, 42, from the lock.
		assertEquals(42, other.getPID());
		holder.unlock();
		assertTrue(other.lock(7));
		other.unlock();

		// Runs main in a fresh JVM with this test's classpath; the child prints true once it holds
		// the lock with pid 77.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), UtilsTest.class.getName(), name).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		assertEquals("true", out.readLine());
		assertFalse(other.lock(7));
		assertEquals(77, other.getPID());
		// Closing the child's input ends its wait in main, so it unlocks and exits, and the lock
		// is free again.
		process.getOutputStream().close();
		process.waitFor();
		assertTrue(other.lock(7));
		other.unlock();
	}

	/** Another process for the lock test: holds the name given until its input closes. */
	public static void main(String[] args) throws Exception
	{
		ProcessLocker locker = new ProcessLocker(args[0]);
		System.out.println(locker.lock(77));
		System.in.read();
		locker.unlock();
	}

	public static class Written implements Externalizable
	{
		private int _size;

		public Written(int size)
		{
			_size = size;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.write(new byte[_size]);
		}

		@Override
		public void readExternal(ObjectInput in)
		{
		}
	}

	@Test
	public void callProtectorWarnsOnlyForforeignCallers()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.err is swapped for a buffer to catch what CallProtector prints, and it is put
		// back in finally even if an assert fails.
		System.setErr(new PrintStream(buf));
		try
		{
			new CallProtector(UtilsTest.class);
			assertEquals("", buf.toString());
			// Constructed from a class other than the one it names, CallProtector prints an ERROR
			// line.
			new CallProtector(String.class);
			assertTrue(buf.toString().contains("ERROR"));
		}
		finally
		{
			System.setErr(err);
		}
	}
}
