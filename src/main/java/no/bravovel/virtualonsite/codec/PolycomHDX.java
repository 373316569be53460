/*
 * Drives a Polycom HDX video codec through provisioning, reading XML status pages over the HTTP
 * client and sending configuration commands over a telnet session. Provisioning blanks the codec's
 * activation settings and marks its system name, then points the codec at the provisioning host.
 * It then polls until the name changes, pushes the SIP password and waits for registration.
 * Reboot-and-provision reboots over telnet and watches the uptime to see the codec go down and
 * come back, then runs the same provisioning with a longer registration wait. Polling loops go
 * through Run.until with the timing constants below.
 */
package no.bravovel.virtualonsite.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.provision.ProvisionResult;
import no.bravovel.virtualonsite.telnet.PolycomTelnetClient;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Document;

import org.apache.log4j.Logger;

public class PolycomHDX implements Codec {
	
	/**
	 * Timings are in milliseconds; VERIFY_STEP_TIMEOUT with VERIFY_STEP_SLEEP gives roughly 35
	 * one-second polls.
	 */
	private static final int VERIFY_RESET_SLEEP = 1200;
	private static final int VERIFY_STEP_SLEEP = 1000;
	private static final int VERIFY_STEP_TIMEOUT = 35000;
	/**
	 * Registration wait limits are 2 minutes normally and 5 minutes after a reboot.
	 */
	private static final long VERIFY_SIPREG_TIMEOUT_NORMAL = 120000;
	private static final long VERIFY_SIPREG_TIMEOUT_BOOT = 300000;
	private static final int CODEC_DOWN_TIMEOUT = 120000;
	private static final int CODEC_UP_TIMEOUT = 300000;
	
	private static Logger log = Logger.getLogger("PolycomHDX");
	
	private final HttpClient httpClient;
	private final PolycomTelnetClient telnet;
	/**
	 * When true, the reset sends the gatekeeper settings instead of disabling SIP, and the
	 * registration check reads the gatekeeper status; the constructor sets it false.
	 */
	private boolean useH323;
	/**
	 * Wait passed to verifySipRegistration; it is raised only while a reboot-triggered provision
	 * runs.
	 */
	private long sipRegistrationTimeout;
	/**
	 * Holds space-prefixed warning or error codes, or the empty string when none apply; provision
	 * stops on a non-empty value unless the caller has accepted the limits.
	 */
	private String limitations;
	
	public PolycomHDX(HttpClient httpClient, String swVersion) {
		this.httpClient = httpClient;
		this.useH323 = false;
		this.telnet = new PolycomTelnetClient(httpClient.getHost());
		sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;
		
		// On an auth failure construction still succeeds, and limitations keeps what
		// findLimitations set before throwing; the reset to empty happens first.
		try {
			findLimitations(swVersion);
		} catch (HttpAuthException e) {
			log.info("Authentication required - cannot find limitations");
		}		
	}
	
	public void findLimitations(String sw) throws HttpAuthException {
		limitations = "";
		
		log.info("Looking for limitations for Polycom Group with SW "+sw);
		
		// Each match is a run of digits followed by '.' or '-', so "4.1.3-123" gives major 4,
		// minor 1 and dot 3. A final number with nothing after it, such as the 5 in "3.0.5", is
		// not matched and stays 0.
		String verRE = "(\\d+)[\\.-]";
        Pattern pattern = Pattern.compile(verRE);
	    Matcher matcher = pattern.matcher(sw);
	    
	    int major = 0;
	    int minor = 0;
	    int dot = 0;
	    
	    if (matcher.find()) {
	    	log.info("Found major: "+matcher.group(1));
	    	major = Integer.parseInt(matcher.group(1));
	    }
	    
	    if (matcher.find()) {
	    	log.info("Found minor: "+matcher.group(1));
	    	minor = Integer.parseInt(matcher.group(1));
	    }
	    
	    if (matcher.find()) {
	    	log.info("Found dot: "+matcher.group(1));
	    	dot = Integer.parseInt(matcher.group(1));
	    }
	    
	    // Majors below 3 are an error. Any other version with minor 0 and dot below 5 only warns;
	    // for example "3.0.2-x" gives major 3, minor 0 and dot 2, which warns.
	    if (major < 3) {
	    	limitations += " ERR_POLYCOM_SW_TOO_OLD";
	    }
	    else if (minor == 0 && dot < 5) {
	    	limitations += " WARN_POLYCOM_OLD_SOFTWARE";
	    }
	}

