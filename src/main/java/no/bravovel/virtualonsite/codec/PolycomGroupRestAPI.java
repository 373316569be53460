/*
 * Thin JSON-over-HTTP wrapper for a Polycom Group REST interface, built on the given HttpClient
 * and Jackson. Every public call first logs in when the client holds no cookie and gives up with
 * null or false if that login fails, while a rejected login throws HttpAuthException to the
 * caller. Request bodies are built as Jackson trees and written to strings; replies are parsed
 * into flat name-to-value maps, or only checked for being valid JSON. JSON or IO failures are
 * logged and reported as null or false instead of being thrown.
 */
package no.bravovel.virtualonsite.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;

import org.apache.log4j.Logger;

public class PolycomGroupRestAPI {

	private final HttpClient http;
	private static Logger log = Logger.getLogger("PolycomRestApi");

	public PolycomGroupRestAPI(HttpClient http) {
		this.http = http;
	}

	public HashMap<String, String> getSystemStatus() throws HttpAuthException {
		if (!http.hasCookie() && !login())
			return null;  // give up

		HashMap<String, String> retval = new HashMap<String, String>();
		try {
			String response = http.getJSON("/rest/system/status");
			JsonNode result = new ObjectMapper().readValue(response,
					JsonNode.class);
			// The reply is read as an array of entries, each kept as name to the first element of
			// its state array, e.g. {"name":"system.status.sipserver","state":["up"]} becomes
			// sipserver -> "up".
			for (JsonNode node : result) {
				retval.put(node.get("name").asText(),
						node.withArray("state").elements().next().asText());
			}

			return retval;
		} catch (IOException | IllegalArgumentException e) {
			log.error("Unable to handle JSON", e);
			return null;
		}
	}

	public boolean setConfig(HashMap<String, Object> config,
			String... batchNames) throws HttpAuthException {
		if (!http.hasCookie() && !login())
			return false;

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();

		// Each entry becomes {"name":..., "value":...}, appended to a "vars" array that withArray
		// creates on first use; an empty map leaves "vars" out.
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			ObjectNode node = mapper.createObjectNode();
			node.put("name", entry.getKey());

			// Array values go under listValue, e.g.
			// {"name":"...videodialpreference","listValue":["sip"]}.
			if (entry.getValue() instanceof Object[]) {
				node.putPOJO("listValue", entry.getValue());
			} else {
				node.putPOJO("value", entry.getValue());
			}
			rootNode.withArray("vars").add(node);
		}

		// Batch names are listed under "batchNames"; with no batch names the key is absent.
		for (String name : batchNames) {
			rootNode.withArray("batchNames").add(name);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			mapper.writeValue(out, rootNode);
			String data = new String(out.toByteArray());
			// The reply is not inspected: true means only that the body was written and postJSON
			// threw no IOException.
			http.postJSON("/rest/config", data);
			out.close();
			return true;
		} catch (IOException e) {
			log.error("Unable to handle JSON", e);
			return false;
		}
	}

	public HashMap<String, String> getConfig(String... fields)
			throws HttpAuthException {
		if (!http.hasCookie() && !login())
			return null;

		HashMap<String, String> retval = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		// Requested names are sent as {"names":[...]} and pre-filled as null, so a name the reply
		// omits still appears in the map with a null value.
		for (String field : fields) {
			rootNode.withArray("names").add(field);
			retval.put(field, null);
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mapper.writeValue(out, rootNode);
			String data = new String(out.toByteArray());

			String response = http.postJSON("/rest/config", data);
			JsonNode result = new ObjectMapper().readValue(response,
					JsonNode.class);
			// Names in the reply that were not requested are added to the map as well.
			for (JsonNode node : result.withArray("vars")) {
				// A list setting answers with "listValue"; its first entry is kept, as in the status.
				retval.put(node.get("name").asText(), node.path("value")
						.asText(node.path("listValue").path(0).asText(null)));
			}
			out.close();
			return retval;
		} catch (IOException | IllegalArgumentException e) {
			log.error("Unable to handle JSON", e);
			return null;
		}
	}

	public boolean reboot() throws HttpAuthException {
		if (!http.hasCookie() && !login())
			return false;

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		rootNode.put("action", "reboot");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mapper.writeValue(out, rootNode);
			String data = new String(out.toByteArray());

			String response = http.postJSON("/rest/system", data);
			// The reply is parsed only to confirm it is JSON; a parse failure makes reboot return
			// false.
			new ObjectMapper().readValue(response, JsonNode.class);
			out.close();
			return true;
		} catch (IOException | IllegalArgumentException e) {
			log.error("Unable to handle JSON", e);
			return false;
		}
	}

	public boolean hangupAll() throws HttpAuthException {
		if (!http.hasCookie() && !login())
			return false;

		// Success means postJSON returned a non-null reply.
		return http.postJSON("/rest/conferences", "{\"action\":\"hangupAll\"}") != null;
	}

	private boolean login() throws HttpAuthException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		// Sends {"action":"Login","user":...,"password":...} with the client's stored credentials
		// to /rest/session.
		rootNode.put("action", "Login");
		rootNode.put("user", http.getUsername());
		rootNode.put("password", http.getPassword());

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mapper.writeValue(out, rootNode);
			String data = new String(out.toByteArray());
			String response = http.postJSON("/rest/session", data);
			JsonNode o = new ObjectMapper().readValue(response, JsonNode.class);
			out.close();
			// A false success flag throws HttpAuthException, which reaches PolycomGroup as
			// authNeeded; a malformed reply returns false instead.
			if (!o.get("success").asBoolean())
				throw new HttpAuthException();
			return true;
		} catch (IOException | IllegalArgumentException e) {
			log.error("Unable to handle JSON", e);
			return false;
		}
	}
}
