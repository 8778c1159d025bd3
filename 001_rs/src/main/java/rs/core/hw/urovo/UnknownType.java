/*
 * Fallback decoder that reports unknown for every symbology number it is given.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class UnknownType extends DeviceCode {

	@Override
	public Barcode.BarcodeTypes getCode(int type) {
		return Barcode.BarcodeTypes.unknown;
	}

}
