/*
 * Drives CodecScanner through RecordingPage against CodecStandIn codecs on loopback addresses and
 * checks the page calls that each job produces. The cases are a LAN scan, an info request, refused
 * and then supplied credentials, unsupported software, an unreachable or absent codec, and stop.
 * Each test waits for calls by pattern, so its awaits must follow the order in which the scanner
 * makes those calls.
 */
package no.bravovel.virtualonsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.CodecStandIn;

/** The scanner's own jobs and error paths, on the codec stand-ins. */
public class CodecScannerTest {

	@Test
	public void scanFindsEachFamily() throws Exception {
		CodecStandIn.start("cisco@127.0.0.2");
		CodecStandIn.start("hdx@127.0.0.3");
		CodecStandIn.start("group@127.0.0.4");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.lansize = 8;
		scanner.startScan();
		// Waits up to 60 s for the finish call, which RecordingPage records with no arguments as
		// "finishedScan[]".
		page.await("finishedScan\\[\\]", 60);
		// Each found codec is recorded as address, name, software version and manufacturer, in the
		// order foundCodecAt takes them.
		assertTrue(page.called("foundCodecAt[127.0.0.2, Room 127.0.0.2, TC7.3.6.01b53ba, Cisco]"));
		assertTrue(page.called("foundCodecAt[127.0.0.3, Room 127.0.0.3, 3.1.5-123, Polycom]"));
		assertTrue(page.called("foundCodecAt[127.0.0.4, Room 127.0.0.4, 4.1.3-456, Polycom]"));
		assertTrue(page.called("updateScanPst[56]"));
	}

	@Test
	public void codecInfo() throws Exception {
		CodecStandIn.start("hdx@127.0.0.10");
		RecordingPage page = new RecordingPage();
		RecordingPage.scanner(page).getProvisionCodecInfo("127.0.0.10");
		assertEquals("provisionCodecInfo[127.0.0.10, Polycom, 3.1.5-123]", page.await("provisionCodecInfo.*", 30));
	}

	@Test
	public void credentialsRefusedThenGiven() throws Exception {
		CodecStandIn.start("cisco@127.0.0.11,password=s3cret");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.getProvisionCodecInfo("127.0.0.11");
		// Without credentials the info request ends in authFailed with the "probe" code. After
		// setUsernamePasswd the same request succeeds, and the second await looks only at calls
		// after the first match.
		assertEquals("authFailed[probe, 127.0.0.11]", page.await("(authFailed|provisionCodecInfo).*", 30));
		scanner.setUsernamePasswd("admin", "s3cret");
		scanner.getProvisionCodecInfo("127.0.0.11");
		assertEquals("provisionCodecInfo[127.0.0.11, Cisco, TC7.3.6.01b53ba]", page.await("(authFailed|provisionCodecInfo).*", 30));
	}

	@Test
	public void unsupportedVersion() throws Exception {
		// F9.3.1 has neither the TC nor the TE prefix that Probe.detectCodec requires for a Cisco
		// codec; provisioning, the info request and reboot are each expected to report it as
		// unsupported.
		CodecStandIn.start("cisco@127.0.0.12,sw=F9.3.1");
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		scanner.provisionCodec("127.0.0.12", false, false);
		assertEquals("provisionedCodec[error, 127.0.0.12, Terminal not supported (Software version: F9.3.1)]",
				page.await(RecordingPage.OUTCOME, 30));
		scanner.getProvisionCodecInfo("127.0.0.12");
		assertEquals("provisionedCodec[error, 127.0.0.12, Terminal not supported (Software version: F9.3.1)]",
				page.await("(provisionCodecInfo|ERROR|provisionedCodec).*", 30));
		scanner.bootCodec("127.0.0.12");
		assertEquals("provisionedCodec[error, 127.0.0.12, Terminal not supported (Software version: F9.3.1)]",
				page.await("(ERROR|provisionedCodec).*", 30));
	}

	@Test
	public void badAddressOrNoCodec() throws Exception {
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		// A name in the reserved example domain gives two calls, ERROR and then a provisionedCodec
		// error, each awaited for 5 s.
		scanner.getProvisionCodecInfo("no-codec.example");
		assertEquals("ERROR[Cannot find codec on address: no-codec.example]", page.await("ERROR.*", 5));
		assertEquals("provisionedCodec[error, no-codec.example, Could not connect to host]", page.await(RecordingPage.OUTCOME, 5));
		scanner.provisionCodec("127.0.0.13", false, false);
		assertEquals("provisionedCodec[error, 127.0.0.13, Could not find system information for terminal]",
				page.await(RecordingPage.OUTCOME, 30));
	}

	@Test
	public void stopEndsTheWorker() throws Exception {
		RecordingPage page = new RecordingPage();
		CodecScanner scanner = RecordingPage.scanner(page);
		// Waiting for the local address message means the scanner is running before stop is
		// called. The sleeps give it time to end, and then time in which a running scanner would
		// have answered.
		page.await("message\\[Found local IP address to be: /127.0.0.1\\]", 10);
		scanner.stop();
		Thread.sleep(1500);
		scanner.getProvisionCodecInfo("127.0.0.14");
		Thread.sleep(2000);
		// A stopped scanner must not answer at all, so the test checks that the error call never
		// arrived.
		assertEquals(false, page.called("provisionedCodec[error, 127.0.0.14, Could not find system information for terminal]"));
	}
}
