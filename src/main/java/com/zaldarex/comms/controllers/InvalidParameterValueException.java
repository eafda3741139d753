package com.zaldarex.comms.controllers;

/**
 * A parameter that a command line needs is missing or wrong.
 */
public class InvalidParameterValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidParameterValueException(String message) {
		super(message);
	}
}
