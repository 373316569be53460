/*
 * Runs provisioning and reboot of a Cisco codec as a fixed series of steps, each reported through
 * Invoker.provisionProgress. The subclass supplies the device reads and writes through the
 * abstract methods. provision clears the old activation and waits for deregistration. It then
 * checks gateway and DNS, writes the new activation and polls until the codec reports itself
 * provisioned and then registered. rebootAndCheckProvisioning sends a boot command, follows the
 * uptime to see the codec go down and come back, and then runs provision with a longer
 * registration limit. An HttpAuthException at any step ends either job with
 * ProvisionResult.authNeeded.
 */
package no.bravovel.virtualonsite.codec;

import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.provision.ProvisionResult;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.log4j.Logger;

/**
 * Cisco codec driven through its XML API: reads with /getxml?location=..., changes with /putxml.
 * Provisioning and reboot run the same steps as the Polycom codecs; the subclass says how each step
 * is done on its software.
 */
public abstract class CiscoCodecBase implements Codec {

    /**
     * Pause in milliseconds between uptime reads while rebooting, and after hanging up calls in
     * provision.
     */
    private static final int VERIFY_RESET_SLEEP = 1200;
    private static final int VERIFY_STEP_SLEEP = 1000;
    /**
     * Limit of 35 s each for the deregistration wait and the provisioned wait in provision, polled
     * with the 1000 ms pause above.
     */
    private static final int VERIFY_STEP_TIMEOUT = 35000;
    /**
     * Registration limits for verifySipRegistration: 120 s for a plain provision, and 300 s after
     * a reboot.
     */
    private static final long VERIFY_SIPREG_TIMEOUT_NORMAL = 120000;
    private static final long VERIFY_SIPREG_TIMEOUT_BOOT = 300000;
    /**
     * Reboot limits: up to 120 s for the codec to be seen going down and up to 300 s for it to
     * report a positive uptime again.
     */
    private static final int CODEC_DOWN_TIMEOUT = 120000;
    private static final int CODEC_UP_TIMEOUT = 300000;

    private static Logger log = Logger.getLogger("CiscoCodecBase");

    private final HttpClient http;
    /**
     * Read by verifySipRegistration; rebootAndCheckProvisioning raises it around its provision
     * call and sets it back afterwards, and the value is shared by every job on this instance.
     */
    private long sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;

    public CiscoCodecBase(HttpClient http, String swVersion) {
        this.http = http;
    }

    public abstract boolean doResetProvisioning() throws HttpAuthException;

    public abstract boolean doProvisioning(ProvisionData provData) throws HttpAuthException;

    public abstract boolean isProvisioned() throws HttpAuthException;

    public abstract boolean isRegistered() throws HttpAuthException;

    public abstract boolean isDeregistered() throws HttpAuthException;

    public abstract String getProvisionedSipUri() throws HttpAuthException;

    public abstract void setSipUri(String uri) throws HttpAuthException;

    public abstract String getProvisionedSipAddress() throws HttpAuthException;

    public abstract void setSipAddress(String address) throws HttpAuthException;

    public abstract String getRegistrationError() throws HttpAuthException;

    public abstract boolean isInCall() throws HttpAuthException;

    public abstract void disconnectCalls() throws HttpAuthException;

    public abstract boolean isGatewayConfigured() throws HttpAuthException;

    public abstract boolean isDNSConfigured() throws HttpAuthException;

    /**
     * Puts the path after the location query, e.g. "/Status/SystemUnit/Uptime" becomes
     * "/getxml?location=/Status/SystemUnit/Uptime".
     */
    protected Document getXml(String path) throws HttpAuthException {
        return http.getXml("/getxml?location=" + path);
    }

    /**
     * The same path is used for the request and for reading the reply, so it must start at the
     * document root, e.g. /Status/... or /Configuration/....
     */
    protected String getXmlValue(String path) throws HttpAuthException {
        return XmlUtils.getValue(getXml(path), path);
    }

    /**
     * @return true when the codec answered the put.
     */
    protected boolean putXml(Element element) throws HttpAuthException {
        // The element is sent in XOM's toXML form; a null reply from the client counts as
        // unanswered.
        return http.putXml(element.toXML()) != null;
    }

    @Override
    public String getManufacturer() {
        return "Cisco";
    }

    /**
     * An empty string means no limits, so provision's hasLimits check only fires in a subclass
     * that overrides this.
     */
    @Override
    public String getLimitations() {
        return "";
    }

    @Override
    public ProvisionResult rebootAndCheckProvisioning(Invoker tell, ProvisionData provData) {
        try {
            tell.provisionProgress("Sending boot command to terminal");
            // The uptime read before the boot command is the baseline that the first wait compares
            // against.
            final long uptime = getUptime();
            Element cmd = new Element("Command");
            XmlUtils.buildPath(cmd, "SystemUnit", "Boot").addAttribute(new Attribute("command", "True"));
            // The result of this put is not looked at; the uptime waits below decide whether the
            // codec rebooted.
            putXml(cmd);
            tell.provisionProgress("Rebooting terminal");

            // The codec counts as gone down once its uptime falls below the baseline. Example:
            // with a baseline of 5000, an unreachable codec giving -1 passes, and so does one that
            // restarted quickly and reports 12.
            if (!Run.until(new Run.Check() {
                @Override
                public boolean check() throws HttpAuthException {
                    return getUptime() < uptime;
                }
            }, VERIFY_RESET_SLEEP, CODEC_DOWN_TIMEOUT))
                return ProvisionResult.failed("Timed out while waiting for terminal to boot");
            tell.provisionProgress("Waiting for teminal to come back up");

            // Back up means a positive uptime; -1 while unreachable, or 0, keeps it waiting.
            if (!Run.until(new Run.Check() {
                @Override
                public boolean check() throws HttpAuthException {
                    return getUptime() > 0;
                }
            }, VERIFY_RESET_SLEEP, CODEC_UP_TIMEOUT))
                return ProvisionResult.failed("Timed out while waiting for terminal to come back up");
            // After a boot, registration gets 300 s instead of 120 s. Calls are not disconnected
            // and limits count as accepted, and the normal limit returns once provision has
            // finished.
            sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_BOOT;

            ProvisionResult result = provision(tell, provData, false, true);
            sipRegistrationTimeout = VERIFY_SIPREG_TIMEOUT_NORMAL;
            return result;
        } catch (HttpAuthException e) {
            log.info("Authentication required");
            return ProvisionResult.authNeeded();
        }
    }

