/*
 * Turns a file's URI path into a path relative to a base.
 */
package melvavik.utils;

import java.io.File;

public class FileUtils
{
	public static String getRelativePath(final File base, final File file)
	{
		return getRelativePath(base.toURI().getPath(), file);
	}
	
	public static String getRelativePath(final String base, final File file)
	{
		final String filename = file.toURI().getPath();
	    // The base may match anywhere, not only at the start: base /a/ with /x/a/b gives b.
	    final int index = filename.indexOf(base);
	    if(index != -1)
	    	return filename.substring(index + base.length());
	    
	    return filename;
	}
}
