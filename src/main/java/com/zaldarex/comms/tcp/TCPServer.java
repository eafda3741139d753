package com.zaldarex.comms.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * TCP socket-based server.
 */

public class TCPServer {

    private static final Logger LOGGER = Logger.getLogger(TCPServer.class.getName());

    private final SocketCreationCallback m_socketCreationCallback;
    private ServerSocketFactory m_serverSocketFactory;
    /**
     * Volatile because the accept thread reads it in isRunning() and in its loop while stop() sets
     * it to null on another thread.
     */
    private volatile ServerSocket m_serverSocket;
    private Thread m_serverThread;
    /**
     * Copy-on-write lets listeners be added or removed while the accept thread iterates, without
     * ConcurrentModificationException.
     */
    private final List<TCPServerListener> m_listeners = new CopyOnWriteArrayList<TCPServerListener>();
    private boolean m_authenticateClient;
    private final boolean m_userThread;

    /**
     * Instantiates a new TCP server.
     * 
     * <p>This server runs with daemon threads by default.
     */
    public TCPServer() {
        this(false);
    }

    /**
     * Instantiates a new TCP server.
     * @param userThread {@code true} if the internal threads run with user priority,
     * {@code false} if they run with deamon priority.
     */
    public TCPServer(boolean userThread) {
        this(userThread, null);
    }

    /**
     * Instantiates a new TCP server.
     * 
     * @param userThread {@code true} if the internal threads run with user priority,
     * {@code false} if they run with deamon priority.
     * @param callback the callback used to customize the created server socket.
     */
    public TCPServer(boolean userThread,
            SocketCreationCallback callback) {
        m_userThread = userThread;
        m_socketCreationCallback = callback;
    }

