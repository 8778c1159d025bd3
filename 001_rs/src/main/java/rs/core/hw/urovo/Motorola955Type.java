/*
 * Maps code ids through a shared SE4500Type. PDF417, MicroPDF417, QR, Data Matrix, MaxiCode and
 * Aztec results become unknown, because this engine reads only 1D codes.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

/**
 * The Motorola SE955, a 1D laser engine: Symbol's code ids, as SE4500Type gives them for the 1D
 * symbologies.
 */
public class Motorola955Type extends DeviceCode {
	private static final SE4500Type SYMBOL = new SE4500Type();

	@Override
	public Barcode.BarcodeTypes getCode(int type) {
		Barcode.BarcodeTypes code = SYMBOL.getCode(type);
		switch (code) {
		case pdf417:
		case micropdf417:
		case qr:
		case datamatrix:
		case maxicode:
		case azcode:
			return Barcode.BarcodeTypes.unknown;
		default:
			return code;
		}
	}
}
