/*
 * Boots the extension runtime: the constructor gathers device identifiers, installs crash logging
 * and sets up the notification manager, vibrator and beep sound, then builds the API and driver
 * and loads every extension bundle. A bundle is a zip archive held in memory by ZipFileContainer.
 * loadExtension reads its __info__.json, checks the required core version and the name, registers
 * the wrapper, adds an optional classes.dex to the script interpreter and evaluates __init__.rcs.
 * While that script runs it calls back into setLoadedExtension, which works only because the
 * _wrapper and _container fields hold the bundle being loaded at that moment. reloadScriptFiles
 * tears all extensions down and loads them again in a fixed order, and the licence check swaps in
 * muted API and driver objects before triggering another reload.
 */
package rs.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.api.API;
import rs.core.api.CoreExtension;
import rs.core.api.NullExtension;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.licensing.LicService;

/**
 * Keeps itself in a static field as the process-wide instance, so getInstance returns null until
 * the constructor has reached its assignment.
 */
public class Application extends ContextWrapper {
	private static final int NOTIFICATION_ID = 230;

	/**
	 * Assigned in the constructor to the RS folder on external storage, so it is null until an
	 * Application has been built.
	 */
	public static File RSFOLDER;

	/**
	 * Abstracts where an extension's files come from, and open returns null for a file that is
	 * absent.
	 */
	public abstract class ScriptContainer {
		protected void delete() {};
		public abstract void close();
		public abstract InputStream open(String file);
		public boolean hasHelp() {
			return false;
		}
		public abstract Bitmap readBitmap(String name);
		public abstract String getIcon();
	}

	public class ZipFileContainer extends ScriptContainer {
		/**
		 * Holds the stream most recently returned by open, so close only reaches that latest
		 * stream.
		 */
		private ZipInputStream _zfile;
		/**
		 * Keeps the whole archive in memory so that every open can rescan it from the start with a
		 * fresh stream.
		 */
		private byte[] _body;
		private Bitmap _icon;
		private boolean _hasHelp;

		public ZipFileContainer(File file) throws IOException {
			this(new FileInputStream(file));
		}

		public ZipFileContainer(InputStream in) throws IOException {
			_body = new byte[in.available()];
			new DataInputStream(in).readFully(_body);
			in.close();
			_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
			ZipEntry entry = null;
			// Makes one pass over the archive to note whether help.html exists and to decode
			// icon.png, and a failed decode is ignored so the default icon is used.
			while ((entry = _zfile.getNextEntry()) != null) {
				if ("help.html".equals(entry.getName()))
					_hasHelp = true;
				else if ("icon.png".equals(entry.getName()))
					try {
						_icon = BitmapFactory.decodeStream(_zfile);
					} catch (Exception e) {

					}
			}
			_zfile.close();
			if (_icon == null)
				_icon = DEFAULT_ICON;
		}

		/**
		 * Encodes the icon as PNG and then as Base64 with DEFAULT flags, which inserts line breaks
		 * into the text.
		 */
		public String getIcon() {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, os);
			return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
		}

		public boolean hasHelp() {
			return _hasHelp;
		}

		/**
		 * Decodes straight from the stream that open has positioned at the entry, and closing it
		 * afterwards also closes the container's current zip stream.
		 */
		public Bitmap readBitmap(String name) {
			InputStream input = open(name);
			if (input != null)
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			return null;
		}

		// Returns the zip stream positioned at the requested entry
		@Override
		public InputStream open(String name) {
			// Strips one leading slash, so "/img/a.png" looks up "img/a.png", while "/" becomes
			// empty and returns null.
			if (name == null)
				return null;
			if (name.startsWith("/"))
				name = name.substring(1);
			if (name.isEmpty())
				return null;

			try {
				// Each call replaces _zfile, so a caller must finish reading a returned stream
				// before calling open again.
				_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
				ZipEntry entry = null;
				while ((entry = _zfile.getNextEntry()) != null) {
					if (entry.getName().equals(name))
						return _zfile;
				}
			} catch (IOException e) {
				RSCoreLog.e("Stream fail", e);
			}

			return null;
		}

		/**
		 * The retained _body means open still works after close, because only the current stream
		 * is released.
		 */
		public void close() {
			if (_zfile != null)
				try {
					_zfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			_zfile = null;
		}

		@Override
		protected void delete() {
			close();
		}

	}

