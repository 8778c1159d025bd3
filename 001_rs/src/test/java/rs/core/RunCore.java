/*
 * Drives a whole session from a file. Bundles are copied into the external RS folder and the core
 * is started. Each action line then becomes a broadcast, a dialog click, a finished download or a
 * reflective CoreInterface call. After every step show() runs the loopers and prints only what
 * changed since the previous step; the four fields below carry that state across steps. An action
 * that throws is printed and the run goes on.
 */
package rs.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Starts RS:Core as Android does, on a played terminal, and carries out a file of actions as a
 * client app, the terminal and a person would. Surefire runs it only by name (see the README):
 * -Dmaker, -Dmodel, -Dbundles (a folder of bundles) and -Dactions (the file of actions).
 */
public class RunCore extends CoreTestBase {
	/**
	 * Actions passed to subscribe; show() prints only broadcasts whose action is listed here.
	 */
	private final List<String> subscribed = new ArrayList<>();
	/**
	 * Last text printed per notification id, so an unchanged notification is not printed twice.
	 */
	private final Map<Integer, String> notifications = new HashMap<>();
	private AlertDialog shownDialog;
	/**
	 * How many recorded broadcasts were already shown; the next show() starts at this index.
	 */
	private int broadcastsSeen;

	private static File file(String path) {
		File f = new File(path);
		// Relative paths resolve against the rs.root system property, or the working folder when
		// it is unset.
		return f.isAbsolute() ? f : new File(System.getProperty("rs.root", "."), path);
	}

	/** A .bundle file as it is, a folder zipped */
	private static void install(File from, File to) throws Exception {
		if (!from.isDirectory()) {
			Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		// Each file directly in the folder becomes one entry named by its file name, so the zip is
		// flat.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(to))) {
			for (File entry : from.listFiles()) {
				zip.putNextEntry(new ZipEntry(entry.getName()));
				zip.write(Files.readAllBytes(entry.toPath()));
			}
		}
	}

	@Test
	public void run() throws Exception {
		device(System.getProperty("maker", "UROVO"), System.getProperty("model", "i6200"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		File rs = new File(Environment.getExternalStorageDirectory(), "RS");
		rs.mkdirs();
		// Bundles are placed before start() so they exist when the core starts. A folder named
		// echo becomes echo.bundle, and x.bundle keeps a single suffix because it is stripped
		// before being added back.
		for (File b : file(System.getProperty("bundles", "examples/bundles")).listFiles())
			if (b.isDirectory() || b.getName().endsWith(".bundle"))
				install(b, new File(rs, b.getName().replaceFirst("\\.bundle$", "") + ".bundle"));
		System.out.println("RS:Core starts on " + System.getProperty("maker", "UROVO") + " " + System.getProperty("model", "i6200"));
		start();
		show();
		for (String line : Files.readAllLines(file(System.getProperty("actions", "examples/actions.txt")).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			try {
				// The first word names the action and the trimmed rest is its argument text:
				// 'getDeviceId []' gives action getDeviceId and args [].
				String[] words = line.split(" ", 2);
				act(words[0], words.length > 1 ? words[1].trim() : "");
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			show();
		}
	}

	private void act(String action, String args) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		switch (action) {
		case "scan":
			// The code and its type byte: 'ABC 3' sends the bytes of ABC, length 3 and type 3.
			String[] scan = args.split(" ");
			app.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barcode", scan[0].getBytes())
					.putExtra("length", scan[0].length()).putExtra("barcodeType", Byte.parseByte(scan[1])));
			return;
		case "key":
			app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", Integer.parseInt(args)));
			return;
		case "click":
			// Any word other than positive or negative clicks the neutral button.
			int button = args.equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: args.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			dialog().getButton(button).performClick();
			return;
		case "downloaded":
			ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
			// The newest request is the one the core just queued. The given bundle is placed at
			// its destination before the completion broadcast is sent.
			DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
			install(file(args), new File(shadowOf(request).getDestination().getPath()));
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			return;
		default:
			// Any other word is a CoreInterface method name, with the argument text read as a JSON
			// array.
			call(action, new JSONArray(args));
		}
	}

	/** A CoreInterface call through the binder, as a client app makes it */
	private void call(String name, JSONArray args) throws Exception {
		// The first public method with this name and argument count is used; overloads with the
		// same count are not told apart.
		for (Method m : CoreInterface.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != args.length())
				continue;
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// A Tag argument is the hex of the tag id: '04a1' gives bytes 0x04, 0xA1 and a
				// mock tag with no technologies.
				if (types[i] == Tag.class) {
					String hex = args.getString(i);
					byte[] id = new byte[hex.length() / 2];
					for (int j = 0; j < id.length; j++)
						id[j] = (byte) Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16);
					values[i] = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
				} else
					values[i] = args.get(i);
			}
			// Recorded before the call, so broadcasts it triggers are already printed by the next
			// show().
			if (name.equals("subscribe"))
				subscribed.add(args.getString(0));
			Object result = m.invoke(core, values);
			if (m.getReturnType() != void.class)
				System.out.println("= " + shorten(result instanceof byte[] ? new String((byte[]) result, "UTF-8") : String.valueOf(result)));
			return;
		}
		throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
	}

	/** Long texts, such as icons in Base64, cut for the reader */
	private static String shorten(String text) {
		// Only a quoted run of more than 60 Base64 characters is cut; backslash and n count, so
		// escaped newlines do too. The run is cut to its first 60 characters plus ...; a run of
		// exactly 60 stays whole.
		return text.replaceAll("\"([A-Za-z0-9+/=\\\\n]{60})[A-Za-z0-9+/=\\\\n]+\"", "\"$1...\"");
	}

	/** What a person would see that is new: a dialog, notifications, broadcasts to subscribers */
	private void show() throws Exception {
		// Runs the main looper, waits for work posted from other threads, then runs the looper
		// again before reading state.
		idle();
		Thread.sleep(200);
		idle();
		AlertDialog dialog = dialog();
		if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
			shownDialog = dialog;
			System.out.println("  dialog: " + message(dialog));
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.service.notification.StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			Bundle extras = n.getNotification().extras;
			String text = extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
			// put returns the previous text for the id, so a notification prints only when new or
			// changed.
			if (!text.equals(notifications.put(n.getId(), text)))
				System.out.println("  notification: " + text);
		}
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Prints only broadcasts recorded since the last show and sent to a subscribed action,
		// with their Sender and Data extras.
		for (Intent i : broadcasts.subList(broadcastsSeen, broadcasts.size()))
			if (subscribed.contains(i.getAction()))
				System.out.println("  broadcast " + i.getAction() + ": " + i.getStringExtra("Sender") + " " + i.getExtras().get("Data"));
		broadcastsSeen = broadcasts.size();
	}
}
