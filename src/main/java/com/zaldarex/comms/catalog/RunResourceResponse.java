/*
 * XML reply to a RunResource request, reusing every field of StartTaskResponse (correlation id,
 * task id, response code and error) through its constructor. It keeps its own JAXBContext, built
 * for this class, so marshalling writes this class's root element and Creator accepts it. As with
 * the other JAXB messages here, a failure to build that context is stored and thrown when the
 * message is first written or read.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class RunResourceResponse extends StartTaskResponse {
    /**
     * Linked to TYPE through getMessageType, the same value getType reports.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public RunResourceResponse createFromNode(Node node) throws MessageProcessingException {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // A fresh Unmarshaller per call, since JAXB unmarshallers are not thread-safe.
                return (RunResourceResponse) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // context is null only when setup failed; the stored setup exception is rethrown.
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    /**
     * Separate from the parent's context so that JAXB binds this subclass and its root element;
     * exactly one of the two is non-null after setup.
     */
    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            c = JAXBContext.newInstance(RunResourceResponse.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    public static String TYPE = "runResourceResponse";

    /**
     * JAXB builds the object through this constructor before setting the inherited properties.
     */
    public RunResourceResponse() {
    }

    /**
     * All fields are stored by StartTaskResponse; this class adds no state of its own.
     */
    public RunResourceResponse(String correlationId, Integer taskId, ResponseCode responseCode, String error) {
        super(correlationId, taskId, responseCode, error);
    }

    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            Marshaller marshaller = context.createMarshaller();
            // Marshals this object, the inherited properties included, into the given element.
            marshaller.marshal(this, rootElement);
        } catch (JAXBException e) {
            throw new MessageProcessingException(e);
        } catch (NullPointerException e) {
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
        // Prefixes the parent's text, since the fields themselves live in StartTaskResponse.
        builder.append("RunResourceResponse:").append(super.toString());
        return builder.toString();
    }
}