	/**
	 * Pairs a bundle's metadata JSON and its container with the extension object that its init
	 * script registers.
	 */
	public class ExtensionWraper {
		private JSONObject _info;
		private CoreExtension _extension;
		private ScriptContainer _container;

		public ExtensionWraper(JSONObject info, ScriptContainer container) {
			_info = info;
			_container = container;
			_extension = null;
		}

		/**
		 * A missing or non-integer Version reads as 0, and loadExtension replaces an existing
		 * entry unless that entry's version is strictly greater, so a new 0 replaces an old 0.
		 */
		public int version() {
			try {
				return _info.getInt("Version");
			} catch (JSONException e) {
				return 0;
			}
		}

		/**
		 * A missing Name reads as the empty string, which loadExtension rejects.
		 */
		public String name() {
			try {
				return _info.getString("Name");
			} catch (JSONException e) {
				return "";
			}
		}

		public String description() {
			try {
				return _info.getString("Description");
			} catch (JSONException e) {
				return "";
			}
		}

		/**
		 * An entry counts as loaded only after its script has registered an extension and that
		 * extension reports itself initialized.
		 */
		public boolean isLoaded() {
			return _extension != null && _extension.isInitialized();
		}

		@Override
		public int hashCode() {
			return name().hashCode();
		}

		public CoreExtension extension() {
			return _extension;
		}

		public ScriptContainer container() {
			return _container;
		}

	}

	/**
	 * Serves files from the app's own assets and supplies the launcher icon, and it backs the
	 * built-in Null entry.
	 */
	private class ResourceContainer extends ScriptContainer {
		private Bitmap _icon;

