/*
 * Checks that scanner input reaches the core's BarcodeReader. Broadcasts shaped like the
 * terminal's scanner service become Barcode events for registered handlers. A one-shot read gets
 * either the next barcode or a timeout. On another maker's device, a bonded Bluetooth device
 * serves as the reader.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.device.ScanManager;
import android.os.Parcel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import rs.core.hw.BTReader;
import rs.core.hw.BarcodeReader;

public class ScanTest extends CoreTestBase {
	private static void scan(String code, int type) {
		Intent scan = new Intent("urovo.rcv.message");
		// Two NULs follow the code while length gives only the code's own length, so the reader
		// has to cut the bytes by length; the asserts see no trailing NUL.
		scan.putExtra("barcode", (code + "\0\0").getBytes());
		scan.putExtra("length", code.length());
		scan.putExtra("barcodeType", (byte) type);
		RuntimeEnvironment.getApplication().sendBroadcast(scan);
		// Delivers the broadcast on the main looper before the caller checks results.
		idle();
	}

	private static ScanManager scanner(BarcodeReader reader) throws Exception {
		// Reads the reader's private _scaner field by reflection, to probe the ScanManager it
		// drives.
		Field f = reader.getClass().getDeclaredField("_scaner");
		f.setAccessible(true);
		return (ScanManager) f.get(reader);
	}

	@Test
	public void urovoScansBecomeBarcodesForHandlers() throws Exception {
		device("UROVO", "i6200");
		start();
		Events events = new Events();
		Application.getInstance().driver().barcodeReader().registerHandler(events);
		scan("4006381333931", 11);
		assertEquals("4006381333931 (ean13)", events.next());
		scan("QR-1", 28);
		assertEquals("QR-1 (qr)", events.next());
		// An empty code, then a scan after the reader is disabled; the poll shows neither reached
		// the handler.
		scan("", 3);
		core.setDeviceEnabled("barcodeReader", false);
		scan("OFF", 3);
		assertNull(events.got.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aOneShotReadGetsTheNextBarcodeOrTimesOut() throws Exception {
		device("UROVO", "i6200");
		start();
		BarcodeReader reader = Application.getInstance().driver().barcodeReader();
		Events handlers = new Events();
		Events once = new Events();
		reader.registerHandler(handlers);
		reader.read(once, 60000);
		scan("ABC", 3);
		assertEquals("ABC (code128)", once.next());
		// The one-shot read and the registered handlers both get the same barcode.
		assertEquals("ABC (code128)", handlers.next());
		assertFalse("the scan stopped", scanner(reader).stopDecode());
		// Running past the 60 s timeout delivers nothing more, so the barcode ended the pending
		// read.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertNull(once.got.poll(100, TimeUnit.MILLISECONDS));

		reader.read(once, 1000);
		assertTrue("the scan started", scanner(reader).startDecode());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("timeout", once.next());
		assertFalse(scanner(reader).stopDecode());

		reader.read(once, 1000);
		// Two reads in a row with the same handler end in a single timeout.
		reader.read(once, 1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("timeout", once.next());
		assertNull(once.got.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aBluetoothScannerOnAnotherMakersDevice() throws Exception {
		device("Acme", "T1");
		BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Parcel p = Parcel.obtain();
		// BluetoothClass has no public constructor, so one is read back from a Parcel holding only
		// its class int.
		p.writeInt(BluetoothClass.Device.Major.UNCATEGORIZED);
		p.setDataPosition(0);
		shadowOf(scanner).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
		p.recycle();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bonded before start(), so the device is already known when the core starts.
		shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
		start();
		BTReader reader = (BTReader) Application.getInstance().driver().barcodeReader();
		assertEquals("00:11:22:33:44:55", reader.id());
		assertEquals("barcodeReader,keyboard", core.availableDevices());
		Events events = new Events();
		reader.registerHandler(events);
		reader.setEnabled(true);
		// Feeds a CR LF terminated line into the socket for the serial-port UUID; the handler gets
		// the code without the line ending.
		shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.getInputStreamFeeder().write("12345\r\n".getBytes());
		assertEquals("12345 (all)", events.next());
		reader.setEnabled(false);
	}
}
