/*
 * Checks that TCPServer hands each accepted socket to its listeners, stops accepting after stop,
 * and uses the server socket factory that is set. Both tests start on port 0 so the system picks a
 * free port, which start returns.
 */
package com.zaldarex.comms.tcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class TCPServerTest {

    /**
     * Registers a listener, starts the server on loopback, connects once and returns the socket
     * the listener received, already closed, so the caller can check its class.
     */
    private static Socket acceptOne(TCPServer server, String protocol) throws Exception {
        BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
        server.addTCPServerListener(accepted::add);
        InetAddress loopback = InetAddressUtil.getLoopbackAddress();
        int port = server.start(loopback, 0, protocol);
        try (Socket client = new Socket(loopback, port)) {
            Socket socket = accepted.poll(10, TimeUnit.SECONDS);
            assertNotNull(socket, "the listener got no socket");
            socket.close();
            return socket;
        }
    }

    @Test
    void handsAcceptedSocketsToListenersUntilStopped() throws Exception {
        TCPServer server = new TCPServer();
        acceptOne(server, "tcp");
        // The port is read before stop so that the refusal loop can try the same port afterwards.
        int port = server.getLocalPort();
        server.stop();
        assertFalse(server.isRunning());
        // The socket's close completes once the blocked accept has returned, so refusal may lag.
        boolean refused = false;
        for (int i = 0; i < 50 && !refused; i++) {
            try (Socket socket = new Socket(InetAddressUtil.getLoopbackAddress(), port)) {
                Thread.sleep(100);
            } catch (IOException e) {
                refused = true;
            }
        }
        assertTrue(refused, "the port still takes connections");
    }

    @Test
    void listensWithTlsThroughTheFactoryThatIsSet() throws Exception {
        TCPServer server = new TCPServer();
        // With the default SSL factory set, the protocol https yields an SSLSocket; the client is
        // a plain socket and only the accepted socket's class is checked.
        server.setServerSocketFactory(SSLServerSocketFactory.getDefault());
        assertInstanceOf(SSLSocket.class, acceptOne(server, "https"));
        assertTrue(server.isRunning());
        server.stop();
    }
}
