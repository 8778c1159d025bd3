package rs.core.hw;

/**
 * What a device's event carries.
 */
public interface DeviceData {
}
