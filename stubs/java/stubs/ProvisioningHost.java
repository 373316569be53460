/*
 * Stand-in for the provisioning host (provisioning.example): HTTPS on 127.0.0.1:443 that holds the
 * SIP password of each subscription and serves it, base64, at
 * /prov/api/internal/sip/password/<uuid>. It also answers the scanner's connection that finds the
 * local address. Start: java stubs.ProvisioningHost <uuid>=<sip password> ...
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ProvisioningHost {
	private static final String PATH = "/prov/api/internal/sip/password/";

	/** SIP passwords by subscription UUID. */
	public static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			passwords.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		start();
	}

	/** Starts the server once in this JVM. */
	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext(PATH, (HttpExchange ex) -> {
			String password = passwords.get(ex.getRequestURI().getPath().substring(PATH.length()));
			if (password == null) {
				send(ex, 404, "text/plain", "No such subscription");
			} else {
				send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(password.getBytes("UTF-8")) + "\n");
			}
		});
		server.start();
	}

	/** TLS with the key in stubs/keystore.p12, found through javax.net.ssl.trustStore. */
	static SSLContext tls() throws Exception {
		String file = System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.p12");
		char[] secret = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, secret);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, secret);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		return tls;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
