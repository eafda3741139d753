/*
 * Defines a JAXB-mapped message that identifies an execution by correlation id and execution id
 * and carries response-time configs and stub properties as repeated child elements. Creator
 * rebuilds an instance from an incoming DOM node, and populateMessage writes an instance under the
 * root element supplied by XMLMessage. Both use a JAXBContext built once in the static block. If
 * that build fails, the stored createException is thrown by each later attempt.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;
import com.zaldarex.comms.catalog.beans.Property;
import com.zaldarex.comms.catalog.beans.ResponseTimeConfig;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class EngineUpdateResource extends XMLMessage implements CorrelatedMessage{
	private static final JAXBContext context;
	private static final MessageProcessingException createException;
	/**
	 * Shared by getType and Creator.getMessageType so both report one name.
	 */
	public static String TYPE = "engineUpdateResource";
	
	public static class Creator implements XMLMessageCreator {
		public EngineUpdateResource createFromNode(Node node) throws MessageProcessingException {
			try {
				// A fresh unmarshaller per call, since only the context is meant to be shared
				// across threads.
				Unmarshaller u = context.createUnmarshaller();
				return (EngineUpdateResource)u.unmarshal(node);
			} catch (JAXBException e) {
				throw new MessageProcessingException(e);
			} catch (NullPointerException e) {
				// If the context is null getting an unmarshaller will throw an NPE
				throw createException;
			}
		}

		public String getMessageType() {
			return TYPE;
		}
	}
	
	static {
		JAXBContext c = null;
		MessageProcessingException e = null;
		try {
			// ResponseTimeConfig and Property are bound too, through the annotated list getters.
			c = JAXBContext.newInstance(EngineUpdateResource.class);
		} catch (JAXBException exception ) {
			e = new MessageProcessingException(exception);
		}
		context = c;
		createException = e;
	}

	private String correlationId;
	private String executionId;
	private List<ResponseTimeConfig> responseTimeConfigs;
	private List<Property> stubProperties;
	
	public EngineUpdateResource() {
		super();
	}

	/**
	 * Leaves both lists null; they are set separately and write no elements while null.
	 */
	public EngineUpdateResource(String correlationId, String executionId) {
		super();
		this.correlationId = correlationId;
		this.executionId = executionId;
	}

	@Override
	@XmlAttribute
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
	
	@XmlAttribute
	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	/**
	 * Each ResponseTimeConfig becomes a responseTimeConfigs child element; the stored list is
	 * returned as is.
	 */
	@XmlElement
	public List<ResponseTimeConfig> getResponseTimeConfigs() {
		return responseTimeConfigs;
	}

	/**
	 * Stores the reference without copying, so the caller and this message share the list.
	 */
	public void setResponseTimeConfigs(List<ResponseTimeConfig> responseTimeConfigs) {
		this.responseTimeConfigs = responseTimeConfigs;
	}

	@XmlElement
	public List<Property> getStubProperties() {
		return stubProperties;
	}

	public void setStubProperties(List<Property> stubProperties) {
		this.stubProperties = stubProperties;
	}

	@Override
	protected void populateMessage(Element rootElement) throws MessageProcessingException {
		try {
			Marshaller marshaller = context.createMarshaller();
			// The engineUpdateResource element is appended as a child of rootElement.
			marshaller.marshal(this, rootElement);
		} catch (JAXBException e) {
			throw new MessageProcessingException(e);
		} catch (NullPointerException e) {
			// If the context is null getting a marshaller will throw an NPE
			throw createException;
		}
	}
	
	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		// Null fields and lists appear as null in the text.
		return "EngineUpdateResource [correlationId=" + correlationId + ", executionId=" + executionId
				+ ", responseTimeConfigs=" + responseTimeConfigs + ", stubProperties=" + stubProperties + "]";
	}
}
