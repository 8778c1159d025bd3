/*
 * Immutable key event that holds a keyboard model and a key code. It is Parcelable so it can go
 * into a Parcel. toString gives text such as "Key 57 (model 1)" for model 1 and code 57.
 */
package rs.core.hw;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hardware key pressed on a terminal of the given keyboard model.
 */
public class KeyEvent implements DeviceData, Parcelable {
	public static final Parcelable.Creator<KeyEvent> CREATOR = new Creator<KeyEvent>() {
		@Override
		public KeyEvent createFromParcel(Parcel source) {
			// Reads model and then keyCode, the order in which writeToParcel writes them. Changing
			// the order on one side only swaps the two values.
			return new KeyEvent(source.readInt(), source.readInt());
		}

		@Override
		public KeyEvent[] newArray(int size) {
			return new KeyEvent[size];
		}
	};

	public final int model;
	public final int keyCode;

	public KeyEvent(int model, int keyCode) {
		this.model = model;
		this.keyCode = keyCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(model);
		dest.writeInt(keyCode);
	}

	@Override
	public String toString() {
		return "Key " + keyCode + " (model " + model + ")";
	}
}
