/*
 * Callback contract through which scanning and provisioning code reports progress, discovered
 * codecs, failures and log text to the user interface, mostly keyed by host address. Two
 * provisionedCodec overloads report a status with or without a reason.
 */
package no.bravovel.virtualonsite.js;

public interface Invoker {

	public abstract void provisionedCodec(String status, String ip,
			String reason);

	public abstract void provisionProgress(String message);

	public abstract void updateScanPst(int pst);

	public abstract void foundCodecAt(String hostAddress, String name,
			String swVersion, String manufacturer);

	public abstract void finishedScan();

	public abstract void appletReady();

	public abstract void provisionedCodec(String status, String ip);

	public abstract void message(String msg);

	public abstract void error(String msg);

	public abstract void authFailed(String errorCode, String hostAddress);

	public abstract void hasLimits(String limits, String hostAddress);

	public abstract void inCall(String hostAddress);

	public abstract void provisionCodecInfo(String ip, String manufacturer, String swVersion);

	public abstract void noNetwork(String hostAddress);

}
