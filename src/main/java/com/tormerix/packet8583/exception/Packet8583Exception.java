/*
 * A checked Exception carrying just a message string, with no cause.
 */
package com.tormerix.packet8583.exception;

public class Packet8583Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public Packet8583Exception(String message) {
		super(message);
	}
}
