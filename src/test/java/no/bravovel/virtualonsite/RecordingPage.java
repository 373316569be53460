package no.bravovel.virtualonsite;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.bravovel.virtualonsite.js.Invoker;
import stubs.ProvisioningHost;

/**
 * Stands in the page's place for the tests: records each call that the scanner makes on it, and
 * joins a scanner to the stand-ins as AdminApplet does.
 */
public class RecordingPage implements Invoker {
	/**
	 * Subscription id that scanner registers with ProvisioningHost and that AdminAppletTest passes
	 * as the uuid parameter.
	 */
	public static final String UUID = "0f8e6a3c-5b2d-4e71-9c44-2a7d1e9b6f30";
	/** Any outcome of a provisioning or reboot. */
	public static final String OUTCOME = "(provisionedCodec|authFailed|hasLimits|inCall|noNetwork)\\[.*";

	private final List<String> calls = new ArrayList<String>();
	/**
	 * Index of the first call the next await looks at; it only moves forward.
	 */
	private int seen;

	public static CodecScanner scanner(RecordingPage page) throws Exception {
		// The SIP password for UUID is registered before the host starts and before init receives
		// UUID.
		ProvisioningHost.passwords.put(UUID, "sip-secret");
		ProvisioningHost.start();
		CodecScanner scanner = new CodecScanner(page);
		scanner.init(UUID, "provisioning.example", "room@provisioning.example");
		scanner.discoverLocalIPaddress();
		return scanner;
	}

	private synchronized void call(String name, Object... args) {
		calls.add(name + Arrays.asList(args));
		// Wakes an await that is waiting on the monitor.
		notifyAll();
	}

	/** Waits for the next call that matches, past those already waited for. */
	public synchronized String await(String regex, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Calls that do not match are passed over for good: once await("inCall.*") has skipped
			// a progress call, a later await cannot return that progress call. A match is
			// returned, and seen moves past it.
			for (; seen < calls.size(); seen++) {
				if (calls.get(seen).matches(regex)) return calls.get(seen++);
			}
			// wait releases the monitor so scanner threads can record calls, and wakes on
			// notifyAll or after 100 ms to check the deadline again.
			wait(100);
		}
		fail("No call matching " + regex + " in " + calls);
		return null;
	}

	public synchronized boolean called(String call) {
		// Looks at every recorded call, including those that await has already passed.
		return calls.contains(call);
	}

	public void provisionedCodec(String status, String ip, String reason) { call("provisionedCodec", status, ip, reason); }
	public void provisionProgress(String message) { call("provisionProgress", message); }
	public void updateScanPst(int pst) { call("updateScanPst", pst); }
	public void foundCodecAt(String hostAddress, String name, String swVersion, String manufacturer) {
		call("foundCodecAt", hostAddress, name, swVersion, manufacturer);
	}
	public void finishedScan() { call("finishedScan"); }
	public void appletReady() { call("appletReady"); }
	public void provisionedCodec(String status, String ip) { call("provisionedCodec", status, ip); }
	public void message(String msg) { call("message", msg); }
	public void error(String msg) { call("ERROR", msg); }
	public void authFailed(String errorCode, String hostAddress) { call("authFailed", errorCode, hostAddress); }
	public void hasLimits(String limits, String hostAddress) { call("hasLimits", limits, hostAddress); }
	public void inCall(String hostAddress) { call("inCall", hostAddress); }
	public void provisionCodecInfo(String ip, String manufacturer, String swVersion) {
		call("provisionCodecInfo", ip, manufacturer, swVersion);
	}
	public void noNetwork(String hostAddress) { call("noNetwork", hostAddress); }
}
