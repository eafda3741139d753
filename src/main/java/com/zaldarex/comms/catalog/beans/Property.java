/*
 * A JAXB bean holding one name and value pair; each getter is marshalled as an attribute, and a
 * null value leaves its attribute out.
 */
package com.zaldarex.comms.catalog.beans;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A named value; both are attributes.
 */
@XmlRootElement
public class Property {
	/**
	 * Package-private fields that JAXB does not bind; it goes through the getters and setters.
	 */
	String name;
	String value;

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Property [name=" + name + ", value=" + value + "]";
	}
}
