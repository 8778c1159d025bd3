/*
 * Device callbacks: onEvent carries an event's data, and onTimeout fires when a pending read
 * expires.
 */
package rs.core.api;

import rs.core.hw.HWDevice;

/**
 * Takes the events of a device, and the end of a read that got nothing in time.
 */
public interface RSEventHandler {
	void onEvent(HWDevice sender, Object data);

	void onTimeout(HWDevice sender);
}
