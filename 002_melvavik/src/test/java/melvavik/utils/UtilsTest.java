package melvavik.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
		assertEquals(0, new BitStream(new byte[] {(byte) 0x80, (byte) 0xFF}, 1).read(16) & 0xFF);
	}

	@Test
	public void collectionsSortMergeSearchAndPick()
	{
		List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 2));
		CollectionUtils.sort(list, (a, b) -> a - b);
		assertEquals(Arrays.asList(1, 2, 3), list);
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
	}

	@Test
	public void callProtectorWarnsOnlyForforeignCallers()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf));
		try
		{
			new CallProtector(UtilsTest.class);
			assertEquals("", buf.toString());
			new CallProtector(String.class);
			assertTrue(buf.toString().contains("ERROR"));
		}
		finally
		{
			System.setErr(err);
		}
	}
}
