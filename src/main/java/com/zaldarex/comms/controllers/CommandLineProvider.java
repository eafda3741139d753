package com.zaldarex.comms.controllers;

import java.util.List;
import java.util.Map;

public interface CommandLineProvider {
	/**
	 * The returned list goes straight to ProcessBuilder, so its first entry is the program to run.
	 */
	List<String> getCommandLine() throws InvalidParameterValueException;

	/**
	 * Process's environment variables could be changed
	 * 
	 * @return map or <code>null</code>
	 * @throws InvalidParameterValueException
	 */
	Map<String, String> getProcessEnvironmentOverride() throws InvalidParameterValueException;
}
