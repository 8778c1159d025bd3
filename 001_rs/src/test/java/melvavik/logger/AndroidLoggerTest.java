/*
 * Checks that AndroidLogger sends each Logger level to android.util.Log under the logging class's
 * full name, and that it keeps the error's throwable. The output is read back through
 * Robolectric's ShadowLog.
 */
package melvavik.logger;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {
	@Test
	public void logsThroughAndroidsLogUnderTheLoggersName() {
		Logger.init(AndroidLogger.INSTANCE);
		Logger log = Logger.getLogger(AndroidLoggerTest.class);
		log.error("failed", new IllegalStateException("x"));
		log.warn("careful");
		log.info("started");
		log.debug("detail");
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(AndroidLoggerTest.class.getName());
		// Four items in call order (error, warn, info, debug). Debug is recorded too, so no level
		// is filtered out.
		assertEquals(4, items.size());
		assertEquals(Log.ERROR, items.get(0).type);
		assertEquals("failed", items.get(0).msg);
		assertNotNull(items.get(0).throwable);
		assertEquals(Log.WARN, items.get(1).type);
		assertEquals(Log.INFO, items.get(2).type);
		assertEquals(Log.DEBUG, items.get(3).type);
	}
}
