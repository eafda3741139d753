/*
 * Drives a real RunTestsController against the RunTests executable in the stubs directory, using a
 * temporary project that holds one passing and one failing test file and an environments/qa
 * folder. The tests cover starting and stopping, the blocking and asynchronous run methods and
 * their result codes, request and reply messages, the report of a start that fails, the cache that
 * shares one controller between scopes, and configuration pooling.
 */
package com.zaldarex.comms.controllers.runtests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldarex.comms.catalog.GetResourceDetails;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse.Details.DetailsType;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent.State;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real controller against the RunTests stand-in in stubs/.
 */
class RunTestsControllerTest {
    @TempDir
    Path dir;
    Path project;
    Path temp;

    final ResourceRefInstance pass = new ResourceRefInstance("pass.test");
    final ResourceRefInstance fail = new ResourceRefInstance("fail.test");

    @BeforeEach
    void makeProject() throws Exception {
        // Creates project/environments/qa and walks two parents up to reach the project root, so
        // the qa environment exists for the runs that name it; the tests expect pass.test to pass
        // and fail.test to fail.
        project = Files.createDirectories(dir.resolve("project/environments/qa")).getParent().getParent();
        Files.writeString(project.resolve("pass.test"), "ok");
        Files.writeString(project.resolve("fail.test"), "FAIL");
        temp = Files.createDirectories(dir.resolve("temp"));
    }

    RunTestsParameters parameters(Path project) {
        RunTestsParameters parameters = new RunTestsParameters();
        parameters.setInstallDirectory(new File("stubs").getAbsolutePath());
        parameters.setProject(project.toString());
        parameters.setBaseTempDirectory(temp.toString());
        return parameters;
    }

    /** Records each callback as one line of text. */
    static class Events implements ResourceExecutionCallback {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void executionLaunched(ResourceRefInstance resource, RunResourceResponse response) {
            seen.add("launched " + resource.getValue() + " " + response.getResponseCode());
        }

        @Override
        public void executionInitialized(ResourceRefInstance resource) {
            seen.add("initialised " + resource.getValue());
        }

        @Override
        public void executionCompleted(ResourceRefInstance resource, State state) {
            seen.add("completed " + resource.getValue() + " " + state);
        }
    }

    @Test
    void startsRunsResourcesAnswersRequestsAndStops() throws Exception {
        RunTestsController controller = new RunTestsController(parameters(project));
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
        controller.setRunTestsExitCallback(exits::add);
        assertTrue(controller.startApplication(), controller.getStartFailureMessage());
        // Each run gets one directory of its own under the base temp directory, and
        // stopApplication deletes it.
        assertEquals(1, Files.list(temp).count(), "one temp directory for the run");

        Events events = new Events();
        // The sequence gives 1 because fail.test fails, and the events show each resource
        // launched, initialised and completed before the next one starts.
        assertEquals(1, controller.runResourcesAndWait(List.of(pass, fail), events, false));
        assertEquals(List.of("launched pass.test OK", "initialised pass.test", "completed pass.test PASS",
                "launched fail.test OK", "initialised fail.test", "completed fail.test FAIL"), events.seen);
        assertEquals(1, controller.runResourcesAndWait(List.of(pass, fail), true));
        assertEquals(0, controller.runResourceAndWait(pass));
        // A resource that does not exist and an unknown environment each give their own code, 8
        // and 2, not the 1 of a failing test, while the existing qa environment runs as usual.
        assertEquals(8, controller.runResourceAndWait(new ResourceRefInstance("missing.test")));
        assertEquals(2, controller.runResourceAndWait(pass, "unknown"));
        assertEquals(1, controller.runResourcesAndWait(List.of(fail), true, "qa"));

        Events async = new Events();
        controller.runResources(List.of(pass), async, false);
        assertEquals(3, async.seen.size(), "runResources in sequence returns once each is complete");
        controller.runResource(fail, async, "qa");
        // Polls in 100 ms steps for up to ten seconds until six events are recorded, the sixth
        // being the completion of fail.test.
        for (int i = 0; i < 100 && async.seen.size() < 6; i++) {
            Thread.sleep(100);
        }
        assertEquals("completed fail.test FAIL", async.seen.get(5));

        GetResourceDetailsResponse reply = (GetResourceDetailsResponse) controller
                .sendMessageAndWaitForReply(new GetResourceDetails(null, List.of("pass.test", "missing.test")), 30);
        assertEquals(DetailsType.RESOURCE, reply.getDetails().get(0).getDetailsType());
        assertEquals("test", reply.getDetails().get(0).getType());
        assertEquals(DetailsType.ERROR, reply.getDetails().get(1).getDetailsType());
        reply = (GetResourceDetailsResponse) controller.sendMessageAndWaitForReply(new GetResourceDetails("mine", List.of()));
        assertEquals("mine", reply.getCorrelationId());

        controller.stopApplication();
        assertEquals(Integer.valueOf(0), exits.poll(10, TimeUnit.SECONDS));
        assertEquals(0, Files.list(temp).count(), "the temp directories are deleted");
        // After stop, the blocking run returns 65536 and a request gives null after its short
        // wait, so callers get a result instead of blocking.
        assertEquals(65536, controller.runResourceAndWait(pass), "a stopped controller runs nothing");
        assertNull(controller.sendMessageAndWaitForReply(new GetResourceDetails(null, List.of()), 1));
    }

