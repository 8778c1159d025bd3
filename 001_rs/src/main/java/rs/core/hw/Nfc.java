/*
 * Wraps the NFC adapter as an HWDevice. onNewTag turns a tag's id into an NfcEvent. It hands the
 * event first to a one-shot reader that read set, then fires it to the registered handlers. A read
 * arms a timer on the main looper. Whichever comes first, a tag or the timer, clears the reader,
 * so each read gets exactly one event or one timeout. Writes are staged: write stores the data,
 * getWriteMap gives it out with the Mifare key, and writeDone clears it and fires the outcome. The
 * enabled choice is saved in SharedPreferences under the class name.
 */
package rs.core.hw;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import melvavik.json.JSONObject;

import rs.core.api.RSEventHandler;

/**
 * The NFC reader: tags that client apps hand in, and data to write on the next tag.
 */
public class Nfc extends HWDevice {
	/**
	 * An NFC event: a tag read ("Tag" with its id in hex) or the outcome of a write (its status
	 * with the details).
	 */
	public static class NfcEvent implements DeviceData, Parcelable {
		public static final Parcelable.Creator<NfcEvent> CREATOR = new Creator<NfcEvent>() {
			@Override
			public NfcEvent createFromParcel(Parcel source) {
				return new NfcEvent(source.readString(), source.readString());
			}

			@Override
			public NfcEvent[] newArray(int size) {
				return new NfcEvent[size];
			}
		};

		public final String event;
		public final String value;

		public NfcEvent(String event, String value) {
			this.event = event;
			this.value = value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(event);
			dest.writeString(value);
		}

		@Override
		public String toString() {
			return event + ": " + value;
		}
	}

	/**
	 * The key in use until setMifareKey accepts another.
	 */
	private static final String DEFAULT_KEY = "FFFFFFFFFFFF";

	private Context _ctx;
	private SharedPreferences _sp;
	private Handler _handler;
	private boolean _enabled;
	private String _writeData;
	private String _mifareKey = DEFAULT_KEY;
	private RSEventHandler _readHandler;
	private Runnable _timeout = new Runnable() {
		@Override
		public void run() {
			// Takes the reader and clears it before calling it. A handler that starts a new read
			// inside onTimeout therefore keeps that new read.
			RSEventHandler handler = _readHandler;
			_readHandler = null;
			if (handler != null)
				handler.onTimeout(Nfc.this);
		}
	};

	public Nfc(Context ctx) {
		_ctx = ctx;
		_handler = new Handler(ctx.getMainLooper());
		_sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Off when there is no adapter, whatever was saved. Otherwise it follows the saved choice,
		// which is on by default.
		_enabled = isAvailable() && _sp.getBoolean(getClass().getName(), true);
	}

	@Override
	public boolean isAvailable() {
		return NfcAdapter.getDefaultAdapter(_ctx) != null;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The choice is saved even when there is no adapter, but the in-memory flag then stays as
		// it was.
		if (isAvailable())
			_enabled = enabled;
		_sp.edit().putBoolean(getClass().getName(), enabled).commit();
	}

	/** Fires the tag's id, in hex; a pending read gets it first */
	public void onNewTag(Tag tag) {
		StringBuilder id = new StringBuilder();
		// Each id byte becomes two uppercase hex digits, so the bytes 04, A1 and 0F give "04A10F".
		for (byte b : tag.getId())
			id.append(String.format("%02X", b));
		NfcEvent event = new NfcEvent("Tag", id.toString());
		RSEventHandler handler = _readHandler;
		if (handler != null) {
			// Cancels the timer before the callback so the reader can't also get a timeout.
			_handler.removeCallbacks(_timeout);
			_readHandler = null;
			handler.onEvent(this, event);
		}
		fire(event);
	}

	@Override
	public void read(RSEventHandler handler, long timeout) {
		if (handler == null)
			return;
		// A new read replaces any pending one and restarts the timer. The replaced handler gets
		// neither an event nor a timeout.
		_handler.removeCallbacks(_timeout);
		_readHandler = handler;
		_handler.postDelayed(_timeout, timeout);
	}

	/** Data to write on the next tag */
	public void write(String data) {
		_writeData = data;
	}

	/** The pending write as JSON text, its Data and the Mifare Key, or null when none is pending */
	public String getWriteMap() {
		if (_writeData == null)
			return null;
		return new JSONObject().put("Data", _writeData).put("Key", _mifareKey).toString();
	}

	/** Ends the pending write and fires its outcome */
	public void writeDone(String status, String details) {
		_writeData = null;
		fire(new NfcEvent(status, details));
	}

	/** The 6-byte Mifare key as 12 hex digits; false for anything else */
	public boolean setMifareKey(String key) {
		// Accepts exactly twelve hex digits in either case and stores them upper-cased, so
		// "a0a1a2a3a4a5" is kept as "A0A1A2A3A4A5".
		if (key == null || !key.matches("[0-9A-Fa-f]{12}"))
			return false;
		_mifareKey = key.toUpperCase();
		return true;
	}
}
