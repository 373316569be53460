/*
 * Stand-in for the web page and the browser plug-in that hosted the applet, both gone. It gives
 * the applet its parameters, shows it in a window and calls its public methods from lines typed on
 * standard input; the applet's calls on the page come out on standard output (see JSObject).
 *
 * Start: java stubs.Page uuid=<uuid> provhost=<host> provuser=<user> [blend=<color>]
 * Lines: startScan | getProvisionCodecInfo IP | setUsernamePasswd USER PASS |
 *        provisionCodec IP [LIMITS_OK] | provisionCodecAndDisconnect IP | bootCodec IP |
 *        toggleHideApplet | quit
 */
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.bravovel.virtualonsite.AdminApplet;

public class Page {

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String arg : args) {
			parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		AdminApplet applet = show(parameters);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			if (words[0].length() == 0) continue;
			Method method = find(words[0]);
			if (method == null) {
				System.err.println("No such call: " + words[0]);
				continue;
			}
			// Missing arguments, such as the limits of provisionCodec, are passed as null
			Object[] arguments = Arrays.copyOfRange(words, 1, 1 + method.getParameterTypes().length, Object[].class);
			method.invoke(applet, arguments);
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	/** Loads the applet with the page's parameters and shows it in a window. */
	public static AdminApplet show(final Map<String, String> parameters) throws Exception {
		final AdminApplet applet = new AdminApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("AdminApplet");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			applet.init();
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
			applet.start();
		});
		return applet;
	}

	/** The applet's public method js_<call>, or <call> itself. */
	private static Method find(String call) {
		for (Method method : AdminApplet.class.getMethods()) {
			if (method.getName().equals("js_" + call) || method.getName().equals(call)) return method;
		}
		return null;
	}
}
