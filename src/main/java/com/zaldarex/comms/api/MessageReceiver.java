package com.zaldarex.comms.api;

/**
 * Receives the messages of one connection, on the thread that reads them.
 */
public interface MessageReceiver {
    /**
     * @param replySender sends back over the connection the message came in on
     */
    void messageReceived(Message message, MessageSender replySender);

    /**
     * Called by the server once the client has said hello.
     */
    void connectionStarted();

    /**
     * Called by the client once it has said hello.
     */
    default void connectionStarted(MessageSender sender) {
        connectionStarted();
    }

    /**
     * @param expected true when the end followed a goodbye, a stop or a terminate
     */
    void connectionEnded(boolean expected);
}
