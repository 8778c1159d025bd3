/*
 * Drives the Urovo ScanManager as a BarcodeReader. The constructor picks a symbology decoder from
 * the engine id, restores the on/off state from default shared preferences and applies it, then
 * registers a broadcast receiver. While the reader is on, each result broadcast is turned into a
 * string, its symbology number is mapped through the chosen DeviceCode, and the Barcode is passed
 * to fire.
 */
package rs.core.hw.urovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.device.scanner.configuration.Symbology;
import android.preference.PreferenceManager;
import android.util.Log;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;

public class UrovoBarcode extends BarcodeReader {

	/**
	 * Holds the last requested state. It gates onReceive and is persisted under the class name
	 * plus ".ON".
	 */
	private boolean _isOn;
	private ScanManager _scaner = new ScanManager();
	private SharedPreferences _sp;
	/**
	 * Set by pickDecoder in the constructor; onReceive relies on it being non-null.
	 */
	private DeviceCode DECODER;

	@Override
	public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {
		// gs1Stacked and ean13_2of5 have no case, so they fall to default and report false, as
		// does a null type.
		if (type == null || _scaner == null)
			return false;
		switch (type) {
		case qr:
			return _scaner.isSymbologyEnabled(Symbology.QRCODE);
		case ean13:
			return _scaner.isSymbologyEnabled(Symbology.EAN13);
		case ean8:
			return _scaner.isSymbologyEnabled(Symbology.EAN8);
		case code39:
			return _scaner.isSymbologyEnabled(Symbology.CODE39);
		case code93:
			return _scaner.isSymbologyEnabled(Symbology.CODE93);
		case code128:
			return _scaner.isSymbologyEnabled(Symbology.CODE128);
		case pdf417:
			return _scaner.isSymbologyEnabled(Symbology.PDF417);
		case interleaved2of5:
			return _scaner.isSymbologyEnabled(Symbology.INTERLEAVED25);
		case upca:
			return _scaner.isSymbologyEnabled(Symbology.UPCA);
		case upce:
			return _scaner.isSymbologyEnabled(Symbology.UPCE);
		case datamatrix:
			return _scaner.isSymbologyEnabled(Symbology.DATAMATRIX);
		case maxicode:
			return _scaner.isSymbologyEnabled(Symbology.MAXICODE);
		case msi:
			return _scaner.isSymbologyEnabled(Symbology.MSI);
		case gs128:
			return _scaner.isSymbologyEnabled(Symbology.GS1_128);
		case gs1Expanded:
			return _scaner.isSymbologyEnabled(Symbology.GS1_EXP);
		case gs1Limited:
			return _scaner.isSymbologyEnabled(Symbology.GS1_LIMIT);
		case micropdf417:
			return _scaner.isSymbologyEnabled(Symbology.MICROPDF417);
		case azcode:
			return _scaner.isSymbologyEnabled(Symbology.AZTEC);
		default:
			return false;
		}
	}

