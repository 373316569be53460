/*
 * Finds out which codec answers at one address and reports it. checkForCodec starts a daemon
 * thread whose run method reads the system unit over HTTP. That read tries the Polycom request
 * first when the SNMP hint names Polycom, and the Cisco request first otherwise. It then delivers
 * one CodecMsg carrying the result and this probe to every subscriber. The fields systeminfo and
 * authRequired are written by that thread and read later by detectCodec and by subscribers, so
 * they mean something only once the message has arrived. detectCodec turns the manufacturer and
 * software version into a Codec that shares this probe's HttpClient.
 */
package no.bravovel.virtualonsite;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.bravovel.virtualonsite.codec.CiscoTCTE;
import no.bravovel.virtualonsite.codec.Codec;
import no.bravovel.virtualonsite.codec.PolycomGroup;
import no.bravovel.virtualonsite.codec.PolycomHDX;
import no.bravovel.virtualonsite.codec.SystemInformation;
import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.msgs.CodecMsg;
import no.bravovel.virtualonsite.msgs.PublishMsg;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Document;

import org.apache.log4j.Logger;

/**
 * Checks one address for a codec over HTTP and tells its subscribers what it found.
 */
public class Probe implements Runnable {
	private static Logger log = Logger.getLogger("Probe");

	public final InetAddress address;
	/** Null until a check has read it. */
	public SystemInformation systeminfo;
	/** True when the last check was refused for its credentials. */
	public boolean authRequired;

	/**
	 * Shared with every Codec that detectCodec creates, so credentials changed through
	 * setCredentials reach those codecs too.
	 */
	private final HttpClient http;
	/**
	 * Copy-on-write, so addSubscriber may run while run delivers on the checker thread; delivery
	 * iterates a snapshot, and a subscriber added after delivery begins misses that message.
	 */
	private final List<MessageBox<PublishMsg>> subscribers = new CopyOnWriteArrayList<MessageBox<PublishMsg>>();
	private SystemInformation hint;
	/**
	 * Holds the thread started last; stop interrupts only this one.
	 */
	private Thread checker;

	public Probe(InetAddress address, String username, String password) {
		this.address = address;
		this.http = new HttpClient(address, username, password);
	}

	public void setCredentials(String username, String password) {
		http.setCredentials(username, password);
	}

	public void addSubscriber(MessageBox<PublishMsg> subscriber) {
		subscribers.add(subscriber);
	}

	/**
	 * The SNMP hint: where it names a manufacturer, that one is asked first.
	 */
	public void setSystemInfoHint(SystemInformation hint) {
		this.hint = hint;
	}

	/**
	 * Returns at once; the check runs on its own thread and ends in one CodecMsg to each
	 * subscriber.
	 */
	public void checkForCodec() {
		// Every call starts a fresh thread and replaces the reference held in checker.
		checker = new Thread(this);
		checker.setDaemon(true);
		checker.setName("Probe " + address.getHostAddress());
		checker.start();
	}

	public void run() {
		try {
			// Example: a hint whose manufacturer is "Polycom" reads /a_system.xml first, while a
			// null hint or any other manufacturer tries the Cisco request first. The other family
			// is tried only when the first one returns null.
			boolean polycomFirst = hint != null && "Polycom".equals(hint.manufacturer);
			SystemInformation info = polycomFirst ? readPolycom() : readCisco();
			if (info == null) {
				info = polycomFirst ? readCisco() : readPolycom();
			}
			// Both fields change only after reads that were not refused; on a refusal systeminfo
			// keeps what the last check set, which is null on the first check.
			systeminfo = info;
			authRequired = false;
		} catch (HttpAuthException e) {
			log.info("Authentication required by " + address.getHostAddress());
			authRequired = true;
		}
		// The interrupt flag set by stop is looked at only here, once the reads are over; when it
		// is set, no subscriber gets a message.
		if (Thread.currentThread().isInterrupted()) return;
		CodecMsg msg = new CodecMsg();
		// systeminfo is null when neither family gave a software version; the probe itself is
		// attached so subscribers can read authRequired and call detectCodec.
		msg.systeminfo = systeminfo;
		msg.probe = this;
		for (MessageBox<PublishMsg> subscriber : subscribers) {
			subscriber.deliverMsg(msg);
		}
	}

	private SystemInformation readCisco() throws HttpAuthException {
		Document doc = http.probeGetXml("/getxml?location=/Status/SystemUnit");
		String swVersion = XmlUtils.getValue(doc, "/Status/SystemUnit/Software/Version");
		// No software version means no Cisco codec at this address, and run then tries Polycom or
		// gives up.
		if (swVersion == null) return null;
		SystemInformation info = new SystemInformation();
		info.manufacturer = "Cisco";
		info.swVersion = swVersion;
		info.model = XmlUtils.getValue(doc, "/Status/SystemUnit/ProductId");
		info.serialNo = XmlUtils.getValue(doc, "/Status/SystemUnit/Hardware/Module/SerialNumber");
		// The system name comes from a second request, on the configuration tree rather than the
		// status tree.
		info.name = XmlUtils.getValue(http.getXml("/getxml?location=/Configuration/SystemUnit/Name"),
				"/Configuration/SystemUnit/Name");
		return info;
	}

	private SystemInformation readPolycom() throws HttpAuthException {
		Document doc = http.probeGetXml("/a_system.xml");
		String swVersion = XmlUtils.getValue(doc, "/SYSTEM/SOFTWAREVERSION");
		if (swVersion == null) return null;
		SystemInformation info = new SystemInformation();
		info.manufacturer = "Polycom";
		info.swVersion = swVersion;
		info.name = XmlUtils.getValue(doc, "/SYSTEM/SYSTEMNAME");
		info.model = XmlUtils.getValue(doc, "/SYSTEM/MODEL");
		info.serialNo = XmlUtils.getValue(doc, "/SYSTEM/SERIALNUMBER");
		return info;
	}

	/**
	 * @return The codec that provisions this family, or null for an unsupported one.
	 */
	public Codec detectCodec() {
		// Null before any successful check, or when the codec gave no version.
		if (systeminfo == null || systeminfo.swVersion == null) return null;
		if ("Cisco".equals(systeminfo.manufacturer)) {
			if (systeminfo.swVersion.startsWith("TC") || systeminfo.swVersion.startsWith("TE"))
				return new CiscoTCTE(http, systeminfo.swVersion);
		} else if ("Polycom".equals(systeminfo.manufacturer)) {
			// A model containing "Group" selects PolycomGroup; any other Polycom, including one
			// with a null model, gets PolycomHDX.
			if (systeminfo.model != null && systeminfo.model.contains("Group"))
				return new PolycomGroup(http, systeminfo.swVersion);
			return new PolycomHDX(http, systeminfo.swVersion);
		}
		return null;
	}

	/**
	 * Ends a check that still runs; it then tells no subscriber.
	 */
	public void stop() {
		// Null until checkForCodec has run.
		if (checker != null) {
			checker.interrupt();
		}
	}
}
