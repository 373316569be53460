/*
 * Drives a Cisco codec through the XML configuration interface inherited from CiscoCodecBase.
 * Changes are built as one Configuration (or Command) element tree with XmlUtils and sent in a
 * single putXml call. Checks read single values with getXmlValue, or fetch a whole status subtree
 * with getXml so that related fields come from the same response. Provisioning points the codec's
 * external manager at an HTTPS path built from the subscription UUID, and reset blanks the SIP
 * settings and turns provisioning off. Every codec state is decided by comparing returned text
 * against fixed status words.
 */
package no.bravovel.virtualonsite.codec;

import no.bravovel.virtualonsite.http.HttpAuthException;
import no.bravovel.virtualonsite.http.HttpClient;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.xml.XmlUtils;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.log4j.Logger;

public class CiscoTCTE extends CiscoCodecBase {

    private static Logger log = Logger.getLogger("CiscoTCTE");

    public CiscoTCTE(HttpClient http, String swVersion) {
        super(http, swVersion);
    }
    
    @Override
    public boolean doResetProvisioning() throws HttpAuthException {
        // Every addValue call below hangs its path under this one root, so the whole reset goes to
        // the codec in a single putXml request whose result is returned.
        Element config = new Element("Configuration");
        
        // Configure SIP proxy to the empty string
        XmlUtils.addValue(config, "/SIP/Profile/Proxy/Address", "");
        
        // Unset SIP URI
        XmlUtils.addValue(config, "/SIP/Profile/URI", "");
        
        // Disable provisioning
        XmlUtils.addValue(config, "/Provisioning/Mode", "Off");
        // The external manager address and path are blanked as well, so nothing from the earlier
        // provisioning target is left configured.
        XmlUtils.addValue(config, "/Provisioning/ExternalManager/Address", "");
        XmlUtils.addValue(config, "/Provisioning/ExternalManager/Path", "");

        return putXml(config);
    }

    @Override
    public boolean doProvisioning(ProvisionData provData) throws HttpAuthException {
        // Relative path the codec is sent to on the provisioning host, e.g. subscription UUID
        // "abc" gives "prov/cisco/tcte/abc/soap".
        String provPath = "prov/cisco/tcte/" + provData.getSubscriptionUUID() + "/soap";
        Element config = new Element("Configuration");
        
        // Enable provisioning
        XmlUtils.addValue(config, "/Provisioning/Mode", "TMS");
        // Login name and password are written as empty strings.
        XmlUtils.addValue(config, "/Provisioning/LoginName", "");
        XmlUtils.addValue(config, "/Provisioning/Password", "");
        XmlUtils.addValue(config, "/Provisioning/HTTPMethod", "POST");
        
        // External/TMS provisioning
        XmlUtils.addValue(config, "/Provisioning/ExternalManager/Address", provData.getProvisioningHost());
        // Paired with the provisioning host as address and provPath as path, this gives the codec
        // an HTTPS endpoint unique to the subscription.
        XmlUtils.addValue(config, "/Provisioning/ExternalManager/Protocol", "HTTPS");
        XmlUtils.addValue(config, "/Provisioning/ExternalManager/Path", provPath);

        return putXml(config);
    }

    @Override
    public boolean isProvisioned() throws HttpAuthException {
        // The reset writes an empty URI, so a non-empty URI here means something has set the URI
        // again after the reset.
        String address = getXmlValue("/Configuration/SIP/Profile/URI");
        
        log.info("Codec returned /Configuration/SIP/Profile/URI: " + address);
        // Both null and the empty string count as not provisioned.
        return address != null && address.length() != 0;
    }

    @Override
    public boolean isRegistered() throws HttpAuthException {
        // Fetches the whole SIP profile status once, so both values below come from the same
        // response.
        Document doc = getXml("/Status/SIP/Profile");
        String proxyStatus = XmlUtils.getValue(doc, "/Status/SIP/Profile/Proxy/Status");
        String registrationStatus = XmlUtils.getValue(doc, "/Status/SIP/Profile/Registration/Status");
        
        log.info("Codec returned /Status/SIP/Profile/Registration/Status: " + registrationStatus);
        log.info("Codec returned /Status/SIP/Profile/Proxy/Status: " + proxyStatus);
        // Registered only when both conditions hold; a null value fails its equals check instead
        // of throwing.
        return "Active".equals(proxyStatus) && "Registered".equals(registrationStatus);
    }

