/*
 * Implements the callbacks by turning each one into a JavaScript call on the page's voss object,
 * evaluated through the netscape.javascript.JSObject bridge. The bridge is looked up by reflection
 * at call time, so a missing bridge shows up as a logged failure rather than an exception. The
 * message callback writes only to the on-screen text area, while error writes there and also calls
 * voss.ERROR. javaScriptFunctionCallBuilder renders the arguments as literals.
 */
package no.bravovel.virtualonsite.js;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JApplet;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class JSInvoker implements Invoker {
	private static Logger log = Logger.getLogger("AdminApplet");
	private final JTextArea console;
	private final JApplet applet;

	public JSInvoker(JApplet applet, JTextArea console) {
		this.console = console;
		this.applet = applet;
	}

	public void appletReady() {
		callJavaScript("voss", "appletReady");
	}
	public void provisionedCodec(String status, String ip) {
		callJavaScript("voss", "provisionedCodec", status, ip);
	}
	public void provisionedCodec(String status, String ip, String reason) {
		callJavaScript("voss", "provisionedCodec", status, ip, reason);
	}
	public void provisionCodecInfo(String ip, String manufacturer, String swVersion) {
		callJavaScript("voss", "provisionCodecInfo", ip, manufacturer, swVersion);
	}
	public void provisionProgress(String message) {
		callJavaScript("voss", "provisionProgress", message);
	}
	public void updateScanPst(int pst) {
		callJavaScript("voss", "updateScanPst", pst);
	}
	public void foundCodecAt(String hostAddress, String name, String swVersion, String manufacturer) {
		callJavaScript("voss", "foundCodecAt", hostAddress, name, swVersion, manufacturer);
	}
	public void inCall(String hostAddress) {
		callJavaScript("voss", "inCall", hostAddress);
	}
	public void hasLimits(String limits, String hostAddress) {
		callJavaScript("voss", "hasLimits", limits, hostAddress);
	}
	public void noNetwork(String hostAddress) {
		callJavaScript("voss", "noNetwork", hostAddress);
	}
	public void authFailed(String errorCode, String hostAddress) {
		callJavaScript("voss", "authFailed", errorCode, hostAddress);
	}

	public void finishedScan() {
		callJavaScript("voss", "finishedScan");
	}
	/**
	 * Moves the caret to the end so the text area scrolls to the newest line; nothing is sent to
	 * JavaScript.
	 */
	public void message(final String msg) {
		console.append(msg+"\n");
		console.setCaretPosition(console.getDocument().getLength());
	}
	/**
	 * Surrounds the message with blank lines in the console and also reports it to the page
	 * through voss.ERROR.
	 */
	public void error(final String msg) {
		console.append("\n\nERROR: "+msg+"\n\n");
		callJavaScript("voss", "ERROR", msg);
	}


	/**
	 * Finds getWindow and eval by name on JSObject, gets the window object for the applet, and
	 * evaluates the built command string; the result is only logged. Errors inside the try, such
	 * as a missing JSObject class, a method not found, or an error in the script, are caught and
	 * logged. An IllegalArgumentException from the builder is thrown before the try and reaches
	 * the caller.
	 */
	private void callJavaScript(String obj, String functionName, Object... args) {
		String jscmd = javaScriptFunctionCallBuilder(obj, functionName, args);
		String  jsresult=null;
		boolean success=false;

		try {
			Method getw = null;
			Method eval = null;
			Object jswin = null;
			// JSObject is looked up by reflection
			Class c = Class.forName("netscape.javascript.JSObject");

			Method[] ms = c.getMethods();
			// If a name appears more than once the last match wins; if none matches, the method
			// stays null and invoke throws, which the catch below logs.
			for(int i=0; i<ms.length; i++ ) {
				if (ms[i].getName().compareTo("getWindow")==0) {
					getw = ms[i];
				} else if(ms[i].getName().compareTo("eval")==0) {
					eval = ms[i];
				}
			}

			Object[] evalArgs = new Object[1];
			evalArgs[0] = applet;
			// getWindow is static, so invoke ignores the receiver passed to it.
			jswin = getw.invoke(c, evalArgs);

			evalArgs[0] = jscmd;
			Object result = eval.invoke(jswin, evalArgs);
			if(result==null) {
				jsresult="(null)";
			} else if(result instanceof String) {
				jsresult = (String)result;
			} else {
				jsresult = result.toString();
			}
			success=true;
		} catch (InvocationTargetException ite) {
			jsresult = ""+ite.getTargetException();
		} catch (Exception e) {
			jsresult=""+e;
		}

		if(success) {
			log.info("js_eval '"+jscmd+"' succeeded, result is "+jsresult);
		} else {
			log.error("js_eval '"+jscmd+"' failed with error "+jsresult);
		}
	}

	/**
	 * Produces text of the form obj.functionName(arg, arg). Strings become double-quoted literals,
	 * numbers are written with toString, and any other non-null type throws
	 * IllegalArgumentException. For example, "voss", "authFailed", "401" and the value a"b give
	 * voss.authFailed("401", "a\"b").
	 */
	private String javaScriptFunctionCallBuilder(String obj, String functionName, Object... args) {
		String builder = "";
		builder+=obj+".";
		builder+=functionName;

		builder+="(";
		for(int i=0; i<args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				// Backslashes are escaped before quotes so the backslashes added for quotes are
				// not doubled, and both \r\n and \n become a single <br/>.
				String x = arg.toString();
				// Escape backslashes and quotes so the value stays inside the JS string literal
				x=x.replace("\\", "\\\\").replace("\"", "\\\"");
				// We need to convert \n as Java sees it into encoded xmls <br/>
				x=x.replaceAll("[\\r]?\\n", "<br/>");
				builder+="\""+x+"\"";
			} else if (arg instanceof Number) {
				builder+=arg.toString();
			} else {
				throw new IllegalArgumentException("Illegal value: "+arg+" of  type "+arg.getClass().getName());
			}
			// A separator follows every argument except the last, so no trailing comma appears.
			if (i!=(args.length-1)) {
				builder+=", ";
			}
		}

		builder+=")";

		return builder;
	}
}
