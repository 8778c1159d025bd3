/*
 * Reads the device maker from system build properties and builds the hardware objects the core
 * uses: a Urovo barcode reader on Urovo, UBX or Qualcomm devices and a Bluetooth reader on all
 * others, plus the keyboard, NFC and a printer created on first use. It also keeps the set of
 * broadcast actions that clients subscribe to. fire sends Parcelable events from devices to each
 * of those actions as an Intent.
 */
package rs.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.BTReader;
import rs.core.hw.BarcodeReader;
import rs.core.hw.HWDevice;
import rs.core.hw.Keyboard;
import rs.core.hw.Nfc;
import rs.core.hw.Printer;
import rs.core.hw.urovo.UrovoBarcode;

@SuppressLint({"DefaultLocale","InflateParams"})
public class DeviceDriver {
	
	private Context _ctx;
	// Reflective handle to the hidden android.os.SystemProperties.get(String). The constructor
	// sets it, and getBuildProperty uses it.
	private static Method _getProp;
	
	private BarcodeReader _reader;
	private Keyboard _keyboard;
	private Nfc _nfc;
	private Printer _printer;
		
	// These fields are static, so every new DeviceDriver overwrites the values that all instances
	// see.
	private static String MANUFACTURER;
	private static String MODEL;
	private static String LIBRARY;
	
	// Readers indexed by their id. Only one is ever added, the same one held in _reader.
	private Map<String, BarcodeReader> _readers=new HashMap<String, BarcodeReader>();
			
	public BarcodeReader barcodeReader() { return _reader; }
	
	public void releaseReader() { _reader=null; }
	
	public Nfc NFC() { return _nfc; }
	
	public Keyboard keyboard() { return _keyboard; }
	
	public String getModel() { return MODEL; }
				
	public DeviceDriver(Context ctx_) {
		_ctx=ctx_;
		try {
			_getProp=Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
						
			// Only the first word of the maker is kept, so "urovo tech" becomes "urovo" before it
			// is compared with the known makers.
			MANUFACTURER=getBuildProperty("ro.product.manufacturer").toLowerCase();
			String[] v=MANUFACTURER.split(" ");
			if (v.length>1) MANUFACTURER=v[0];
			
			MODEL=getBuildProperty("ro.product.model").toLowerCase();
			
			if ("urovo".equals(MANUFACTURER) || "ubx".equals(MANUFACTURER) || "qualcomm".equals(MANUFACTURER)) {
				LIBRARY="Urovo";
				UrovoBarcode reader=new UrovoBarcode(_ctx);
				_readers.put(reader.id(), reader);
				_reader=reader;
			}
			else {
				BTReader reader=new BTReader(_ctx);
				_readers.put(reader.id(), reader);
				_reader=reader;
			}
			_keyboard=new Keyboard(_ctx);
			_nfc=new Nfc(_ctx);
			
			RSCoreLog.d("Support library "+LIBRARY);
		}
		catch (Exception e) {
			RSCoreLog.e("Error loading library",e);
		}
		keyboard().setEnabled(true);										
	}
	
	// Returns null when the reflective call fails, including when it runs before any DeviceDriver
	// has set _getProp.
	public static String getBuildProperty(String key) {
		try { return (String) _getProp.invoke(null, key); }
		catch (Exception e) { return null; }
	}
	
	public Printer printer() {
		if (_printer==null) _printer=new Printer(_ctx);
		return _printer;
	}	
	
	public static final LocalFileSystem LOCAL_FILE_SYSTEM=new LocalFileSystem();
		
	// A synchronized set, because subscribe and unsubscribe arrive from binder calls while fire
	// iterates over it.
	private Set<String> RECEIVERS=Collections.synchronizedSet(new HashSet<String>());
		
	public void registerReceiver(String receiverAction) {
		RECEIVERS.add(receiverAction);
	}
	
	public void unregisterReceiver(String receiverAction) {
		RECEIVERS.remove(receiverAction);
	}
	
	// Always available and enabled. setEnabled and registerHandler do nothing, and read reports an
	// immediate timeout to a non-null handler.
	public static class LocalFileSystem extends HWDevice {

		@Override public boolean isAvailable()	{ return true; }
		@Override public boolean isEnabled() { return true; }
		@Override public void setEnabled(boolean value) { } 			
		@Override public void registerHandler(RSEventHandler eventHandler) { }
		
		@Override
		public void read(RSEventHandler handler, long timeout) {
			if (handler!=null) handler.onTimeout(this);
		}
	}

	public void fire(String sender, Object data) {
		// Only Parcelable data is sent; anything else is dropped without notice. Each subscriber
		// gets an Intent whose action is its own string, with Sender and Data extras. The loop
		// holds the set's lock, as iterating a synchronized set requires.
		if (data instanceof Parcelable) {
			synchronized (RECEIVERS) {
				for (String receiver : RECEIVERS) {
					Intent intent=new Intent(receiver);				
					intent.putExtra("Sender", sender);
					intent.putExtra("Data", (Parcelable) data);					
					_ctx.sendBroadcast(intent);
					RSCoreLog.d("Event fired to subscriber "+receiver+": "+intent);
				}
			}
		}
	}
	
	// LIBRARY is assigned only in the Urovo branch, so on other devices this returns null.
	public String getLibraryName() { return LIBRARY; }
}