    @Override
    public boolean isDeregistered() throws HttpAuthException {
        String proxyStatus = getXmlValue("/Status/SIP/Profile/Proxy/Status");
        
        log.info("Codec returned /Status/SIP/Profile/Proxy/Status: " + proxyStatus);
        // Any of these three proxy states counts as deregistered; null or any other text returns
        // false.
        return "Inactive".equals(proxyStatus) ||
                "Off".equals(proxyStatus) ||
                "Unknown".equals(proxyStatus);
    }

    @Override
    public String getProvisionedSipUri() throws HttpAuthException {
        return getXmlValue("/Configuration/SIP/Profile/URI");
    }

    @Override
    public void setSipUri(String uri) throws HttpAuthException {
        Element config = new Element("Configuration");
        XmlUtils.addValue(config, "/SIP/Profile/URI", uri);
        
        // Unlike the reset and provisioning methods, the putXml result is not passed back to the
        // caller.
        putXml(config);
    }

    @Override
    public String getProvisionedSipAddress() throws HttpAuthException {
        return getXmlValue("/Configuration/SIP/Profile/Proxy/Address");
    }

    @Override
    public void setSipAddress(String address) throws HttpAuthException {
        Element config = new Element("Configuration");
        XmlUtils.addValue(config, "/SIP/Profile/Proxy/Address", address);
        
        putXml(config);
    }

    @Override
    public String getRegistrationError() throws HttpAuthException {
        Document doc = getXml("/Status/SIP/Profile");
        
        // Extract info
        String proxyStatus = XmlUtils.getValue(doc, "/Status/SIP/Profile/Proxy/Status");
        String regStatus = XmlUtils.getValue(doc, "/Status/SIP/Profile/Registration/Status");
        String regReason = XmlUtils.getValue(doc, "/Status/SIP/Profile/Registration/Reason");
        
        // Each missing or empty value is replaced with "Unknown", so the message always has all
        // three lines filled.
        if (regStatus == null || regStatus.length() == 0)
            regStatus = "Unknown";
        if (regReason == null || regReason.length() == 0)
            regReason = "Unknown";
        if (proxyStatus == null || proxyStatus.length() == 0)
            proxyStatus = "Unknown";
        
        // Format the error
        StringBuilder builder = new StringBuilder();
        // Example output: "SIP proxy status: Active", a newline, "Registration status: Failed", a
        // newline, "Registration failure reason: Unknown".
        builder.append("SIP proxy status: " + proxyStatus).append('\n');
        builder.append("Registration status: " + regStatus).append('\n');
        builder.append("Registration failure reason: " + regReason);
        return builder.toString();
    }

    @Override
    public boolean isInCall() throws HttpAuthException {
        String status = getXmlValue("/Status/Call/Status");
        
        log.info("Codec returned /Status/Call/Status: " + status);
        // Any value at this path, even an empty one, counts as being in a call; only a null result
        // means no call.
        return status != null;
    }

    @Override
    public void disconnectCalls() throws HttpAuthException {
        Element cmd = new Element("Command");
        // Builds Command/Call/DisconnectAll under the root and puts the command="True" attribute
        // on the element buildPath returns.
        XmlUtils.buildPath(cmd, "Call", "DisconnectAll")
                .addAttribute(new Attribute("command", "True"));
        
        putXml(cmd);
    }

    @Override
    public boolean isGatewayConfigured() throws HttpAuthException {
    	
		String gw = getXmlValue("/Status/Network/IPv4/Gateway");    	
    	log.info("Result of /Status/Network/IPv4/Gateway: " + gw);
    	
		// Gateway is configured if visible in the status registry
		if (gw != null && !gw.trim().equals(""))
			return true;

        return false;
    }

    @Override
    public boolean isDNSConfigured() throws HttpAuthException {
    	
		// Checks indexes 0, 1 and 2 of the IPv4 DNS server list, and the first non-blank address
		// ends the search.
		for (int i = 0; i < 3; i++) {

			String value = getXmlValue("/Status/Network/IPv4/DNS/Server/Address[" + i + "]");
			System.err.println(value);
			if (value != null && !value.trim().equals("")) {
				return true;
			}

		}
		
		// If the IPv4 path gave nothing, the same three indexes are tried under
		// /Status/Network/DNS, so up to six lookups are made before returning false.
		for (int i = 0; i < 3; i++) {
			
			String value = getXmlValue("/Status/Network/DNS/Server/Address[" + i + "]");
			System.err.println(value);
			if (value != null && !value.trim().equals("")) {
				return true;
			}
			
		}

        return false;
    }

}
