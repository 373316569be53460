/*
 * Provisions a Polycom Group terminal through PolycomGroupRestAPI and reports each step to the
 * Invoker. provision runs a fixed sequence: check for calls, disable the old provisioning and wait
 * for it to drop, write the SIP account and directory settings, enable provisioning against the
 * subscription's host, then poll until the system name leaves the provNOTSET marker and SIP
 * registration shows "up". rebootAndCheckProvisioning reboots, detects the reboot by the uptime
 * falling, waits for the uptime to come back, and then calls provision with the longer
 * registration timeout held in the shared sipRegistrationTimeout field. An HttpAuthException from
 * any step becomes ProvisionResult.authNeeded.
 */
package no.bravovel.virtualonsite.codec;

import java.util.HashMap;

import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.provision.ProvisionResult;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Document;

import org.apache.log4j.Logger;

public class PolycomGroup implements Codec {
	/**
	 * Passed to sleep, so it is in milliseconds (1.2 s); it is also given to Run.until in both
	 * reboot waits.
	 */
	private static final int VERIFY_RESET_SLEEP = 1200;
	private static final int VERIFY_STEP_SLEEP = 1000;
	private static final int VERIFY_STEP_TIMEOUT = 35000;
	/**
	 * Limits in milliseconds for verifySipRegistration: 2 minutes normally and 5 minutes after a
	 * reboot.
	 */
	private static final long VERIFY_SIPREG_TIMEOUT_NORMAL = 120000;
	private static final long VERIFY_SIPREG_TIMEOUT_BOOT = 300000;
	private static final int CODEC_DOWN_TIMEOUT = 120000;
	private static final int CODEC_UP_TIMEOUT = 300000;

	private static Logger log = Logger.getLogger("PolycomGroup");

	private final HttpClient httpClient;
	private final PolycomGroupRestAPI api;
	/**
	 * Read by provision and changed only around the provision call in rebootAndCheckProvisioning.
	 */
	private long sipRegistrationTimeout;
	private String limitations;

	public PolycomGroup(HttpClient httpClient, String swVersion) {
		this.httpClient = httpClient;
		this.api = new PolycomGroupRestAPI(httpClient);
		// Stays at the normal timeout but for the provision call that rebootAndCheckProvisioning
		// makes.
		this.sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;

		// An authentication failure here is only logged, so the object is still built.
		try {
			findLimitations(swVersion);
		} catch (HttpAuthException e) {
			log.info("Authentication required - cannot find limitations");
		}
	}

	/**
	 * Sets limitations to the empty string, so the hasLimits branch in provision is not taken.
	 */
	public void findLimitations(String sw) throws HttpAuthException {

		// TODO: Do any reas checking here then store info required on
		// getLimitations() in a general string
		limitations = "";
		log.info("Looking for limitations for Polycom Group with SW " + sw);

	}

	/**
	 * Always returns the empty string; provision reads the limitations field directly instead.
	 */
	public String getLimitations() {
		return "";
	}

	public String getManufacturer() {
		return "Polycom";
	}

	@Override
	public ProvisionResult rebootAndCheckProvisioning(Invoker tell,
			final ProvisionData provData) {
		try {
			tell.provisionProgress("Sending boot command to terminal");
			// The uptime is read before the reboot command so that waitUntilCodecBooting has a
			// value to compare against.
			final long uptime = getUptime();
			api.reboot();
			tell.provisionProgress("Rebooting terminal");

			if (!waitUntilCodecBooting(uptime)) {
				return ProvisionResult.failed("Timed out while waiting for terminal to boot");
			}

			tell.provisionProgress("Waiting for teminal to come back up");

			if (!waitUntilCodecUp()) {
				return ProvisionResult.failed("Timed out while waiting for terminal to come back up");
			}

			// The longer boot limit applies only to this provision call and is put back to normal
			// straight after it.
			sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_BOOT;
			ProvisionResult result = provision(tell, provData, false, true);
			sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;
			return result;
		} catch (HttpAuthException e) {
			log.info("Authentication required");
			return ProvisionResult.authNeeded();
		}
	}

