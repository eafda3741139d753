/*
 * Converts a request to run a named resource, with an optional environment, to and from XML with
 * JAXB; the correlation id, resource and environment are attributes of one root element. Creator
 * turns a received DOM node back into an instance, and populateMessage writes this object into the
 * root element that the XMLMessage base supplies. Both use one JAXBContext made when the class
 * loads; when that fails, the wrapped exception is kept and thrown on the first use instead of at
 * class loading.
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
public class RunResource extends XMLMessage implements CorrelatedMessage {

    /**
     * Reports the same TYPE as getType, so incoming messages of this type reach this reader.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public RunResource createFromNode(Node node) throws MessageProcessingException {
            try {
                // A new Unmarshaller per call because JAXB unmarshallers are not thread-safe,
                // while the shared context is.
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (RunResource) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // The static setup failed, so context is null; the saved exception explains the
                // cause.
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    /**
     * After the static block exactly one of these is non-null: the context, or the setup
     * exception.
     */
    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            c = JAXBContext.newInstance(RunResource.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * Returned by both getType and Creator.getMessageType.
     */
    public static String TYPE = "runResource";

    private String correlationId;
    private String resource;
    /**
     * Null when no environment was given; JAXB then writes no environment attribute.
     */
    private String environment;

    /**
     * Needed by JAXB, which creates the object empty and then sets each attribute.
     */
    public RunResource() {
    }

    /**
     * Leaves environment null.
     */
    public RunResource(String correlationId, String resource) {
        this(correlationId, resource, null);
    }

    public RunResource(String correlationId, String resource, String environment) {
        this.correlationId = correlationId;
        this.resource = resource;
        this.environment = environment;
    }

    @XmlAttribute
    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @XmlAttribute
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @XmlAttribute
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }


    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            // Marshals this object into the given element, using a fresh Marshaller each time.
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(this, rootElement);
        } catch (JAXBException e) {
            throw new MessageProcessingException(e);
        } catch (NullPointerException e) {
            // Rethrows the setup exception when context is null.
            throw createException;
        }
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RunResource [correlationId=").append(correlationId).append(", resource=").append(resource)
                .append(", environment=").append(environment).append("]");
        return builder.toString();
    }
}
