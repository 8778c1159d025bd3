/*
 * Estimates sizes in bytes. Boxed primitives use lengths measured once through DataOutputStream.
 * Other objects are written to an in-memory ObjectOutputStream and the bytes are counted, and -1
 * marks anything that cannot be measured.
 */
package melvavik.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SizeOf 
{
	/**
	 * Filled by the static block; these stay 0 if it fails partway.
	 */
	public static int BYTE; 
	public static int INT; 
	public static int LONG; 
	public static int CHAR;

	/**
	 * Null, and anything that is neither a listed wrapper nor Serializable, gives -1; Boolean is
	 * counted as BYTE.
	 */
	public static int of(Object v) 
	{
		if (v instanceof Long) 
			return LONG;
		else if (v instanceof Byte || v instanceof Boolean) 
			return BYTE;
		else if (v instanceof Integer) 
			return INT;
		else if (v instanceof Character) 
			return CHAR;
		else if (v instanceof Externalizable) 
		{
			// Tested before Serializable because Externalizable extends it; the count includes the
			// stream header that the ObjectOutputStream constructor writes.
			try 
			{
				ByteArrayOutputStream bos;
				ObjectOutputStream dos;
				bos = new ByteArrayOutputStream();
				dos = new ObjectOutputStream(bos);
				try
				{
					((Externalizable)v).writeExternal(dos);
					dos.flush();
					return bos.toByteArray().length;
				}
				finally
				{
					dos = null;
					bos = null;
				}
			}
			catch(IOException i) 
			{
				// Невозможно определить размер!
				return -1;
			}
		}
		else if (v instanceof Serializable) 
		{
			try 
			{
				ByteArrayOutputStream bos;
				ObjectOutputStream dos;
				bos = new ByteArrayOutputStream();
				dos = new ObjectOutputStream(bos);
				try
				{
					// The count also includes the stream header and class descriptor data, so it
					// exceeds the raw field bytes.
					dos.writeObject(v);
					return bos.toByteArray().length;
				}
				finally
				{
					dos = null;
					bos = null;
				}
			}
			catch(IOException i) 
			{
				// Невозможно определить размер!
				return -1;
			}
		}
		else return -1;
	}

	static 
	{
		try 
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
	
			// DataOutputStream writes 1, 4, 8 and 2 bytes for these four calls, which become BYTE,
			// INT, LONG and CHAR.
			dos.writeByte(1);
			BYTE = bos.toByteArray().length; 
			
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
					
			dos.writeInt(1);
			INT = bos.toByteArray().length; 
			
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			dos.writeLong(1);
			LONG = bos.toByteArray().length; 
			
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			dos.writeChar('c');
			CHAR = bos.toByteArray().length; 
			
			dos = null;
			bos = null;
			} 
		catch(IOException i) 
		{
		}
	}
}
