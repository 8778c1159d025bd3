package melvavik.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements process locking and only one process can lock with given name
 * 
 */
public class ProcessLocker
{
	private  String 	_lockFileName;
	private  File   	_lockFile;
	private  FileLock  	_lock;
	private  int 		_pid;
	
	private static ProcessLocker _instance;
	private static final Map<String, ProcessLocker> _held = new HashMap<>();
	
	/**
	 * Lock name comes from the calling thread's name, e.g. main.lck. Whichever getInstance runs
	 * first fixes the name for all later calls.
	 */
	public static ProcessLocker getInstance()
	{
		if(_instance == null)
			_instance = new ProcessLocker(Thread.currentThread().getName() + ".lck");
		
		return _instance;
	}
	
	/**
	 * Get single instance of this class using
	 * given lock name
	 * 
	 * @param	lockName name for lock
	 * @return ProcessLocker instance locked by this name
	 */
	public static ProcessLocker getInstance(String lockName)
	{
		if(_instance == null)
			_instance = new ProcessLocker(lockName);
		
		return _instance;
	}
	
	/**
	 * Constructor
	 * 
	 * @param	lockFileName name for lock
	 */
	public ProcessLocker(String lockFileName)
	{
		_lockFileName	= lockFileName;
	}
	
	/**
	 * Try lock new lock file
	 * 
	 * @param	pid pid to store in lock file
	 * @return true when locked, false otherwise
	 */
	public boolean lock(int pid)
	{
		_pid = pid;
		_lockFile	= new File(_lockFileName);
		try
		{
			String name = _lockFile.getCanonicalPath();
			synchronized(_held)
			{
				// A name held in this JVM is not opened again: on Linux, closing a second channel
				// on the file would release the holder's lock.
				ProcessLocker holder = _held.get(name);
				if(holder != null)
				{
					_pid = holder._pid;
					return false;
				}
				
				// open file
				RandomAccessFile raf = new RandomAccessFile(_lockFileName, "rw");
				
				// Try to get an exclusive lock over the whole file; null while another process
				// holds it. The RandomAccessFile stays open so the lock holds until unlock.
				FileChannel fc	= raf.getChannel();
				_lock 			= fc.tryLock();
				if(_lock == null)
				{
					// Read the pid of the process holding the lock
					ByteBuffer data = ByteBuffer.allocate((int)fc.size());
					fc.read(data);
					raf.close();
					
					_pid = Integer.parseInt(new String(data.array()));
					return false;
				}
				
				// write to file
				raf.setLength(0);
				raf.write(String.valueOf(_pid).getBytes("cp437"));
				_held.put(name, this);
			}
		}
		catch(Exception e)
		{
			// Also returned when reading the holder's pid fails, leaving _pid as the caller's value.
			return false;
		}				

		return true;
	}
	
	/**
	 * Returns currently locking process pid
	 * 
	 * @return currently locking process pid
	 */
	public int getPID()
	{
		return _pid;
	}
	
	/**
	 * Unlocks and deletes lock file
	 */
	public void unlock()
	{
		// If lock never succeeded, _lock is null; the exception is swallowed and no file is
		// deleted.
		try
		{
			synchronized(_held)
			{
				_held.values().remove(this);
				
				// release file lock
				_lock.release();
				_lock.channel().close();
				_lockFile.delete();
			}
		}
		catch(Exception e)
		{}
	}
}
