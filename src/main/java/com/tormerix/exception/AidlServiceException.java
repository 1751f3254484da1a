package com.tormerix.exception;

/**
 * Thrown by the ServiceManager getters when a service cannot be handed out.
 */
public class AidlServiceException extends Exception {

	/**
	 * Checked, so every getter that throws it must declare it.
	 */
	public AidlServiceException(String message) {
		super(message);
	}
}
