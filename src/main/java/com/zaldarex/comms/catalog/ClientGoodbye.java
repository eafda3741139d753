/*
 * Defines the goodbye message and how it crosses the wire. XMLMessage.toStream builds the outer
 * message element with this class's TYPE and calls populateMessage, which marshals the instance
 * into it with the class's one shared JAXBContext. The nested Creator, found by the same TYPE,
 * unmarshals that element back. For example, new ClientGoodbye("c1") is written as <message
 * type="clientGoodbye"><clientGoodbye clientId="c1"/></message>.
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
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The last message of a SocketClient connection; the server then closes it as expected.
 */
@XmlRootElement
public class ClientGoodbye extends XMLMessage {

    /**
     * Holds no state of its own and reads through the static context of the enclosing class.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public ClientGoodbye createFromNode(Node node) throws MessageProcessingException {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (ClientGoodbye) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // Reached when the context could not be built: context is null, createUnmarshaller
                // throws NullPointerException, and the JAXB error saved at class load is thrown in
                // its place.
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
            c = JAXBContext.newInstance(ClientGoodbye.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * The key written into the root type attribute and returned by Creator.getMessageType. Both
     * must be the same string for the reader to find this class.
     */
    public static String TYPE = "clientGoodbye";

    private String clientId;

    /**
     * JAXB uses this no-argument constructor to create instances when unmarshalling.
     */
    public ClientGoodbye() {
    }

    public ClientGoodbye(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Marshalled as the clientId attribute; a null id leaves the attribute out.
     */
    @XmlAttribute
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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
        return "ClientGoodbye [clientId=" + clientId + "]";
    }
}
