/*
 * Translates symbology numbers into Barcode types for engine id 4, as registered in DeviceCode. It
 * uses a smaller numbering than the other engines.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class SE4500Type extends DeviceCode {

	@Override
	public Barcode.BarcodeTypes getCode(int type) {
		switch(type){
		case 10: return Barcode.BarcodeTypes.ean8;
		case 9: return Barcode.BarcodeTypes.upce; 
		case 15: return Barcode.BarcodeTypes.gs128;
		case 17: return Barcode.BarcodeTypes.pdf417;
		case 26: return Barcode.BarcodeTypes.micropdf417;
		case 1: return Barcode.BarcodeTypes.code39;
		case 8: return Barcode.BarcodeTypes.upca;
		case 11: return Barcode.BarcodeTypes.ean13;
		case 6: return Barcode.BarcodeTypes.interleaved2of5;
		case 3: return Barcode.BarcodeTypes.code128;
		case 7: return Barcode.BarcodeTypes.code93;
		case 28: return Barcode.BarcodeTypes.qr;
		case 27: return Barcode.BarcodeTypes.datamatrix;
		case 37: return Barcode.BarcodeTypes.maxicode;
		case 50: return Barcode.BarcodeTypes.gs1Expanded;
		case 48: return Barcode.BarcodeTypes.gs1Stacked;
		case 49: return Barcode.BarcodeTypes.gs1Limited;
		case 45: return Barcode.BarcodeTypes.azcode;
		case 14: return Barcode.BarcodeTypes.msi;
		// -117 is reachable because the byte extra is sign-extended when widened to int. This is
		// the only table that produces ean13_2of5.
		case -117: return Barcode.BarcodeTypes.ean13_2of5;
		}
		return Barcode.BarcodeTypes.unknown;
	}

}
