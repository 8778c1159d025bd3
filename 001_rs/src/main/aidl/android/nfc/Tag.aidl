package android.nfc;
parcelable Tag;
