/*
 * Carries the outcome of a provisioning attempt as one Result value plus optional text. The
 * constructors are private, so callers pick the outcome through the static factory methods.
 */
package no.bravovel.virtualonsite.provision;

public class ProvisionResult {

	private final Result result;
	/**
	 * Set only by failed, which stores the failure reason, and by hasLimits, which stores the
	 * limits text; it is null for every other outcome.
	 */
	private String reason;

	public static enum Result {
		Success,
		Failed,
		AuthNeeded,
		HasLimits,
		InCall,
		NoNetwork
	}

	private ProvisionResult(Result result) {
		this(result, null);
	}

	private ProvisionResult(Result result, String reason) {
		this.result = result;
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public static ProvisionResult success() {
		return new ProvisionResult(Result.Success);
	}

	public static ProvisionResult failed(String reason) {
		return new ProvisionResult(Result.Failed, reason);
	}

	public static ProvisionResult authNeeded() {
		return new ProvisionResult(Result.AuthNeeded);
	}

	/**
	 * The limits text is stored as the reason, so getReason returns it for this outcome.
	 */
	public static ProvisionResult hasLimits(String limits) {
		return new ProvisionResult(Result.HasLimits, limits);
	}

	public Result getResult() {
		return result;
	}

	public static ProvisionResult inCall() {
		return new ProvisionResult(Result.InCall);
	}

	public static ProvisionResult noNetwork() {
		return new ProvisionResult(Result.NoNetwork);
	}
}
