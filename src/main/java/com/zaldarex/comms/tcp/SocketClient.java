package com.zaldarex.comms.tcp;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.ClientGoodbye;
import com.zaldarex.comms.catalog.ClientHello;
import com.zaldarex.comms.wire.WireUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP socket-based message client. This client as used by clients to 
 * establish communication with the {@link SocketServer}.
 */
public class SocketClient implements MessageSender {

    /**
     * Logging only; no state depends on it.
     */
    private static Logger LOGGER = Logger.getLogger(SocketClient.class.getName());

    /**
     * May be null. Inbound messages are then logged and dropped, and connectionEnded is never
     * called.
     */
    private final MessageReceiver receiver;
    private Socket socket;
    private boolean started;

    private final String clientId;
    private final InetAddress serverAddress;
    private final int serverPort;

    /**
     * Serializes writes so that a message sent from a receiver callback on the reader thread and
     * one sent from another thread cannot interleave their bytes on the socket stream.
     */
    private final Object sendLock = new Object();

    private InboundMessageHandler handler;

    /**
     * Volatile because stop() sets it on the caller's thread while the reader thread reads it to
     * choose the log level and the connectionEnded flag.
     */
    private volatile boolean stopping = false;

    /**
     * Instantiate a new {@link SocketClient} that will establish a connection 
     * to a socket server running on the local host the the port specified.
     *
     * @param clientId The id that uniquely identifies this client to the server.
     * @param serverPort
     * @param receiver
     */
    public SocketClient(String clientId, int serverPort, MessageReceiver receiver) {
        this.clientId = clientId;
        this.serverAddress = InetAddressUtil.getLoopbackAddress();
        this.serverPort = serverPort;
        this.receiver = receiver;
    }

    /**
     * Instantiate a new {@link SocketClient}
     *
     * @param clientId The id that uniquely identifies this client to the server.
     * @param serverAddress
     * @param serverPort
     * @param receiver
     */
    public SocketClient(String clientId, InetAddress serverAddress, int serverPort, MessageReceiver receiver) {
        this.clientId = clientId;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.receiver = receiver;
    }

    /**
     * Starts the client. The client will establish the connection and then
     * listen for messages from the server.
     */
    public synchronized void start() throws IOException, MessageProcessingException {

        if (started) {
            return;
        }

        // Reset so that a client restarted after stop() reports later failures as unexpected
        // again.
        stopping = false;

        socket = new Socket(serverAddress, serverPort);
        // The reader thread starts before the hello is sent, so anything the server sends straight
        // back is already being read. The thread is a daemon so it cannot keep the JVM alive.
        handler = new InboundMessageHandler();
        Thread t = new Thread(handler);
        t.setDaemon(true);
        t.start();

        try {
            // Now send an ID message, so the server can identify us.
            ClientHello hello = new ClientHello(clientId);
            // The hello must be the first message on the connection. The server closes
            // connections whose first message is anything else.
            sendMessage(hello);
            socket.setTcpNoDelay(true);

            if (receiver != null) {
                receiver.connectionStarted(this);
            }
        } catch (IOException | MessageProcessingException | RuntimeException e) {
            handler.terminate();
            throw e;
        }

        // Set only after every step succeeds. If connecting or sending the hello throws, started
        // stays false, the socket is closed and start() can be called again.
        started = true;
    }

    /**
     * Stops the client. The client will send a ClientGoodbye and close this
     * connection. The client will continue to listen for messages from the server
     * for the specified period (milliseconds) to allow the server to process 
     * the ClientGoodbye and send any remaining messages.
     */
    public synchronized void stop(long delayBetweenGoodbyeAndSocketClose) throws IOException {

        if (!started) {
            return;
        }

        /**
         * Setting this flag prior to closing socket or clients connectionEnded call
         * will be made which will most likely result in spamming the log.
         */
        stopping = true;

        try {
            sendMessage(new ClientGoodbye(clientId));

            // Wait a little to allow server to send any remaining messages
            Thread.sleep(delayBetweenGoodbyeAndSocketClose);
        } catch (MessageProcessingException | IOException e) {
            LOGGER.log(Level.SEVERE, "Error occurred sending goodbye to server: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Closing the socket makes the blocked read fail. That ends the reader thread, which then
        // calls receiver.connectionEnded(true).
        handler.terminate();

        started = false;
    }

    @Override
    public void sendMessage(Message message) throws IOException,
    MessageProcessingException {
        synchronized (sendLock) {
            WireUtils.writeMessage(message, socket.getOutputStream());
        }
    }

    /**
     * Runs on its own daemon thread for the life of one connection and passes each decoded message
     * to the receiver.
     */
    private class InboundMessageHandler implements Runnable {

        private volatile boolean expectedTermination;

        @Override
        public void run() {

            try {
                Message message;

                InputStream in = socket.getInputStream();

                // The loop only ends through the break after an expected termination, or through
                // an IOException. A decode failure during normal running is logged and reading
                // continues.
                do {
                    message = null;

                    try {
                        message = WireUtils.readMessage(in);
                    } catch (MessageProcessingException e) {
                        if (stopping || expectedTermination) {
                            // Reduce severity of exception as connection should have already
                            // been stopped (and the socket closed!).
                            LOGGER.log(Level.FINEST, "Exception processing message received from server after expected termination: " + e);
                            break;
                        } else {
                            LOGGER.log(Level.SEVERE, "Exception processing message received from server: " + e);
                        }
                    }

                    if (message != null) {
                        if (receiver != null) {
                            receiver.messageReceived(message, SocketClient.this);
                        } else {
                            LOGGER.log(Level.WARNING, "No receiver configured to handle messages from server");
                        }
                    }

                } while (true);
            } catch (IOException e) {

                if (!(stopping || expectedTermination)) {
                    LOGGER.log(Level.WARNING, "Unexpected exception encountered receiving messages from server: " + e);
                } else {
                    // Reduce severity since stop() sent goodbye and flagged
                    // that this expected.
                    LOGGER.log(Level.FINEST, "Expected exception encountered receiving messages from server after stopping/termination: " + e);
                }

            } finally {
                if (receiver != null) {
                    // True when the end followed stop() or terminate(); false when the connection
                    // dropped without either.
                    receiver.connectionEnded(stopping || expectedTermination);
                }
            }
        }

        /**
         * Terminates this handler which will cause the handler thread to terminate and
         * cause the socket to close.
         */
        private void terminate() {
            expectedTermination = true;
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINEST, "Exception caught closing socket: " + e);
            }
        }
    }
}
