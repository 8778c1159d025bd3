/*
 * Sends key broadcasts and checks the remapped KeyEvents for each model. It then checks how
 * Keyboard.sendSpecialCharacters turns bracketed names and braces into key presses with modifiers.
 */
package rs.core;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.core.hw.Keyboard;

public class KeysTest extends CoreTestBase {
	private Events pressed() {
		Events events = new Events();
		Application.getInstance().driver().keyboard().registerHandler(events);
		return events;
	}

	private static void key(int code) {
		// The raw code goes in as the Key extra of the rs.core.key.internal broadcast.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", code));
		idle();
	}

	@Test
	public void keyBroadcastsAreRemappedPerModel() throws Exception {
		device("UROVO", "i6200");
		start();
		Events events = pressed();
		key(11);
		// For model 1, code 11 maps to 57, while 30 passes through unchanged.
		assertEquals("Key 57 (model 1)", events.next());
		key(30);
		assertEquals("Key 30 (model 1)", events.next());

		// A second start picks up the new model. "V5000S" contains "v5000" case-insensitively, so
		// the model is 2.
		device("UROVO", "V5000S");
		start();
		events = pressed();
		key(158);
		assertEquals("Key 1 (model 2)", events.next());
		key(464);
		assertEquals("Key 191 (model 2)", events.next());
	}

	@Test
	public void specialCharactersGiveKeysWithTheirModifiers() throws Exception {
		device("UROVO", "i6200");
		start();
		final List<String> sent = new ArrayList<>();
		// Overrides sendKeyEvent so that each press is recorded as code, + or -, and meta state
		// instead of being sent.
		Keyboard keyboard = new Keyboard(Application.getInstance()) {
			@Override
			public void sendKeyEvent(int keyCode, boolean down, int metaState) {
				sent.add(keyCode + (down ? "+" : "-") + metaState);
			}
		};
		// The typing runs on its own thread, which is joined before the checks read sent.
		Thread typist = new Thread(() -> {
			keyboard.sendSpecialCharacters("[ctrl]{a}[f1]b", 0);
			keyboard.sendSpecialCharacters("[ctrl]{[shift]{a}b}c", 0);
		});
		typist.start();
		typist.join();
		int ctrl = android.view.KeyEvent.META_CTRL_ON | android.view.KeyEvent.META_CTRL_LEFT_ON;
		int shift = android.view.KeyEvent.META_SHIFT_ON | android.view.KeyEvent.META_SHIFT_LEFT_ON;
		int a = android.view.KeyEvent.KEYCODE_A, b = android.view.KeyEvent.KEYCODE_B, c = android.view.KeyEvent.KEYCODE_C;
		int f1 = android.view.KeyEvent.KEYCODE_F1;
		// [ctrl]{...} holds Ctrl for everything inside the braces, and nested modifiers add up.
		// [f1] is a key given by name, and characters after the braces go unmodified.
		assertEquals(List.of(a + "+" + ctrl, a + "-" + ctrl, f1 + "+0", f1 + "-0", b + "+0", b + "-0",
				a + "+" + (ctrl | shift), a + "-" + (ctrl | shift), b + "+" + ctrl, b + "-" + ctrl, c + "+0", c + "-0"), sent);
	}
}
