package com.zaldarex.comms.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A message that can be sent over the wire.
 */
public interface Message {
    /**
     * Writes the whole message; WireUtils frames what is written here as one chunk.
     */
    void toStream(OutputStream out) throws IOException, MessageProcessingException;
}
