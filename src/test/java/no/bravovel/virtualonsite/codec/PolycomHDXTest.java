package no.bravovel.virtualonsite.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import no.bravovel.virtualonsite.CodecScanner;
import no.bravovel.virtualonsite.RecordingPage;
import no.bravovel.virtualonsite.telnet.PolycomTelnetClient;

import org.junit.Test;

import stubs.CodecStandIn;

/** The Polycom HDX jobs, through the scanner, on the codec stand-in. */
public class PolycomHDXTest {

	@Test
	public void provisionsAfterHangingUp() throws Exception {
		// The incall option makes the codec report a call, so the first provisioning run stops
		// with inCall.
		CodecStandIn.start("hdx@127.0.0.30,incall");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.provisionCodec("127.0.0.30", false, false);
		assertEquals("inCall[127.0.0.30]", page.await(RecordingPage.OUTCOME, 120));
		// The same job with the second flag set goes on past the call and provisions.
		scanner.provisionCodec("127.0.0.30", true, false);
		assertEquals("provisionedCodec[ok, 127.0.0.30]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void rebootsAndChecks() throws Exception {
		CodecStandIn.start("hdx@127.0.0.31");
		RecordingPage page = new RecordingPage();
		RecordingPage.scanner(page).bootCodec("127.0.0.31");
		assertEquals("provisionedCodec[ok, 127.0.0.31]", page.await(RecordingPage.OUTCOME, 120));
		assertTrue(page.called("provisionProgress[Waiting for teminal to come back up]"));
	}

	@Test
	public void oldSoftwareHasLimitsUntilAccepted() throws Exception {
		CodecStandIn.start("hdx@127.0.0.32,sw=2.6.1-3");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.provisionCodec("127.0.0.32", false, false);
		assertEquals("hasLimits[ ERR_POLYCOM_SW_TOO_OLD, 127.0.0.32]", page.await(RecordingPage.OUTCOME, 120));
		scanner.provisionCodec("127.0.0.32", false, true);
		assertEquals("provisionedCodec[ok, 127.0.0.32]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void telnetRefusesItsPasswordOrNetworkMissing() throws Exception {
		// Telnet's password differs from the admin password, so HTTP logs in but telnet is
		// refused.
		CodecStandIn.start("hdx@127.0.0.33,telnet=other");
		CodecStandIn.start("hdx@127.0.0.34,nonetwork");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.provisionCodec("127.0.0.33", false, false);
		assertEquals("authFailed[prov, 127.0.0.33]", page.await(RecordingPage.OUTCOME, 120));
		scanner.provisionCodec("127.0.0.34", false, false);
		assertEquals("noNetwork[127.0.0.34]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void telnetClientLogsInWithEmptyPasswordFirst() throws Exception {
		CodecStandIn.start("hdx@127.0.0.35,telnet=");
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what the client prints on standard error; the finally block restores it so
		// later tests print as before.
		System.setErr(new PrintStream(printed, true));
		try {
			PolycomTelnetClient.main(new String[] { "127.0.0.35" });
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("Here is what I know"));
		assertTrue(printed.toString().contains("-> "));
	}

	@Test
	public void telnetClientEndsQuietlyWhereNoCodecAnswers() {
		// No codec listens at this address; the test passes as long as main throws nothing.
		PolycomTelnetClient.main(new String[] { "127.0.0.36" });
	}
}
