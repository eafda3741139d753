/*
 * Checks that, with the wire debug property set, writing and reading a message prints its XML to
 * standard output. The test swaps System.out for a UTF-8 buffer, sends a ClientHello through
 * WireUtils, then searches the captured text for both dump prefixes and the client id.
 */
package com.zaldarex.comms.wire;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldarex.comms.catalog.ClientHello;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * Runs in its own surefire execution, which sets the debug property before Debug is loaded.
 */
@EnabledIfSystemProperty(named = "com.zaldarex.comms.wire.debug", matches = "true")
class WireDebugTest {

    @Test
    void dumpsWhatIsWrittenAndRead() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            WireUtils.writeMessage(new ClientHello("dumped"), wire);
            WireUtils.readMessage(new ByteArrayInputStream(wire.toByteArray()));
        } finally {
            // Restored in finally, so a failed write or read does not leave later tests printing
            // into the buffer.
            System.setOut(stdout);
        }
        String dump = printed.toString("UTF-8");
        // Passing the dump as the failure message shows everything that was captured when a check
        // fails.
        assertTrue(dump.contains("Writing XML message: <?xml"), dump);
        assertTrue(dump.contains("Read message: <?xml"), dump);
        assertTrue(dump.contains("clientId=\"dumped\""), dump);
    }
}
