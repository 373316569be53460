/*
 * Checks the rules that the jobs depend on, apart from any codec job. These are the SNMP system
 * hint, XML path reading and building, MessageBox filtering by message type, the SIP user taken
 * from ProvisionData, the PolycomHDX limitation text by software version, the SIP password lookup
 * through ProvisioningHost, and the SHA-1 hex format.
 */
package no.bravovel.virtualonsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;

import no.bravovel.virtualonsite.codec.PolycomHDX;
import no.bravovel.virtualonsite.codec.SystemInformation;
import no.bravovel.virtualonsite.digest.DigestUtils;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.msgs.CodecMsg;
import no.bravovel.virtualonsite.msgs.PublishMsg;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.snmp.SNMPResponse;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;

import org.junit.Test;

import stubs.CodecStandIn;
import stubs.ProvisioningHost;

/** The rules that the jobs rest on and that need no codec. */
public class RulesTest {

	/** The scanner's SNMP GetRequest of sysObjectID.0. */
	private static final byte[] SNMP_REQUEST = new BigInteger(
			"302902010104067075626c6963a01c020425e6adb8020100020100300e300c06082b060102010102000500", 16)
			.toByteArray();

	/**
	 * Builds the reply that CodecStandIn gives to the fixed request for the given sysObjectID, and
	 * parses it back through SNMPResponse.
	 */
	private static SystemInformation hint(String sysObjectID) throws Exception {
		byte[] reply = CodecStandIn.snmpReply(SNMP_REQUEST, CodecStandIn.oid(sysObjectID));
		return new SNMPResponse(reply, reply.length).getSystemHint();
	}

	@Test
	public void snmpHintNamesPolycomFamilies() throws Exception {
		// The test expects a Polycom manufacturer for both of the first two OIDs, a model only for
		// the shorter one, and no manufacturer for the last one.
		assertEquals("Polycom", hint("1.3.6.1.4.1.2684.1.1").manufacturer);
		assertNull(hint("1.3.6.1.4.1.2684.1.1").model);
		assertEquals("Polycom", hint("1.3.6.1.4.1.2684").manufacturer);
		assertEquals("RealPresence Group", hint("1.3.6.1.4.1.2684").model);
		assertNull(hint("1.3.6.1.4.1.9.1.1").manufacturer);
	}

	@Test
	public void xmlPaths() throws Exception {
		// A default namespace on the root still lets unprefixed paths match, and both a missing
		// element and a null document give null.
		Document ns = new Builder().build(new StringReader(
				"<Status xmlns=\"urn:codec\"><SIP><Proxy item=\"1\">Active</Proxy></SIP></Status>"));
		assertEquals("Active", XmlUtils.getValue(ns, "/Status/SIP/Proxy"));
		assertEquals("1", XmlUtils.getAttributeValue(ns, "//Status/SIP/Proxy", "item"));
		assertNull(XmlUtils.getValue(ns, "/Status/Call"));
		assertNull(XmlUtils.getValue(null, "/Status"));

		// Profile@1 in an addValue path becomes a Profile element with item="1". The third call
		// adds Proxy inside the existing first profile rather than making a new one, as the
		// expected XML shows.
		Element config = new Element("Configuration");
		XmlUtils.addValue(config, "/SIP/Profile@1/URI", "a@b");
		XmlUtils.addValue(config, "/SIP/Profile@2/URI", "c@d");
		XmlUtils.addValue(config, "/SIP/Profile@1/Proxy", "p");
		assertEquals("<Configuration><SIP><Profile item=\"1\"><URI>a@b</URI><Proxy>p</Proxy></Profile>"
				+ "<Profile item=\"2\"><URI>c@d</URI></Profile></SIP></Configuration>", config.toXML());
		// Reads the built tree back through an XPath predicate on the item attribute.
		assertEquals("c@d", XmlUtils.getValue(new Document(config), "/Configuration/SIP/Profile[@item='2']/URI"));
	}

	@Test
	public void waitForMessageOfSkipsOtherTypes() {
		MessageBox<PublishMsg> box = new MessageBox<PublishMsg>();
		PublishMsg state = new PublishMsg() {
			public type getTypeOfMsg() {
				return type.PROBE_MSG;
			}
		};
		CodecMsg codec = new CodecMsg();
		box.deliverMsg(state);
		box.deliverMsg(codec);
		// waitForMessageOf returns the first message of the asked type and leaves the others in
		// the box. Once the CODEC_MSG has been taken, a 200 ms wait finds none and gives null,
		// while waitForMessage still returns the PROBE_MSG delivered before it.
		assertSame(codec, box.waitForMessageOf(0, PublishMsg.type.CODEC_MSG));
		assertNull(box.waitForMessageOf(200, PublishMsg.type.CODEC_MSG));
		assertSame(state, box.waitForMessage(0));
	}

	@Test
	public void sipUserIsTheProvisioningUserBeforeAt() {
		// The SIP user is the part of the third argument before @; it is null when there is no @
		// or when the argument is null.
		assertEquals("room", new ProvisionData("u", "h", "room@provisioning.example").getSipUser());
		assertNull(new ProvisionData("u", "h", "room").getSipUser());
		assertNull(new ProvisionData("u", "h", null).getSipUser());
	}

	@Test
	public void polycomHDXLimitsBySoftwareVersion() {
		HttpClient http = new HttpClient(InetAddress.getLoopbackAddress(), "admin", "TANDBERG");
		// Limitation texts begin with a space: 2.6.1-3 and an unparsable version count as too old,
		// 3.0.4-12 gets a warning, and 3.0.5-12 and 3.1.0-1 get none.
		assertEquals(" ERR_POLYCOM_SW_TOO_OLD", new PolycomHDX(http, "2.6.1-3").getLimitations());
		assertEquals(" ERR_POLYCOM_SW_TOO_OLD", new PolycomHDX(http, "unknown").getLimitations());
		assertEquals(" WARN_POLYCOM_OLD_SOFTWARE", new PolycomHDX(http, "3.0.4-12").getLimitations());
		assertEquals("", new PolycomHDX(http, "3.0.5-12").getLimitations());
		assertEquals("", new PolycomHDX(http, "3.1.0-1").getLimitations());
	}

	@Test
	public void unknownSubscriptionHasNoSipPasswordAndKeepsTheConnectionFree() throws Exception {
		ProvisioningHost.passwords.put(RecordingPage.UUID, "sip-secret");
		ProvisioningHost.start();
		HttpClient http = new HttpClient(InetAddress.getLoopbackAddress(), "admin", "TANDBERG");
		// An unknown subscription gives null, and the registered one gives the password put into
		// ProvisioningHost.passwords above.
		assertNull(http.getSipPassword("provisioning.example", "no-such-subscription"));
		assertEquals("sip-secret", http.getSipPassword("provisioning.example", RecordingPage.UUID));
	}

	@Test
	public void sha1IsLowerCaseHex() {
		// The digest of "abc" comes as 40 lower-case hex digits, two per byte from the %02x
		// format.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.SHA1sum("abc", "invalid"));
	}
}
