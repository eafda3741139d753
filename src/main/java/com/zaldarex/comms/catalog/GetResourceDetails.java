/*
 * Defines a JAXB-mapped message with a correlation id attribute and a list of resource names
 * written as repeated child elements. Creator unmarshals a DOM node into an instance, and
 * populateMessage marshals an instance under the root element supplied by XMLMessage, both through
 * a context built once in the static block. Unlike the other message classes, it owns its list:
 * the constructor and the setter copy entries into a final internal ArrayList instead of keeping
 * the caller's list.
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

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class GetResourceDetails extends XMLMessage implements CorrelatedMessage{
	private static final JAXBContext context;
	private static final MessageProcessingException createException;
	/**
	 * The type string is getResourceTypes, while the JAXB root element name comes from the class
	 * name, getResourceDetails; the two are set independently.
	 */
	public static String TYPE = "getResourceTypes";
	
	public static class Creator implements XMLMessageCreator {
		public GetResourceDetails createFromNode(Node node) throws MessageProcessingException {
			try {
				Unmarshaller u = context.createUnmarshaller();
				return (GetResourceDetails)u.unmarshal(node);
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
            // If this throws, context stays null and createException is thrown by every later
            // marshal or unmarshal attempt.
            c = JAXBContext.newInstance(GetResourceDetails.class);
        } catch (JAXBException exception) {
            e = new MessageProcessingException(exception);
        }
        context = c;
        createException = e;
	}

	private String correlationId;
	/**
	 * The list is never replaced, only refilled, so it is never null.
	 */
	private final List<String> resources = new ArrayList<String>();

	public GetResourceDetails() {
		super();
	}

	public GetResourceDetails(String correlationId, List<String> resources) {
		super();
		this.correlationId = correlationId;
		// A null argument leaves the list empty rather than failing.
		if (resources != null) {
			this.resources.addAll(resources);
		}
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

	@XmlElement
	public List<String> getResources() {
		// The internal list itself is returned, so adding to it changes what gets marshalled.
		return resources;
	}

	public void setResources(List<String> resources) {
		// Clearing first makes the call a replace, not an append; a null argument makes addAll
		// throw NullPointerException after the list has already been cleared.
		this.resources.clear();
		this.resources.addAll(resources);
	}

	@Override
	protected void populateMessage(Element rootElement) throws MessageProcessingException {
		try {
			Marshaller marshaller = context.createMarshaller();
			// The getResourceDetails element is appended as a child of rootElement.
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
		return "GetResourceDetails [correlationId=" + correlationId + ", resources=" + resources + "]";
	}
}
