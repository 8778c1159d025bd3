/*
 * Single-method callback that a device asks about each event's data.
 */
package rs.core.hw;

/**
 * Sees each event of a device before its handlers; false stops the event.
 */
public interface EventFilter {
	boolean onFilter(DeviceData data);
}
