package rs.core.hw;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode.BarcodeTypes;

/**
 * Reads barcodes from external devices through Bluetooth
 * 
 */
public class BTReader extends BarcodeReader {
	private class RfcommReaderThread extends Thread {
		private BluetoothSocket socket;

		@Override
		public void interrupt() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			super.interrupt();
		}

		@Override
		public void run() {
			String tmp = "";
			byte[] buffer = new byte[2048];
			RSCoreLog.d("Thread started");
			try {
				while (!isInterrupted()) {
					try {
						socket = _scaner.createRfcommSocketToServiceRecord(sppUuid);

						socket.connect();
						RSCoreLog.d("Connecvted!");
						try {
							InputStream _inFromScaner = socket.getInputStream();
							// start loop for receiving barcode while not
							// interrupted
							while (!isInterrupted()) {
								int b;
								try {
									b = _inFromScaner.read(buffer);
								} catch (IOException ex) {
									RSCoreLog.d("Connection failed");
									break;
								}
								if (b == -1)
									break;
								if (b > 0) {
									String bc = new String(buffer, 0, b);
									tmp += bc;
									if (bc.endsWith("\n") || bc.endsWith("\r")) {
										fire(new Barcode(
												BarcodeTypes.all.code(),
												tmp.replace("\n", "").replace("\r",
														"")));
										tmp = "";
									}
								}
								try {
									Thread.sleep(20);
								} catch (InterruptedException ex) {
									return;
								}
							}
						} finally {
							try {
								socket.close();
							} catch (IOException ex) {
							}
							socket = null;
						}
						// reconnect right away after the connection is lost
						continue;
					} catch (IOException ex) {
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						break;
					}

				}
			} finally {
				RSCoreLog.d("Connection closed");
				_thread = null;
			}
		}
	};

	private final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice _scaner;
	private RfcommReaderThread _thread;
	private String _address;

	public BTReader(Context ctx) {
		super(ctx);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return;
		for (BluetoothDevice bt : adapter.getBondedDevices()) {
			if (bt.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
				try {
					bt.createRfcommSocketToServiceRecord(sppUuid);
					_scaner = bt;
					_address = bt.getAddress();
					break;
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return _thread != null;
	}

	@Override
	public boolean isAvailable() {
		return _scaner != null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			if (_thread == null) {
				_thread = new RfcommReaderThread();
				_thread.start();
			}
		} else if (_thread != null)
			_thread.interrupt();

	}

	@Override
	public String id() {
		return _address;
	}

	@Override
	public boolean isSymbologyEnabled(BarcodeTypes id) {
		// no, we cant possibly set up symbologies!
		return false;
	}

	@Override
	public void setSymbologyEnabled(BarcodeTypes id, boolean enabled) {
		// no, we cant possibly set up symbologies!

	}

	@Override
	public void showSettings() {
		// and we cant show any settings
	}

	@Override
	public void startScan() {
		// we can't but it would be nice to stop scanner when
		// not scanning

	}

	@Override
	public void stopScan() {
		// we can't but it would be nice to stop scanner when
		// not scanning
	}

}
