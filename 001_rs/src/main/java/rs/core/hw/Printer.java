/*
 * Keeps the Context it is built with, for subclasses to use.
 */
package rs.core.hw;

import android.content.Context;

/**
 * The terminal's printer.
 */
public class Printer {
	protected Context _ctx;

	public Printer(Context ctx) {
		_ctx = ctx;
	}
}
