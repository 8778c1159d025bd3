package bsh;

import java.io.File;

/**
 * Stand-in for the Android build of BeanShell's BshClassManager: only the folder where the
 * bundles' dex files are kept.
 */
public class BshClassManager
{
	public static File DEX_FILE_DIR;
}
