package com.zaldarex.comms.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
        server.setMessageReceiver("client-a", serverSide);
        SocketClient client = new SocketClient("client-a", server.getPort(), clientSide);
        client.start();
        assertTrue(clientSide.started.await(10, TimeUnit.SECONDS));
        assertTrue(serverSide.started.await(10, TimeUnit.SECONDS));

        client.sendMessage(new RunResource("c1", "a.test"));
        assertEquals("a.test", ((RunResource) serverSide.next()).getResource());
        serverSide.replySender.sendMessage(new RunResourceResponse("c1", 1, ResponseCode.OK, null));
        assertEquals("c1", ((RunResourceResponse) clientSide.next()).getCorrelationId());
        server.sendMessageToClient("client-a", new RunIterationResponse("c2", ResponseCode.OK, null));
        assertEquals("c2", ((RunIterationResponse) clientSide.next()).getCorrelationId());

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
        try (Socket socket = new Socket(InetAddressUtil.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(10000);
            WireUtils.writeMessage(new ProjectEvent(ProjectEvent.EventType.PROJECT_OPENED, "p", "p"), socket.getOutputStream());
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
