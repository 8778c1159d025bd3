package android.device.scanner.configuration;

/**
 * Stand-in for the Urovo scanner SDK's Symbology (part of the terminal's firmware): the
 * symbologies that RS:Core switches on and off.
 */
public enum Symbology
{
	QRCODE, EAN13, EAN8, CODE39, CODE93, CODE128, PDF417, INTERLEAVED25, UPCA, UPCE, DATAMATRIX,
	MAXICODE, MSI, GS1_128, GS1_EXP, GS1_LIMIT, MICROPDF417, AZTEC
}
