package no.bravovel.virtualonsite.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.HashMap;

import no.bravovel.virtualonsite.CodecScanner;
import no.bravovel.virtualonsite.RecordingPage;
import no.bravovel.virtualonsite.http.HttpClient;

import org.junit.Test;

import stubs.CodecStandIn;

/** The Polycom Group jobs, through the scanner, on the codec stand-in. */
public class PolycomGroupTest {

	@Test
	public void provisionsAfterHangingUp() throws Exception {
		CodecStandIn.start("group@127.0.0.40,incall");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		// The first attempt, without hanging up, must end in inCall; the retry with
		// disconnectCalls true must provision.
		scanner.provisionCodec("127.0.0.40", false, false);
		assertEquals("inCall[127.0.0.40]", page.await(RecordingPage.OUTCOME, 120));
		scanner.provisionCodec("127.0.0.40", true, false);
		assertEquals("provisionedCodec[ok, 127.0.0.40]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void rebootsAndChecks() throws Exception {
		CodecStandIn.start("group@127.0.0.41");
		RecordingPage page = new RecordingPage();
		RecordingPage.scanner(page).bootCodec("127.0.0.41");
		assertEquals("provisionedCodec[ok, 127.0.0.41]", page.await(RecordingPage.OUTCOME, 120));
		// Expects the same progress wording as the Cisco reboot test.
		assertTrue(page.called("provisionProgress[Waiting for teminal to come back up]"));
	}

	@Test
	public void restApiReadsAListSettingAndGivesNullWhereNoCodecAnswers() throws Exception {
		CodecStandIn.start("group@127.0.0.44");
		PolycomGroupRestAPI api = new PolycomGroupRestAPI(new HttpClient(InetAddress.getByName("127.0.0.44"), "admin", "TANDBERG"));
		HashMap<String, Object> config = new HashMap<String, Object>();
		// setConfig takes list settings as String arrays, while getConfig hands back the value
		// that the assertion compares with the plain string "sip".
		config.put("comm.callpreference.networkdialing.videodialpreference", new String[] { "sip" });
		api.setConfig(config);
		assertEquals("sip", api.getConfig("comm.callpreference.networkdialing.videodialpreference")
				.get("comm.callpreference.networkdialing.videodialpreference"));
		assertNull(new PolycomGroupRestAPI(new HttpClient(InetAddress.getByName("127.0.0.45"), "admin", "TANDBERG"))
				.getSystemStatus());
	}

	@Test
	public void loginRefusedOrNetworkMissing() throws Exception {
		CodecStandIn.start("group@127.0.0.42,password=other");
		CodecStandIn.start("group@127.0.0.43,nonetwork");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.provisionCodec("127.0.0.42", false, false);
		// A codec with another password fails the provisioning job with the "prov" code, unlike
		// the "probe" code that CodecScannerTest sees when an info request is refused.
		assertEquals("authFailed[prov, 127.0.0.42]", page.await(RecordingPage.OUTCOME, 120));
		scanner.provisionCodec("127.0.0.43", false, false);
		assertEquals("noNetwork[127.0.0.43]", page.await(RecordingPage.OUTCOME, 120));
	}
}