    @Test
    void aStartThatFailsSaysWhy() {
        // A project path that does not exist makes RunTests exit with 1 while initializing, and
        // the controller keeps that exit code and a message that names it.
        RunTestsController controller = new RunTestsController(parameters(dir.resolve("no-such-project")));
        assertFalse(controller.startApplication());
        assertEquals("RunTests failed to initialize (exit code 1)", controller.getStartFailureMessage());
        assertEquals(1, controller.getStartFailureExitCode());
        assertFalse(controller.startApplication(), "a start is tried once");
        controller.stopApplication();
    }

    @Test
    void theCacheSharesOneControllerBetweenScopes() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // The logger adapter comes from a shared factory instance, so this test installs a
        // collecting one and sets it back to null at the end.
        LoggerAdapterFactory.getInstance().setLoggerAdapter((clazz, line) -> logged.add(line));
        AtomicInteger made = new AtomicInteger();
        // The factory counts its calls and returns a Value that forwards each output line to the
        // logger only while its volatile flag is on, which cache.loggingOn and loggingOff are
        // expected to switch.
        RunTestsControllerCache.ValueFactory factory = parameters -> {
            made.incrementAndGet();
            RunTestsController controller = new RunTestsController(parameters);
            return new RunTestsControllerCache.Value() {
                volatile boolean on;

                @Override
                public void onLine(String line, boolean discardedEOL) {
                    if (on) {
                        LoggerAdapterFactory.getInstance().getLoggerAdapter().log(RunTestsController.class, line);
                    }
                }

                @Override
                public void loggingOn() {
                    on = true;
                }

                @Override
                public void loggingOff(Class clazz) {
                    on = false;
                }

                @Override
                public RunTestsController getRunTestsController() {
                    return controller;
                }
            };
        };
        RunTestsControllerCache cache = new RunTestsControllerCache();
        RunTestsController first = cache.create("key", "scope-a", parameters(project), factory);
        assertSame(first, cache.create("key", "scope-b", parameters(project), factory));
        assertEquals(1, made.get(), "started once");

        cache.loggingOn(first);
        assertEquals(0, first.runResourceAndWait(pass));
        // Lines reach the logger asynchronously, so the test waits up to ten seconds for the line
        // about pass.test before turning logging off.
        for (int i = 0; i < 100 && !logged.contains("Ran pass.test: PASS"); i++) {
            Thread.sleep(100);
        }
        cache.loggingOff(first, getClass());
        assertTrue(logged.contains("Ran pass.test: PASS"), logged.toString());
        assertEquals(1, first.runResourceAndWait(fail));
        assertFalse(logged.contains("Ran fail.test: FAIL"), "logging is off");

        cache.removeAll("scope-a");
        // The controller is stopped only when the last scope that holds it is removed: after
        // scope-a it still runs, after scope-b it returns 65536 and its temp directory is gone.
        assertEquals(0, first.runResourceAndWait(pass), "another scope still holds it");
        cache.removeAll("scope-b");
        assertEquals(65536, first.runResourceAndWait(pass), "stopped with its last scope");
        assertEquals(0, Files.list(temp).count());
        LoggerAdapterFactory.getInstance().setLoggerAdapter(null);
    }

    @Test
    void pooledConfigurationTakesTheFirstFreeSlot() throws Exception {
        Path pool = dir.resolve("pool");
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        RunTestsController[] controllers = new RunTestsController[2];
        for (int i = 0; i < 2; i++) {
            RunTestsParameters parameters = parameters(project);
            parameters.setVmArgs(List.of("-Dit.configuration.pooling=true", "-Dit.configuration.pooling.dir=" + pool));
            controllers[i] = new RunTestsController(parameters);
            controllers[i].setStreamCallbacks((line, eol) -> out.add(line), null, true);
            assertTrue(controllers[i].startApplication(), controllers[i].getStartFailureMessage());
            // The first output line is checked as the command line, which must name the slot's
            // configuration directory.
            String commandLine = out.poll(30, TimeUnit.SECONDS);
            // The first controller takes slot 0 and, while it still runs, the second takes slot 1,
            // each using the config folder inside its numbered slot directory.
            assertTrue(commandLine.contains(" -configuration " + pool.resolve(i + "/config") + " "), commandLine);
        }
        for (RunTestsController controller : controllers) {
            controller.stopApplication();
        }
        // After both stop, the slot's .lock file can be locked again, so stopping released the
        // lock and left the file in place.
        try (FileChannel lock = FileChannel.open(pool.resolve("0/.lock"), StandardOpenOption.WRITE)) {
            assertNotNull(lock.tryLock(), "the slot is released and kept for reuse");
        }
    }
}
