/*
 * JAXB-bound configuration bean. It holds a switch id, a behaviour and a transport type as XML
 * attributes of the root element, plus a list of Property child elements, through plain getters
 * and setters with no checking.
 */
package com.zaldarex.comms.catalog.beans;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class PassThroughConfig {
	String switchId;
	String behaviour;
	String transportType;
	List<Property> properties;
	
	@XmlAttribute
	public String getSwitchId() {
		return switchId;
	}
	
	public void setSwitchId(String switchId) {
		this.switchId = switchId;
	}
	
	@XmlAttribute
	public String getBehaviour() {
		return behaviour;
	}
	
	public void setBehaviour(String behaviour) {
		this.behaviour = behaviour;
	}
	
	@XmlAttribute
	public String getTransportType() {
		return transportType;
	}
	
	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}
	
	/**
	 * Returns the stored list itself, so a caller that changes it changes the bean; returns null
	 * when the list was never set.
	 */
	@XmlElement
	public List<Property> getProperties() {
		return properties;
	}
	
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
	
	@Override
	public String toString() {
		return "PassThroughConfig [switchId=" + switchId + ", behaviour=" + behaviour
		        + ", transportType=" + transportType + ", properties=" + properties + "]";
	}
}
