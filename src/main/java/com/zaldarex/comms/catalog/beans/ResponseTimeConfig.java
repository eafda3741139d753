/*
 * A JAXB bean carrying one response time, marshalled as the responseTime attribute; as a primitive
 * long it is always written, as 0 when never set.
 */
package com.zaldarex.comms.catalog.beans;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A response time in milliseconds, written as an attribute.
 */
@XmlRootElement
public class ResponseTimeConfig {
	long responseTime;

	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	@Override
	public String toString() {
		return "ResponseTimeConfig [responseTime=" + responseTime + "]";
	}
}
