/*
 * Converts a project notice to and from XML with JAXB, carrying an event type, a project id and a
 * project name as attributes of one root element. Creator turns a received DOM node back into an
 * instance, and populateMessage writes this object into the root element the XMLMessage base
 * supplies. A single JAXBContext, built when the class loads, serves both paths; if building it
 * failed, the wrapped exception is kept and thrown on the first use.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class ProjectEvent extends XMLMessage {
    /**
     * Written as the attribute text by constant name, so renaming a constant changes the XML that
     * is produced and accepted.
     */
    @XmlEnum
    public static enum EventType {
        PROJECT_OPENED, PROJECT_CLOSED, PROJECT_FAILED
    }

    /**
     * Reports the same TYPE as getType, tying incoming messages of this type to this reader.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public ProjectEvent createFromNode(Node node) throws MessageProcessingException {
            try {
                // A fresh Unmarshaller per call, since JAXB unmarshallers are not thread-safe
                // while the context is.
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (ProjectEvent) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // context is null only when setup failed, so the call above throws and the saved
                // setup exception is passed on instead.
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    /**
     * After the static block exactly one of these is non-null.
     */
    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            // A failure is stored rather than thrown, so loading the class never fails and the
            // error shows up at the first marshal or unmarshal.
            c = JAXBContext.newInstance(ProjectEvent.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    public static String TYPE = "PojectEvent";

    private EventType eventType;
    private String projectId;
    private String projectName;

    /**
     * Used by JAXB, which creates the object first and then sets each attribute.
     */
    public ProjectEvent() {
    }

    /**
     * Any argument may be null; a null attribute is simply left out of the XML.
     */
    public ProjectEvent(EventType type, String projectId, String projectName) {
        this.eventType = type;
        this.projectId = projectId;
        this.projectName = projectName;
    }

    @XmlAttribute
    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    @XmlAttribute
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @XmlAttribute
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            // Marshals this object into the given element with a fresh Marshaller.
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(this, rootElement);
        } catch (JAXBException e) {
            throw new MessageProcessingException(e);
        } catch (NullPointerException e) {
            // Rethrows the stored setup exception when context is null.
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
        builder.append("ProjectEvent [eventType=").append(eventType).append(", projectId=").append(projectId)
                .append(", projectName=").append(projectName).append("]");
        return builder.toString();
    }
}
