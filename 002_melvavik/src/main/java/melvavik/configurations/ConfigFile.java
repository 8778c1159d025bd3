package melvavik.configurations;

import java.io.File;

/**
 * Base of the configuration files, all kept in one folder.
 */
public abstract class ConfigFile
{
	/** Folder of the configuration files, with its trailing separator */
	public static final String CONFIG_FOLDER = "config" + File.separator;
}
