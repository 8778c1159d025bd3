package android.device;

import android.device.scanner.configuration.Symbology;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the Urovo scanner SDK's ScanManager (part of the terminal's firmware), as a
 * terminal with an SE4500 scan engine. It keeps the scanner's state and answers from it; it does
 * not scan: on a terminal a scan arrives as the broadcast "urovo.rcv.message".
 */
public class ScanManager
{
	/** getOutputParameter's index of the scan engine's id */
	private static final int ENGINE_PARAMETER = 7;
	private static final int SE4500_ENGINE = 4;

	private boolean _open;
	private boolean _triggerLocked = true;
	private int _outputMode = 1;
	private boolean _decoding;
	private final Set<Symbology> _enabled = EnumSet.allOf(Symbology.class);

	public boolean openScanner()
	{
		_open = true;
		return true;
	}

	public boolean closeScanner()
	{
		_open = false;
		_decoding = false;
		return true;
	}

	public boolean unlockTrigger()
	{
		_triggerLocked = false;
		return true;
	}

	/** 0 sends scans as the broadcast, 1 types them into the focused field */
	public boolean switchOutputMode(int mode)
	{
		_outputMode = mode;
		return true;
	}

	/** false when the scanner is closed */
	public boolean startDecode()
	{
		_decoding = _open;
		return _decoding;
	}

	/** true when it was decoding */
	public boolean stopDecode()
	{
		boolean was = _decoding;
		_decoding = false;
		return was;
	}

	public boolean getScannerState()
	{
		return _open;
	}

	public boolean getTriggerLockState()
	{
		return _triggerLocked;
	}

	/**
	 * Every index other than the engine's gives the last mode passed to switchOutputMode here,
	 * whereas the SDK returns the value of the parameter at that index.
	 */
	public int getOutputParameter(int index)
	{
		return index == ENGINE_PARAMETER ? SE4500_ENGINE : _outputMode;
	}

	public boolean isSymbologyEnabled(Symbology symbology)
	{
		return _enabled.contains(symbology);
	}

	public void enableSymbology(Symbology symbology, boolean enable)
	{
		if (enable)
			_enabled.add(symbology);
		else
			_enabled.remove(symbology);
	}
}
