/*
 * Remaps key code 11 to 57 and returns every other code unchanged.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class I6200Mapper implements KeyMapper {

	@Override
	public int mapKey(int keyIn) {
		switch (keyIn) {
		case 11:
			return 57;
		default:
			break;
		}
		return keyIn;
	}

}
