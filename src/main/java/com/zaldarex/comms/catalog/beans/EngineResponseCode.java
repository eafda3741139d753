package com.zaldarex.comms.catalog.beans;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Constant names are the XML values, so renaming one changes the serialized output.
 */
@XmlEnum
public enum EngineResponseCode {
	/**
	 * Task completed successfully
	 */
	OK,
	/**
	 * Unable to launch run engine
	 */
	LAUCNH_ERROR,
	/**
	 * Execution error
	 */
	ERROR
}
