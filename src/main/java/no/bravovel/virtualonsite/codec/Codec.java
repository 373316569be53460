/*
 * Contract for a codec driver: provision it, reboot and re-check provisioning, and report its
 * manufacturer and any limitations text.
 */
package no.bravovel.virtualonsite.codec;

import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.provision.ProvisionResult;

public interface Codec {

    public ProvisionResult provision(Invoker tell, ProvisionData provData, boolean disconnectCalls,
            boolean bypassLimitations);
    
    public ProvisionResult rebootAndCheckProvisioning(Invoker tell, ProvisionData provData);
    
    public String getManufacturer();
        
    public String getLimitations();
}
