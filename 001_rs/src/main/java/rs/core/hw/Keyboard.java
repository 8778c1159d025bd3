package rs.core.hw;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;

import java.util.Stack;

import rs.core.api.RSEventHandler;
import rs.core.hw.devices.I6200Mapper;
import rs.core.hw.devices.V5000Mapper;
import rs.core.utils.KeyboardHelper;

/**
 * Emulira tastaturu
 * 
 * 
 */
@SuppressLint("DefaultLocale")
public class Keyboard extends HWDevice {
	private class KeyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int k = intent.getIntExtra("Key", 0);
			if (_mapper != null)
				fire(new KeyEvent(KeyboardHelper.getModel(), _mapper.mapKey(k)));

		}
	}

	private KeyMapper _mapper;
	private KeyReceiver _rcvr;
	private static final String KEY_INTENT = "rs.core.key.internal";
	private static final int I6200 = 1;
	private static final int V5000 = 2;
	private KeyCharacterMap _keyChars;
	protected Context _ctx;
	private boolean _enabled;
	private SharedPreferences _sp;

	public Keyboard(Context ctx) {

		if (KeyboardHelper.getModel() == V5000)
			_mapper = new V5000Mapper();
		else if (KeyboardHelper.getModel() == I6200)
			_mapper = new I6200Mapper();

		_ctx = ctx;
		_keyChars = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		_enabled = isAvailable();
		_sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
		setEnabled(_sp.getBoolean(getClass().getName(), true));

	}

	public void sendKeyEvent(int keyCode, boolean down) {
		sendKeyEvent(keyCode, down, 0);
	}

	public void sendText(String text) {
		sendText(text, 0);
	}

	public void sendText(String text, int metaState) {
		sendText(text, metaState, 5);
	}

	public void sendText(String text, int metaState, long delay) {
		if (text == null || text.isEmpty())
			return;
		while (text.length() > 0) {
			String cur = text.substring(0, text.length() > 6 ? 6 : text
					.length());
			text = text.substring(cur.length());
			android.view.KeyEvent[] evs = _keyChars.getEvents(cur.toCharArray());
			if (evs == null)
				continue;
			for (android.view.KeyEvent ev : evs) {
				sendKeyEvent(ev.getKeyCode(), ev.getAction() == android.view.KeyEvent.ACTION_DOWN,
						ev.getMetaState() | metaState);
				if (delay > 0)
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
			}
		}

	}

	/**
	 * Injects the key into the device's input; not on the main thread, which refuses it.
	 */
	public void sendKeyEvent(int keyCode, boolean down, int metaState) {
		long now = SystemClock.uptimeMillis();
		new Instrumentation().sendKeySync(new android.view.KeyEvent(now, now,
				down ? android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP, keyCode, 0, metaState));
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public void read(RSEventHandler eventHandler, long timeout) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (isAvailable())
			_enabled = enabled;
		_sp.edit().putBoolean(getClass().getName(), enabled).commit();
		if (_enabled && _rcvr == null) {
			_rcvr = new KeyReceiver();
			_ctx.registerReceiver(_rcvr, new IntentFilter(KEY_INTENT));
		} else if (!_enabled) {
			if (_rcvr != null)
				_ctx.unregisterReceiver(_rcvr);
			_rcvr = null;
		}
	}

	/**
	 * Salje u karaktere. Deo karaktera se nalaze u "[','']" zagradama.
	 * Specijalni karakteri su:
	 * 
	 * <ul>
	 * <li>shift - shift kapitalizacija</li>
	 * <li>win - Windows taster</li>
	 * <li>ctrl - Control</li>
	 * <li>alt - Alt</li>
	 * <li>F1 to F12</li>
	 * </ul>
	 * <p>
	 * Kdaa se koriste specijalni karakteri, tekst koji dolazi iza njega mora biti
	 * zatvoren u "{','}" viticastim zagradama. Primer:
	 * <p>
	 * </p>
	 * [win]{r}[shift]{Tekst}[f1]abc
	 * </p>
	 * </p>
	 * 
	 * @param text
	 *            tekst
	 */
	public void sendSpecialCharacters(String text) {
		sendSpecialCharacters(text, 3);
	}

	public void sendSpecialCharacters(String text, int delay) {
		String val = "";
		Stack<Integer> stack = new Stack<Integer>();
		String spec = null;
		int mask = 0;
		while (!text.isEmpty()) {
			char c = text.charAt(0);
			text = text.substring(1);
			switch (c) {
			case ']':
				if (spec != null && !spec.isEmpty()) {
					if ("shift".equalsIgnoreCase(spec))
						mask |= android.view.KeyEvent.META_SHIFT_LEFT_ON | android.view.KeyEvent.META_SHIFT_ON;
					else if ("alt".equalsIgnoreCase(spec))
						mask |= android.view.KeyEvent.META_ALT_LEFT_ON | android.view.KeyEvent.META_ALT_ON;
					else if ("ctrl".equalsIgnoreCase(spec))
						mask |= android.view.KeyEvent.META_CTRL_LEFT_ON | android.view.KeyEvent.META_CTRL_ON;
					else if ("win".equalsIgnoreCase(spec))
						mask |= android.view.KeyEvent.META_META_LEFT_ON | android.view.KeyEvent.META_META_ON;
					else {
						int o = android.view.KeyEvent.keyCodeFromString("KEYCODE_"
								+ spec.toUpperCase());
						if (o != 0) {
							sendKeyEvent(o, true, mask);
							sendKeyEvent(o, false, mask);
							if (delay > 0)
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
								}
						}
					}
					spec = null;
				} else
					val += c;
				break;
			case '{':
				if (mask != 0)
					stack.push(mask);
				else
					val += c;
				break;
			case '}':
				if (!stack.isEmpty()) {
					if (!val.isEmpty())
						sendText(val, mask, delay);
					val = "";
					stack.pop();
					mask = stack.isEmpty() ? 0 : stack.peek();
				} else
					val += c;
				break;
			case '[':
				if (!val.isEmpty())
					sendText(val, mask);
				val = "";
				spec = "";
				break;
			default:
				if (spec != null)
					spec += c;
				else
					val += c;
				break;
			}

		}
		if (!val.isEmpty())
			sendText(val, mask, delay);

	}

}
