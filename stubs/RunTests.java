/*
 * Stand-in for the RunTests application, which RunTestsController starts and drives. The real
 * application is a whole host program that can't be had here; this one does just what the
 * controller asks of it, with the project's own SocketClient and catalog, and computes each
 * answer from the project folder:
 * - a resource is a file path relative to the project folder; it fails when its text holds FAIL;
 * - an environment is a folder under environments/ in the project folder.
 * It reads -controlledBy, -project and -environment and passes over every other argument.
 */
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.GetResourceDetails;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse.Details;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.RunResource;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;
import com.zaldarex.comms.tcp.SocketClient;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class RunTests implements MessageReceiver {
    private final Path project;
    private final String environment;
    private final AtomicInteger taskIds = new AtomicInteger();
    private final CountDownLatch closed = new CountDownLatch(1);

    private RunTests(Path project, String environment) {
        this.project = project;
        this.environment = environment;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("RunTests " + String.join(" ", args));
        String controlledBy = null;
        String project = null;
        String environment = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-vmargs")) {
                break;
            }
            switch (args[i]) {
                case "-controlledBy" -> controlledBy = args[++i];
                case "-project" -> project = args[++i];
                case "-environment" -> environment = args[++i];
                default -> { }
            }
        }
        URI uri = URI.create(controlledBy);
        String spawnId = uri.getQuery().substring("spawnId=".length());
        RunTests runTests = new RunTests(Path.of(project == null ? "" : project), environment);
        SocketClient client = new SocketClient(spawnId, uri.getPort(), runTests);
        client.start();
        if (project == null || !Files.isDirectory(runTests.project)) {
            System.err.println("No project folder: " + project);
            client.sendMessage(new ProjectEvent(ProjectEvent.EventType.PROJECT_FAILED, project, project));
            client.stop(100);
            System.exit(1);
        }
        String name = runTests.project.toAbsolutePath().normalize().getFileName().toString();
        client.sendMessage(new ProjectEvent(ProjectEvent.EventType.PROJECT_OPENED, name, name));
        runTests.closed.await();
        client.stop(100);
        System.exit(0);
    }

    @Override
    public void messageReceived(Message message, MessageSender replySender) {
        try {
            if (message instanceof RunResource run) {
                runResource(run, replySender);
            } else if (message instanceof GetResourceDetails request) {
                GetResourceDetailsResponse response = new GetResourceDetailsResponse(request.getCorrelationId());
                List<Details> details = new ArrayList<>();
                for (String resource : request.getResources()) {
                    details.add(details(resource));
                }
                response.setDetails(details);
                replySender.sendMessage(response);
            } else if (message instanceof CloseWorkspace) {
                closed.countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runResource(RunResource run, MessageSender replySender) throws Exception {
        Path file = project.resolve(run.getResource());
        String env = run.getEnvironment() != null ? run.getEnvironment() : environment;
        if (!Files.isRegularFile(file)) {
            replySender.sendMessage(new RunResourceResponse(run.getCorrelationId(), null, ResponseCode.RESOURCE_NOT_FOUND,
                    "No such resource: " + run.getResource()));
        } else if (env != null && !Files.isDirectory(project.resolve("environments").resolve(env))) {
            replySender.sendMessage(new RunResourceResponse(run.getCorrelationId(), null, ResponseCode.ENVIRONMENT_NOT_FOUND,
                    "No such environment: " + env));
        } else {
            int taskId = taskIds.incrementAndGet();
            replySender.sendMessage(new RunResourceResponse(run.getCorrelationId(), taskId, ResponseCode.OK, null));
            replySender.sendMessage(new TaskEvent(taskId, TaskEvent.Phase.INITIALISED, null));
            TaskEvent.State state = Files.readString(file).contains("FAIL") ? TaskEvent.State.FAIL : TaskEvent.State.PASS;
            System.out.println("Ran " + run.getResource() + ": " + state);
            replySender.sendMessage(new TaskEvent(taskId, TaskEvent.Phase.COMPLETE, state));
        }
    }

    private Details details(String resource) {
        Details details = new Details(resource);
        Path file = project.resolve(resource);
        if (Files.isRegularFile(file)) {
            String fileName = file.getFileName().toString();
            details.setDetailsType(Details.DetailsType.RESOURCE);
            details.setId(resource);
            details.setPath(file.toAbsolutePath().toString());
            details.setType(fileName.substring(fileName.lastIndexOf('.') + 1));
        } else {
            details.setDetailsType(Details.DetailsType.ERROR);
            details.setError("No such resource: " + resource);
        }
        return details;
    }

    @Override
    public void connectionStarted() {
    }

    @Override
    public void connectionEnded(boolean expected) {
        closed.countDown();
    }
}