	private boolean waitUntilCodecBooting(final long uptime)
			throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				// An uptime lower than the one read before the reboot shows the counter restarted;
				// a failed read gives -1, which also counts.
				return getUptime() < uptime;
			}
		}, VERIFY_RESET_SLEEP, CODEC_DOWN_TIMEOUT);
	}

	private boolean waitUntilCodecUp() throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				// Up once the uptime parses to a positive number; -1 from a failed read and 0 do
				// not count.
				return getUptime() > 0;
			}
		}, VERIFY_RESET_SLEEP, CODEC_UP_TIMEOUT);
	}

	private long getUptime() throws HttpAuthException {
		Document doc = httpClient.getXml("/a_system.xml");
		String value = XmlUtils.getValue(doc, "/SYSTEM/UPTIME");
		log.info("Codec responded /SYSTEM/UPTIME: " + value);

		// Try to parse format: 123:45:67
		try {
			// Hours, minutes and seconds become seconds, e.g. "123:45:67" gives 123*3600 + 45*60 +
			// 67 = 445567.
			String[] parts = value.split(":");
			return Integer.valueOf(parts[0]) * 3600
					+ Integer.valueOf(parts[1]) * 60 + Integer.valueOf(parts[2]);
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}

		// Reached when the value is null, has fewer than three parts, or holds a non-numeric part.
		return -1;
	}

	@Override
	public ProvisionResult provision(Invoker tell, ProvisionData provData,
			boolean disconnectCalls, boolean limitsAccepted) {
		try {
			// limitsAccepted is the interface's bypassLimitations flag; it skips this early
			// return.
			if (!limitsAccepted && !"".equals(limitations))
				return ProvisionResult.hasLimits(limitations);

			// Disconnect any existing calls
			if (disconnectCalls) {
				tell.provisionProgress("Disconnecting current calls");
				disconnectCalls();

				// Give the disconnect time to take effect
				sleep(VERIFY_RESET_SLEEP);
			}

			// Notify if it's in a call
			tell.provisionProgress("Checking if codec is in a call");
			if (isInCall())
				return ProvisionResult.inCall();

			// Check how the system is configured
			boolean wasRegistered = !isDeregistered();

			// Reset and verify provisioning
			tell.provisionProgress("Resetting activation configuration");
			if (!doResetProvisioning(tell)) {
				return ProvisionResult.failed("Unable to reset current activation configuration");
			}

			// Verify deregistration
			if (wasRegistered) {
				// There was a previous provisioning that needs to be reset
				// before we can proceed
				tell.provisionProgress("Waiting for terminal to deregister from existing call service");
				// A failure to deregister is only logged, and provisioning carries on.
				if (!verifyIsDeregistered())
					log.warn("System not deregistered, may cause problems.");
			}

			// Do the provisioning
			tell.provisionProgress("Setting new activation configuration");
			// Fixed 3 s pause before the network settings are read.
			sleep(3000);

			// Verify networking configuration
			tell.provisionProgress("Verifying network settings");
			// Without both a default gateway and a DNS server, provisioning stops with noNetwork.
			if (!checkNetworkSettings()) {
				return ProvisionResult.noNetwork();
			}

			// Obtained from httpClient using the provisioning host and the subscription UUID.
			String sipPassword = getSipPassword(provData);

			HashMap<String, Object> config = new HashMap<String, Object>();

			// The SIP account is written with the sipproxysubmit batch name, the same batch the
			// reset uses for its SIP fields.
			config.put("comm.nics.sipnic.sipconfigtype", "specify");
			config.put("comm.nics.sipnic.sippassword", sipPassword);
			config.put("comm.nics.sipnic.sipaccountname",
					provData.getSipUser());
			api.setConfig(config, "comm.nics.sipnic.sipproxysubmit");

			config.clear();
			// Points the directory at LDAP, with the subscription UUID as both user id and
			// password.
			config.put("dir.globalserver", "ldap");
			config.put("dir.ldap.basedn", "invalid=1");
			config.put("dir.ldap.authtype", "ntlm");
			config.put("dir.ldap.enablessl", "true");
			config.put("dir.ldap.domain", "provider.example");
			config.put("dir.ldap.userid", provData.getSubscriptionUUID());
			config.put("dir.ldap.password", provData.getSubscriptionUUID());
			api.setConfig(config);

			// Prepare provisioning
			if (!doProvisioning(provData)) {
				return ProvisionResult.failed("Unable to set new activation configuration");
			}

			// Verify provisioning
			tell.provisionProgress("Waiting for terminal to get provisioned");
			// Succeeds only when the system name no longer reads provNOTSET, which this class
			// writes during the reset and does not change again.
			if (!verifyProvisionStatus()) {
				log.error("Failed to provision the system. Timed out...");
				return ProvisionResult.failed("Timed out while waiting for terminal to get provisioned");
			}

			// Verify registration
			tell.provisionProgress("Waiting for terminal to register for call services");
			if (!verifySipRegistration(sipRegistrationTimeout, tell)) {
				return ProvisionResult.failed("Timed out while waiting for call service registration");
			}

			config.clear();
			// An array value makes setConfig send it as listValue; SIP becomes the video dial
			// preference and H.323 is turned off after registration succeeds.
			config.put("comm.callpreference.networkdialing.videodialpreference",
					new String[] { "sip" });
			config.put("comm.callpreference.iph323enable", false);
			config.put("uicontrol.apps.menu.showh323extension", false);
			api.setConfig(config);

		    // Success!
			return ProvisionResult.success();
		} catch (HttpAuthException e) {
			log.info("Authentication required");
			return ProvisionResult.authNeeded();
		}
	}

	private boolean checkNetworkSettings() throws HttpAuthException {
		HashMap<String, String> config = api.getConfig(
				"system.network.wired.ipv4nic.defaultgateway",
				"system.network.wired.ipv4nic.dnsserver");
		
		// A null map means the REST call failed; a field that is absent from the reply stays null
		// because getConfig pre-fills every requested name.
		return config != null && config.get("system.network.wired.ipv4nic.defaultgateway") != null
				&& config.get("system.network.wired.ipv4nic.dnsserver") != null;
	}

	private String getSipPassword(ProvisionData provData) {
		return httpClient.getSipPassword(provData.getProvisioningHost(), provData.getSubscriptionUUID());
	}

	private boolean verifyIsDeregistered() throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				log.debug("Wait until system is deregistered...");
				return isDeregistered();
			}
		}, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT);
	}

	private boolean verifyProvisionStatusOff() throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				log.debug("Wait until system is un-provisioned...");
				return isDeprovisioned();
			}
		}, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT);
	}

	private boolean verifyProvisionStatus() throws HttpAuthException {
		log.info("Verifying provisioning results");
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				log.info("Checking if the codec is provisioned...");
				if (isProvisioned()) {
					log.info("Codec successfully provisioned!");
					return true;
				} else
					return false;
			}
		}, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT);
	}

	private boolean verifySipRegistration(long timeout, Invoker tell) throws HttpAuthException {
		// Tracks whether the last check saw the system booting, so that a progress message is sent
		// only when that state changes.
		boolean booting = false;
		long end = System.currentTimeMillis() + timeout;

		// A do-while, so at least one sleep and one registration check happen even when the
		// timeout is already spent.
		do {
			sleep(VERIFY_STEP_SLEEP);
			log.info("Verifying registration");

			if (isRegistered()) {
				log.info("Codec successfully registered!");
				return true;
			}

			// Boot detection here is a null status map, meaning the REST status call, the login or
			// the JSON parsing failed.
			if (!booting) {
				if (isBooting()) {
					booting = true;
					tell.provisionProgress("Video terminal is booting, this may take several minutes");
				}
			} else {
				if (!isBooting()) {
					booting = false;
					tell.provisionProgress("Waiting for terminal to register for call services");
				}
			}

		} while (System.currentTimeMillis() < end);

		log.error("Timed out while waiting for registration...");
		return false;
	}

	/**
	 * An interruption cuts the pause short; the exception is dropped so the caller carries on.
	 */
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	private void disconnectCalls() throws HttpAuthException {
		api.hangupAll();
	}

	private boolean isInCall() throws HttpAuthException {
		HashMap<String, String> status = api.getSystemStatus();

		// In a call unless the call status value is "off"
		return status != null && !"off".equals(status.get("system.status.inacall"));
	}

	private boolean doResetProvisioning(Invoker tell)
			throws HttpAuthException {
		HashMap<String, Object> config = new HashMap<String, Object>();
		
		// Provisioning is turned off first and submitted in its own batch before the remaining
		// reset fields are written.
		config.put("management.provisioning.enabled", false);
		if (!api.setConfig(config, "management.provisioning.submit")) {
			log.warn("Unable to disable provisioning");
			return false;
		}

		// Wait for removal of the old provisioning server
		tell.provisionProgress("Waiting for terminal to remove old provisioning server");
		// Waits until the status shows provisioning is no longer "up" before overwriting the SIP
		// and directory settings.
		if (!verifyProvisionStatusOff()) {
			log.error("System not deregistered from old provisioning server.");
			return false;
		}
		
		config.clear();
		// Sets the provNOTSET marker that isProvisioned looks for, enables H.323, disables SIP,
		// empties the registrar and proxy, and disables the directory; the last setConfig result
		// becomes the method's result.
		config.put("system.info.systemname", "provNOTSET");
		config.put("comm.callpreference.h323enable", true);
		config.put("comm.callpreference.sipenable", false);
		config.put("comm.nics.sipnic.bfcptransportprotocol", "prefer_udp");
		config.put("comm.nics.sipnic.sipconfigtype", "specify");
		config.put("comm.nics.sipnic.sipregistrarserver", "");
		config.put("comm.nics.sipnic.sipproxyserver", "");
		config.put("dir.globalserver", "disabled");
		config.put("dir.ldap.serveraddress", "NA");
		return api.setConfig(config, "comm.nics.sipnic.sipproxysubmit");
	}
	
	private boolean doProvisioning(ProvisionData provData) throws HttpAuthException {
		HashMap<String, Object> config = new HashMap<String, Object>();

		// The subscription UUID is used as both the provisioning user and the password, and the
		// server is the subscription's provisioning host.
		config.put("management.provisioning.domain", "provider.example");
		config.put("management.provisioning.servertype", "CMA/RPRM");
		config.put("management.provisioning.user", provData.getSubscriptionUUID());
		config.put("management.provisioning.password", provData.getSubscriptionUUID());
		config.put("management.provisioning.server", provData.getProvisioningHost());		
		config.put("management.provisioning.enabled", true);
		config.put("management.provisioning.update", true);
    		
		return api.setConfig(config, "management.provisioning.submit");
	}
	
	private boolean isProvisioned() throws HttpAuthException {
		HashMap<String, String> config = api
				.getConfig("system.info.systemname");
		return config != null
				&& !"provNOTSET".equals(config.get("system.info.systemname"));
	}
	
	private boolean isDeprovisioned() throws HttpAuthException {
		HashMap<String, String> status = api.getSystemStatus();
		// A missing provisioning key counts as deprovisioned; only a failed status call counts as
		// not deprovisioned.
		return status != null && !"up".equals(status.get("system.status.provisioning"));
	}

	private boolean isBooting() throws HttpAuthException {
		HashMap<String, String> status = api.getSystemStatus();
		return status == null;		
	}
	
	private boolean isRegistered() throws HttpAuthException {
		HashMap<String, String> status = api.getSystemStatus();
		// Registered only when the sipserver state reads exactly "up".
		return status != null && "up".equals(status.get("system.status.sipserver"));
	}
	
	private boolean isDeregistered() throws HttpAuthException {
		return !isRegistered();
	}

}
