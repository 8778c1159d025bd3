/*
 * Checks, on a Robolectric-simulated terminal, what the core does when a call names an extension
 * that is not installed. The call returns null and a dialog offers to download the extension.
 * Agreeing queues one DownloadManager request. Once the bundle sits at that request's destination
 * and the completion broadcast arrives, the same call reaches the extension. The neutral button
 * stops further prompts, and that choice still holds after a restart.
 */
package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class MissingExtensionTest extends CoreTestBase {
	@Test
	public void asksToDownloadItAndReloadsWhenTheDownloadCompletes() throws Exception {
		device("UROVO", "i6200");
		start();
		assertNull(core.callExtension("Echo:echo", "[\"a\", 5]"));
		// Runs queued main-looper work so the prompt exists before dialog() looks for it.
		idle();
		AlertDialog ask = dialog();
		assertEquals("Расширение Echo не установлено. Загрузить его с сервера расширений?", message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(dm);
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("http://server.example:7070/core//get?name=Echo", request.getUri().toString());
		File destination = new File(request.getDestination().getPath());
		// bundle() must put the file exactly on the download destination, which this assert
		// checks.
		assertEquals(bundle("Echo.bundle", "{\"Name\":\"Echo\",\"Version\":1}", ECHO), destination);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idle();
		assertEquals("{\"Result\":\"a5\"}", core.callExtension("Echo:echo", "[\"a\", 5]"));
	}

	@Test
	public void stopsAskingWhenToldNotTo() throws Exception {
		device("UROVO", "i6200");
		start();
		core.callExtension("Shop:buy", "[]");
		idle();
		AlertDialog ask = dialog();
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		core.callExtension("Shop:buy", "[]");
		idle();
		// The same dialog object means no new prompt was raised.
		assertSame(ask, dialog());
		start();
		AlertDialog licence = dialog();
		core.callExtension("Shop:buy", "[]");
		idle();
		// After the restart the licence dialog stays the newest one, so the extension prompt is
		// still suppressed.
		assertSame(licence, dialog());
	}
}
