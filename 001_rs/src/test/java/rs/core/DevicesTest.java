/*
 * Checks device lookup by name, symbology switches and code tables, and NFC reads, writes and
 * keys, all through the bound CoreInterface.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.core.hw.Barcode.BarcodeTypes;
import rs.core.hw.urovo.DeviceCode;

public class DevicesTest extends CoreTestBase {
	@Test
	public void devicesByName() throws Exception {
		device("UROVO", "i6200");
		// Switching on the NFC system feature makes NFC appear among the devices.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		start();
		assertEquals("barcodeReader,keyboard,NFC", core.availableDevices());
		assertTrue(core.isDeviceAvailable("barcodeReader"));
		assertFalse(core.isDeviceAvailable("voice"));
		assertFalse(core.isDeviceAvailable("printer"));
		assertTrue(core.isDeviceEnable("keyboard"));
		core.setDeviceEnabled("keyboard", false);
		assertFalse(core.isDeviceEnable("keyboard"));
		core.setDeviceEnabled("barcodeReader", false);
		assertFalse(core.isDeviceEnable("barcodeReader"));
		// Disabling the reader keeps it listed. Only releaseReader takes barcodeReader out of
		// availableDevices.
		Application.getInstance().driver().releaseReader();
		assertEquals("keyboard,NFC", core.availableDevices());
	}

	@Test
	public void symbologiesOnAndOffAndTheirCodesPerEngine() throws Exception {
		device("UROVO", "i6200");
		start();
		assertTrue(core.isSymbologyEnabled(BarcodeTypes.qr.ordinal()));
		core.setSymbologyEnabled(BarcodeTypes.qr.ordinal(), false);
		assertFalse(core.isSymbologyEnabled(BarcodeTypes.qr.ordinal()));
		assertTrue(core.isSymbologyEnabled(BarcodeTypes.ean13.ordinal()));
		// unknown reports false.
		assertFalse(core.isSymbologyEnabled(BarcodeTypes.unknown.ordinal()));

		// The same code id 28 gives qr for decoder 4 but unknown for decoder 2. Ids also differ
		// between decoders: qr is 115 for decoder 6.
		assertEquals(BarcodeTypes.qr, DeviceCode.getDecoder(4).getCode(28));
		assertEquals(BarcodeTypes.code128, DeviceCode.getDecoder(2).getCode(3));
		assertEquals(BarcodeTypes.unknown, DeviceCode.getDecoder(2).getCode(28));
		assertEquals(BarcodeTypes.qr, DeviceCode.getDecoder(6).getCode(115));
		assertEquals(BarcodeTypes.ean8, DeviceCode.getDecoder(6).getCode(68));
		assertEquals(BarcodeTypes.ean8, DeviceCode.getDecoder(8).getCode(68));
		// A number with no table still returns a decoder, and that decoder answers unknown.
		assertEquals(BarcodeTypes.unknown, DeviceCode.getDecoder(99).getCode(28));
	}

	@Test
	public void nfcTagsWritesAndKeys() throws Exception {
		device("UROVO", "i6200");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		start();
		Events events = new Events();
		Events once = new Events();
		Application.getInstance().driver().NFC().registerHandler(events);
		// once gets a single read with a one-minute timeout. events stays registered for every
		// event.
		Application.getInstance().driver().NFC().read(once, 60000);
		core.fireNfc(Tag.createMockTag(new byte[] {4, (byte) 0xA1, 0x0F}, new int[0], new Bundle[0], 0));
		// Id bytes 04, A1 and 0F arrive as "04A10F", first at the one-shot reader and then at the
		// handlers.
		assertEquals("Tag: 04A10F", once.next());
		assertEquals("Tag: 04A10F", events.next());

		assertNull(core.nfcWriteMap());
		core.nfcWrite("hello");
		// A lower-case key is accepted and stored upper-cased. Six digits or non-hex text are
		// refused.
		assertTrue(core.setNFCKey("a0a1a2a3a4a5"));
		assertFalse(core.setNFCKey("a0a1a2"));
		assertFalse(core.setNFCKey("zzzzzzzzzzzz"));
		assertEquals("{\"Data\":\"hello\",\"Key\":\"A0A1A2A3A4A5\"}", core.nfcWriteMap());
		// writeDone fires the status and details as one event and clears the pending write, so the
		// map is null again.
		core.nfcWriteDone("OK", "written");
		assertEquals("OK: written", events.next());
		assertNull(core.nfcWriteMap());

		// A 10 ms read plus 20 ms of looper time lets the timer run before any tag comes.
		Application.getInstance().driver().NFC().read(once, 10);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals("timeout", once.next());
	}
}
