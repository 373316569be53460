/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, which is gone with the plug-in.
 * The page's window prints each call that the applet makes on it on standard output.
 * The JDK's jdk.jsobject module hides this class: run with --limit-modules java.se,... (README).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String call) {
		System.out.println(call);
		return null;
	}
}
