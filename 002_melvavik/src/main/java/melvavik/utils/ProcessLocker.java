package melvavik.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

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
		// An existing file that can't be deleted is taken as held by another process; its stored
		// pid is read back for getPID.
		if(_lockFile.exists() && !_lockFile.delete())
		{
			try
			{
				// read file contents
				RandomAccessFile raf = new RandomAccessFile(_lockFileName, "r");
				
				// Read the pid of the process holding the lock
				ByteBuffer data = ByteBuffer.allocate((int)raf.getChannel().size());
				raf.getChannel().read(data);
												
				_pid = Integer.parseInt(new String(data.array()));
				
				raf.close();					
			}
			catch (IOException ioe)
			{}
			
			// Also returned when reading fails, leaving _pid as the caller's value.
			return false;
		}
		
		try
		{
			// open file
			RandomAccessFile raf = new RandomAccessFile(_lockFileName, "rw");	
			
			// write to file
			raf.write(String.valueOf(_pid).getBytes("cp437"));
			
			// Try to get a shared lock on the file.
			FileChannel fc	= raf.getChannel();
			// Shared lock over the whole file; the RandomAccessFile stays open so the lock holds
			// until unlock.
			_lock 			= fc.lock(0, Long.MAX_VALUE, true);
		}
		catch(Exception e)
		{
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
			// release file lock
			_lock.release();
			_lock.channel().close();
			_lockFile.delete();
		}
		catch(Exception e)
		{}
	}
}