    /**
     * Adds a listener for TCP server. A listener instance that is
     * already registered is not added again.
     * 
     * @param listener the listener to be added.
     */
    public void addTCPServerListener(TCPServerListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     * 
     * @param listener the listener to be removed.
     */
    public void removeTCPServerListener(TCPServerListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Starts the TCP server on a given port.
     * 
     * @param portNumber the port number to start listening on.
     * @param protocol the protocol in use.
     * @return the bound socket's port. This is useful in case when the {@code portNumber} is
     * zero, in this case this method returns the port the server is now listening on.
     * @throws IOException if an I/O error occurs.
     */
    public int start(int portNumber, String protocol) throws IOException {
        return start((InetAddress) null, portNumber, protocol);
    }

    /**
     * Starts the TCP server on a given port.
     * 
     * @param addressName the boundAddress to bind to.
     * @param portNumber the port number to start listening on.
     * @param protocol the protocol in use.
     * @return the bound socket's port. This is useful in case when the {@code portNumber} is
     * zero, in this case this method returns the port the server is now listening on.
     * @throws IOException if an I/O error occurs.
     */
    public int start(String addressName, int portNumber, String protocol) throws IOException {
        InetAddress boundAddress = null;
        // A null, empty or blank name binds to the wildcard address, meaning all local interfaces.
        if (addressName != null && !addressName.trim().isEmpty()) {
            boundAddress = InetAddress.getByName(addressName.trim());
        }
        return start(boundAddress, portNumber, protocol);
    }

    /**
     * Starts the TCP server on a given port.
     * 
     * @param boundAddress the boundAddress to bind to.
     * @param portNumber the port number to start listening on.
     * @param protocol the protocol in use.
     * @return the bound socket's port. This is useful in case when the {@code portNumber} is
     * zero, in this case this method returns the port the server is now listening on.
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int start(InetAddress boundAddress,
            int portNumber,
            String protocol) throws IOException {

        // While running, the new arguments are ignored and the current port is returned.
        if (!isRunning()) {
            // Only -1 is checked here. Other out-of-range ports fail with IllegalArgumentException
            // from InetSocketAddress.
            if (portNumber == -1) {
                throw new RuntimeException("No port number specified");
            }

            // Only "https" uses the configured factory, which must then be an
            // SSLServerSocketFactory set beforehand. Any other protocol string gets a plain
            // ServerSocket.
            if (protocol.equals("https")) {
                SSLServerSocket sslServerSocket = (SSLServerSocket) getServerSocketFactory().createServerSocket();
                sslServerSocket.setEnabledCipherSuites(((SSLServerSocketFactory) getServerSocketFactory()).getDefaultCipherSuites());
                sslServerSocket.setNeedClientAuth(m_authenticateClient);
                m_serverSocket = sslServerSocket;
            } else {
                m_serverSocket = new ServerSocket();
            }

            // SO_REUSEADDR is only needed for a fixed port, so a restart can rebind it while old
            // connections linger in TIME_WAIT. Port 0 always gets a fresh number.
            if (portNumber != 0) {
                m_serverSocket.setReuseAddress(true);
            }

            // Runs before bind so that options which only take effect before binding can still be
            // applied. It may also override reuse-address.
            if (m_socketCreationCallback != null) {
                m_socketCreationCallback.socketCreated(m_serverSocket);
            }
            SocketAddress bindAddress = createBindAddress(boundAddress, portNumber);
            LOGGER.log(Level.FINEST, MessageFormat.format("Attempting to listen on {0}", bindAddress));
            // The backlog comes from the system property ghc.TCPServer.connection.backlog, default
            // 128.
            try {
                m_serverSocket.bind(bindAddress, X_getBacklog());
            } catch (IOException e) {
                m_serverSocket.close();
                throw e;
            }

            // Uses the actual bound port when 0 was requested. For example, protocol "tcp" bound
            // to 54321 gives "TCPServer acceptor tcp:54321".
            m_serverThread = new Thread(new ServerRunnable(),
            MessageFormat.format("TCPServer acceptor {0}:", protocol) + (portNumber == 0 ? m_serverSocket.getLocalPort() : portNumber));
            // Daemon unless userThread was requested, so by default the acceptor does not keep the
            // JVM alive.
            m_serverThread.setDaemon(!m_userThread);
            m_serverThread.start();

            LOGGER.log(Level.FINEST, MessageFormat.format("Listening on port {0}", m_serverSocket.getLocalPort()));
        }
        return m_serverSocket.getLocalPort();
    }

    private static SocketAddress createBindAddress(InetAddress address, int portNumber) {
        if (address == null) {
            // Wildcard address: listens on every local interface.
            return new InetSocketAddress(portNumber);
        } else {
            return new InetSocketAddress(address, portNumber);
        }
    }

    /**
     * Stops the TCP server by closing the server socket and interrupting
     * the acceptor thread.
     */
    public synchronized void stop() {

        if (isRunning()) {
            LOGGER.log(Level.FINEST, MessageFormat.format("Stopping server on port {0}", getLocalPort()));
            try {
                // Closing unblocks accept() in the acceptor with a SocketException. With the field
                // then null, isRunning() is false and the accept loop ends.
                m_serverSocket.close();
                m_serverSocket = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            LOGGER.log(Level.FINEST, MessageFormat.format("Server on port {0} has already stopped", getLocalPort()));
        }

        if (m_serverThread != null) {
            // The interrupt only sets the thread's flag. The loop ends because isRunning() turns
            // false.
            m_serverThread.interrupt();
            m_serverThread = null;
        }
    }

    /**
     * Returns {@code true} if and only if the TCP server has been started.
     * @return {@code true} if and only if the TCP server has been started.
     */
    public boolean isRunning() {
        ServerSocket sock = m_serverSocket;
        // A closed ServerSocket still reports isBound() as true, so this depends on stop()
        // clearing the field.
        return sock != null ? sock.isBound() : false;
    }

    /**
     * Returns the InetAddress that this TCP server is listening on or null if the server
     * is not currently running.
     * 
     * @return the InetAddress that this TCP server is listening on or null.
     */
    public InetAddress getInetAddress() {
        return m_serverSocket != null ? m_serverSocket.getInetAddress() : null;
    }

    /**
     * Returns the TCP port that this server is listening on or -1 if this server
     * is not currently running.
     * @return the TCP port that this server is listening on or -1.
     */
    public int getLocalPort() {
        return m_serverSocket != null ? m_serverSocket.getLocalPort() : -1;
    }

    /**
     * Fires an TCPServer accepted event given the client socket.
     * @param socket the client socket
     */
    private void X_fireRequestAccepted(Socket socket) {
        // Listeners run on the accept thread, so a slow listener delays accepting the next
        // connection.
        synchronized (m_listeners) {
            Iterator<TCPServerListener> i = m_listeners.iterator();
            while (i.hasNext()) {
                i.next().requestAccepted(socket);
            }
        }
    }

    /**
     * A callback used to initialize a server socket prior to binding it to
     * a port. This callback can be used to tune the server socket parameters.
     */
    public interface SocketCreationCallback {

        /**
         * Called when a new server socket is created and before 
         * it is bound to a port.
         * 
         * @param socket the server socket.
         * @throws SocketException
         */
        void socketCreated(ServerSocket socket) throws SocketException;
    }

    /**
     * The server runnable that runs the accept loop.
     */
    private class ServerRunnable implements Runnable {

        public void run() {
            while (isRunning()) {
                try {
                    // This CodeGuardian violation should never happen
                    // because the runnable should be canceled in stop()
                    // before this.m_serverSocket is reset to null
                    ServerSocket datarace = m_serverSocket;
                    if (datarace != null) {
                        Socket socket = datarace.accept();
                        X_fireRequestAccepted(socket);
                    } else {
                        break;
                    }
                } catch (SocketException e) {
                    // If the server socket is closed (e.g. during a stop())
                    // a SocketException is thrown; the loop condition then
                    // decides whether to keep accepting.
                } catch (SSLException ssle) {
                    // An example of when this would happen is when a client is not
                    // presenting a certificate or is doing something funky.
                    ssle.printStackTrace();
                    // An SSL failure stops the whole server. isRunning() is then false and the
                    // loop exits.
                    stop();
                } catch (IOException ioe) {
                    // Other I/O errors are printed and accepting continues.
                    ioe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the server socket factory
     *  
     * @param factory
     */
    public void setServerSocketFactory(ServerSocketFactory factory){
      m_serverSocketFactory = factory;
    }
    
    public ServerSocketFactory getServerSocketFactory(){
      return m_serverSocketFactory;
    }
    
    /**
     * Sets the flag to indicate whether client authentication is needed or not
     * 
     * @param isAuthenticate
     */
    public void setNeedClientAuth(boolean isAuthenticate) {
      m_authenticateClient = isAuthenticate;
    }

    private int X_getBacklog() {
        // Integer.getInteger falls back to 128 when the property is missing or not a valid
        // integer.
        return Integer.getInteger("ghc.TCPServer.connection.backlog", 128);
    }
}
