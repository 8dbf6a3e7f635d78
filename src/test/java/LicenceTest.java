/*
 * Tests the licence check. number() sets the system properties that ServerConnectThread reads and
 * returns the phone number it builds, and phoneNumberRules checks that number for each carrier and
 * model. The other test starts the local licence server as a separate process and boots Mir2
 * headless against it. It then reads the request line the server echoes and waits for AccessGuard
 * to lock and a Form to be shown.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LicenceTest {
	/**
	 * Each call sets all five properties, which are global to the JVM, so no case keeps another
	 * case's values.
	 */
	static String number(String carrier, String vendor, String model, String min, String mMin) {
		System.setProperty("m.CARRIER", carrier);
		System.setProperty("m.VENDER", vendor);
		System.setProperty("m.MODEL", model);
		System.setProperty("MIN", min);
		System.setProperty("m.MIN", mMin);
		return new ServerConnectThread(0, "k").getPhoneNumber();
	}

	@Test
	public void startAppIsRefusedByTheStandIn() throws Exception {
		Process server = new ProcessBuilder("java", "stubs/LicenceServer.java", "7070").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Waits for the server's first output line so the game only connects once the socket
			// is open; if the process ends first, readLine returns null and this line throws.
			while (!out.readLine().contains("listening"))
				;
			// KTF gives the prefix 016 and this model takes m.MIN, so the server should see
			// 0161234567 and the "0" in MIN plays no part.
			number("KTF", "SAMSUNG", "E250", "0", "1234567");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
					"org/microemu/device/large/device.xml", "--propertiesjad", "Mir2.jad", "Mir2" });
			String line = out.readLine();
			while (!line.startsWith("request: "))
				line = out.readLine();
			assertEquals("request: 0161234567/DEVICE-0001", line);
			// Polls at most 50 times 100 ms, about five seconds, then the assertion reports
			// whether the lock came.
			for (int i = 0; i < 50 && !AccessGuard.isLocked(); i++)
				Thread.sleep(100);
			assertTrue(AccessGuard.isLocked());
			Thread.sleep(200);
			assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Form);
		} finally {
			server.destroy();
		}
	}

	@Test
	public void phoneNumberRules() {
		assertEquals("0111234567", number("SKT", "SAMSUNG", "E250", "", "1234567"));
		assertEquals("0171234567", number("STI", "SAMSUNG", "E250", "", "1234567"));
		assertEquals("0181234567", number("HSP", "SAMSUNG", "E250", "", "1234567"));
		assertEquals("0191234567", number("LGT", "SAMSUNG", "E250", "", "1234567"));
		// A carrier given as three digits is used as the prefix as it is.
		assertEquals("0101234567", number("010", "SAMSUNG", "E250", "", "1234567"));
		assertEquals("0991234567", number("099", "SAMSUNG", "E250", "", "1234567"));
		// the LG model 56 takes MIN: a leading 0 drops three characters, anything else two
		assertEquals("0111234567", number("SKT", "LG", "56", "0001234567", "9"));
		assertEquals("0111234567", number("SKT", "LG", "56", "991234567", "9"));
		// more than 10 digits keeps the last 10
		assertEquals("1112345678", number("SKT", "SAMSUNG", "E250", "", "12345678"));
	}
}
