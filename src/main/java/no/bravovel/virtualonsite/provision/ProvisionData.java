/*
 * Holds the three provisioning strings for a codec, all fixed at construction. It also derives a
 * SIP user from the provisioning user.
 */
package no.bravovel.virtualonsite.provision;

/**
 * The provisioning data needed to setup a codec.
 */
public class ProvisionData {

	private final String subscriptionUUID;
	private final String provisioningHost;
	private final String provisionUser;

	public ProvisionData(String subscriptionUUID, String provisioningHost, String provisionUser) {
		this.subscriptionUUID = subscriptionUUID;
		this.provisioningHost = provisioningHost;
		this.provisionUser = provisionUser;
	}

	public String getSubscriptionUUID() {
		return subscriptionUUID;
	}

	public String getProvisioningHost() {
		return provisioningHost;
	}

	public String getProvisioningUser() {
		return provisionUser;
	}

	/**
	 * Returns the text before the first '@' in the provisioning user, so "user@host" gives "user".
	 * Returns null when the provisioning user is null or has no '@'.
	 */
	public String getSipUser() {
		if(provisionUser != null) {
			int i = provisionUser.indexOf('@');
			if (i != -1) return provisionUser.substring(0, i);
		}

		return null;
	}
}
