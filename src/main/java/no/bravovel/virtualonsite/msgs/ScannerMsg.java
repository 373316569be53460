package no.bravovel.virtualonsite.msgs;

import java.net.InetAddress;

/**
 * The scanner message structure defining the codec scanning protocol.
 */
public class ScannerMsg {

	/**
	 * top-level commands for the codec scanning protocol.
	 */

	public enum Cmd {
		FIND_LOCAL_IP,              // Request for probing to local IP address
		SCAN_FOR_CODECS,			// Start scan for codecs
		PROVISION_CODEC_INFO,       // Request data for provisioning on codec
		PROVISION_CODEC,            // Request provisioning of the codec
		BOOT_CODEC				    // Start attempts to reboot codec
	}

	public final Cmd type;

	public ScannerMsg(Cmd type) {
		this.type = type;
	}

	public static class ProvisionCodecMsg extends ScannerMsg {

		private InetAddress ip;
		private boolean disconnectCalls;
		private boolean limitsAccepted;

		public ProvisionCodecMsg(InetAddress ip, boolean disconnectCalls, boolean limitsAccepted) {
			super(Cmd.PROVISION_CODEC);
			this.ip = ip;
			this.disconnectCalls = disconnectCalls;
			this.limitsAccepted = limitsAccepted;
		}

		public boolean getDisconnectCalls() {
			return disconnectCalls;
		}

		public InetAddress getIp() {
			return ip;
		}

		public boolean getLimitsAccepted() { return limitsAccepted; }
	}

	public static class CodecIPMsg extends ScannerMsg {

		private InetAddress ip;

		public CodecIPMsg(Cmd type, InetAddress ip) {
			super(type);
			this.ip = ip;
		}

		public InetAddress getIp() {
			return ip;
		}
	}

	/**
	 * The message structure for ScannerMsg.Cmd.FIND_LOCAL_IP
	 *
	 */
	public static ScannerMsg findLocalIp() {
		return new ScannerMsg(Cmd.FIND_LOCAL_IP);
	}

	/**
	 * The message structure for ScannerMsg.Cmd.SCAN_FOR_CODECS
	 *
	 * @return	A one way message
	 */
	public static ScannerMsg scanForCodecs() {

		return new ScannerMsg(Cmd.SCAN_FOR_CODECS);
	}

	/**
	 * The message structure for ScannerMsg.Cmd.PROVISION_CODEC_INFO
	 *
	 */
	public static ScannerMsg getProvisionCodecInfo(InetAddress ip) {
		return new CodecIPMsg(Cmd.PROVISION_CODEC_INFO, ip);
	}

	/**
	 * The message structure for ScannerMsg.Cmd.PROVISION_CODEC
	 *
	 * @return	A one way message
	 */
	public static ProvisionCodecMsg provisionCodec(InetAddress ip, boolean disconnectCalls, boolean limitsAccepted) {
		return new ProvisionCodecMsg(ip, disconnectCalls, limitsAccepted);
	}

	/**
	 * The message structure for ScannerMsg.Cmd.BOOT_CODEC
	 *
	 * @return	A one way message
	 */
	public static CodecIPMsg bootCodec(InetAddress ip) {
		return new CodecIPMsg(Cmd.BOOT_CODEC, ip);
	}

}
