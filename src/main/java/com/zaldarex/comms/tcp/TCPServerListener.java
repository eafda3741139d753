package com.zaldarex.comms.tcp;

import java.net.Socket;

/**
 * A listener for requests to the TCPServer.
 */
public interface TCPServerListener {

    /**
     * Indicates that a request has been accepted on a server and the Socket
     * that was created to handle the request is provided.
     * 
     * @param socket the socket that was created.
     */
    public void requestAccepted(Socket socket);
}
