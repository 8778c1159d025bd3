/*
 * SQLite store, kept as a single shared instance, that holds JSON settings keyed by name and a
 * printers table. A settings row's AKEY is the hashCode of its name, so getValue, storeValue and
 * loadSettings all hash the same string to find the row. onCreate seeds the AppServer and
 * ExtServer rows, and CoreService builds its extension download address from the ExtServer row.
 */
package rs.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import melvavik.json.JSONObject;

public class DB extends SQLiteOpenHelper {
	public static final String TABLE_NAME="SETTINGS";	
		
	public static final String PRINTERS_TABLE="PRINTERS";
	
	public static final String NAME_FLD="NAME";
	public static final String DRIVER_FLD="DRV";
	public static final String IS_DEFAULT_FLD="IS_DEFAULT";
	public static final String CONFIG_FLD="CONFIG";
	
	public static final String F_VER="VER";
	
	public static final String URL_KEY="url";

	private static DB _instance;
	
	private static final String BASE_APP_SERVER="{\"url\":\"http://server.example:7070/\",\"interval\":1,\"wifi\":true, \"enabled\":true}";
	private static final String BASE_EXT_SERVER="{\"url\":\"http://server.example:7070/core/\"}";
	
	/**
	 * Creates the instance on the first call, and later calls ignore their context. The method is
	 * not synchronized.
	 */
	public static DB getInstance(Context ctx_) {
		if (_instance==null) _instance=new DB(ctx_);
		return _instance;
	}
		

	/**
	 * Uses the database file data.db at schema version 100; onUpgrade and onDowngrade do nothing.
	 */
	private DB(Context context_) { super(context_, "data.db", null, 100); }

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+TABLE_NAME+" (AKEY INTEGER NOT NULL PRIMARY KEY, JSON BLOB, VER INTEGER NOT NULL);");		
		db.execSQL("CREATE TABLE "+PRINTERS_TABLE+" ( "+NAME_FLD+" TEXT NOT NULL PRIMARY KEY, "+DRIVER_FLD+" TEXT NOT NULL, "+IS_DEFAULT_FLD+" INT DEFAULT 0, "+CONFIG_FLD+" TEXT);");
		
		ContentValues values=new ContentValues();	
		
		// The same ContentValues is reused for the second row: AKEY and JSON are overwritten, and
		// VER 100 carries over.
		values.put("AKEY", "AppServer".hashCode());
		values.put("JSON", BASE_APP_SERVER);
		values.put("VER", 100);
		db.insert(TABLE_NAME, null, values);
				
		values.put("AKEY", "ExtServer".hashCode());
		values.put("JSON", BASE_EXT_SERVER);		
		db.insert(TABLE_NAME, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public synchronized Cursor loadSettings(String key) {
		SQLiteDatabase db=getWritableDatabase();
		return db.query(TABLE_NAME, new String[] {"JSON", "VER"}, "AKEY=?", new String[]{String.valueOf(key.hashCode())}, null, null, null);
	}

	public JSONObject getValue(String key) {
		SQLiteDatabase db=getReadableDatabase();
		Cursor cr=db.query(DB.TABLE_NAME, new String[]{"JSON"}, "AKEY=?", new String[]{String.valueOf(key.hashCode())}, null, null, null);
		
		JSONObject result;
		// A missing row gives an empty JSONObject rather than null, so callers always receive an
		// object.
		if (cr.moveToNext()) result=new JSONObject(cr.getString(0));
		else result=new JSONObject();
		
		cr.close();
		db.close();
		
		return result;
	}
	
	public int storeValue(String name, JSONObject config) {
		ContentValues values=new ContentValues();
		values.put("JSON", config.toString());
		SQLiteDatabase db=getWritableDatabase();
		
		// Updates the row found by the hashed name first. When none exists, it inserts one with
		// VER 100 and reports 1.
		int n=db.update(TABLE_NAME, values, "AKEY=?", new String[] {String.valueOf(name.hashCode())});		
		if (n<=0) {
			values.put("AKEY", name.hashCode());
			values.put("VER", 100);
			db.insert(TABLE_NAME, null, values);
			n=1;
		}	
		db.close();
		return n;
	}
}
