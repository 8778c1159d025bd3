/*
 * Derives a keyboard model number from the ro.product.model build property by a case-insensitive
 * substring match. A missing property gives 0.
 */
package rs.core.utils;

import rs.core.DeviceDriver;

public class KeyboardHelper {
	/** The keyboard model from the device's model: 1 on an i6200, 2 on a V5000, 0 on others */
	public static int getModel() {
		String model = DeviceDriver.getBuildProperty("ro.product.model");
		if (model == null)
			return 0;
		model = model.toLowerCase();
		if (model.contains("i6200"))
			return 1;
		if (model.contains("v5000"))
			return 2;
		return 0;
	}
}
