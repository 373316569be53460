/*
 * Plain holder for a codec's name, software version, manufacturer, model and serial number.
 */
package no.bravovel.virtualonsite.codec;

public class SystemInformation {
	public String name;
	public String swVersion;
	public String manufacturer;
	public String model;
	public String serialNo;
}
