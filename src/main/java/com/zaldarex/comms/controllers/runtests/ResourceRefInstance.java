package com.zaldarex.comms.controllers.runtests;

/**
 * A resource for RunTests to run, named as RunResource names it.
 */
public class ResourceRefInstance {
	private final String value;

	public ResourceRefInstance(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ResourceRefInstance [value=" + value + "]";
	}
}
