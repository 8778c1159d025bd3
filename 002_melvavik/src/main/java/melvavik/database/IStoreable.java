package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;

/** This interface declare 3 main methods for object */
public interface IStoreable
{
	/** Insert new record in database
	 *
	 * @return true if insert was successful */
	public boolean store(Connection con);

	/** Method to remove element from database
	 *
	 * @return true if element was removed successful */
	public boolean remove(Connection con);

	/** Load data for object
	 *
	 * @return true if data for object was changed successful */
	public boolean load(ResultSet rset);
}
