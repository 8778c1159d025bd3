/*
 * Checks the state that a fresh, unlicensed core reaches at start. It chains the crash handler set
 * before it, and reports the device model, id and serial. It also posts a tray notification
 * counting active extensions and shows the unlicensed dialog. Calling notify on such a core shows
 * that dialog again instead of posting. Another maker's device gets a Bluetooth reader but lists
 * only the keyboard.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.core.hw.BTReader;

public class StartTest extends CoreTestBase {
	private static final String UNLICENSED = "RS:Core не лицензирован на этом устройстве";

	@Test
	public void startsOnAUrovoTerminalUnlicensed() throws Exception {
		device("UROVO", "i6200");
		bundle("echo.bundle", "{\"Name\":\"Echo\",\"Version\":1,\"Description\":\"Echoes\"}", ECHO);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> platform = new ArrayList<>();
		// Stands in for the platform handler; the assert below checks that start() passes crashes
		// on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> platform.add(ex));
		try {
			start();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), platform);
		} finally {
			// Restored so the handler set here does not leak into other tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("Urovo", core.getDeviceModel());
		assertTrue(core.getDeviceId().matches("\\d+"));
		assertEquals(Application.getInstance().DEVICE_ID, core.getDeviceId());
		assertEquals(Application.getInstance().getSerial(), core.getDeviceSerial());
		assertNotNull(core.getDeviceSerial());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The tray notification, posted under id 230, counts one active extension: the echo
		// bundle.
		Notification tray = shadowOf(nm).getNotification(230);
		assertEquals("Активных расширений: 1", String.valueOf(tray.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(UNLICENSED, message(dialog()));
	}

	@Test
	public void unlicensedNotifyShowsTheDialogAgain() throws Exception {
		device("UROVO", "i6200");
		start();
		AlertDialog first = dialog();
		Application.getInstance().getAPI().notify("Title", "Text");
		idle();
		assertNotSame(first, dialog());
		assertEquals(UNLICENSED, message(dialog()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks for a notification under the title's hash code; none is posted.
		assertNull(shadowOf(nm).getNotification("Title".hashCode()));
	}

	@Test
	public void startsOnAnotherMakersDeviceWithABluetoothReader() throws Exception {
		device("Acme Corp", "T1");
		start();
		assertTrue(Application.getInstance().driver().barcodeReader() instanceof BTReader);
		// With no bonded device set up, only the keyboard is listed, although the reader is a
		// BTReader.
		assertEquals("keyboard", core.availableDevices());
		assertTrue(core.isDeviceEnable("keyboard"));
	}
}
