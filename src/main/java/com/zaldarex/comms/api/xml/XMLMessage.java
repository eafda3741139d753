package com.zaldarex.comms.api.xml;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML message is written as a document whose root element carries the type key in its type
 * attribute and holds the element that populateMessage marshals into it, e.g.
 * &lt;message type="runResource"&gt;&lt;runResource .../&gt;&lt;/message&gt;.
 */
@XmlTransient
public abstract class XMLMessage implements Message {
    static final String ROOT_ELEMENT = "message";
    static final String TYPE_ATTRIBUTE = "type";

    @Override
    public void toStream(OutputStream out) throws MessageProcessingException {
        try {
            Document document = newDocumentBuilder().newDocument();
            Element rootElement = document.createElement(ROOT_ELEMENT);
            rootElement.setAttribute(TYPE_ATTRIBUTE, getType());
            document.appendChild(rootElement);
            populateMessage(rootElement);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * A namespace-aware builder, as JAXB needs for the documents it writes into and reads from.
     */
    static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * Adds the message's content as a child of rootElement.
     */
    protected abstract void populateMessage(Element rootElement) throws MessageProcessingException;

    /**
     * The key that the reader finds this message's creator by.
     */
    protected abstract String getType();
}
