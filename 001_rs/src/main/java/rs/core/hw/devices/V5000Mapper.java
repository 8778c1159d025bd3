/*
 * Remaps device key codes using a table chosen by the Android version at runtime. Codes with no
 * entry pass through unchanged.
 */
package rs.core.hw.devices;

import android.os.Build;

import rs.core.hw.KeyMapper;

public class V5000Mapper implements KeyMapper {

	@Override
	public int mapKey(int keyIn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Remap the device specific key codes
			switch (keyIn) {
			case 158:
				return 1;
			case 191:
				return 190;
			case 464:
				return 191;
			default:
				break;
			}
		} else {
			// Before Lollipop, only key 11 changes, to 57.
			switch (keyIn) {
			case 11:
				return 57;
			default:
				break;
			}
		}
		return keyIn;
	}
}
