/*
 * Defines a JAXB-mapped message made of four attributes on one root element: correlation id,
 * execution id, response code and error text. Creator unmarshals incoming DOM nodes into
 * instances, and populateMessage marshals an instance under a root element supplied by XMLMessage.
 * Both go through a context built once in the static block. A failure there is stored in
 * createException and rethrown on each later attempt.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class EngineRunResourceResponse extends XMLMessage implements CorrelatedMessage{
	private static final JAXBContext context;
	private static final MessageProcessingException createException;
	/**
	 * The same string is reported by getType for outgoing messages and by Creator.getMessageType.
	 */
	public static String TYPE = "engineRunResourceResponse";
	
	public static class Creator implements XMLMessageCreator {
		public EngineRunResourceResponse createFromNode(Node node) throws MessageProcessingException {
			try {
				// Only the context is shared; each call gets its own unmarshaller.
				Unmarshaller u = context.createUnmarshaller();
				return (EngineRunResourceResponse)u.unmarshal(node);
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
			// If this throws, context stays null and createException records the cause.
			c = JAXBContext.newInstance(EngineRunResourceResponse.class);
		} catch (JAXBException exception ) {
			e = new MessageProcessingException(exception);
		}
		context = c;
		createException = e;
	}
	
	private String correlationId;
	private String executionId;
	private EngineResponseCode responseCode;
	private String error;

	/**
	 * JAXB calls this no-arg constructor while unmarshalling.
	 */
	public EngineRunResourceResponse() {
		super();
	}

	/**
	 * Any argument may be null; null attributes are simply left out when marshalled.
	 */
	public EngineRunResourceResponse(String correlationId, String executionId, EngineResponseCode responseCode, String error) {
		super();
		this.correlationId = correlationId;
		this.executionId = executionId;
		this.responseCode = responseCode;
		this.error = error;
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
	 * The response code is written as an attribute, so JAXB must be able to render
	 * EngineResponseCode as text.
	 */
	@XmlAttribute
	public EngineResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(EngineResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * A successful response can leave error null, and the attribute is then omitted.
	 */
	@XmlAttribute
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	protected void populateMessage(Element rootElement) throws MessageProcessingException {
		try {
			Marshaller marshaller = context.createMarshaller();
			// The generated engineRunResourceResponse element is appended as a child of
			// rootElement.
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
}
