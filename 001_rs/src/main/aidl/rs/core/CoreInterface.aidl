package rs.core;

import android.content.Intent;
import android.nfc.Tag;

// What client apps call on RS:Core's CoreService
interface CoreInterface {
	boolean isSymbologyEnabled(int type);
	void setSymbologyEnabled(int type, boolean enable);
	String callExtension(String name, String data);
	String getExtensions();
	boolean isExtensionsLoaded();
	void reloadExtensions();
	void fireNfc(in Tag tag);
	String getDeviceModel();
	void showExtensionSettings(String name);
	void unloadExtension(String name);
	byte[] readFile(String name, String fileName);
	boolean isDeviceAvailable(String id);
	boolean isDeviceEnable(String id);
	void setDeviceEnabled(String id, boolean enable);
	void subscribe(String receiverAction);
	void unsubscribe(String receiverAction);
	String availableDevices();
	Intent getResultIntent(String extensionName);
	void nfcWrite(String data);
	String nfcWriteMap();
	void nfcWriteDone(String status, String details);
	String getDeviceId();
	String getDeviceSerial();
	boolean setNFCKey(String key);
}
