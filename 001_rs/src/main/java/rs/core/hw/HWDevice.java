package rs.core.hw;

import android.util.SparseArray;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.core.Application;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;

/**
 * Interfejs koji treba da implementiraju svi hardverski uredjaji
 * 
 * 
 */
public abstract class HWDevice {
	private SparseArray<RSEventHandler> HANDLERS = new SparseArray<RSEventHandler>();
	private Queue<EventFilter> FILTERS = new LinkedList<EventFilter>();
	private ExecutorService _executor = null;

	/**
	 * Salje prosledjene podatke na obradu
	 * 
	 * @param data
	 *            podaci
	 */
	public void fire(final Object data) {
		if (data == null || !isEnabled())
			return;
		if (_executor == null)
			_executor = Executors.newSingleThreadExecutor();
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				synchronized (FILTERS) {
					for (EventFilter f : FILTERS)
						try {
							if (!f.onFilter((DeviceData) data))
								return;
						} catch (Throwable e) {
							RSCoreLog.e("Error while filtering:", e);
						}

				}
				Application.getInstance()
						.driver()
						.fire(getDeviceName(HWDevice.this.getClass()), data);
				synchronized (HANDLERS) {
					for (int i = 0; i < HANDLERS.size(); i++)
						try {
							HANDLERS.valueAt(i).onEvent(HWDevice.this, data);
						} catch (Throwable e) {
							RSCoreLog.e("Error while handle event:", e);
						}
				}

			}
		});

	}
	
	private String getDeviceName(Class<? extends HWDevice> c) {
		if (BarcodeReader.class.isAssignableFrom(c))
			return "barcodeReader";
		if (Nfc.class.isAssignableFrom(c))
			return "NFC";
		if (Keyboard.class.isAssignableFrom(c))
			return "keyboard";
		return "Unknown";
	}

	/**
	 * Vraca da li je citanje omoguceno
	 * 
	 * @return <b>true</b> ako je citanje omoceceno. U protivnom <b>false</false>
	 */
	public abstract boolean isEnabled();

	/**
	 * Vraca da li je citanje dostupno
	 * 
	 * @return <b>true</b> ako je citanje dostupno. U protivnom <b>false</false>
	 */
	public abstract boolean isAvailable();

	/**
	 * Omogucava ili onemogucava citanje
	 * 
	 * @param enabled
	 *            <b>true</b> ako treba omoguciti citanje. U suprotnom
	 *            <b>false</b>
	 */
	public abstract void setEnabled(boolean enabled);

	/**
	 * Vraca da li postoje registrovani handleri
	 * 
	 * @return
	 */
	protected boolean hasHandlers() {
		return HANDLERS.size() > 0;
	}

	/**
	 * Registrije simenehaldler koji asinhrono obrad dogadjaj
	 * 
	 * @param handler
	 *            handler
	 */
	public void registerHandler(RSEventHandler handler) {
		synchronized (HANDLERS) {
			HANDLERS.put(handler.hashCode(), handler);
		}

	}

	/**
	 * desregistruje handler
	 * 
	 * @param handler
	 *            handler
	 */
	public void unregisterHandler(RSEventHandler handler) {
		synchronized (HANDLERS) {
			HANDLERS.remove(handler.hashCode());
		}
	}

	public void read(RSEventHandler eventHandler) {
		read(eventHandler, 10000);
	}

	/**
	 * Pocinje sa citanjem sa timeot-om
	 * 
	 * @param eventHandler
	 *            handler koji ce obraditi dogadjaj
	 * @param timeout
	 *            vreme sa milisekundama koji se ceka za citanje
	 */
	public abstract void read(RSEventHandler eventHandler, long timeout);

	/**
	 * Cisti sve handlere i filtere
	 */
	public void clearHandlers() {
		synchronized (HANDLERS) {
			HANDLERS.clear();
		}
		synchronized (FILTERS) {
			FILTERS.clear();
		}
	}

	/**
	 * Dodaje event filter u listu filtera
	 * 
	 * @param filter
	 */
	public void addFilter(EventFilter filter) {
		synchronized (FILTERS) {
			FILTERS.add(filter);
		}
	}

	/**
	 * Uklanja event filter iz liste filtera
	 * 
	 * @param filter
	 */
	public void removeFilter(EventFilter filter) {
		synchronized (FILTERS) {
			FILTERS.remove(filter);
		}
	}
}
