package com.zaldarex.comms.api.xml;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;

import org.w3c.dom.Node;

/**
 * Reads one kind of XML message back from the element that its populateMessage wrote.
 */
public interface XMLMessageCreator {
    Message createFromNode(Node node) throws MessageProcessingException;

    /**
     * The type key that the message's getType writes.
     */
    String getMessageType();
}