		public ResourceContainer() {
			_icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_main)).getBitmap();
		}

		public void close() {
		}

		public InputStream open(String name) {
			try {
				return getResources().getAssets().open(name);
			} catch (IOException e) {
				return null;
			}
		}

		public String getIcon() {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, os);
			return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
		}

		@Override
		public Bitmap readBitmap(String name) {
			InputStream input = open(name);
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
					}
			}
		}

	}

	/**
	 * Extends the device driver with a voice device that always reports itself unavailable and
	 * disabled and ignores reads.
	 */
	public class CoreDriver extends DeviceDriver {
		public CoreDriver(Context context) {super(context);}

		public HWDevice voice() {
			return new HWDevice() {

				@Override
				public void setEnabled(boolean enabled) {
				}

				@Override
				public void read(RSEventHandler handler, long timeout) {
				}

				@Override
				public boolean isEnabled() {
					return false;
				}

				@Override
				public boolean isAvailable() {
					return false;
				}
			};
		};
	}

	public static Application getInstance() {
		return _instance;
	}

	/**
	 * A BeanShell interpreter that can also resolve classes from dex files shipped inside bundles.
	 */
	private class ScriptInterpreter extends Interpreter {
		private static final long serialVersionUID = 1L;

		/**
		 * Looks a class up in one bundle's dex file first and falls back to the system class
		 * loader when the dex does not hold it.
		 */
		private class DxClassLoader extends ClassLoader {
			private ClassLoader _parent;
			private DexFile _dex;

			@SuppressLint("NewApi")
			public DxClassLoader(DexFile dex) {
				_dex = dex;
				_parent = getSystemClassLoader();
			}

			@Override
			public Class<?> loadClass(String className)
					throws ClassNotFoundException {
				Class<?> loaded = _dex.loadClass(className, this);
				if (loaded != null)
					return loaded;
				return _parent.loadClass(className);
			}
		}

		/**
		 * Kept in the order addDex was called, so when two bundles define the same class the
		 * earlier one wins in loadClassFromExternal.
		 */
		private List<DxClassLoader> LOADERS = new ArrayList<DxClassLoader>();

		@SuppressWarnings("deprecation")
		public ScriptInterpreter() {
			// DEX_FILE_DIR is a static shared by all interpreters, so each new interpreter wipes
			// the dex and odex files from earlier loads before bundles write new ones.
			BshClassManager.DEX_FILE_DIR = new File(getFilesDir(), "dex");
			deleteRecursive(BshClassManager.DEX_FILE_DIR);
			BshClassManager.DEX_FILE_DIR.mkdir();
		}

		/**
		 * Deletes children first, because a directory must be empty before it can be deleted.
		 */
		private void deleteRecursive(File file) {
			if (file.exists()) {
				if (file.isDirectory())
					for (File child : file.listFiles())
						deleteRecursive(child);
				file.delete();
			}
		}

		/**
		 * Closing the reader also closes the given stream, so callers must not reuse it after
		 * eval.
		 */
		public void eval(InputStream input) throws IOException, EvalError {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			try {
				eval(reader);
			} finally {
				reader.close();
			}
		}

		/**
		 * Writes the content to <name>.dex and lets the platform place its optimized form in
		 * <name>.odex. A failure is only printed, which leaves the bundle without extra classes.
		 */
		public void addDex(String name, InputStream content) {
			File dexFile = new File(BshClassManager.DEX_FILE_DIR, name + ".dex");
			File odexFile = new File(BshClassManager.DEX_FILE_DIR, name + ".odex");
			try {
				FileOutputStream out = new FileOutputStream(dexFile);
				try {
					Util.copyStream(content, out);
				} finally {
					out.close();
				}

				DexFile dex = DexFile.loadDex(dexFile.getAbsolutePath(), odexFile.getAbsolutePath(), 0);
				LOADERS.add(new DxClassLoader(dex));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Class<?> loadClassFromExternal(String name) {
			for (DxClassLoader loader : LOADERS)
				try {
					Class<?> loaded = loader.loadClass(name);
					if (loaded != null)
						return loaded;
				} catch (ClassNotFoundException e) {

				}
			return null;
		}
	}

	@SuppressLint({ "HandlerLeak", "NewApi" })
	public Application(Context base) {
		super(base);

		RSCoreLog.d("Obtaining serials");
		TelephonyManager telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method get = clazz.getDeclaredMethod("get", String.class);
			// Reads system properties through reflection, and any failure leaves both fields null
			// so that the fallbacks below apply.
			SERIAL = (String)get.invoke(null, "persist.sys.product.serialno");
			MANUFACTURER = (String)get.invoke(null, "ro.product.manufacturer");
		} catch (Exception e) {
		}
		if (SERIAL == null || SERIAL.isEmpty())
			SERIAL = Build.SERIAL;
		if (MANUFACTURER == null || MANUFACTURER.isEmpty())
			MANUFACTURER = "Exampleco";
		RSCoreLog.d("===========");
		RSCoreLog.d("Seraial " + SERIAL);
		// Device id is the Adler-32 checksum of a UUID built from the IMEI, serial and Android id
		String tmDevice = "" + telephonyManager.getDeviceId();
		// Concatenating with "" turns a null IMEI, serial or Android id into the text "null", so
		// the hash below always has input.
		String tmSerial = "" + SERIAL;
		String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		Adler32 adler = new Adler32();
		adler.update(deviceUuid.toString().getBytes());
		// The Adler-32 value lies between 0 and 2^32-1 and is stored as a decimal string of up to
		// ten digits.
		DEVICE_ID = String.valueOf(adler.getValue());
		RSCoreLog.d("DeviceId " + DEVICE_ID);

		// The platform's handler still ends the process after the error is logged
		final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Unhandled exception ", ex);
				if (platformHandler != null)
					platformHandler.uncaughtException(thread, ex);
			}
		});

		try {
			// If the lookup fails VERSION stays 0, and then every bundle that declares a
			// CoreVersion above 0 is rejected.
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}

		RSCoreLog.d("Manufacturer " + MANUFACTURER);
		RSCoreLog.d("Version " + VERSION);
		RSCoreLog.d("====================");

		// This must be set before any ZipFileContainer is built, and the first bundles load only
		// at initDriver below.
		DEFAULT_ICON = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_default_module_icon)).getBitmap();

		RSFOLDER = new File(Environment.getExternalStorageDirectory(), "RS");
		RSFOLDER.mkdir();

		try {
			RSCoreLog.i("Staring, version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		_api = new API();

		// SoundPool.load returns a nonzero id on success, so 0 marks a missing sound and makes
		// beep a no-op.
		_soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 100);
		try {
			_beepID = _soundPool.load(getAssets().openFd("beep.wav"), 1);
		} catch (IOException e) {
			_beepID = 0;
		}

		// Set before initDriver so that bundle scripts evaluated during the first load can reach
		// getInstance.
		_instance = this;

		// Replaces the handler installed earlier rather than chaining to it, and both forward to
		// the same captured platform handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Error " + ex.getMessage(), ex);
				if (platformHandler != null)
					platformHandler.uncaughtException(thread, ex);
			}
		});

		// Loads all bundles with the full API, and the licence check below may replace the API and
		// reload them.
		initDriver();

		// The licence server decides; without one RS:Core runs unlicensed
		LicManagerBinder licManager = new LicManagerBinder();
		// When binding succeeds the check waits for onServiceConnected. When it fails the check
		// runs at once with no service, which takes the unlicensed path and leaves _licManager
		// null.
		if (bindService(new Intent(LicService.class.getName()).setPackage("rs.licensing"), licManager, BIND_AUTO_CREATE))
			_licManager = licManager;
		else
			licManager.check();
	}

	private void updateNotification() {
		// Reuses NOTIFICATION_ID, so each call replaces the previous ongoing notification instead
		// of adding another.
		Notification.Builder n = new Notification.Builder(this);
		n.setSmallIcon(R.drawable.ic_menu_tray_icon);
		n.setContentTitle(getResources().getString(R.string.app_name));

		int funcNum = 0;
		// The count includes the Null entry whenever its extension reports itself initialized.
		for (ExtensionWraper i : EXTENSIONS.values())
			if (i.isLoaded())
				funcNum++;
		n.setContentText(getString(R.string.active_exts, funcNum));
		n.setWhen(0);
		n.setOngoing(true);
		n.setContentIntent(PendingIntent.getActivity(this, 4000, new Intent("rs.core.account.EXTENSIONS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));

		_nm.notify(NOTIFICATION_ID, n.getNotification());
	}

	public String SERIAL;
	public String MANUFACTURER;

	public String getSerial() {
		return SERIAL;
	}

	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	private int VERSION;
	public String DEVICE_ID;
	private Bitmap DEFAULT_ICON;
	private NotificationManager _nm;
	private Vibrator _vibrator;
	private API _api;

	private CoreDriver _driver;
	private SoundPool _soundPool;
	private int _beepID;

	/**
	 * Replaces the API and driver before reloading, because reloadScriptFiles clears handlers
	 * through driver() and must find it set.
	 */
	public void initDriver() {
		_api = new API();
		_driver = new CoreDriver(this);
		reloadScriptFiles();
	}

	public API getAPI() {
		return _api;
	}

	private class LicManagerBinder implements ServiceConnection {
		private LicService _lic;

		public void onServiceConnected(ComponentName name, IBinder service) {
			RSCoreLog.d("Bind to license server");
			_lic = LicService.Stub.asInterface(service);
			check();
		}

		/**
		 * A missing binding or a null reply installs an API whose notify shows the not-licensed
		 * dialog and a driver whose fire drops events. Both branches reload the bundles so
		 * extensions pick up the new objects, while any exception skips the reload.
		 */
		public void check() {
			try {
				if (_lic == null || _lic.check(getPackageName()) == null) {
					_api = new API() {
						@Override
						public void notify(String title, String text) {
							_h.post(_notLicensedDialog);
						}
					};
					_driver = new CoreDriver(Application.this) {
						@Override
						public void fire(String eventName, Object data) {
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(Application.this);
					builder.setMessage("RS:Core не лицензирован на этом устройстве");
					builder.setPositiveButton(android.R.string.ok, null);
					AlertDialog a = builder.create();
					// Shown as a system alert window because this context is not an activity.
					a.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					a.show();
				} else {
					RSCoreLog.d("License OK");
					_api = new API();
					_driver = new CoreDriver(Application.this);
				}
				reloadScriptFiles();
			}
			catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	}

	private LicManagerBinder _licManager;

	private boolean _scriptsLoaded;
	private Map<String, ExtensionWraper> EXTENSIONS = new HashMap<String, ExtensionWraper>();
	private ScriptInterpreter _scriptEngine;

	/**
	 * Posted to the main-thread handler by the unlicensed API's notify, and its message depends on
	 * whether the licence service was bound at all.
	 */
	private Runnable _notLicensedDialog = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(Application.this);
			if (_licManager == null)
				builder.setMessage("Сервер лицензий Exampleco не установлен на этом устройстве");
			else
				builder.setMessage("RS:Core не лицензирован на этом устройстве");
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog d = builder.create();
			d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			d.show();
		}
	};

	/**
	 * Set only during a bundle load, so that the init script can reach its archive through
	 * getCurrentContainer.
	 */
	private ZipFileContainer _container;
	/**
	 * Points at the entry whose init script is running, and setLoadedExtension depends on it.
	 */
	private ExtensionWraper _wrapper;

	/**
	 * Creates the interpreter first, which also wipes the dex directory. Loading order is the Null
	 * entry, then bundles in the assets, then /etc/RS, then the external RS folder, so a later
	 * source can replace an earlier one of the same name and version. Asset errors are dropped
	 * silently.
	 */
	public void reloadScriptFiles() {
		_scriptsLoaded = false;
		_scriptEngine = new ScriptInterpreter();

		driver().NFC().clearHandlers();
		driver().barcodeReader().clearHandlers();
		driver().keyboard().clearHandlers();

		for (ExtensionWraper ext : EXTENSIONS.values())
			if (ext.isLoaded())
				ext.extension().deinitialize();
		EXTENSIONS.clear();
		System.gc();
		loadNull();
		try {
			for (String name : getAssets().list("bundles"))
				loadExtension(getAssets().open("bundles/" + name));
		} catch (Exception e) {
		}
		File etcrs = new File("/etc/RS");
		if (etcrs.exists() && etcrs.isDirectory())
			loadScripts(etcrs);
		File file = new File(Environment.getExternalStorageDirectory(), "RS");
		if (file.exists() && file.isDirectory())
			loadScripts(file);

		_scriptsLoaded = true;
		System.gc();

		updateNotification();
	}

	private boolean _storeLoaded;

	/**
	 * Recurses into directories and loads only files ending in .bundle that are not hidden. A
	 * failing file is logged without stopping the others, and _container is reset after every call
	 * so it is null outside a load.
	 */
	private void loadScripts(File file) {
		if (file == null)
			return;

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null)
				for (File file2 : files) {
					loadScripts(file2);
				}
		} else
			if (file.getName().endsWith(".bundle") && !file.getName().startsWith("."))
				try {
					loadExtension(new FileInputStream(file));
				} catch (Exception e) {
					RSCoreLog.e("Error while loading " + file.getAbsolutePath() + ":", e);
				}

		_container = null;
	}

	public CoreDriver driver() {
		return _driver;
	}

	/**
	 * Returns a copy, so callers can change the list without touching the registry.
	 */
	public List<ExtensionWraper> extensions() {
		ArrayList<ExtensionWraper> result = new ArrayList<ExtensionWraper>();
		result.addAll(EXTENSIONS.values());
		return result;
	}

	public boolean isExtensionAvailable(String name) {
		ExtensionWraper wrapper = EXTENSIONS.get(name);
		return wrapper != null && wrapper.isLoaded();
	}

	/**
	 * Works only while a bundle's __init__.rcs is being evaluated, since loadExtension clears
	 * _wrapper in its finally block. It copies the metadata from __info__.json onto the extension.
	 */
	public void setLoadedExtension(CoreExtension extension) {
		_wrapper._extension = extension;
		extension.NAME = _wrapper.name();
		extension.VERSION = _wrapper.version();
		extension.DESCRIPTION = _wrapper.description();
	}

	/**
	 * Registers the built-in entry with a NullExtension, and any failure just leaves it out. It
	 * leaves _wrapper pointing at this entry until the next loadExtension.
	 */
	private void loadNull() {
		JSONObject info = new JSONObject();
		try {
			info.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			info.put("Name", "Null");
			info.put("Description", getString(R.string.nullExtensionName));
			_wrapper = new ExtensionWraper(info, new ResourceContainer());
			_wrapper._extension = new NullExtension();
			EXTENSIONS.put(_wrapper.name(), _wrapper);
		} catch (Exception e) {
		}
	}

	public void beep() {
		if (_beepID != 0)
			_soundPool.play(_beepID, 1, 1, 1, 0, 1);
	}

	public void vibrate(long time) {
		if (_vibrator.hasVibrator())
			_vibrator.vibrate(time);
	}

	/**
	 * Also removes the preference stored under the extension's name. close and then delete both
	 * close the container, and the second close has nothing left to release.
	 */
	public void unloadExtension(String name) {
		RSCoreLog.d("Force unload extension " + name);
		ExtensionWraper rem = EXTENSIONS.remove(name);
		if (rem != null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(name).commit();
			if (rem._extension != null)
				rem._extension.deinitialize();
			rem._container.close();
			try {
				rem._container.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public ExtensionWraper getWrapper(String name) {
		return EXTENSIONS.get(name);
	}

	/**
	 * Field initializers run right after super(base), so getMainLooper already has a base context
	 * here.
	 */
	private Handler _h = new Handler(getMainLooper());

	public CoreExtension getExtension(String name) {
		ExtensionWraper rem = EXTENSIONS.get(name);
		// Returns null both for an unknown name and for a registered bundle whose script never set
		// an extension.
		return rem == null ? null : rem._extension;
	}

	public ZipFileContainer getCurrentContainer() {
		return _container;
	}

	public boolean isScriptsLoaded() {
		return _scriptsLoaded;
	}

	private boolean loadExtension(InputStream file) throws Exception {
		// Left set while the init script runs, and loadScripts clears it afterwards.
		_container = new ZipFileContainer(file);
		InputStream info = _container.open("__info__.json");
		if (info == null)
			return false;

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int readed = 0;
		// Copies the info entry in 1 KB chunks until read returns 0 or -1.
		while ((readed = info.read(buf)) > 0)
			json.write(buf, 0, readed);
		info.close();

		JSONObject o = new JSONObject(json.toString());
		// With VERSION 12, a bundle declaring CoreVersion 15 is logged and skipped, while
		// CoreVersion 12 is accepted.
		if (o.has("CoreVersion"))
			if (VERSION < o.getInt("CoreVersion")) {
				RSCoreLog.e("Расширение " + o.getString("Name") + " требует версию RS:Core " + o.getInt("CoreVersion"));
				return false;
			}

		_wrapper = new ExtensionWraper(o, _container);
		try {
			if (_wrapper.name().isEmpty()) {
				return false;
			}

			InputStream initFile = _container.open("__init__.rcs");
			if (initFile == null) {
				return false;
			}

			{
				// If an entry with version 4 exists, a new version 3 is refused. With versions 3
				// and 3, the old one is deinitialized and replaced before the new script has even
				// run, so a failed evaluation leaves the new wrapper registered with no extension.
				ExtensionWraper exists = EXTENSIONS.get(_wrapper.name());
				if (exists != null) {
					if (exists.version() > _wrapper.version())
						return false;
					else {
						if (exists.isLoaded())
							exists.extension().deinitialize();
					}
					EXTENSIONS.remove(_wrapper.name());
				}

				EXTENSIONS.put(_wrapper.name(), _wrapper);
			}

			{
				// Added before evaluation so that the init script can refer to the bundle's
				// compiled classes.
				InputStream dexContent = _container.open("classes.dex");
				if (dexContent != null) {
					_scriptEngine.addDex(_wrapper.name(), dexContent);
					dexContent.close();
				}
			}

			try {
				// eval closes initFile, and the script is expected to call setLoadedExtension to
				// register its extension.
				_scriptEngine.eval(initFile);
			} catch (EvalError e) {
				RSCoreLog.e("Error compiling extension " + _wrapper.name(), e);
				_wrapper._extension = null;
				return false;
			}

			if (_wrapper.extension() != null) {
				// Restores exported settings from RS/import/<name>.settings.json and deletes the
				// file only when fromFile reports success.
				File settings = new File(Environment.getExternalStorageDirectory(), "RS/import/" + _wrapper.name() + ".settings.json");
				if (settings.exists() && settings.isFile())
					if (_wrapper.extension().PARAMS().fromFile(settings)) {
						RSCoreLog.i("Settings of " + _wrapper.name() + " restored from " + settings.getAbsolutePath());
						settings.delete();
					}
				_wrapper.extension().initialize();
			}
		} finally {
			// Runs on every return inside the try, so setLoadedExtension fails outside a load.
			_wrapper = null;
		}
		return true;
	}

	public boolean isStoreLoaded() {
		return _storeLoaded;
	}

	/**
	 * Clears the registry without deinitializing any extension.
	 */
	public void release() {
		EXTENSIONS.clear();
		System.gc();
	}

	private static Application _instance;

	public int getAppVersion() {
		return VERSION;
	}

	public void say(String text) {
	}
}
