/*
 * Defines a message that carries no data, only its type. toStream writes the outer element with
 * TYPE, and populateMessage marshals an empty closeWorkspace element into it through the class's
 * static JAXBContext. The nested Creator, matched by the same TYPE, unmarshals it back, so the
 * whole document is <message type="closeWorkspace"><closeWorkspace/></message>.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Asks RunTests to close its workspace and exit.
 */
@XmlRootElement
public class CloseWorkspace extends XMLMessage {

    /**
     * Holds no state and uses the enclosing class's static context.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public CloseWorkspace createFromNode(Node node) throws MessageProcessingException {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (CloseWorkspace) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // Thrown when context is null because building it failed: the NullPointerException
                // from createUnmarshaller is replaced by the saved JAXB error.
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            c = JAXBContext.newInstance(CloseWorkspace.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * The key both getType writes and Creator.getMessageType reports; a reader finds this class
     * only when they agree.
     */
    public static String TYPE = "closeWorkspace";

    /**
     * JAXB calls this no-argument constructor when unmarshalling.
     */
    public CloseWorkspace() {
    }

    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            Marshaller marshaller = context.createMarshaller();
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
        return "CloseWorkspace []";
    }
}
