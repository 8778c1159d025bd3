/*
 * Configuration file type whose subclasses supply the database driver, URL, login and password.
 */
package melvavik.database;

import melvavik.configurations.ConfigFile;

public abstract class DBConfig extends ConfigFile
{
	
	public abstract String getDataBaseDriver();
	public abstract String getDataBaseURL();
	public abstract String getDataBaseLogin();
	public abstract String getDataBasePassword();
	
}
