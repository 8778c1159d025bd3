/*
 * Checks how events reach other apps as broadcasts. A DeviceDriver sends one broadcast per
 * registered action, carrying the sender name and the data, until that action is unregistered. A
 * core started unlicensed still feeds its own handlers but broadcasts nothing to a subscriber.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.core.hw.Barcode;

public class SubscribeTest extends CoreTestBase {
	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void theDriverBroadcastsEventsToSubscribersUntilTheyUnsubscribe() throws Exception {
		device("UROVO", "i6200");
		start();
		// A driver of its own, apart from the one the application holds.
		DeviceDriver driver = new DeviceDriver(RuntimeEnvironment.getApplication());
		driver.registerReceiver("rs.test.A");
		driver.registerReceiver("rs.test.B");
		// Data that is not a Parcelable is not sent, so only the barcode below makes broadcasts,
		// one per action: two in all.
		driver.fire("barcodeReader", "not a parcelable");
		driver.fire("barcodeReader", new Barcode(Barcode.BarcodeTypes.qr, "Q"));
		long sent = broadcasts().stream().filter(i -> i.getAction().startsWith("rs.test.")).count();
		assertEquals(2, sent);
		Intent a = broadcasts().stream().filter(i -> i.getAction().equals("rs.test.A")).findFirst().get();
		assertEquals("barcodeReader", a.getStringExtra("Sender"));
		assertEquals("Q (qr)", String.valueOf(a.getParcelableExtra("Data")));
		driver.unregisterReceiver("rs.test.A");
		driver.unregisterReceiver("rs.test.B");
		driver.fire("barcodeReader", new Barcode(Barcode.BarcodeTypes.qr, "Q"));
		// With both actions unregistered, the count stays at the two sent before.
		assertEquals(2, broadcasts().stream().filter(i -> i.getAction().startsWith("rs.test.")).count());
	}

	@Test
	public void theUnlicensedCoreBroadcastsNothing() throws Exception {
		device("UROVO", "i6200");
		start();
		core.subscribe("rs.test.EVENTS");
		Events events = new Events();
		Application.getInstance().driver().keyboard().registerHandler(events);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 30));
		idle();
		assertEquals("Key 30 (model 1)", events.next());
		assertTrue(broadcasts().stream().noneMatch(i -> "rs.test.EVENTS".equals(i.getAction())));
	}
}
