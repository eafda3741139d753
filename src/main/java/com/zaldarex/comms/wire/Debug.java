/*
 * Reads the debug system property once, at class load; only exactly "true" enables it.
 */
package com.zaldarex.comms.wire;

/**
 * Debug flag
 */
public class Debug {
    private static boolean debug = "true".equals(System.getProperty("com.zaldarex.comms.wire.debug"));
    
    public static boolean isEnabled() {
        return debug;
    }
}
