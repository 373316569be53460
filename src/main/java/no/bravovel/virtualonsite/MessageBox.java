/*
 * Polled queue shared between threads: producers append to a synchronized Vector, and consumers
 * check it every 100 ms until a message or the deadline arrives. waitForMessage takes the oldest
 * message, while waitForMessageOf removes the first PublishMsg of a given type and leaves the
 * others queued.
 */
package no.bravovel.virtualonsite;

import java.util.Vector;

import no.bravovel.virtualonsite.msgs.PublishMsg;

public class MessageBox<T> {
	private Vector<T> mailbox = new Vector<T>();
	
	public void deliverMsg(T msg){
		mailbox.add(msg);
	}
	
	public void emptyMsgBox(){
		mailbox.removeAllElements();
	}
	
	/**
	 * Returns null when nothing arrives within maxWait; interrupts do not end the wait early.
	 */
	public T waitForMessage(int maxWait) {
		long waitUntil = System.currentTimeMillis() + maxWait;
		while(System.currentTimeMillis() < waitUntil && mailbox.isEmpty()) {
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		if(mailbox.isEmpty()) return null;
		return mailbox.remove(0);
	}
	
	/**
	 * i is kept between polls, so each pass only inspects entries added since the last one;
	 * returns null on timeout.
	 */
	public T waitForMessageOf(int maxWait, PublishMsg.type type) {
		long waitUntil = System.currentTimeMillis() + maxWait;
		boolean found = false;
		int i = 0;
		do {
			while(mailbox.size() > i){
				if(mailbox.elementAt(i) instanceof PublishMsg){
					PublishMsg elem = (PublishMsg)mailbox.elementAt(i);
					if(elem.getTypeOfMsg() == type){
						found = true;
						break;
					}
				} 						
				i++;	

			}			
			if(!found){
				try { Thread.sleep(100); } catch (InterruptedException e) { }
			}			
		} while(!found && System.currentTimeMillis() < waitUntil);
		
		if(found)
			return mailbox.remove(i);
		return null;
		
		
	}
	
	public boolean hasMoreMessages() {
		return !mailbox.isEmpty();
	}
}
