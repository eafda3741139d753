/*
 * Defines a JAXB-mapped message whose correlation id, execution id, ResponseCode value and error
 * text are all written as attributes of a single root element. The static block builds the
 * JAXBContext once. Creator then uses it to turn a DOM node into an instance, and populateMessage
 * uses it to write an instance under the root element supplied by XMLMessage. If the context could
 * not be built, both paths throw the stored createException instead.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class EngineStopExecutionResponse extends XMLMessage implements CorrelatedMessage{
	private static final JAXBContext context;
	private static final MessageProcessingException createException;
	/**
	 * Returned by both getType and Creator.getMessageType, so the two report the same name.
	 */
	public static String TYPE = "engineStopExecutionResponse";
	
	public static class Creator implements XMLMessageCreator {
		public EngineStopExecutionResponse createFromNode(Node node) throws MessageProcessingException {
			try {
				// Unmarshallers are made per call; the shared context is the only reused JAXB
				// object.
				Unmarshaller u = context.createUnmarshaller();
				return (EngineStopExecutionResponse)u.unmarshal(node);
			} catch (JAXBException e) {
				// Binding failures reach callers only as MessageProcessingException.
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
			// Binding this class also binds the ResponseCode type reached through getResponseCode.
			c = JAXBContext.newInstance(EngineStopExecutionResponse.class);
		} catch (JAXBException exception ) {
			e = new MessageProcessingException(exception);
		}
		context = c;
		createException = e;
	}
	
	private String correlationId;
	private String executionId;
	private ResponseCode responseCode;
	private String error;

	/**
	 * Needed by JAXB to instantiate the class during unmarshalling.
	 */
	public EngineStopExecutionResponse() {
		super();
	}

	public EngineStopExecutionResponse(String correlationId, String executionId, ResponseCode responseCode, String error) {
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
	 * Written as an attribute, so the ResponseCode value must have a text form JAXB can produce.
	 */
	@XmlAttribute
	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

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
			// The marshalled engineStopExecutionResponse element is added as a child of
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
