/*
 * Defines a JAXB-mapped message holding a correlation id attribute and a list of execution ids,
 * each written as a repeated child element. The static block builds one JAXBContext. Creator uses
 * it to turn an incoming DOM node into an instance, and populateMessage uses it to write an
 * instance under the root element supplied by XMLMessage. A context failure is stored and rethrown
 * by both paths.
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
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class EngineStopExecutions extends XMLMessage implements CorrelatedMessage{
	private static final JAXBContext context;
	private static final MessageProcessingException createException;
	/**
	 * Reported by getType and by Creator.getMessageType alike.
	 */
	public static String TYPE = "engineStopExecutions";
	
	public static class Creator implements XMLMessageCreator {
		public EngineStopExecutions createFromNode(Node node) throws MessageProcessingException {
			try {
				Unmarshaller u = context.createUnmarshaller();
				// The node must hold an engineStopExecutions element, the only root type this
				// context binds.
				return (EngineStopExecutions)u.unmarshal(node);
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
			// If this fails, context stays null and every later marshal or unmarshal attempt
			// throws createException.
			c = JAXBContext.newInstance(EngineStopExecutions.class);
		} catch (JAXBException exception ) {
			e = new MessageProcessingException(exception);
		}
		context = c;
		createException = e;
	}

	private String correlationId;
	private List<String> executionIds;
	
	public EngineStopExecutions() {
		super();
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show up when the message is
	 * marshalled.
	 */
	public EngineStopExecutions(String correlationId, List<String> executionIds) {
		super();
		this.correlationId = correlationId;
		this.executionIds = executionIds;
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

	/**
	 * With ids a and b this writes two executionIds elements; a null or empty list writes none.
	 */
	@XmlElement
	public List<String> getExecutionIds() {
		return executionIds;
	}

	public void setExecutionIds(List<String> executionIds) {
		this.executionIds = executionIds;
	}

	@Override
	protected void populateMessage(Element rootElement) throws MessageProcessingException {
		try {
			Marshaller marshaller = context.createMarshaller();
			// The element is appended under rootElement as a child.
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
