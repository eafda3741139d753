/*
 * Defines a JAXB-mapped message that carries the identifiers for running a resource (resource,
 * asset type, environment, execution and result ids) plus lists of pass-through, response-time and
 * stub-property settings. The nested Creator rebuilds an instance from an incoming DOM node, and
 * populateMessage writes an instance under a root element supplied by XMLMessage. Both use one
 * JAXBContext built once in the static block. If building that context fails, class loading still
 * succeeds: the failure is kept in createException and rethrown by each later marshal or unmarshal
 * attempt.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;
import com.zaldarex.comms.catalog.beans.PassThroughConfig;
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

/**
 * With no name given, JAXB derives the root element name from the class name, engineRunResource,
 * which matches TYPE.
 */
@XmlRootElement
public class EngineRunResource extends XMLMessage implements CorrelatedMessage{
	/**
	 * Shared by all instances and by Creator; it is null when the static block could not build it.
	 */
	private static final JAXBContext context;
	/**
	 * Stays null when the context was built, so it is only thrown while context is null.
	 */
	private static final MessageProcessingException createException;
	public static String TYPE = "engineRunResource";
	
	public static class Creator implements XMLMessageCreator {
		public EngineRunResource createFromNode(Node node) throws MessageProcessingException {
			try {
				// A new Unmarshaller is made per call because the shared context may be used
				// across threads but an unmarshaller may not.
				Unmarshaller u = context.createUnmarshaller();
				// The cast assumes the node is this class's root element, the only root type the
				// context was built for.
				return (EngineRunResource)u.unmarshal(node);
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
			// Binding this class also binds PassThroughConfig, ResponseTimeConfig and Property,
			// because JAXB follows the annotated list getters.
			c = JAXBContext.newInstance(EngineRunResource.class);
		} catch (JAXBException exception ) {
			e = new MessageProcessingException(exception);
		}
		// The final fields are assigned after the try so that each is definitely assigned on both
		// the success path and the failure path.
		context = c;
		createException = e;
	}

	private String correlationId;
	private String resourceId;
	private String assetType;
	private String environmentName;
	private String executionId;
	private String resultId;
	private List<PassThroughConfig> passThroughConfigs;
	private List<ResponseTimeConfig> responseTimeConfigs;
	private List<Property> stubProperties;
	
	/**
	 * JAXB uses this no-arg constructor when unmarshalling.
	 */
	public EngineRunResource() {
		super();
	}

	/**
	 * Leaves the three lists null; a null list writes no child elements when marshalled.
	 */
	public EngineRunResource(String correlationId, String resourceId, String assetType, String environmentName,
			String executionId, String resultId) {
		super();
		this.correlationId = correlationId;
		this.resourceId = resourceId;
		this.assetType = assetType;
		this.environmentName = environmentName;
		this.executionId = executionId;
		this.resultId = resultId;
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
	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	
	@XmlAttribute
	public String getAssetType() {
		return assetType;
	}
	
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}
	
	@XmlAttribute
	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}


	@XmlAttribute
	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}
	
	@XmlAttribute
	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	/**
	 * Each entry becomes its own passThroughConfigs child element; the stored list is returned as
	 * is, so edits through it change this message.
	 */
	@XmlElement
	public List<PassThroughConfig> getPassThroughConfigs() {
		return passThroughConfigs;
	}

	public void setPassThroughConfigs(List<PassThroughConfig> passThroughConfigs) {
		this.passThroughConfigs = passThroughConfigs;
	}

	@XmlElement
	public List<ResponseTimeConfig> getResponseTimeConfigs() {
		return responseTimeConfigs;
	}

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
			// Marshalling to a DOM node appends the engineRunResource element as a child of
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

	@Override
	public String toString() {
		// Null fields print as null, and the lists print through their own toString.
		return "EngineRunResource [correlationId=" + correlationId + ", resourceId=" + resourceId + ", assetType="
				+ assetType + ", environmentName=" + environmentName + ", executionId=" + executionId + ", resultId="
				+ resultId + ", passThroughConfigs=" + passThroughConfigs + ", responseTimeConfigs="
				+ responseTimeConfigs + ", stubProperties=" + stubProperties + "]";
	}
}
