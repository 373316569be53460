/*
 * Checked exception signalling that a device rejected a request's credentials.
 */
package no.bravovel.virtualonsite.http;

public class HttpAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	public HttpAuthException() {
		super();
	}
}
