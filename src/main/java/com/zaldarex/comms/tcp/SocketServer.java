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
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP socket-based message server. This is a singleton which provides 
 * access to start a socket server and stop a started server. This socket server
 * is configured to only be accessible via the loopback address (ie. the local host).
 */
public class SocketServer implements TCPServerListener {

    private static Logger LOGGER = Logger.getLogger(SocketServer.class.getName());

    /**
     * Created eagerly when the class loads. All callers share one TCPServer and one set of handler
     * and receiver maps.
     */
    private static SocketServer INSTANCE = new SocketServer();

    /**
     * Keyed by the client id from the ClientHello. A later connection with the same id replaces
     * the earlier entry, so sends go to the newest connection.
     */
    private final Map<String, SocketHandler> handlers = new ConcurrentHashMap<String, SocketHandler>();
    /**
     * Receivers are kept apart from connections. They can be registered before a client connects
     * and are looked up again for every message.
     */
    private final Map<String, MessageReceiver> receivers = new ConcurrentHashMap<String, MessageReceiver>();

    private final TCPServer server;
    private boolean started;

    private SocketServer() {
        server = new TCPServer();
        server.addTCPServerListener(this);
    }

    /**
     * Get the singleton instance.
     */
    public static SocketServer getInstance() {
        return INSTANCE;
    }

    /**
     * Start the server.
     * 
     * @param port The port to start the server on.
     */
    public synchronized void start(int port) throws IOException {

        // While running, further calls do nothing, even with a different port.
        if (started) {
            return;
        }

        // Bound to the loopback address only, so only processes on this host can connect. "tcp"
        // gives a plain, non-SSL server socket.
        server.start(InetAddressUtil.getLoopbackAddress(), port, "tcp");

        this.started = true;
    }

    /**
     * Start the server on an available port.
     */
    public void start() throws IOException {
        // Port 0 lets the operating system pick a free port; read it back with getPort().
        start(0);
    }

    /**
     * Stop the server.
     */
    public synchronized void stop() throws IOException {

        if (!started) {
            return;
        }

        // terminate() marks each handler as expected, so its receiver gets connectionEnded(true).
        // Connections that have not yet sent a hello are not in the map and are not closed here.
        for (SocketHandler handler : handlers.values()) {
            handler.terminate();
        }

        server.stop();

        this.started = false;
    }

    /**
     * @return The port the server is listening on. If called before the server has been
     *         started, this will return -1. 
     */
    public int getPort() {
        return this.server.getLocalPort();
    }