	@Override
	public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean state) {
		// Types with no case, such as gs1Stacked, are ignored without error.
		if (type == null || _scaner == null)
			return;
		switch (type) {
		case qr:
			_scaner.enableSymbology(Symbology.QRCODE, state);
			break;
		case ean13:
			_scaner.enableSymbology(Symbology.EAN13, state);
			break;
		case ean8:
			_scaner.enableSymbology(Symbology.EAN8, state);
			break;
		case code39:
			_scaner.enableSymbology(Symbology.CODE39, state);
			break;
		case code93:
			_scaner.enableSymbology(Symbology.CODE93, state);
			break;
		case code128:
			_scaner.enableSymbology(Symbology.CODE128, state);
			break;
		case pdf417:
			_scaner.enableSymbology(Symbology.PDF417, state);
			break;
		case interleaved2of5:
			_scaner.enableSymbology(Symbology.INTERLEAVED25, state);
			break;
		case upca:
			_scaner.enableSymbology(Symbology.UPCA, state);
			break;
		case upce:
			_scaner.enableSymbology(Symbology.UPCE, state);
			break;
		case datamatrix:
			_scaner.enableSymbology(Symbology.DATAMATRIX, state);
			break;
		case maxicode:
			_scaner.enableSymbology(Symbology.MAXICODE, state);
			break;
		case msi:
			_scaner.enableSymbology(Symbology.MSI, state);
			break;
		case gs128:
			_scaner.enableSymbology(Symbology.GS1_128, state);
			break;
		case gs1Expanded:
			_scaner.enableSymbology(Symbology.GS1_EXP, state);
			break;
		case gs1Limited:
			_scaner.enableSymbology(Symbology.GS1_LIMIT, state);
			break;
		case micropdf417:
			_scaner.enableSymbology(Symbology.MICROPDF417, state);
			break;
		case azcode:
			_scaner.enableSymbology(Symbology.AZTEC, state);
			break;
		default:
			break;
		}
	}

	public UrovoBarcode(Context ctx) {
		super(ctx);
		// The decoder is chosen before the receiver is registered, so DECODER is already set when
		// the first broadcast arrives.
		pickDecoder();
		_sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The state defaults to on the first time. _sp must be assigned before setEnabled, because
		// setEnabled writes the state back.
		_isOn = _sp.getBoolean(getClass().getName() + ".ON", true);
		setEnabled(_isOn);
		RSCoreLog.d("Urovo scaner initialized state is " + _isOn);
		// UROVO_RECEIVER is a field initializer, so it has already run and the registered object
		// is not null.
		ctx.registerReceiver(UROVO_RECEIVER, new IntentFilter("urovo.rcv.message"));
	}

	// Picks the symbology decoder matching the installed scan engine
	private void pickDecoder() {
		// Output parameter 7 is used as the engine id for DeviceCode; an id with no entry yields
		// UnknownType.
		DECODER = DeviceCode.getDecoder(_scaner.getOutputParameter(7));
	}

	@Override
	public boolean isEnabled() {
		return _isOn;
	}

	@Override
	public void setEnabled(boolean state) {
		if (state) {
			// Enabling opens, unlocks the trigger and sets output mode 0. Disabling stops any
			// decode before closing.
			_scaner.openScanner();
			_scaner.unlockTrigger();
			_scaner.switchOutputMode(0);
		} else {
			_scaner.stopDecode();
			_scaner.closeScanner();
		}
		Log.d("RSCore", "Requerst " + state + " Scaner " + _scaner.getScannerState() + " button " + _scaner.getTriggerLockState());
		_isOn = state;
		// commit writes synchronously, so the constructor rereads this state even after an
		// immediate restart.
		_sp.edit().putBoolean(getClass().getName() + ".ON", _isOn).commit();
	}

	@Override
	public void showSettings() {
		// FLAG_ACTIVITY_NEW_TASK is needed because _context may not be an Activity.
		_context.startActivity(new Intent("android.intent.action.SCANNER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private BroadcastReceiver UROVO_RECEIVER = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the reader is off are dropped, not queued.
			if (_isOn) {
				RSCoreLog.d("Sending to core");
				byte[] barcode = intent.getByteArrayExtra("barcode");
				int length = intent.getIntExtra("length", 0);
				// A missing payload or a length outside 0..barcode.length would make the String
				// constructor throw, so such intents are ignored. Length defaults to 0, which
				// gives an empty string.
				if (barcode == null || length < 0 || length > barcode.length)
					return;
				String code = new String(barcode, 0, length);
				// Empty results are not fired. A missing barcodeType extra defaults to 0, which
				// every table maps to unknown.
				if (!code.isEmpty())
					fire(new Barcode(DECODER.getCode(intent.getByteExtra("barcodeType", (byte) 0)), code));
			}
		}
	};

	@Override
	public String id() {
		return "Urovo";
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void startScan() {
		_scaner.startDecode();
	}

	@Override
	public void stopScan() {
		_scaner.stopDecode();
	}
}
