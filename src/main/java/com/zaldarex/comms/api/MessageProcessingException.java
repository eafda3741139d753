package com.zaldarex.comms.api;

/**
 * A message could not be written or read.
 */
public class MessageProcessingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
