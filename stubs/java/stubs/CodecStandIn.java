/*
 * Stand-in for the video-conferencing codecs (devices), which can't be had here. One program plays
 * any number of them, each on its own loopback address on the real ports (root binds them): UDP
 * 5060 (SIP), 1719 (H.323 RAS) and 161 (SNMP), HTTP 80 and HTTPS 443, and telnet 24 for an HDX.
 * HTTP asks for Basic auth (admin and its password), but on a group, which logs in through REST.
 * It answers what the applet asks and keeps each codec's state (configuration, call,
 * provisioning, registration, uptime), changing it as a codec would.
 *
 * Start: java stubs.CodecStandIn <family>@<address>[,<option>...] ...
 *   family: cisco (TC/TE XML API), hdx (Polycom HDX: XML pages and telnet) or
 *           group (Polycom Group: JSON REST API and XML page)
 *   options: sw=<software version>, password=<admin password, default TANDBERG>,
 *            telnet=<telnet password of an hdx, default the admin password>,
 *            incall (in a call), nonetwork (no gateway or DNS; ping fails)
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import no.bravovel.virtualonsite.http.HttpClient;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParentNode;

/**
 * Plays each codec with a small set of canned answers kept in a few fields, rather than a device's
 * full protocol stacks.
 */
public class CodecStandIn {

	private final String family;
	private final InetAddress address;
	private final String realName;
	private final String serial;
	private String model;
	private String swVersion;
	private String password = "TANDBERG";
	private String telnetPassword;
	private boolean noNetwork;

	private volatile String name;
	private volatile boolean inCall;
	private volatile boolean provisioned;
	private volatile boolean registered;
	private volatile long bootedAt = System.currentTimeMillis() - 3600000L;
	private volatile long downUntil;

