/*
 * Turns an incoming XML document back into a message. It parses with the same namespace-aware
 * builder that XMLMessage writes with, takes the type key from the root's type attribute, looks up
 * the creator in XMLMessageCreatorRegistry and hands it the first child element.
 */
package com.zaldarex.comms.api.xml;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.registry.XMLMessageCreatorRegistry;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the documents that {@link XMLMessage} writes.
 */
public class XMLMessageUtils {

    /**
     * Parses the document and hands its marshalled element to the creator registered for the type
     * key on the root element.
     */
    public static Message read(InputStream in) throws IOException, MessageProcessingException {
        try {
            Element rootElement = XMLMessage.newDocumentBuilder().parse(in).getDocumentElement();
            String type = rootElement.getAttribute(XMLMessage.TYPE_ATTRIBUTE);
            XMLMessageCreator creator = XMLMessageCreatorRegistry.getCreatorForType(type);
            // An unregistered type, or a document whose root has no type attribute, is rejected
            // before any content is read.
            if (creator == null) {
                throw new MessageProcessingException("Unknown XML message type: " + type);
            }
            Node node = rootElement.getFirstChild();
            // Text and whitespace nodes ahead of the content element are skipped. If the root has
            // no child element, node ends as null and is passed on as it is.
            while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            return creator.createFromNode(node);
        } catch (ParserConfigurationException | SAXException e) {
            throw new MessageProcessingException(e);
        }
    }
}
