/*
 * Tests the applet in its page and the text of calls made on the page. startsInItsPageAndHides
 * shows the applet through Page with uuid, host, user and colour parameters. It checks the ready
 * call, waits for the console to report the loopback address and toggles the glass pane.
 * callTextKeepsQuotesBackslashesAndNewlines checks the exact call text a JSInvoker prints. Both
 * tests read System.out, which is redirected into a buffer before each test and restored after it.
 */
package no.bravovel.virtualonsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;

import no.bravovel.virtualonsite.js.JSInvoker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Page;
import stubs.ProvisioningHost;

/** The applet in the page's stand-in (it needs a display), and the page's call text. */
public class AdminAppletTest {
	/**
	 * The console stream in place before each test, put back by restore.
	 */
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void capturePage() {
		// Autoflush is on, so each println reaches the buffer at once.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore() {
		System.setOut(out);
	}

	@Test
	public void startsInItsPageAndHides() throws Exception {
		ProvisioningHost.start();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("uuid", RecordingPage.UUID);
		parameters.put("provhost", "provisioning.example");
		parameters.put("provuser", "room@provisioning.example");
		parameters.put("blend", "#FFFFFF");
		AdminApplet applet = Page.show(parameters);
		assertTrue(printed.toString().contains("voss.appletReady()\n"));

		JTextArea console = console(applet);
		// Polls up to 100 times with 100 ms sleeps, about 10 s, for the local address line in the
		// console.
		for (int i = 0; i < 100 && !console.getText().contains("Found local IP address to be: /127.0.0.1"); i++) {
			Thread.sleep(100);
		}
		assertTrue(console.getText(), console.getText().contains("Found local IP address to be: /127.0.0.1"));

		// The glass pane starts visible, and each toggleHideApplet call flips it.
		assertTrue(applet.getRootPane().getGlassPane().isVisible());
		applet.toggleHideApplet();
		assertFalse(applet.getRootPane().getGlassPane().isVisible());
		applet.toggleHideApplet();
		assertTrue(applet.getRootPane().getGlassPane().isVisible());
		applet.destroy();
	}

	/**
	 * Depth-first search of the component tree that returns the first JTextArea met, or null when
	 * there is none.
	 */
	private static JTextArea console(Component component) {
		if (component instanceof JTextArea) return (JTextArea) component;
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JTextArea found = console(child);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void callTextKeepsQuotesBackslashesAndNewlines() {
		JSInvoker page = new JSInvoker(null, new JTextArea());
		// The expected text shows the escaping: a quote becomes \", a backslash becomes \\ and a
		// newline becomes <br/>. An int argument is printed bare, and each call ends with a
		// newline.
		page.provisionedCodec("fail", "127.0.0.9", "Proxy \"Off\"\\\nRegistration failed");
		page.updateScanPst(42);
		assertEquals("voss.provisionedCodec(\"fail\", \"127.0.0.9\", \"Proxy \\\"Off\\\"\\\\<br/>Registration failed\")\n"
				+ "voss.updateScanPst(42)\n", printed.toString());
	}
}