	/** Cisco: the Configuration tree. */
	private final Element configuration = new Element("Configuration");
	/** Polycom: profile (hdx) and configuration (group) values by name. */
	private final Map<String, String> config = new ConcurrentHashMap<String, String>();
	/** Group: the session cookies given at login. */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		for (String spec : args) {
			start(spec);
			System.out.println("Codec stand-in: " + spec);
		}
	}

	/** Starts the codec that the spec names (see the top of this file) and returns it. */
	public static CodecStandIn start(String spec) throws Exception {
		String[] options = spec.split(",");
		String[] where = options[0].split("@");
		CodecStandIn codec = new CodecStandIn(where[0], InetAddress.getByName(where[1]));
		for (int i = 1; i < options.length; i++) {
			String[] option = options[i].split("=", 2);
			if (option[0].equals("sw")) codec.swVersion = option[1];
			else if (option[0].equals("password")) codec.password = option[1];
			else if (option[0].equals("telnet")) codec.telnetPassword = option[1];
			else if (option[0].equals("incall")) codec.inCall = true;
			else if (option[0].equals("nonetwork")) codec.noNetwork = true;
			else throw new IllegalArgumentException("Unknown option: " + options[i]);
		}
		if (codec.telnetPassword == null) codec.telnetPassword = codec.password;
		codec.listen();
		return codec;
	}

	private CodecStandIn(String family, InetAddress address) {
		this.family = family;
		this.address = address;
		this.realName = "Room " + address.getHostAddress();
		this.name = realName;
		// The serial number comes from the address's hash, so it is the same on every run for one
		// address.
		this.serial = "SN" + Integer.toHexString(address.hashCode());
		if (family.equals("cisco")) {
			model = "SX20";
			swVersion = "TC7.3.6.01b53ba";
			set(configuration, "SystemUnit/Name", name);
			set(configuration, "SIP/Profile/URI", "");
			set(configuration, "SIP/Profile/Proxy/Address", "");
			set(configuration, "Provisioning/Mode", "Off");
		} else if (family.equals("hdx")) {
			model = "HDX 8000 HD";
			swVersion = "3.1.5-123";
		} else if (family.equals("group")) {
			model = "RealPresence Group 500";
			swVersion = "4.1.3-456";
		} else {
			throw new IllegalArgumentException("Unknown family: " + family);
		}
	}

	private interface Task {
		void run() throws Exception;
	}

	private static void thread(final Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
				System.err.println("Codec stand-in: " + e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void listen() throws Exception {
		for (final int port : new int[] { 5060, 1719, 161 }) {
			final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, port));
			thread(() -> {
				byte[] buffer = new byte[1500];
				while (true) {
					DatagramPacket request = new DatagramPacket(buffer, buffer.length);
					udp.receive(request);
					byte[] reply = answer(port, Arrays.copyOf(request.getData(), request.getLength()));
					udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				}
			});
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ProvisioningHost.tls()));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(address, 80), 0), https }) {
			server.createContext("/", this::http);
			server.start();
		}
		if (family.equals("hdx")) {
			final ServerSocket telnet = new ServerSocket(24, 5, address);
			thread(() -> {
				while (true) {
					final Socket session = telnet.accept();
					thread(() -> telnet(session));
				}
			});
		}
	}

	// ---- UDP: the scanner's probes

	private byte[] answer(int port, byte[] request) throws IOException {
		if (port == 5060) {
			StringBuilder sip = new StringBuilder("SIP/2.0 200 OK\r\n");
			for (String line : new String(request, "UTF-8").split("\r\n")) {
				if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) sip.append(line).append("\r\n");
			}
			return sip.append("Content-Length: 0\r\n\r\n").toString().getBytes("UTF-8");
		}
		if (port == 1719) {
			// An InfoRequestResponse with the request's sequence number
			return new byte[] { 0x58, request[1], request[2], 0x00 };
		}
		return snmpReply(request, oid(sysObjectID()));
	}

	private String sysObjectID() {
		if (family.equals("hdx")) return "1.3.6.1.4.1.2684.1.1";
		if (family.equals("group")) return "1.3.6.1.4.1.2684";
		if (swVersion.startsWith("TC")) return "1.3.6.1.4.1.5596.150.6.4.1";
		if (swVersion.startsWith("TE")) return "1.3.6.1.4.1.5596.160.6.4.1";
		return "1.3.6.1.4.1.5596.10.6.4.1";
	}

	/**
	 * The GetResponse to an SNMP GetRequest of one variable: version, community and request id
	 * echoed, the variable bound to the given OID value.
	 */
	public static byte[] snmpReply(byte[] request, byte[] oidValue) throws IOException {
		List<byte[]> message = children(request);
		List<byte[]> pdu = children(message.get(2));
		byte[] name = children(children(pdu.get(3)).get(0)).get(0);
		// The requested variable's name is bound to the given OID value whatever variable was
		// asked for, whereas an SNMP agent answers each variable with that variable's own value.
		byte[] varbind = der(0x30, name, der(0x06, oidValue));
		// Error-status and error-index are always 0 here, so no request ever gets an SNMP error.
		byte[] response = der(0xA2, pdu.get(0), new byte[] { 2, 1, 0, 2, 1, 0 }, der(0x30, varbind));
		return der(0x30, message.get(0), message.get(1), response);
	}

	/** The TLVs inside a constructed BER TLV (short-form lengths). */
	private static List<byte[]> children(byte[] tlv) {
		List<byte[]> parts = new ArrayList<byte[]>();
		for (int i = 2; i < 2 + (tlv[1] & 0xff); i += 2 + (tlv[i + 1] & 0xff)) {
			parts.add(Arrays.copyOfRange(tlv, i, i + 2 + (tlv[i + 1] & 0xff)));
		}
		return parts;
	}

	private static byte[] der(int tag, byte[]... contents) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] content : contents) body.write(content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// The length is written as a single byte, so contents over 127 bytes do not get the
		// long-form length that BER and DER use.
		out.write(body.size());
		body.writeTo(out);
		return out.toByteArray();
	}

	/** BER encoding of a dotted OID. */
	public static byte[] oid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(40 * Integer.parseInt(arcs[0]) + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			int arc = Integer.parseInt(arcs[i]);
			for (int shift = 28; shift > 0; shift -= 7) {
				if (arc >= 1 << shift) out.write(0x80 | (arc >> shift) & 0x7f);
			}
			out.write(arc & 0x7f);
		}
		return out.toByteArray();
	}

	// ---- HTTP and HTTPS

	private void http(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = HttpClient.convertStreamToString(ex.getRequestBody());
		try {
			synchronized (this) {
				if (System.currentTimeMillis() < downUntil) {
					ProvisioningHost.send(ex, 503, "text/plain", "Booting");
				} else if (family.equals("group") && path.startsWith("/rest/")) {
					rest(ex, path, body);
				} else if (!family.equals("group") && !("Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes("UTF-8")))
						.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"codec\"");
					ProvisioningHost.send(ex, 401, "text/plain", "Unauthorized");
				} else {
					String xml = family.equals("cisco") ? cisco(path, ex.getRequestURI().getQuery(), body) : polycom(path);
					if (xml == null) ProvisioningHost.send(ex, 404, "text/plain", "Not found");
					else ProvisioningHost.send(ex, 200, "text/xml", xml);
				}
			}
		} catch (Exception e) {
			ProvisioningHost.send(ex, 500, "text/plain", e.toString());
		}
	}

	private long uptime() {
		return (System.currentTimeMillis() - bootedAt) / 1000;
	}

	/** Goes down for three seconds and comes back up with its uptime started anew. */
	private synchronized void reboot() {
		downUntil = System.currentTimeMillis() + 3000;
		bootedAt = downUntil;
		inCall = false;
	}

	/** Polycom: enabling provisioning with a server provisions and registers; disabling undoes both. */
	private void provisioning(String enabled, String server) {
		if ("true".equalsIgnoreCase(enabled) && server != null && server.length() > 0 && !server.equals("NA")) {
			name = realName;
			provisioned = registered = true;
		} else if ("false".equalsIgnoreCase(enabled)) {
			provisioned = registered = false;
		}
	}

	// ---- Cisco TC/TE: /getxml?location=<path> and /putxml

	private String cisco(String path, String query, String body) throws Exception {
		if (path.equals("/getxml") && query != null && query.startsWith("location=")) {
			String location = query.substring("location=".length());
			Document doc = new Document(location.startsWith("/Configuration") ? (Element) configuration.copy() : status());
			Nodes found = doc.query(location);
			if (found.size() == 0) return new Element(doc.getRootElement().getLocalName()).toXML();
			// The part at the path, inside copies of its ancestors
			Node part = found.get(0).copy();
			for (ParentNode up = found.get(0).getParent(); up instanceof Element; up = up.getParent()) {
				Element holder = new Element(((Element) up).getLocalName());
				holder.appendChild(part);
				part = holder;
			}
			return part.toXML();
		}
		if (!path.equals("/putxml")) return null;
		Element put = new Builder().build(new StringReader(body)).getRootElement();
		if (put.getLocalName().equals("Configuration")) {
			merge(put, configuration);
			String mode = value("Provisioning/Mode");
			String manager = value("Provisioning/ExternalManager/Address");
			if (mode.equals("TMS") && manager.length() > 0) {
				// The external manager's provisioning: the subscription from its path, at that host
				String subscription = value("Provisioning/ExternalManager/Path").replaceAll(".*/tcte/([^/]+)/.*", "$1");
				set(configuration, "SIP/Profile/URI", subscription + "@" + manager);
				set(configuration, "SIP/Profile/Proxy/Address", manager);
				registered = true;
			} else if (mode.equals("Off")) {
				registered = false;
			}
		} else if (put.getLocalName().equals("Command")) {
			if (put.query("Call/DisconnectAll").size() > 0) inCall = false;
			if (put.query("SystemUnit/Boot").size() > 0) reboot();
		}
		return "<Result status=\"OK\"/>";
	}

	private Element status() {
		return el("Status",
				el("SystemUnit", el("ProductId", model), el("Software", el("Version", swVersion)),
						el("Hardware", el("Module", el("SerialNumber", serial))), el("Uptime", "" + uptime())),
				el("SIP", el("Profile", el("Proxy", el("Status", registered ? "Active" : "Inactive")),
						el("Registration", el("Status", registered ? "Registered" : "Deregistered"),
								el("Reason", registered ? "" : "No provisioned SIP account")))),
				inCall ? el("Call", el("Status", "Connected")) : null,
				noNetwork ? null : el("Network", el("IPv4", el("Gateway", "127.0.0.1"),
						el("DNS", el("Server", el("Address", "127.0.0.1"))))));
	}

	private String value(String path) {
		Nodes nodes = configuration.query(path);
		return nodes.size() == 0 ? "" : nodes.get(0).getValue();
	}

	private static void merge(Element from, Element to) {
		for (int i = 0; i < from.getChildElements().size(); i++) {
			Element child = from.getChildElements().get(i);
			if (child.getChildElements().size() > 0) {
				Element target = to.getFirstChildElement(child.getLocalName());
				if (target == null) to.appendChild(target = new Element(child.getLocalName()));
				merge(child, target);
			} else {
				set(to, child.getLocalName(), child.getValue());
			}
		}
	}

	private static void set(Element root, String path, String value) {
		for (String step : path.split("/")) {
			Element next = root.getFirstChildElement(step);
			if (next == null) root.appendChild(next = new Element(step));
			root = next;
		}
		root.removeChildren();
		root.appendChild(value);
	}

	private static Element el(String name, Object... children) {
		Element element = new Element(name);
		for (Object child : children) {
			if (child instanceof Element) element.appendChild((Element) child);
			else if (child != null) element.appendChild((String) child);
		}
		return element;
	}

	// ---- Polycom HDX and Group: XML pages

	private String polycom(String path) {
		long up = uptime();
		if (path.equals("/a_system.xml")) {
			return el("SYSTEM", el("SYSTEMNAME", name), el("MODEL", model), el("SOFTWAREVERSION", swVersion),
					el("SERIALNUMBER", serial), el("UPTIME", String.format("%02d:%02d:%02d", up / 3600, up / 60 % 60, up % 60)),
					el("SIPREGISTRARSTATUS", registered ? "registered" : "unregistered"),
					el("GATEKEEPERSTATUS", "unregistered")).toXML();
		}
		if (path.equals("/systemstatus.xml")) {
			return el("SYSTEMSTATUS", el("INACALL", el("STATE", inCall ? "on" : "off"))).toXML();
		}
		return null;
	}

	// ---- Polycom Group: JSON REST API with a session cookie

	private void rest(HttpExchange ex, String path, String body) throws IOException {
		ObjectMapper json = new ObjectMapper();
		JsonNode request = body.isEmpty() ? json.createObjectNode() : json.readTree(body);
		ObjectNode answer = json.createObjectNode();
		if (path.equals("/rest/session")) {
			boolean ok = "admin".equals(request.path("user").asText()) && password.equals(request.path("password").asText());
			if (ok) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				ex.getResponseHeaders().set("Set-Cookie", "session_id=" + session + "; Path=/");
			}
			ProvisioningHost.send(ex, 200, "application/json", answer.put("success", ok).toString());
			return;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !sessions.contains(cookie.replaceAll(".*session_id=([^;]*).*", "$1"))) {
			ProvisioningHost.send(ex, 403, "application/json", answer.put("success", false).toString());
			return;
		}
		String action = request.path("action").asText();
		answer.put("success", true);
		if (path.equals("/rest/system/status")) {
			ArrayNode states = json.createArrayNode();
			states.addObject().put("name", "system.status.inacall").putArray("state").add(inCall ? "on" : "off");
			states.addObject().put("name", "system.status.provisioning").putArray("state").add(provisioned ? "up" : "down");
			states.addObject().put("name", "system.status.sipserver").putArray("state").add(registered ? "up" : "down");
			ProvisioningHost.send(ex, 200, "application/json", states.toString());
			return;
		} else if (path.equals("/rest/system") && action.equals("reboot")) {
			reboot();
		} else if (path.equals("/rest/conferences") && action.equals("hangupAll")) {
			inCall = false;
		} else if (path.equals("/rest/config") && request.has("names")) {
			ArrayNode vars = answer.putArray("vars");
			for (JsonNode names : request.get("names")) {
				String value = groupConfig(names.asText());
				if (value == null) continue;
				// A list setting, kept as its JSON text, answers as a list
				ObjectNode var = vars.addObject().put("name", names.asText());
				if (value.startsWith("[")) var.set("listValue", json.readTree(value));
				else var.put("value", value);
			}
		} else if (path.equals("/rest/config")) {
			for (JsonNode var : request.path("vars")) {
				JsonNode value = var.has("listValue") ? var.get("listValue") : var.get("value");
				String text = value.isArray() ? value.toString() : value.asText();
				if (var.get("name").asText().equals("system.info.systemname")) name = text;
				else config.put(var.get("name").asText(), text);
			}
			provisioning(config.get("management.provisioning.enabled"), config.get("management.provisioning.server"));
		} else {
			ProvisioningHost.send(ex, 404, "application/json", answer.put("success", false).toString());
			return;
		}
		ProvisioningHost.send(ex, 200, "application/json", answer.toString());
	}

	private String groupConfig(String name) {
		if (name.equals("system.info.systemname")) return this.name;
		if (name.startsWith("system.network.")) return noNetwork ? null : "127.0.0.1";
		return config.get(name);
	}

	// ---- Polycom HDX: telnet on port 24

	private void telnet(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
		try {
			if (telnetPassword.length() > 0) {
				out.print("Password:\r\n");
				if (!telnetPassword.equals(in.readLine())) {
					out.print(" -- password failed, retry --\r\n");
					return;
				}
			}
			out.print("Here is what I know about myself:\r\nModel: " + model + "\r\nSoftware Version: " + swVersion + "\r\n-> \r\n");
			Map<String, String> profile = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String cmd = line.trim();
				if (cmd.length() > 0) out.print(cmd + "\r\n");
				synchronized (this) {
					if (profile != null && !cmd.equals("importcomplete")) {
						if (cmd.indexOf(',') > 0) profile.put(cmd.substring(0, cmd.indexOf(',')), cmd.substring(cmd.indexOf(',') + 1));
					} else if (cmd.equals("importprofile")) {
						profile = new HashMap<String, String>();
					} else if (cmd.equals("importcomplete")) {
						config.putAll(profile);
						profile = null;
						provisioning(config.get("enableprovisioning"), config.get("provisionserveraddress"));
						out.print("importprofile succeeded\r\n");
					} else if (cmd.startsWith("systemname set ")) {
						name = cmd.substring("systemname set ".length());
						out.print("systemname \"" + name + "\"\r\n");
					} else if (cmd.equals("systemname get")) {
						out.print("systemname \"" + name + "\"\r\n");
					} else if (cmd.startsWith("ping ")) {
						String host = cmd.substring("ping ".length());
						out.print("Ping " + host + (reachable(host) ? " succeeded" : " FAILED") + "\r\n");
					} else if (cmd.equals("hangup all")) {
						inCall = false;
						out.print("hanging up all calls\r\n");
					} else if (cmd.equals("reboot now")) {
						reboot();
						return;
					}
				}
				out.print("-> \r\n");
			}
		} finally {
			socket.close();
		}
	}

	private boolean reachable(String host) {
		try {
			return !noNetwork && InetAddress.getByName(host).isReachable(1000);
		} catch (IOException e) {
			return false;
		}
	}
}
