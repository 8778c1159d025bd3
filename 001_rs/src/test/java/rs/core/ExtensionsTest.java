/*
 * Writes bundles into RS/, starts the core and checks what it does with them. It covers listing,
 * calling methods by name with JSON arguments, choosing between versions, settings import, file
 * reads, unloading, and settings dialogs with result intents.
 */
package rs.core;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExtensionsTest extends CoreTestBase {
	/**
	 * Tests derive variants with replace. Changing "1" to "2" alters only Version, and replacing
	 * Echo alters Name.
	 */
	private static final String INFO = "{\"Name\":\"Echo\",\"Version\":1,\"Description\":\"Echoes\"}";

	@Test
	public void listsTheLoadedExtensions() throws Exception {
		device("UROVO", "i6200");
		bundle("echo.bundle", INFO, ECHO, "help.html", "<p>Help</p>");
		start();
		assertTrue(core.isExtensionsLoaded());
		org.json.JSONObject echo = listed("Echo");
		assertEquals(1, echo.getInt("Version"));
		assertEquals("Echoes", echo.getString("Description"));
		assertTrue(echo.getBoolean("Loaded"));
		assertFalse(echo.getBoolean("isSystem"));
		assertFalse(echo.getBoolean("hasSettings"));
		assertTrue(echo.getBoolean("hasHelp"));
		assertTrue(Base64.decode(echo.getString("Icon"), 0).length > 0);
		// The built-in Null extension is listed but not loaded.
		assertFalse(listed("Null").getBoolean("Loaded"));
	}

	@Test
	public void callsAMethodWithJsonAndBundleArguments() throws Exception {
		device("UROVO", "i6200");
		// The script goes on past Echo. It registers a Greeter subclass from the same bundle, so
		// greet is reachable under Echo.
		bundle("echo.bundle", INFO, ECHO + "rs.core.Application.getInstance().getExtension(\"Echo\");\n"
				+ "class Greeter extends Echo { public String greet(String s, long n, android.os.Bundle b) { return s + n + b.getString(\"k\"); } }\n"
				+ "rs.core.Application.getInstance().setLoadedExtension(new Greeter());\n");
		start();
		// "Echo:echo" names the extension and the method. The JSON array gives the arguments in
		// order, and the result comes wrapped under Result.
		assertEquals("{\"Result\":\"a5\"}", core.callExtension("Echo:echo", "[\"a\", 5]"));
		Bundle b = new Bundle();
		b.putString("k", "!");
		Parcel p = Parcel.obtain();
		b.writeToParcel(p, 0);
		// A Bundle argument travels as its marshalled Parcel bytes in Base64, which the core
		// unpacks for the Bundle parameter.
		String packed = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
		p.recycle();
		assertEquals("{\"Result\":\"hi7!\"}", core.callExtension("Echo:greet", "[\"hi\", 7, \"" + packed + "\"]"));
		// A wrong argument count, an unknown method, a name with no method part and an empty name
		// all give null.
		assertNull(core.callExtension("Echo:echo", "[\"a\"]"));
		assertNull(core.callExtension("Echo:nothing", "[]"));
		assertNull(core.callExtension("Echo", "[]"));
		assertNull(core.callExtension("", "[]"));
	}

	@Test
	public void newerVersionsWinAndCoreVersionIsEnforced() throws Exception {
		device("UROVO", "i6200");
		// a.bundle holds Version 2 returning "v2", and b.bundle holds Version 1. c.bundle holds
		// Version 3 but asks for CoreVersion 99.
		bundle("a.bundle", INFO.replace("1", "2"), ECHO.replace("s + n", "\"v2\""));
		bundle("b.bundle", INFO, ECHO);
		bundle("c.bundle", INFO.replace("1", "3").replace("}", ",\"CoreVersion\":99}"), ECHO);
		bundle("broken.bundle", "{\"Name\":\"Broken\",\"Version\":1}", "class {");
		bundle("noscript.bundle", "{\"Name\":\"Empty\",\"Version\":1}", null);
		start();
		// Version 2 wins because the higher Version 3 is skipped for its CoreVersion.
		assertEquals(2, listed("Echo").getInt("Version"));
		assertEquals("{\"Result\":\"v2\"}", core.callExtension("Echo:echo", "[\"a\", 5]"));
		// A script that fails to compile leaves a listed but unloaded entry. A bundle with no
		// script isn't listed at all.
		assertFalse(listed("Broken").getBoolean("Loaded"));
		assertNull(listed("Empty"));
		// Overwriting a.bundle with Version 1 and reloading brings back the plain echo.
		bundle("a.bundle", INFO, ECHO);
		core.reloadExtensions();
		assertEquals("{\"Result\":\"a5\"}", core.callExtension("Echo:echo", "[\"a\", 5]"));
	}

	@Test
	public void restoresSettingsReadsFilesAndUnloads() throws Exception {
		device("UROVO", "i6200");
		bundle("echo.bundle", INFO, ECHO, "help.html", "<p>Help</p>");
		// Settings files in RS/import are named after the extension.
		File settings = new File(Environment.getExternalStorageDirectory(), "RS/import/Echo.settings.json");
		settings.getParentFile().mkdirs();
		Files.writeString(settings.toPath(), "{\"speed\":3}");
		bundle("other.bundle", INFO.replace("Echo", "Other"), ECHO);
		File broken = new File(settings.getParentFile(), "Other.settings.json");
		// Invalid JSON, so this file can't be parsed.
		Files.writeString(broken.toPath(), "{speed");
		start();
		// The broken file stays in place and adds nothing. The good file is merged into PARAMS and
		// then deleted.
		assertTrue(broken.exists());
		assertFalse(Application.getInstance().getExtension("Other").PARAMS().has("speed"));
		assertEquals(3, Application.getInstance().getExtension("Echo").PARAMS().getInt("speed"));
		assertFalse(settings.exists());
		// Paths resolve inside the extension's own bundle, with or without a leading slash. A
		// missing entry, or a bundle without that entry, gives null.
		assertArrayEquals("<p>Help</p>".getBytes(), core.readFile("Echo", "/help.html"));
		assertNull(core.readFile("Echo", "missing.txt"));
		assertNull(core.readFile("Other", "help.html"));
		core.unloadExtension("Echo");
		assertNull(listed("Echo"));
		// Unloading also drops the settings saved under the extension's name.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("Echo"));
	}

	@Test
	public void showsSettingsAndGivesTheResultIntent() throws Exception {
		device("UROVO", "i6200");
		// This Echo reports settings and opens a file browser that records the picked file's name
		// in PARAMS. It also returns a fixed result intent.
		bundle("echo.bundle", INFO, "import rs.core.api.CoreExtension;\nimport rs.core.FileBrowseDialog;\n"
				+ "class Echo extends CoreExtension {\n"
				+ "  public boolean hasSettings() { return true; }\n"
				+ "  public void showSettings(android.content.Context ctx) {\n"
				+ "    FileBrowseDialog.show(ctx, new FileBrowseDialog.OnFileSelectedListener() {\n"
				+ "      public void onFileSelected(File file, boolean newFile) { PARAMS().put(\"file\", file.getName()); }\n"
				+ "    }, true);\n"
				+ "  }\n"
				+ "  public android.content.Intent getResultIntent() { return new android.content.Intent(\"rs.test.RESULT\"); }\n"
				+ "}\n"
				+ "rs.core.Application.getInstance().setLoadedExtension(new Echo());\n");
		start();
		assertTrue(listed("Echo").getBoolean("hasSettings"));
		assertEquals("rs.test.RESULT", core.getResultIntent("Echo").getAction());
		// No extension named Other is loaded here, so there is no intent.
		assertNull(core.getResultIntent("Other"));
		core.showExtensionSettings("Echo");
		// The dialog is shown through the main looper, so it exists only after idle.
		idle();
		AlertDialog browser = dialog();
		TextView name = browser.findViewById(rs.corelibrary.R.id.ed_filename);
		// The file name field starts as "settings.json". Clicking the positive button hands that
		// file to the listener.
		assertEquals("settings.json", name.getText().toString());
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("settings.json", Application.getInstance().getExtension("Echo").PARAMS().getString("file"));
	}
}
