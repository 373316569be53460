/*
 * Polling helper: until calls a check and sleeps between attempts until the check passes, the
 * deadline passes or the thread is interrupted.
 */
package no.bravovel.virtualonsite.codec;

import no.bravovel.virtualonsite.http.HttpAuthException;

public final class Run {
	
	private Run() {}
	
	public interface Check {
		public boolean check() throws HttpAuthException;
	}

	/**
	 * Checks before sleeping, so at least one check runs even with timeout 0; an interrupt returns
	 * false.
	 */
	public static boolean until(Check check, int sleepStep, int timeout) throws HttpAuthException {
		final long end = System.currentTimeMillis()+timeout;

		do {
			if (check.check()) {
				return true;
			}
			if (!sleep(sleepStep)) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		
		return false;
	}
	
    public static boolean sleep(int time) {
    	try {
    		Thread.sleep(time);
    		return true;
    	} catch(InterruptedException e) {
    		return false;
    	}
    }
	
}
