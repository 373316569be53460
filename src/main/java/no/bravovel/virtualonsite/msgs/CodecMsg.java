package no.bravovel.virtualonsite.msgs;

import no.bravovel.virtualonsite.Probe;
import no.bravovel.virtualonsite.codec.SystemInformation;

/**
 * Message with codec information, such as the system information and the probe.
 */
public class CodecMsg implements PublishMsg {
	public SystemInformation systeminfo;
	public Probe probe;

	@Override
	public type getTypeOfMsg() {
		return type.CODEC_MSG;
	}
}
