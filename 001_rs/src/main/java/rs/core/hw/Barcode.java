package rs.core.hw;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Objekat koji predstavlja skenirani barkod.
 * 
 */
public class Barcode implements Parcelable, DeviceData {

	/**
	 * Vrsta barcode-a
	 * 
	 */
	public static enum BarcodeTypes {
		unknown(0), all(-1), ean13(11, 55), ean8(10, 54), code39(1, 67), code93(
				7), code128(3, 111), qr(28), pdf417(17), interleaved2of5(6, 50), upca(
				-117, 49, 8, 48), upce(9), datamatrix(119, 27), maxicode(120,
				37), msi(14), gs128, gs1Expanded, gs1Limited, gs1Stacked, ean13_2of5, micropdf417, azcode;

		private final int[] code;

		public static BarcodeTypes decodeType(int code) {
			for (BarcodeTypes t : BarcodeTypes.values())
				for (int i = 0; i < t.code.length; i++)
					if (t.code[i] == code)
						return t;
			return unknown;
		}

		private BarcodeTypes(int... code) {
			this.code = code;
		}

		public int code() {
			return code[0];
		}

	};

	public static final Parcelable.Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel source) {
			return new Barcode(source);
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};

	public BarcodeTypes type;
	public String value;

	/**
	 * Konstruise novi barkod
	 * 
	 * @param source
	 *            parcel iz koga se ucitqava barkod
	 */
	public Barcode(Parcel source) {
		super();
		this.type = BarcodeTypes.values()[source.readInt()];
		this.value = source.readString();
	}

	/**
	 * Konstruise novi barkod
	 * 
	 * @param id
	 *            vrednost barkoda
	 * @param type
	 *            vrsta barkoda
	 */
	public Barcode(BarcodeTypes type, String id) {
		this.value = id;
		this.type = type;
	}

	/**
	 * Konstruise novi barkod
	 * 
	 * @param data
	 *            sirovi podaci
	 * @param length
	 *            broj bajtova na pocetku data koje treba obraditi
	 * @param type
	 *            vrsta barkoda
	 */
	public Barcode(int type, int length, byte[] data) {
		this.type = BarcodeTypes.decodeType(type);
		this.value = new String(data, 0, length);
	}

	/**
	 * Konstruise novi barkod
	 * 
	 * @param type
	 *            vrsta barkoda
	 * @param data
	 *            id
	 */
	public Barcode(int type, String data) {
		this.value = data;
		this.type = BarcodeTypes.decodeType(type);
	}

	public Barcode(Intent data) {
		if (data.hasExtra("barocode")) {
			value = new String(data.getByteArrayExtra("barocode"), 0,
					data.getIntExtra("length", 0));
			type = Barcode.BarcodeTypes.decodeType((int) data.getByteExtra(
					"barcodeType", (byte) 0));

		} else {
			value = data.getExtras().get("se4500").toString();
			type = Barcode.BarcodeTypes.code128;
		}
		Log.d("RSCore", "Got " + type + "  for "
				+ data.getByteExtra("barcodeType", (byte) 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return value + " (" + type + ")";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(value);
	}

}
