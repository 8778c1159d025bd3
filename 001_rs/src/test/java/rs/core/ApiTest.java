/*
 * Starts the core on a faked terminal. It checks API.notify, then vibrate and beep on the
 * Application, then values stored through DB.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import melvavik.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.core.api.API;

public class ApiTest extends CoreTestBase {
	@Test
	public void notifiesVibratesBeepsAndKeepsSettings() throws Exception {
		device("UROVO", "i6200");
		start();
		Context app = RuntimeEnvironment.getApplication();
		new API().notify("Stock", "3 left");
		// Looks the notification up by the title's hash code, the id under which API.notify posts
		// it.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("Stock".hashCode());
		assertEquals("3 left", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

		Application.getInstance().vibrate(150);
		assertEquals(150, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Application.getInstance().beep();

		DB db = DB.getInstance(app);
		// ExtServer already holds a URL before anything is stored. Printer starts without a name.
		assertEquals("http://server.example:7070/core/", db.getValue("ExtServer").getString(DB.URL_KEY));
		assertFalse(db.getValue("Printer").has("name"));
		db.storeValue("Printer", new JSONObject().put("name", "P1"));
		// A second store under the same key replaces the first value.
		db.storeValue("Printer", new JSONObject().put("name", "P2"));
		assertEquals("P2", db.getValue("Printer").getString("name"));
	}
}
