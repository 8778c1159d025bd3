package rs.core.hw;

import android.content.Context;
import android.os.Handler;

import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.Barcode.BarcodeTypes;

/**
 * Interfejs koji treba implementirati za bilo koji barcode citac
 * spoljasnjih proizvodjaca.
 * 
 * 
 */
public abstract class BarcodeReader extends HWDevice {
	private RSEventHandler HANDLE_NOW;
	private Runnable COUNTDOWN = new Runnable() {

		@Override
		public void run() {
			stopScan();
			HANDLE_NOW.onTimeout(BarcodeReader.this);
			HANDLE_NOW = null;
		}
	};
	protected Context _context;
	protected Handler _handler;

	public BarcodeReader(Context context) {
		_context = context;
		_handler = new Handler(context.getMainLooper());
	}

	/**
	 * Vraca jedinstveni ID citaca
	 * 
	 * @return
	 */
	public abstract String id();

	public abstract boolean isSymbologyEnabled(BarcodeTypes id);

	public abstract void setSymbologyEnabled(BarcodeTypes id, boolean enabled);

	public abstract void showSettings();

	public abstract void startScan();

	public abstract void stopScan();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * rs.core.hw.HWDevice#
	 * read(rs.core.api.RSEventHandler, long)
	 */
	@Override
	public void read(RSEventHandler onRead, long timeout) {
		if (onRead == null)
			return;
		HANDLE_NOW = onRead;
		setEnabled(true);
		startScan();
		_handler.removeCallbacks(COUNTDOWN);
		_handler.postDelayed(COUNTDOWN, timeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see rs.core.hw.HWDevice#fire(java.lang.Object)
	 */
	@Override
	public void fire(Object data) {
		RSCoreLog.d("Barcode event received " + data.toString());
		RSEventHandler now = HANDLE_NOW;
		if (now != null) {
			HANDLE_NOW = null;
			_handler.removeCallbacks(COUNTDOWN);
			stopScan();
			now.onEvent(this, data);
		}
		super.fire(data);
	}

}
