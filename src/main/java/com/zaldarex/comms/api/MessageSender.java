/*
 * Sends one message over a connection; writing it can fail with an I/O or message-processing
 * error.
 */
package com.zaldarex.comms.api;

import java.io.IOException;

public interface MessageSender {
    void sendMessage(Message message) throws IOException, MessageProcessingException;
}
