/*
 * Translates symbology numbers into Barcode types for engine id 6, as registered in DeviceCode.
 * The table matches N6603Type entry for entry.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class N3680Type extends DeviceCode {

	@Override
	public Barcode.BarcodeTypes getCode(int type) {
		// UrovoBarcode passes a byte intent extra widened to int, so only -128 to 127 can arrive,
		// and every case here fits. ean13_2of5 and code 0 have no entry.
		switch(type){
		case 68: return Barcode.BarcodeTypes.ean8;
		case 69: return Barcode.BarcodeTypes.upce; 
		case 73: return Barcode.BarcodeTypes.gs128;
		case 114: return Barcode.BarcodeTypes.pdf417;
		case 82: return Barcode.BarcodeTypes.micropdf417;
		case 98: return Barcode.BarcodeTypes.code39;
		case 99: return Barcode.BarcodeTypes.upca;
		case 100: return Barcode.BarcodeTypes.ean13;
		case 101: return Barcode.BarcodeTypes.interleaved2of5;
		case 105: return Barcode.BarcodeTypes.code93;
		case 106: return Barcode.BarcodeTypes.code128;
		case 115: return Barcode.BarcodeTypes.qr;
		case 119: return Barcode.BarcodeTypes.datamatrix;
		case 120: return Barcode.BarcodeTypes.maxicode;
		case 125: return Barcode.BarcodeTypes.gs1Expanded;
		case 121: return Barcode.BarcodeTypes.gs1Stacked;
		case 123: return Barcode.BarcodeTypes.gs1Limited;
		case 122: return Barcode.BarcodeTypes.azcode;
		case 103: return Barcode.BarcodeTypes.msi;
		}
		// Any number outside the table, including the default 0 for a missing extra, yields
		// unknown.
		return Barcode.BarcodeTypes.unknown;
	}

}
