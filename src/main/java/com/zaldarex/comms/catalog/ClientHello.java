/*
 * Defines the hello message and its round trip. XMLMessage.toStream writes the outer element with
 * TYPE and calls populateMessage, which marshals this instance with the shared static JAXBContext.
 * The nested Creator, looked up by the same TYPE, unmarshals the element back into a ClientHello.
 * For example, new ClientHello("c1") becomes <message type="clientHello"><clientHello
 * clientId="c1"/></message>.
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
 * The first message of a SocketClient connection; the server routes the connection by its client
 * id.
 */
@XmlRootElement
public class ClientHello extends XMLMessage {

    /**
     * Stateless; it relies on the static context of the enclosing class.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public ClientHello createFromNode(Node node) throws MessageProcessingException {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (ClientHello) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // A NullPointerException here means the context is null because it failed to build
                // at class load, so the saved JAXB failure is thrown instead.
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
            c = JAXBContext.newInstance(ClientHello.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * Must match Creator.getMessageType, since the reader picks the creator by the type attribute
     * that getType writes.
     */
    public static String TYPE = "clientHello";

    private String clientId;

    /**
     * Needed by JAXB to instantiate the class while unmarshalling.
     */
    public ClientHello() {
    }

    public ClientHello(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Becomes the clientId attribute of the clientHello element; it is omitted when null.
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
        return "ClientHello [clientId=" + clientId + "]";
    }
}
