package rs.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends CoreTestBase {
	@Test
	public void startsOnAUrovoTerminal() throws Exception {
		device("UROVO", "i6200");
		bundle("echo.bundle", "{\"Name\":\"Echo\",\"Version\":1,\"Description\":\"Echoes\"}", ECHO);
		start();
		System.out.println(core.getExtensions());
		System.out.println(core.callExtension("Echo:echo", "[\"a\", 5]"));
		assertEquals("Urovo", core.getDeviceModel());
	}
}