    /**
     * @return The fully qualified url of the server.
     */
    public String getServerUrl() {
        // Built from the loopback host address and the current port, so before start() the port
        // part is -1.
        return "tcp://" + InetAddressUtil.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Sets the receiver for a specified client.
     * @param clientId The client id.
     * @param receiver The message receiver.
     */
    public void setMessageReceiver(String clientId, MessageReceiver receiver) {
        this.receivers.put(clientId, receiver);
    }

    /**
     * Removes the receiver for a specified client.
     * @param clientId The client id.
     */
    public void removeMessageReceiver(String clientId) {
        this.receivers.remove(clientId);
    }

    /**
     * Sends a message to a particularly client via the client's 
     * socket connection.
     * @param clientId
     * @param message
     * @throws IOException
     * @throws MessageProcessingException
     */
    public void sendMessageToClient(String clientId, Message message) throws IOException, MessageProcessingException {
        SocketHandler handler = handlers.get(clientId);
        if (handler != null) {
            handler.sendMessage(message);
        } else {
            // A client has no handler until its hello has been read, or once its handler has
            // finished.
            throw new MessageProcessingException("No socker handler available to send message to client " + clientId);
        }
    }

    @Override
    public void requestAccepted(Socket socket) {
        try {
            // Disables Nagle's algorithm so small messages go out at once instead of waiting to be
            // batched.
            socket.setTcpNoDelay(true);
            // One thread per connection keeps the accept thread free. The handler constructor
            // fetches the socket streams; if that throws, the thread is never started and the
            // failure is only logged.
            Thread t = new Thread(new SocketHandler(socket));
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to start socket handler due to exception " + e, e);
        }
    }

    /**
     * Serves one accepted connection. It reads the hello, registers under the client id, then
     * delivers messages until goodbye or socket failure.
     */
    private class SocketHandler implements Runnable, MessageSender {

        private final Socket socket;
        /**
         * Stays null until a valid ClientHello arrives, and stays null for rejected connections.
         */
        private String clientId;

        private final InputStream in;
        private final OutputStream out;

        /**
         * Volatile because it is set by stop() on another thread via terminate(), or by this
         * thread on goodbye.
         */
        private volatile boolean expectedTermination;

        private final Object sendLock = new Object();

        /**
         * Creates a new socket handler using the provided socket.
         * @param socket
         * @throws IOException
         */
        private SocketHandler(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {

            try {
                // Get the client id message that must come first
                Message message = null;
                try {
                    // Blocks until the client sends its first message.
                    message = WireUtils.readMessage(this.in);
                } catch (MessageProcessingException e) {
                    LOGGER.log(Level.SEVERE, "Exception processing message received from server: " + e);
                }

                if (message != null) {
                    if (message instanceof ClientHello) {
                        // Register the handler so messages can be sent to it
                        clientId = ((ClientHello) message).getClientId();
                        if (clientId == null) {
                            LOGGER.log(Level.SEVERE, "No client id found in initial client message");
                        } else {
                            handlers.put(clientId, this);
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Invalid first message received from client");
                    }
                }

                // A connection without a valid hello is closed with no receiver calls. The finally
                // block also skips connectionEnded because clientId is null.
                if (clientId == null) {
                    LOGGER.log(Level.SEVERE, "Unable to use connection from client. Connection will be terminated");
                    try {
                        socket.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.FINEST, "Exception occurred closing socket: " + e);
                    }
                    return;
                } else {
                    MessageReceiver receiver = receivers.get(clientId);
                    if (receiver != null) {
                        receiver.connectionStarted();
                    } else {
                        LOGGER.log(Level.WARNING, "No receiver configured to handle message from client " + clientId);
                    }
                }

                do {
                    message = null;

                    try {
                        message = WireUtils.readMessage(this.in);
                    } catch (MessageProcessingException e) {
                        if (!expectedTermination) {
                            LOGGER.log(Level.SEVERE, "Exception processing message received from client: " + e);
                        } else {
                            // Termination was expected, so the failure most
                            // likely stems from the connection being closed.
                            LOGGER.log(Level.FINEST, "Exception processing message received from client after expected termination: " + e);
                        }
                    }

                    // A message that failed to decode is skipped, and the next read follows.
                    if (message == null) {
                        continue;
                    }

                    // Goodbye is never passed to the receiver. It closes the connection, and the
                    // end is reported as expected.
                    if (message instanceof ClientGoodbye) {

                        this.expectedTermination = true;
                        try {
                            socket.close();
                        } catch (Exception e) {
                            LOGGER.log(Level.FINEST, "Exception occurred closing socket: " + e);
                        }
                        break;
                    }

                    MessageReceiver receiver = receivers.get(clientId);
                    if (receiver != null) {
                        receiver.messageReceived(message, this);
                    } else {
                        LOGGER.log(Level.WARNING, "No receiver configured to handle message from client " + clientId);
                    }

                } while (true);
            } catch (IOException e) {
                if (!expectedTermination) {
                    LOGGER.log(Level.WARNING, "Unexpected exception encountered receiving messages from client: " + e);
                }
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOGGER.log(Level.FINEST, "Exception occurred closing socket: " + e);
                }
                if (clientId != null) {
                    MessageReceiver receiver = receivers.get(clientId);
                    if (receiver != null) {
                        receiver.connectionEnded(expectedTermination);
                    }
                }
            }

            // Only reached with a client id, because the rejected-connection path returns earlier.
            // Runs after the receiver's connectionEnded, and leaves a newer connection that
            // registered under the same id in place.
            handlers.remove(clientId, this);
        }

        /**
         * Terminates this handler which will cause the handler's thread to terminate and
         * cause the socket to close.
         */
        private void terminate() {
            expectedTermination = true;
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINEST, "Exception occurred closing socket: " + e);
            }
        }

        @Override
        public void sendMessage(Message message) throws IOException,
        MessageProcessingException {
            synchronized (sendLock) {
                // Writes for one client are serialized; writes to different clients do not block
                // each other.
                WireUtils.writeMessage(message, this.out);
            }
        }
    }
}
