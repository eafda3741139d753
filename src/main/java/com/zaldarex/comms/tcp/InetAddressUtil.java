package com.zaldarex.comms.tcp;

import java.net.InetAddress;

/**
 * The address that the socket server binds to and the client connects to.
 */
public class InetAddressUtil {
    public static InetAddress getLoopbackAddress() {
        return InetAddress.getLoopbackAddress();
    }
}