    /**
     * Seconds since the codec started, or -1 when it cannot be read.
     */
    private long getUptime() throws HttpAuthException {
        // Example results: a null value makes trim throw NullPointerException and non-numeric text
        // throws NumberFormatException, and both end in -1; " 5000 " gives 5000.
        String value = getXmlValue("/Status/SystemUnit/Uptime");
        log.info("Codec returned /Status/SystemUnit/Uptime: " + value);
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
        return -1;
    }

    @Override
    public ProvisionResult provision(Invoker tell, ProvisionData provData, boolean disconnectCalls,
            boolean limitsAccepted) {
        try {
            // A non-empty limitations text stops the job until the caller passes limitsAccepted as
            // true.
            if (!limitsAccepted && !"".equals(getLimitations()))
                return ProvisionResult.hasLimits(getLimitations());

            if (disconnectCalls) {
                tell.provisionProgress("Disconnecting current calls");
                disconnectCalls();
                Run.sleep(VERIFY_RESET_SLEEP);
            }

            tell.provisionProgress("Checking if codec is in a call");
            // A codec still in a call ends the job with inCall; the tests then retry with
            // disconnectCalls true, which hangs up and pauses first.
            if (isInCall())
                return ProvisionResult.inCall();

            tell.provisionProgress("Resetting activation configuration");
            // Registration is read before the reset, so the deregistration wait below runs only
            // for a codec that had been registered.
            boolean wasRegistered = !isDeregistered();
            if (!doResetProvisioning())
                return ProvisionResult.failed("Unable to reset current activation configuration");
            if (wasRegistered) {
                tell.provisionProgress("Waiting for terminal to deregister from existing call service");
                // Failing to deregister within 35 s only logs a warning, and the job carries on.
                if (!Run.until(new Run.Check() {
                    @Override
                    public boolean check() throws HttpAuthException {
                        return isDeregistered();
                    }
                }, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT))
                    log.warn("System not deregistered, may cause problems.");
            }
            tell.provisionProgress("Setting new activation configuration");
            Run.sleep(3000);

            tell.provisionProgress("Verifying network settings");
            // A missing gateway or DNS setting ends the job with noNetwork after the reset but
            // before the new activation is written.
            if (!isGatewayConfigured() || !isDNSConfigured())
                return ProvisionResult.noNetwork();

            if (!doProvisioning(provData))
                return ProvisionResult.failed("Unable to set new activation configuration");
            tell.provisionProgress("Waiting for terminal to get provisioned");
            // A time-out here fails the job, unlike the deregistration wait above.
            if (!Run.until(new Run.Check() {
                @Override
                public boolean check() throws HttpAuthException {
                    return isProvisioned();
                }
            }, VERIFY_STEP_SLEEP, VERIFY_STEP_TIMEOUT)) {
                log.error("Failed to provision the system. Timed out...");
                return ProvisionResult.failed("Timed out while waiting for terminal to get provisioned");
            }

            tell.provisionProgress("Waiting for terminal to register for call services");
            // The failure text is whatever the subclass reports as the registration error at that
            // moment.
            if (!verifySipRegistration(tell))
                return ProvisionResult.failed(getRegistrationError());
            return ProvisionResult.success();
        } catch (HttpAuthException e) {
            log.info("Authentication required");
            return ProvisionResult.authNeeded();
        }
    }

    /**
     * Polls about once a second until the codec registers or sipRegistrationTimeout has passed;
     * the body always runs at least once and sleeps before checking. With the 120000 ms limit
     * there are at most about 120 rounds, and fewer when requests are slow.
     */
    private boolean verifySipRegistration(Invoker tell) throws HttpAuthException {
        boolean booting = false;
        long end = System.currentTimeMillis() + sipRegistrationTimeout;
        do {
            Run.sleep(VERIFY_STEP_SLEEP);
            if (isRegistered()) {
                log.info("Codec successfully registered!");
                return true;
            }
            // A codec that does not answer is taken as booting.
            boolean down = getXml("/Status/SystemUnit") == null;
            // booting starts false, so the first unreachable poll sends the booting text and the
            // first answer after it switches the text back; this gives one message per change
            // instead of one per poll.
            if (down != booting) {
                booting = down;
                tell.provisionProgress(booting ? "Video terminal is booting, this may take several minutes"
                        : "Waiting for terminal to register for call services");
            }
        } while (System.currentTimeMillis() < end);
        log.error("Timed out while waiting for registration...");
        return false;
    }
}
