/*
 * Runs provisioning, the in-call retry, reboot and the missing-network case on Cisco codecs, each
 * at its own loopback address. Each test waits up to 120 s for the first outcome call of its job.
 * The OUTCOME pattern does not match provisionProgress calls, so each await returns only the job's
 * final result.
 */
package no.bravovel.virtualonsite.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import no.bravovel.virtualonsite.CodecScanner;
import no.bravovel.virtualonsite.RecordingPage;

import org.junit.Test;

import stubs.CodecStandIn;

/** The Cisco TC/TE jobs, through the scanner, on the codec stand-in. */
public class CiscoTCTETest {

	@Test
	public void provisions() throws Exception {
		CodecStandIn.start("cisco@127.0.0.20");
		RecordingPage page = new RecordingPage();
		RecordingPage.scanner(page).provisionCodec("127.0.0.20", false, false);
		assertEquals("provisionedCodec[ok, 127.0.0.20]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void inCallUntilHungUp() throws Exception {
		CodecStandIn.start("cisco@127.0.0.21,incall");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		// The first attempt, without hanging up, must stop at inCall; the retry with
		// disconnectCalls true goes on to provision.
		scanner.provisionCodec("127.0.0.21", false, false);
		assertEquals("inCall[127.0.0.21]", page.await(RecordingPage.OUTCOME, 120));
		scanner.provisionCodec("127.0.0.21", true, false);
		assertEquals("provisionedCodec[ok, 127.0.0.21]", page.await(RecordingPage.OUTCOME, 120));
	}

	@Test
	public void rebootsAndChecks() throws Exception {
		CodecStandIn.start("cisco@127.0.0.22");
		RecordingPage page = new RecordingPage();
		RecordingPage.scanner(page).bootCodec("127.0.0.22");
		assertEquals("provisionedCodec[ok, 127.0.0.22]", page.await(RecordingPage.OUTCOME, 120));
		// The progress text, spelling included, comes from the reboot path in CiscoCodecBase, so
		// changing that message breaks this assertion.
		assertTrue(page.called("provisionProgress[Waiting for teminal to come back up]"));
	}

	@Test
	public void withoutNetwork() throws Exception {
		CodecStandIn.start("cisco@127.0.0.23,nonetwork");
		RecordingPage page = new RecordingPage();
		// noNetwork comes from provision's gateway and DNS check, which runs before any new
		// activation is written.
		RecordingPage.scanner(page).provisionCodec("127.0.0.23", false, false);
		assertEquals("noNetwork[127.0.0.23]", page.await(RecordingPage.OUTCOME, 120));
	}
}
