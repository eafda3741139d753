/*
 * Runs small shell scripts through ProcessLauncher to check line splitting, exit codes, the
 * environment override and stopping. Callbacks fill blocking queues that each test polls with a
 * timeout, so a callback that never comes fails the test instead of hanging it.
 */
package com.zaldarex.comms.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessLauncherTest {

    /**
     * Runs the script with /bin/sh -c, so these tests need a Unix-like shell.
     */
    private static CommandLineProvider shell(String script, Map<String, String> environment) {
        return new CommandLineProvider() {
            @Override
            public List<String> getCommandLine() {
                return List.of("/bin/sh", "-c", script);
            }

            @Override
            public Map<String, String> getProcessEnvironmentOverride() {
                return environment;
            }
        };
    }

    @Test
    void splitsOutputIntoLinesAndReportsTheExitCode() throws Exception {
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        BlockingQueue<String> err = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
        // The script mixes \n, \r and \r\n endings; the expected a|, b|, c|, |, d show that a lone
        // \r and \r\n each end one line, that the empty line still counts, and that the final d,
        // which has no ending, arrives with eol false.
        ProcessLauncher launcher = new ProcessLauncher(shell("printf 'a\\nb\\rc\\r\\n\\nd'; printf 'e\\n' >&2; exit 3", null),
                exits::add, (line, eol) -> out.add(line + (eol ? "|" : "")), (line, eol) -> err.add(line), false);
        launcher.startProcess();
        assertEquals(3, launcher.waitForProcessEnd());
        assertEquals(Integer.valueOf(3), exits.poll(10, TimeUnit.SECONDS));
        for (String line : List.of("a|", "b|", "c|", "|", "d")) {
            assertEquals(line, out.poll(10, TimeUnit.SECONDS));
        }
        assertEquals("e", err.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void replacesTheEnvironmentWithTheOverride() throws Exception {
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        ProcessLauncher launcher = new ProcessLauncher(shell("echo \"$ONLY:$HOME\"", Map.of("ONLY", "set")),
                null, (line, eol) -> out.add(line), null, false);
        launcher.startProcess();
        assertEquals(0, launcher.waitForProcessEnd());
        // HOME comes out empty, which shows that the override replaces the inherited environment
        // instead of being added to it.
        assertEquals("set:", out.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void oneCallbackForBothStreamsDrainsThemTogether() throws Exception {
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
        StreamConsumer.Callback shared = new StreamConsumer.NoopCallback();
        // More error output than a pipe holds, before the standard output ends.
        ProcessLauncher launcher = new ProcessLauncher(shell("yes 0123456789 | head -n 20000 >&2; echo done", null),
                exits::add, shared, shared, false);
        launcher.startProcess();
        try {
            // Twenty thousand lines on the error stream are more than a pipe's buffer holds, so
            // this exit can arrive only if both streams are read while the process runs, even
            // through one shared callback.
            assertEquals(Integer.valueOf(0), exits.poll(10, TimeUnit.SECONDS));
        } finally {
            launcher.stopProcess();
        }
    }

    @Test
    void stopEndsTheProcess() throws Exception {
        ProcessLauncher launcher = new ProcessLauncher(shell("sleep 30", null));
        launcher.startProcess();
        launcher.stopProcess();
        assertEquals(143, launcher.waitForProcessEnd());
    }
}
