/*
 * Exercises SocketServer and SocketClient over loopback: the hello that opens a connection,
 * messages and replies both ways, the goodbye on stop, closing a socket that skips the hello,
 * reconnecting under the same client id, and failed or broken connections. The server is a shared
 * instance that every test starts, so each test uses its own client id and removes its receiver at
 * the end; Recorder queues what each end is told so the test thread can wait for it with a
 * timeout.
 */
package com.zaldarex.comms.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.RunIterationResponse;
import com.zaldarex.comms.catalog.RunResource;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.wire.WireUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketServerTest {

    /** Records what one end of a connection is told. */
    static class Recorder implements MessageReceiver {
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> ended = new LinkedBlockingQueue<>();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Volatile because it is written in messageReceived, off the test thread, and read on the
         * test thread to send the reply.
         */
        volatile MessageSender replySender;

        @Override
        public void messageReceived(Message message, MessageSender replySender) {
            this.replySender = replySender;
            messages.add(message);
        }

        @Override
        public void connectionStarted() {
            started.countDown();
        }

        @Override
        public void connectionEnded(boolean expected) {
            ended.add(expected);
        }

        Message next() throws InterruptedException {
            Message message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message arrived");
            return message;
        }
    }

    @Test
    void clientAndServerExchangeMessagesUntilGoodbye() throws Exception {
        SocketServer server = SocketServer.getInstance();
        server.start();
        Recorder serverSide = new Recorder();
        Recorder clientSide = new Recorder();
        // The receiver is registered under the client id before the client connects, since the
        // server routes the connection by that id.
        server.setMessageReceiver("client-a", serverSide);
        SocketClient client = new SocketClient("client-a", server.getPort(), clientSide);
        client.start();
        assertTrue(clientSide.started.await(10, TimeUnit.SECONDS));
        assertTrue(serverSide.started.await(10, TimeUnit.SECONDS));

        client.sendMessage(new RunResource("c1", "a.test"));
        assertEquals("a.test", ((RunResource) serverSide.next()).getResource());
        // The reply goes back through the sender that came with the request, while the next
        // message is pushed through the server by client id alone.
        serverSide.replySender.sendMessage(new RunResourceResponse("c1", 1, ResponseCode.OK, null));
        assertEquals("c1", ((RunResourceResponse) clientSide.next()).getCorrelationId());
        server.sendMessageToClient("client-a", new RunIterationResponse("c2", ResponseCode.OK, null));
        assertEquals("c2", ((RunIterationResponse) clientSide.next()).getCorrelationId());

        // Stopping the client makes both receivers report an expected end.
        client.stop(100);
        assertEquals(Boolean.TRUE, serverSide.ended.poll(10, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, clientSide.ended.poll(10, TimeUnit.SECONDS));
        assertTrue(serverSide.messages.isEmpty(), "the goodbye is not passed on");
        server.removeMessageReceiver("client-a");
    }

    @Test
    void aConnectionThatDoesNotSayHelloIsClosed() throws Exception {
        SocketServer server = SocketServer.getInstance();
        server.start();
        // A raw socket sends a ProjectEvent as its first message instead of a hello; read
        // returning -1 within the ten-second timeout shows that the server closed the connection.
        try (Socket socket = new Socket(InetAddressUtil.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(10000);
            WireUtils.writeMessage(new ProjectEvent(ProjectEvent.EventType.PROJECT_OPENED, "p", "p"), socket.getOutputStream());
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void aReconnectedClientKeepsItsConnectionWhenTheOldOneEnds() throws Exception {
        SocketServer server = SocketServer.getInstance();
        server.start();
        Recorder first = new Recorder();
        server.setMessageReceiver("client-r", first);
        SocketClient oldClient = new SocketClient("client-r", server.getPort(), new Recorder());
        oldClient.start();
        assertTrue(first.started.await(10, TimeUnit.SECONDS));
        Recorder second = new Recorder();
        // The receiver for client-r is replaced before the new client connects; the old
        // connection's end is then reported to second, the receiver registered at that moment.
        server.setMessageReceiver("client-r", second);
        Recorder newClientSide = new Recorder();
        SocketClient newClient = new SocketClient("client-r", server.getPort(), newClientSide);
        newClient.start();
        assertTrue(second.started.await(10, TimeUnit.SECONDS));

        oldClient.stop(0);
        assertEquals(Boolean.TRUE, second.ended.poll(10, TimeUnit.SECONDS));
        // The pause lets the server finish handling the old connection's end before the message is
        // sent, so the check shows that this end did not drop the new connection.
        Thread.sleep(200);
        server.sendMessageToClient("client-r", new RunIterationResponse("c5", ResponseCode.OK, null));
        assertEquals("c5", ((RunIterationResponse) newClientSide.next()).getCorrelationId());
        newClient.stop(0);
        server.removeMessageReceiver("client-r");
    }

    @Test
    void aClientStartsWithoutAReceiverAndClosesAFailedStart() throws Exception {
        SocketServer server = SocketServer.getInstance();
        server.start();
        SocketClient quiet = new SocketClient("client-n", server.getPort(), null);
        quiet.start();
        quiet.stop(0);

        Recorder serverSide = new Recorder();
        server.setMessageReceiver("client-f", serverSide);
        // The exception from connectionStarted propagates out of start, and the end the server
        // side then sees shows that the client closed the socket it had opened.
        SocketClient failing = new SocketClient("client-f", server.getPort(), new Recorder() {
            @Override
            public void connectionStarted() {
                throw new IllegalStateException("refused");
            }
        });
        assertThrows(IllegalStateException.class, failing::start);
        assertNotNull(serverSide.ended.poll(10, TimeUnit.SECONDS), "the failed start left its socket open");
        server.removeMessageReceiver("client-f");
    }

    @Test
    void stoppingABrokenConnectionEndsTheClient() throws Exception {
        // A plain ServerSocket on a free port plays the server, so the client's hello is never
        // read.
        try (ServerSocket raw = new ServerSocket(0, 50, InetAddressUtil.getLoopbackAddress())) {
            raw.setSoTimeout(10000);
            Recorder clientSide = new Recorder();
            SocketClient client = new SocketClient("client-b", raw.getLocalPort(), clientSide);
            client.start();
            // Closing with the hello unread resets the connection.
            raw.accept().close();
            // The reset ends the client with expected false, and stop on the client that has
            // already ended must not throw.
            assertEquals(Boolean.FALSE, clientSide.ended.poll(10, TimeUnit.SECONDS));
            assertDoesNotThrow(() -> client.stop(0));

            // The same client starts again on the next accepted socket and stops while that socket
            // is open, so a client can be reused after a broken connection.
            client.start();
            try (Socket again = raw.accept()) {
                client.stop(0);
            }
        }
    }
}
