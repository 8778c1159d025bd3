/*
 * Base for per-engine decoders that turn a scan engine's symbology number into a Barcode type.
 * getDecoder picks the decoder from a static table keyed by engine id.
 */
package rs.core.hw.urovo;

import android.util.SparseArray;

import rs.core.hw.Barcode;

public abstract class DeviceCode {
	
	public abstract Barcode.BarcodeTypes getCode(int type);
	
	private static SparseArray<DeviceCode> HEADS = new SparseArray<DeviceCode>();
	private static UnknownType UNKNOWN = new UnknownType();                  
	// Scan engine id -> symbology code decoder
	static{
		HEADS.put(4, new SE4500Type());
		HEADS.put(6, new N3680Type());
		HEADS.put(2, new Motorola955Type());
		HEADS.put(8, new N6603Type());
	}
	
	
	public static DeviceCode getDecoder(int type){
		DeviceCode dc = HEADS.get(type);
		// An unregistered id, e.g. 3, gets the shared UnknownType instance, so callers never
		// receive null.
		return dc != null ? dc : UNKNOWN;
	}
}
