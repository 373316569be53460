package no.bravovel.virtualonsite.msgs;

/**
 * A published message.
 */
public interface PublishMsg {

	public enum type {
		PROBE_MSG,				// Probe state message
		CODEC_MSG				// Codec state message
	}

	/**
	 *
	 * @return		The type of message.
	 */
	type getTypeOfMsg();
}