	@Override
	public String getLimitations() {
		return limitations;
	}
	
	@Override
	public String getManufacturer() {
		return "Polycom";
	}
	
	@Override
    public ProvisionResult rebootAndCheckProvisioning(final Invoker tell, ProvisionData provData) {
		
		try {
			if (!connectTelnet())
				return ProvisionResult.failed("Telnet not available, not able to set required settings");
			
			tell.provisionProgress("Sending boot command to terminal");
			// Uptime is read before the reboot so waitUntilCodecBooting can see the counter drop
			// below it.
			final long uptime = getUptime();
			reboot();
			tell.provisionProgress("Rebooting terminal");
			
			if (!waitUntilCodecBooting(uptime))
				return ProvisionResult.failed("Timed out while waiting for terminal to boot");
			tell.provisionProgress("Waiting for teminal to come back up");
			
			if (!waitUntilCodecUp())
				return ProvisionResult.failed("Timed out while waiting for terminal to come back up");
			// The boot value holds for this provision call only.
			sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_BOOT;
			
			// Calls are not hung up and the limits check is skipped; provision reopens telnet,
			// which reboot closed.
			ProvisionResult result = provision(tell, provData, false, true);
			sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;
			return result;

		} catch (HttpAuthException e) {
			log.info("Authentication required");
			return ProvisionResult.authNeeded();
		}
	}
	
