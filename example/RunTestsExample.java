/*
 * The library's example: starts RunTests for the project folder given first, runs the resources
 * named after it in sequence, prints each outcome and the return code, asks RunTests for the
 * resources' details and stops it. README.md shows how to run it against the stand-in in stubs/.
 */
import com.zaldarex.comms.catalog.GetResourceDetails;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;
import com.zaldarex.comms.controllers.runtests.LoggerAdapterFactory;
import com.zaldarex.comms.controllers.runtests.ResourceExecutionCallback;
import com.zaldarex.comms.controllers.runtests.ResourceRefInstance;
import com.zaldarex.comms.controllers.runtests.RunTestsController;
import com.zaldarex.comms.controllers.runtests.RunTestsControllerCache;
import com.zaldarex.comms.controllers.runtests.RunTestsParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunTestsExample {

    /** Hands RunTests' output lines to the logger adapter while logging is on. */
    static class LoggedValue extends RunTestsControllerCache.Value {
        /**
         * Built in the constructor and never replaced, so getRunTestsController returns the same
         * controller on every call.
         */
        private final RunTestsController controller;
        /**
         * Starts false, so lines that arrive before loggingOn are dropped. It is volatile so that
         * a change made by loggingOn or loggingOff on one thread is seen by whichever thread calls
         * onLine.
         */
        private volatile boolean logging;

        LoggedValue(RunTestsParameters parameters) {
            controller = new RunTestsController(parameters);
        }

        @Override
        public void onLine(String line, boolean discardedEOL) {
            // Lines seen while logging is off are discarded, not held back for later; discardedEOL
            // is not used.
            if (logging) {
                LoggerAdapterFactory.getInstance().getLoggerAdapter().log(RunTestsController.class, line);
            }
        }

        @Override
        public void loggingOn() {
            logging = true;
        }

        /**
         * The class argument is ignored, so any call turns logging off for this value.
         */
        @Override
        public void loggingOff(Class clazz) {
            logging = false;
        }

        @Override
        public RunTestsController getRunTestsController() {
            return controller;
        }
    }

    public static void main(String[] args) throws Exception {
        LoggerAdapterFactory.getInstance().setLoggerAdapter((clazz, line) -> System.out.println("  RunTests: " + line));
        RunTestsParameters parameters = new RunTestsParameters();
        // args[0] serves both as the project and, at create, as the first argument; with no
        // arguments at all this line throws ArrayIndexOutOfBoundsException before anything starts.
        parameters.setProject(args[0]);
        RunTestsControllerCache cache = RunTestsControllerCache.getDefault();
        String scope = "example";
        RunTestsController controller;
        try {
            controller = cache.create(args[0], scope, parameters, LoggedValue::new);
        } catch (RuntimeException e) {
            System.err.println("RunTests did not start: " + e.getMessage());
            System.exit(1);
            // Never reached once exit runs, but the compiler needs it to see that controller is
            // assigned on every path that goes on to use it.
            return;
        }
        // Logging is turned on only after create returns, so the value's lines reach the adapter
        // from this point on.
        cache.loggingOn(controller);

        // A view of every argument after the first. With only the project given it is empty, and
        // the list of resources built from it is empty too.
        List<String> names = Arrays.asList(args).subList(1, args.length);
        List<ResourceRefInstance> resources = new ArrayList<>();
        for (String name : names) {
            resources.add(new ResourceRefInstance(name));
        }
        int returnCode = controller.runResourcesAndWait(resources, new ResourceExecutionCallback() {
            @Override
            public void executionLaunched(ResourceRefInstance resource, RunResourceResponse response) {
                // The error is appended in parentheses only when the response carries one;
                // otherwise the line ends with the response code.
                System.out.println(resource.getValue() + " launched: " + response.getResponseCode()
                        + (response.getError() == null ? "" : " (" + response.getError() + ")"));
            }

            @Override
            public void executionInitialized(ResourceRefInstance resource) {
                System.out.println(resource.getValue() + " initialised");
            }

            @Override
            public void executionCompleted(ResourceRefInstance resource, TaskEvent.State state) {
                System.out.println(resource.getValue() + " completed: " + state);
            }
        }, false);
        System.out.println("Return code: " + returnCode);
        // Asks for details of the same names that were run; the reply is printed through string
        // concatenation.
        System.out.println("Details: " + controller.sendMessageAndWaitForReply(new GetResourceDetails(null, names), 30));

        // Passes the same scope string that create was given.
        cache.removeAll(scope);
    }
}
