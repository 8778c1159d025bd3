/*
 * Base class of the extensions that scripts create. It holds public NAME, VERSION and DESCRIPTION
 * fields and an initialized flag that initialize and deinitialize switch. It also holds settings
 * that load lazily. PARAMS builds the Params on its first call from the JSON string stored under
 * NAME in the default SharedPreferences. Params.fromFile merges a JSON file over those values and
 * writes the whole object back under the same key. NAME must be set before PARAMS is first called,
 * because that is when the key is read.
 */
package rs.core.api;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.Application;

/**
 * Base of the extensions that bundles' __init__.rcs scripts make. An extension that overrides
 * initialize or deinitialize calls the base's too.
 */
public abstract class CoreExtension {
	public String NAME;
	public int VERSION;
	public String DESCRIPTION;

	private boolean _initialized;
	private Params _params;

	/**
	 * The extension's settings, kept in the default SharedPreferences under its NAME.
	 */
	public class Params extends JSONObject {
		/**
		 * Copies every key of from into this object. Keys that from shares with this object are
		 * overwritten, and all other keys stay.
		 */
		private void merge(JSONObject from) throws JSONException {
			for (Iterator<String> i = from.keys(); i.hasNext();) {
				String key = i.next();
				put(key, from.get(key));
			}
		}

		/** Reads a JSON settings file into the settings and saves them; false when the file can't be read or parsed */
		public boolean fromFile(File file) {
			try {
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					Util.copyStream(in, out);
				} finally {
					in.close();
				}
				merge(new JSONObject(out.toString("UTF-8")));
			} catch (Exception e) {
				RSCoreLog.e("Can't read settings of " + NAME + " from " + file, e);
				return false;
			}
			// Runs only after a successful merge, so a bad file leaves the saved settings
			// unchanged. commit writes synchronously.
			PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit().putString(NAME, toString()).commit();
			return true;
		}
	}

	public Params PARAMS() {
		// Built once. Later calls return the same object, so a put changes it only in memory until
		// something saves it, as fromFile does.
		if (_params == null) {
			_params = new Params();
			try {
				// An absent key gives "{}", so a new extension starts with no settings. Text that
				// can't be parsed is logged and leaves the settings empty.
				_params.merge(new JSONObject(PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getString(NAME, "{}")));
			} catch (JSONException e) {
				RSCoreLog.e("Broken settings of " + NAME, e);
			}
		}
		return _params;
	}

	public void initialize() {
		_initialized = true;
	}

	public void deinitialize() {
		_initialized = false;
	}

	public boolean isInitialized() {
		return _initialized;
	}

	public boolean hasSettings() {
		return false;
	}

	public void showSettings(Context context) {
	}

	/** The intent that the extension hands back to its client, or null */
	public Intent getResultIntent() {
		return null;
	}
}