	/**
	 * Returns true once uptime falls below the value taken before the reboot; an unparsable uptime
	 * returns -1, which also passes the check.
	 */
	private boolean waitUntilCodecBooting(final long uptime) throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				return getUptime() < uptime;
			}
		}, VERIFY_RESET_SLEEP, CODEC_DOWN_TIMEOUT);
	}
	
	/**
	 * Waits up to CODEC_UP_TIMEOUT for a parsable, positive uptime, that is, for the status page
	 * to answer again.
	 */
	private boolean waitUntilCodecUp() throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				return getUptime() > 0;
			}
		}, VERIFY_RESET_SLEEP, CODEC_UP_TIMEOUT);
	}
	
	/**
	 * The sleep gives the command time to go out before the connection is closed; later telnet use
	 * needs connectTelnet again.
	 */
	private void reboot() {
		telnet.send("reboot now");
		sleep(VERIFY_STEP_SLEEP);
		telnet.close();
	}
	
	/**
	 * Converts HH:MM:SS to seconds, so 01:02:03 gives 3600 + 120 + 3 = 3723. A missing value, too
	 * few fields or non-numeric parts return -1.
	 */
	private long getUptime() throws HttpAuthException {
		final Document doc = httpClient.getXml("/a_system.xml");
		final String value = XmlUtils.getValue(doc, "/SYSTEM/UPTIME");	// HH:MM:SS
		log.info("Codec responded /SYSTEM/UPTIME: "+value);
		try {
			String[] parts = value.split(":");
			return Integer.valueOf(parts[0])*3600 + Integer.valueOf(parts[1])*60 + Integer.valueOf(parts[2]);
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException e) {
		}
    	return -1;
	}

    @Override
    public ProvisionResult provision(final Invoker tell, final ProvisionData provData, boolean disconnectCalls, boolean limitsAccepted) {
	
    	try {
		
			// Limits are reported before anything is changed, so the caller can confirm and call
			// again with limitsAccepted true.
			if (!limitsAccepted && !"".equals(limitations))
				return ProvisionResult.hasLimits(limitations);
			
			if (disconnectCalls) {
				tell.provisionProgress("Disconnecting current calls");
				if (!connectTelnet())
					return ProvisionResult.failed("Telnet not available, not able to set required settings");
				disconnectCalls();
				sleep(VERIFY_RESET_SLEEP);
			}
			
			tell.provisionProgress("Checking if codec is in a call");
			if (isInCall())
				return ProvisionResult.inCall();
			
			if (!connectTelnet())
				return ProvisionResult.failed("Telnet not available, not able to set required settings");
			
			tell.provisionProgress("Resetting activation configuration");
			// Registration state is read before the reset, so the deregistration wait runs only
			// for a codec that was registered; if that wait fails, the code only logs a warning.
			boolean wasRegistered = !isDeregistered();	// true if codec is registered for call services
			if (!doResetProvisioning())
				return ProvisionResult.failed("Unable to reset current activation configuration");
			if (wasRegistered) {
				tell.provisionProgress("Waiting for terminal to deregister from existing call service");
				if (!verifyIsDeregistered())
					log.warn("System not deregistered, may cause problems.");
			}
			tell.provisionProgress("Setting new activation configuration");
			sleep(3000);
		    
			tell.provisionProgress("Verifying network settings");
		    // The codec itself pings the provisioning host before it is pointed there.
		    if (!isProvserverReachable(provData))
		    	return ProvisionResult.noNetwork();
		    
		    // get SIP password
		    final String sipPassword = getSipPassword(provData);
	
			if (!doProvisioning(provData)) 
				return ProvisionResult.failed("Unable to set new activation configuration");
			tell.provisionProgress("Waiting for terminal to get provisioned");
			// The codec counts as provisioned when its system name moves off the marker set during
			// the reset.
			if (!verifyProvisionStatus()) {
				log.error("Failed to provision the system. Timed out...");
				return ProvisionResult.failed("Timed out while waiting for terminal to get provisioned");
			}
			// The SIP password goes in its own import block after provisioning has completed, and
			// readUntil waits for the codec to confirm it.
			telnet.send("importprofile");
			telnet.send("sippassword,"+sipPassword);
			telnet.send("importcomplete");
			telnet.readUntil("importprofile succeeded");
			tell.provisionProgress("Waiting for terminal to register for call services");
			if (!verifySipRegistration(sipRegistrationTimeout, tell))
				return ProvisionResult.failed("Timed out while waiting for call service registration");
			// After registration, basic mode is turned off, SIP is put first in the call order and
			// H.323 is disabled; each readUntil waits for the echo or confirmation before the next
			// command.
			telnet.send("basicmode off");
			telnet.readUntil("basicmode off");
			telnet.send("videocallorder sip 1");
			telnet.readUntil("videocallorder sip 1");
			telnet.send("importprofile");
			telnet.send("iph323enable,False");
			telnet.send("importcomplete");
			telnet.readUntil("importprofile succeeded");
			return ProvisionResult.success();
		
    	} catch (HttpAuthException e) {
    		log.info("Authentication required");
    		return ProvisionResult.authNeeded();
    	}
    }
    
    /**
     * Only a Ping reply line containing FAILED counts as unreachable; if no such line is read
     * (null), the host is taken as reachable.
     */
    private boolean isProvserverReachable(ProvisionData provData) {
    	telnet.send("ping " + provData.getProvisioningHost());
    	final String result = telnet.readUntilLine("Ping " + provData.getProvisioningHost());
    	return result == null || !result.contains("FAILED");
    }
    
    /**
     * Reuses an open session; otherwise it logs in with the HTTP client's password.
     */
    private boolean connectTelnet() throws HttpAuthException {
    	return telnet.isConnected() || telnet.connect(httpClient.getPassword());
    }
    
    private String getSipPassword(ProvisionData provData) {
    	return httpClient.getSipPassword(provData.getProvisioningHost(), provData.getSubscriptionUUID());
    }
    
    /**
     * Polls about once a second for up to 35 seconds.
     */
    private boolean verifyIsDeregistered() throws HttpAuthException {
		return Run.until(new Run.Check() {
			@Override
			public boolean check() throws HttpAuthException {
				return isDeregistered();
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
				}
				return false;
			}
		}, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT);
    }
    
    /**
     * Sleeps before every poll, so the first check comes one second in, and the do-while runs at
     * least once even with a zero timeout. The booting flag makes progress messages fire only when
     * the codec enters or leaves the booting state.
     */
    private boolean verifySipRegistration(long timeout, Invoker tell) throws HttpAuthException {
		log.info("Verifying registration");
		boolean booting = false;
		long end = System.currentTimeMillis()+timeout;
		do {
			sleep(VERIFY_STEP_SLEEP);
			if (isRegistered()) {
				log.info("Codec successfully registered!");
				return true;
			}
			if (!booting) {
				if (isBooting()) {
					booting = true;
					tell.provisionProgress("Video terminal is booting, this may take several minutes");
				}
			} else if (!isBooting()) {
				booting = false;
				tell.provisionProgress("Waiting for terminal to register for call services");
			}
		} while (System.currentTimeMillis() < end);
		log.error("Timed out while waiting for registration...");
		return false;
    }

    /**
     * An interrupt is swallowed, and the wait just ends early.
     */
    private void sleep(int time) {
    	try {
    		Thread.sleep(time);
    	} catch(InterruptedException e) {
    	}
    }

    /**
     * Waits for the telnet prompt so the hangup is processed before provision checks the call
     * state.
     */
    private void disconnectCalls() {
    	telnet.send("hangup all\n");
    	telnet.readUntil("-->");
    }

    /**
     * Any value other than exactly "off", including a missing one, is treated as being in a call.
     */
    private boolean isInCall() throws HttpAuthException {
    	final Document doc = httpClient.getXml("/systemstatus.xml");
    	final String value = XmlUtils.getValue(doc, "/SYSTEMSTATUS/INACALL/STATE");
    	log.info("Codec responded /SYSTEMSTATUS/INACALL/STATE: "+value);
    	return !"off".equals(value);
    }

    /**
     * Sets the system name to the bravovelNOTSET marker that isProvisioned looks for, then clears
     * the call-service and provisioning settings in one import block. It always returns true.
     */
    private boolean doResetProvisioning() {
    	telnet.send("systemname set bravovelNOTSET");
		telnet.send("importprofile");
		if (useH323) {
	    	telnet.send("tandbergenabled,false");
	    	telnet.send("gkipaddress,NOTSET");
		} else {
	    	telnet.send("sipenable,False");
		}
    	telnet.send("provenable,False");	
    	telnet.send("enableldapdirectory,False");
    	telnet.send("enableprovisioning,False");
    	telnet.send("provuserdomain,NA");
    	telnet.send("provisionserveraddress,NA");
    	telnet.send("provldapuserid,NA");
    	telnet.send("provldappassword,NA");
    	telnet.send("provuserdomain,NA");
    	telnet.send("importcomplete");
    	telnet.readUntil("importprofile succeeded");	
		return true;
    }

    /**
     * Uses two import blocks. The first sets the server address, the user domain, a polling
     * interval of 1, and the subscription UUID as both LDAP user and password; the second enables
     * provisioning once those are in place.
     */
    private boolean doProvisioning(ProvisionData provData) {
    	telnet.send("importprofile");
    	telnet.send("provisionpollinginterval,1");	
    	telnet.send("provuserdomain,provisioning.example");
    	telnet.send("provisionserveraddress," + provData.getProvisioningHost());
    	telnet.send("provldapuserid," + provData.getSubscriptionUUID());
    	telnet.send("provldappassword," + provData.getSubscriptionUUID());
    	telnet.send("sipconfigtype,Specify");
    	telnet.send("importcomplete");
    	telnet.readUntil("importprofile succeeded");
    	telnet.send("importprofile");
    	telnet.send("provenable,True");
    	telnet.send("enableprovisioning,True");
    	telnet.send("importcomplete");
    	telnet.readUntil("importprofile succeeded");
		return true;
    }

    /**
     * Reads past the echoed command, then takes the reply line that readUntilLine finds for
     * "systemname ". A missing line, or one still holding the marker, counts as not provisioned.
     */
    private boolean isProvisioned() {
    	telnet.send("systemname get");
    	telnet.readUntil("systemname get");
    	final String name = telnet.readUntilLine("systemname ");
    	if (name != null) {
    		return !name.contains("bravovelNOTSET");
    	}
    	return false;
    }

    /**
     * A null status document is taken as the codec booting.
     */
    private boolean isBooting() throws HttpAuthException {
    	return httpClient.getXml("/a_system.xml") == null;
    }

    /**
     * Only the exact value "registered" counts; the gatekeeper status is read instead of the SIP
     * status when useH323 is set.
     */
    private boolean isRegistered() throws HttpAuthException {
    	final Document doc = httpClient.getXml("/a_system.xml");
    	final String path = useH323 ? "/SYSTEM/GATEKEEPERSTATUS" : "/SYSTEM/SIPREGISTRARSTATUS";
    	final String value = XmlUtils.getValue(doc, path);
    	log.info("Codec responded "+path+": "+value);
    	return "registered".equals(value);
    }

    private boolean isDeregistered() throws HttpAuthException {
    	return !isRegistered();
    }
   
}
