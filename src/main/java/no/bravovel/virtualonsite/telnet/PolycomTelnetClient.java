/*
 * Opens a TCP connection to port 24 of a host and answers an optional password prompt. The session
 * counts as connected only once a line starting with "-> " arrives. Reads go line by line with a
 * 4-second timeout, and each received line is echoed to standard error. connect must succeed
 * before send or the read methods are used, because those methods rely on the streams that connect
 * opens.
 */
package no.bravovel.virtualonsite.telnet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

import no.bravovel.virtualonsite.http.HttpAuthException;

/**
 * A simple telnet client to enable provisioning of Polycom codecs.
 */

public class PolycomTelnetClient {


	/**
	 * Read timeout in milliseconds; a longer wait makes the read loops return false or null.
	 */
	private static final int SOCKET_TIMEOUT = 4000;

	private String host;

	private DataOutputStream out;
	private BufferedReader in;

	private Socket socket;
	private boolean isConnected = false;

	public PolycomTelnetClient(String host) {
		this.host = host;
	}

	public boolean connect(String password) throws HttpAuthException {
		try {
			this.socket = new Socket(host, 24);
			this.socket.setSoTimeout(SOCKET_TIMEOUT);

			this.out = new DataOutputStream(socket.getOutputStream());
			this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// A null result means a timeout or the end of the stream; it skips the password branch
			// and goes straight to sending the newline.
			String matched = this.readUntilLine("Here is what I know", "Password:");
			System.err.println("--- GOT: '" + matched + "'");

			if("Password:".equals(matched)) {
				System.err.println("--- SENDING: '***'");
				this.send(password);

				String attempt = this.readUntilLine("Here is what I know", " -- password failed, retry --");
				System.err.println("--- RESPONSE: '" + attempt + "'");

				// A rejected password closes the socket and is reported as HttpAuthException, so
				// the caller can retry with another password, as main does.
				if(" -- password failed, retry --".equals(attempt)) {
					this.close();
					throw new HttpAuthException();
				}
				// The finally block then closes the connection, because isConnected is still
				// false.
				if(attempt == null) return false;
			}

			this.send("\n");
			this.isConnected = this.readUntil("-> ");
		} catch (IOException e) { this.isConnected = false; return false;
		} finally { if(!this.isConnected) this.close(); }

		return this.isConnected;
	}

	public void close() {
		// Each resource is closed only if it exists, so close can run before connect; errors while
		// closing are ignored.
		try { if(out != null) out.close(); if(in != null) in.close(); if(socket != null) socket.close(); } catch (IOException e) { /* eat */ }
		this.isConnected = false;
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public void send(String cmd) {
		try {
			// Every command ends with a carriage return and is followed by a 50 ms pause, and
			// write failures are rethrown unchecked.
			out.writeBytes(cmd + "\r");
			out.flush();
			this.sleep(50);
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	private void sleep(int time) { try { Thread.sleep(time); } catch (InterruptedException e) { /* eat */ } }

	public boolean readUntil(String match) {
		try {
            for(String line = in.readLine();line != null;line = in.readLine()) {
				System.err.println(line);
				if(line.startsWith(match)) return true;
			}
		} catch (SocketTimeoutException e) { return false;
		} catch (IOException e) { throw new RuntimeException(e); }
		return false;
	}

	/**
	 * Returns the first line that starts with any of the matches; a timeout logs the host and
	 * returns null, as does the end of the stream.
	 */
	public String readUntilLine(String... matches) {
		try {
			for(String line = in.readLine();line != null;line = in.readLine()) {
				System.err.println(line);
				for(String match : matches) {
					if (line.startsWith(match)) return line;
				}
			}
		} catch (SocketTimeoutException e) {
			System.err.println("--- Socket telnet TIMEOUT: '" + this.host + "'");
			return null;
		} catch (IOException e) { throw new RuntimeException(e); }
		return null;
	}

	public static void main(String[] args) {

		PolycomTelnetClient client = new PolycomTelnetClient(args.length > 0 ? args[0] : "203.0.113.10");

		try {
			// A second password is tried only when the first is rejected; failures for other
			// reasons are not retried.
			client.connect("");
		} catch (HttpAuthException e) {

			e.printStackTrace();

			try {
				client.connect("PASSWORD_PLACEHOLDER");
			} catch (HttpAuthException he) {
				he.printStackTrace();
			}
		}

		client.close();
	}
}
