/*
 * Base for the core tests. device fakes the maker and model system properties, and bundle writes a
 * zip into external storage RS/. start creates CoreService through Robolectric and binds it to get
 * the CoreInterface. Tests call device and bundle before start. A bundle written later is seen
 * only after reloadExtensions. idle runs the main looper's queued work, which posted events and
 * dialogs need before a test looks at them.
 */
package rs.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;

/**
 * Plays a terminal: a maker and model, bundles in external storage RS/, and CoreService created
 * and bound as Android does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
	/** Collects what a device hands to its handlers */
	public static class Events implements RSEventHandler {
		/**
		 * A blocking queue, so next can wait for events that arrive after the call that causes
		 * them.
		 */
		public final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		public void onEvent(HWDevice sender, Object data) {
			// Stores the data's toString, so tests compare text such as "Tag: 04A10F".
			got.add(String.valueOf(data));
		}

		public void onTimeout(HWDevice sender) {
			got.add("timeout");
		}

		public String next() throws InterruptedException {
			// Runs queued main-looper work first, then waits up to 5 seconds. A null result means
			// nothing came.
			idle();
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	protected CoreService service;
	protected CoreInterface core;

	/**
	 * Script of a minimal extension. Echo returns s followed by n, and the last line hands the
	 * instance to the Application as the loaded extension.
	 */
	protected static final String ECHO = "import rs.core.api.CoreExtension;\n"
			+ "class Echo extends CoreExtension {\n"
			+ "  public String echo(String s, int n) { return s + n; }\n"
			+ "}\n"
			+ "rs.core.Application.getInstance().setLoadedExtension(new Echo());\n";

	protected static void device(String maker, String model) {
		ShadowSystemProperties.override("ro.product.manufacturer", maker);
		ShadowSystemProperties.override("ro.product.model", model);
	}

	/** A bundle in RS/: __info__.json, __init__.rcs and more entries as name, text pairs */
	protected static File bundle(String file, String info, String script, String... entries) throws Exception {
		File rs = new File(Environment.getExternalStorageDirectory(), "RS");
		rs.mkdirs();
		File f = new File(rs, file);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("__info__.json"));
			zip.write(info.getBytes("UTF-8"));
			// A null script leaves __init__.rcs out of the zip.
			if (script != null) {
				zip.putNextEntry(new ZipEntry("__init__.rcs"));
				zip.write(script.getBytes("UTF-8"));
			}
			// entries alternate name and text, so an odd count throws on the missing text.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return f;
	}

	protected void start() throws Exception {
		// Clears DB's static _instance so that each start, even a second one in the same test,
		// gets a new DB.
		java.lang.reflect.Field db = DB.class.getDeclaredField("_instance");
		db.setAccessible(true);
		db.set(null, null);
		Intent intent = new Intent("rs.core.CoreService");
		ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class, intent).create();
		service = controller.get();
		// For a local binder, asInterface returns the stub itself, so core calls run directly on
		// the test thread.
		core = CoreInterface.Stub.asInterface(service.onBind(intent));
		idle();
	}

	protected static android.app.AlertDialog dialog() {
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(android.app.AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The extension's entry in getExtensions, or null */
	protected org.json.JSONObject listed(String name) throws Exception {
		org.json.JSONArray list = new org.json.JSONArray(core.getExtensions());
		for (int i = 0; i < list.length(); i++)
			if (name.equals(list.getJSONObject(i).getString("Name")))
				return list.getJSONObject(i);
		return null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
