/*
 * Bound Android service that gives client processes the core through the CoreInterface binder:
 * each remote call goes to the Application singleton, its DeviceDriver, or a loaded CoreExtension.
 * onCreate must run first, since it builds the Application instance, the main-thread Handler and
 * the cached "no more asking" flag that the binder methods read. An extension call arrives as an
 * "extension:method" name plus a JSON array of arguments, and the method is found by reflection.
 * When the extension is missing, the service may offer to download its bundle, and the download
 * receiver reloads the scripts once the file arrives. Results go back as JSON text, byte arrays or
 * plain values.
 */
package rs.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import rs.core.api.CoreExtension;
import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.HWDevice;

public class CoreService extends Service {
	
	/**
	 * Shared-preferences key that stores the user's choice to stop being asked about missing
	 * extensions; onCreate reads it back into _ignore.
	 */
	private static final String IGNORE_REQUEST_TAG="Ignore";
	
	/**
	 * Handler on the main looper. Binder calls run on binder threads, so the download prompt and
	 * extension settings screens are posted through it.
	 */
	private Handler _handler;
	
	/**
	 * When true, callExtension no longer offers to download a missing extension. It is loaded in
	 * onCreate and set by the dialog's neutral button.
	 */
	private boolean _ignore;
	
	/**
	 * Registered only when the user accepts a download. On the first completion broadcast it
	 * unregisters itself, so the next accepted offer must register it again, and then reloads the
	 * script files so the new bundle is picked up.
	 */
	private BroadcastReceiver DOWNLOAD_RECEIVER=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				unregisterReceiver(this);
				Application.getInstance().reloadScriptFiles();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	private final CoreInterface.Stub mBinder=new CoreInterface.Stub() {
				
		@Override
		public boolean isSymbologyEnabled(int type)	throws RemoteException {
			if (Application.getInstance().driver().barcodeReader()!=null) 
				return Application.getInstance().driver().barcodeReader().isSymbologyEnabled(Barcode.BarcodeTypes.values()[type]);
			return false;
		}

		@Override
		public void setSymbologyEnabled(int type, boolean enable)throws RemoteException {
			// Does nothing when the driver has no barcode reader.
			if (Application.getInstance().driver().barcodeReader()!=null) 
				Application.getInstance().driver().barcodeReader().setSymbologyEnabled(Barcode.BarcodeTypes.values()[type], enable);
		}
		
		@Override
		public String callExtension(String name_, String data) {
			// name_ must look like "ext:run", which splits into v[0]="ext" (the extension) and
			// v[1]="run" (the method). A null, empty or colon-free name returns null.
			if (name_==null || name_.isEmpty()) return null;
			final String[] v=name_.split(":");
			if (v.length==1) return null;
			CoreExtension extension=Application.getInstance().getExtension(v[0]);
			if (extension==null) {				
				// The prompt is posted to the main thread, so this binder call returns null at
				// once without waiting for the user; the client has to call again once the
				// extension is installed.
				if (!_ignore) _handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder=new AlertDialog.Builder(CoreService.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(getString(R.string.ask_for, v[0]));
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String bundleName=v[0]+".bundle";
								File destination=new File(Application.RSFOLDER, bundleName);
								// new File(folder, name).getName() equals the name only when the
								// name has no path separator, so a name such as "a/b" stops here
								// before anything is downloaded.
								if (!destination.getName().equals(bundleName)) return;
								
								// Registered before enqueueing, so the completion broadcast of
								// this download cannot be missed.
								registerReceiver(DOWNLOAD_RECEIVER, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
								
								DownloadManager downloadManager= (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
								
								// The address is the "url" value of the ExtServer settings row,
								// followed by get?name= and the URL-encoded extension name.
								String url=DB.getInstance(CoreService.this).getValue("ExtServer").getString(DB.URL_KEY)+"/get?name="+URLEncoder.encode(v[0]);
																
								DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
								request.setDestinationUri(Uri.fromFile(destination));
								
								downloadManager.enqueue(request);
							}
						});
						builder.setNegativeButton(android.R.string.no, null);
						builder.setNeutralButton(R.string.no_ask_more, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_ignore=true;
								PreferenceManager.getDefaultSharedPreferences(CoreService.this).edit().putBoolean(IGNORE_REQUEST_TAG, true).commit();								
							}
						});
						AlertDialog dlg=builder.create();
						// TYPE_SYSTEM_ALERT lets a Service, which has no activity window, show the
						// dialog.
						dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dlg.show();
					
					}
				});
				return null;
			}
			
			// data must be a JSON array with one element per parameter; its length is what selects
			// among methods of the same name.
			JSONArray array=new JSONArray(data);
			
			Class<?> cls=extension.getClass();
			Object[] args=new Object[] {};
		
			Method method=null;
			// Walks from the extension's class up to, but not including, Object, so private and
			// inherited methods are found too. The first declared method with the matching name
			// and parameter count wins.
			while (cls!=Object.class && method==null) {								
			
				for (Method m : cls.getDeclaredMethods()) {
					if (v[1].equals(m.getName())) {
						Class<?>[] types=m.getParameterTypes();
						if (types==null) types=new Class<?>[] {};
											
						// Parameters that are not Bundles are converted by array.pack to the
						// declared parameter type.
						if (types.length==array.length()) {						
							//Проверяем на то, что это биндл
							for (int i=0; i<array.length(); i++) {
																
								// A Bundle argument arrives as a NO_WRAP Base64 string of a
								// marshalled Parcel. It is unmarshalled, rewound to position 0 and
								// read into a new Bundle, and any decode failure aborts the whole
								// call with null.
								if (Bundle.class.isAssignableFrom(types[i])) {
									try {
										Parcel parcel=Parcel.obtain();
										byte [] data_=Base64.decode(array.getString(i), Base64.NO_WRAP);
										parcel.unmarshall(data_, 0, data_.length);
										parcel.setDataPosition(0);
										
										Bundle bundle=new Bundle();
										bundle.readFromParcel(parcel);
										parcel.recycle();
																											
										args=ArrayUtils.add(args, bundle);
									}
									catch (Exception e) {
										Log.d("RSCore", "Calling "+name_+" fail "+e);
										return null;
									}
								}
								else args=ArrayUtils.add(args, array.pack(i, types[i]));							
							}
							// args is filled only for the method whose parameter count matched.
							// The break and the method==null loop condition then end the search.
							method=m;
							break;
						}				
					}
				}			
				cls=cls.getSuperclass();
			}
			// No method with that name and argument count gives null, the same result as any other
			// failure.
			if (method==null) return null;
			
			// A successful call always returns a JSON object: a void method or a null return gives
			// an empty object, and any other value is stored under "Result".
			JSONObject result=new JSONObject();
			
			try {
				// setAccessible lets the private or protected methods found by getDeclaredMethods
				// be invoked.
				method.setAccessible(true);
				Object r=method.invoke(extension, args);
				if (r!=null) result.put("Result", r);
			}
			catch (Exception e) {				
				Log.d("RSCore", "Calling "+name_+" fail2 "+e);
				e.printStackTrace();
				return null;
			}
						
			return result.toString();
		}
		
		@Override
		public String getExtensions() throws RemoteException {
			// Builds one JSON object per wrapper. extension() is consulted for hasSettings only
			// when isLoaded() is true; unloaded extensions report false, and isSystem is always
			// false.
			JSONArray extensions=new JSONArray();
			for (Application.ExtensionWraper wraper : Application.getInstance().extensions()) {
				JSONObject object=new JSONObject();
				object.put("Name", wraper.name());
				object.put("Version", wraper.version());
				object.put("Description", wraper.description());
				object.put("Loaded", wraper.isLoaded());
				object.put("isSystem", false);
				object.put("Icon", wraper.container().getIcon());
				object.put("hasSettings", wraper.isLoaded()?wraper.extension().hasSettings():false);
				object.put("hasHelp", wraper.container().hasHelp());
				extensions.put(object);				
			}
			return extensions.toString();
		}

		@Override
		public boolean isExtensionsLoaded()	throws RemoteException {
			return Application.getInstance().isScriptsLoaded();
		}

		@Override
		public void reloadExtensions() throws RemoteException {
			try {
				// Reload failures are logged and not passed back to the client.
				Application.getInstance().reloadScriptFiles();
			}
			catch (Exception e) {
				RSCoreLog.e("Error reload ",e );
			}
		}
		
		@Override
		public void fireNfc(Tag tag) throws RemoteException {
			// Tags are delivered only while the NFC device is enabled; otherwise they are dropped.
			if (Application.getInstance().driver().NFC().isEnabled()) Application.getInstance().driver().NFC().onNewTag(tag);
		}

		@Override
		public String getDeviceModel() throws RemoteException { return Application.getInstance().driver().getLibraryName(); }

		@Override
		public void showExtensionSettings(String name) throws RemoteException {
			final CoreExtension extension=Application.getInstance().getExtension(name);
			// Unknown extensions and extensions without settings are ignored. Otherwise the
			// settings screen is opened on the main thread.
			if (extension==null || !extension.hasSettings()) return;
			
			_handler.post(new Runnable() {				
				@Override
				public void run() {
					extension.showSettings(CoreService.this);
				}
			});
			
		}

		@Override
		public void unloadExtension(String name) throws RemoteException {
			Application.getInstance().unloadExtension(name);
		}

		@Override
		public byte[] readFile(String name, String fileName) throws RemoteException {
			// Reads the file from the named extension's container in 1024-byte chunks, appending
			// only the r bytes actually read each time. It returns null for an unknown extension,
			// a missing file or an IOException, and an empty array for an empty file.
			Application.ExtensionWraper wr=Application.getInstance().getWrapper(name);
			if (wr==null) return null;
						
			InputStream stream=wr.container().open(fileName);
			if (stream==null) return null;
			
			byte [] bytes=new byte[1024];
			byte [] result=new byte[]{};
			
			try {
				int r=stream.read(bytes);
				while (r>0) {
					result=ArrayUtils.merge(result, bytes, r);
					r=stream.read(bytes);
				}		
				stream.close();
				return result;
			}
			catch (IOException e) {}
			return null;
		}
		
		private HWDevice getDeviceByName(String name) {
			// Turns a client id into a device by treating it as the name of a driver accessor. It
			// invokes the first declared method with that name that returns an HWDevice, searching
			// the driver's class and then its superclasses. The names produced by availableDevices
			// (barcodeReader, keyboard, NFC) match such accessors, so they can be passed straight
			// back; an unknown id gives null.
			Class<?> cls=Application.getInstance().driver().getClass();
			while (cls!=Object.class) {
				for (Method m : cls.getDeclaredMethods()) {
					if (m.getName().equals(name)) {						
						if (HWDevice.class.isAssignableFrom(m.getReturnType())) {
							try {								
								return (HWDevice) m.invoke(Application.getInstance().driver());
							}
							catch (Exception e) {
								// A failing invocation stops the search in this class, and the
								// search goes on with the superclass.
								break;
							}
						}
					}
				}
				cls=cls.getSuperclass();
			}
			return null;
				
		}
		
		@Override
		public boolean isDeviceAvailable(String id) throws RemoteException {
			HWDevice dev=getDeviceByName(id);
			// Unknown ids count as unavailable.
			if (dev==null) return false;
			return dev.isAvailable();
		}

		
		@Override
		public boolean isDeviceEnable(String id) throws RemoteException {
			HWDevice dev=getDeviceByName(id);
			if (dev==null) return false;
			boolean b=dev.isEnabled();
			RSCoreLog.d("State of "+dev.getClass().getName()+" is "+b);
			return b;
		}

		@Override
		public void setDeviceEnabled(String id, boolean enable) throws RemoteException {
			HWDevice dev=getDeviceByName(id);
			if (dev==null) return;
			dev.setEnabled(enable);
		}
		
		@Override
		public void subscribe(String receiverAction) throws RemoteException {
			// The driver remembers the action string; DeviceDriver.fire later broadcasts
			// Parcelable events to every subscribed action.
			Application.getInstance().driver().registerReceiver(receiverAction);
		}
		
		@Override
		public void unsubscribe(String receiverAction) throws RemoteException {
			Application.getInstance().driver().unregisterReceiver(receiverAction);
		}
		
		@Override
		public String availableDevices() throws RemoteException {
			// Builds a comma-separated list in the fixed order barcodeReader, keyboard, NFC. For
			// example, it gives "barcodeReader,NFC" when only the keyboard is unavailable, and an
			// empty string when no device is available. Only the barcode reader is checked for
			// null first.
			String s="";
			if (Application.getInstance().driver().barcodeReader()!=null && Application.getInstance().driver().barcodeReader().isAvailable()) {
				if (!s.isEmpty()) s+=",";
				s+="barcodeReader";				
			} 
			
			if (Application.getInstance().driver().keyboard().isAvailable()) {
				if (!s.isEmpty()) s+=",";
				s+="keyboard";
			}
			
			if (Application.getInstance().driver().NFC().isAvailable()) {
				if (!s.isEmpty()) s+=",";
				s+="NFC";
			}
			return s;
		}
		
		@Override
		public Intent getResultIntent(String extessionName) throws RemoteException {
			CoreExtension ext=Application.getInstance().getExtension(extessionName);
			if (ext==null) return null;
			return ext.getResultIntent();
		}
		
		@Override
		public void nfcWrite(String data) throws RemoteException { Application.getInstance().driver().NFC().write(data); }
		@Override
		public String nfcWriteMap() { return Application.getInstance().driver().NFC().getWriteMap(); }
		
		@Override
		public void nfcWriteDone(String status, String details) { Application.getInstance().driver().NFC().writeDone(status, details); }

		@Override
		public String getDeviceId() throws RemoteException {
			return Application.getInstance().DEVICE_ID;
		}
		
		@Override
		public String getDeviceSerial() {
			RSCoreLog.d("Request device serial ");
			String s=Application.getInstance().getSerial();
			RSCoreLog.d("Result is "+s);
			return s;
		}
		
		@Override
		public boolean setNFCKey(String key) throws RemoteException {
			// Returns false without touching the key when NFC is not available.
			if (Application.getInstance().driver().NFC().isAvailable()) return Application.getInstance().driver().NFC().setMifareKey(key);
			return false;
		}
	};
		

	@Override
	public void onCreate() {
		super.onCreate();
		// The Application is created with this service before anything else, and the binder
		// methods reach it through Application.getInstance().
		new Application(this);
		_handler=new Handler(getMainLooper());
		_ignore=PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IGNORE_REQUEST_TAG, false);
	}
	
	@Override
	public void onDestroy() {
		// The receiver may never have been registered, or may already have unregistered itself, so
		// the IllegalArgumentException is ignored.
		try { unregisterReceiver(DOWNLOAD_RECEIVER); } catch (IllegalArgumentException e) {}
		Application.getInstance().release();		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
