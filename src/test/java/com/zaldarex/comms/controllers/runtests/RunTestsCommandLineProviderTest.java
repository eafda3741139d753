/*
 * Checks the argument list that RunTestsCommandLineProvider builds and the error it raises when no
 * install directory is known. The expected list fixes the order: executable, the options that are
 * set, controlledBy and data, the split additional arguments, and the VM arguments last.
 */
package com.zaldarex.comms.controllers.runtests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zaldarex.comms.controllers.InvalidParameterValueException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunTestsCommandLineProviderTest {

    @Test
    void addsEachOptionThatIsSetAndTheVmArgsLast() throws Exception {
        RunTestsParameters parameters = new RunTestsParameters();
        parameters.setInstallDirectory("/opt/it");
        parameters.setProject("/p");
        parameters.setEnvironment(" ");
        parameters.setRun("suite");
        parameters.setLoginAsAdmin(true);
        parameters.setNoDB(true);
        parameters.setUseResultsPublishers("pub");
        parameters.setAdditionalArgsString(" -extra  value ");
        parameters.setVmArgs(List.of("-Xmx1g"));
        RunTestsCommandLineProvider provider = new RunTestsCommandLineProvider(parameters)
                .withControlledBy("tcp://127.0.0.1:1?spawnId=s").withDataDirectory("/d").withTmpDirectory("/t");
        // The additional string " -extra  value " becomes two arguments with the spaces dropped,
        // and the temp directory goes in as -Djava.io.tmpdir ahead of the listed VM arguments,
        // after --launcher.appendVmargs -vmargs.
        assertEquals(List.of(new File("/opt/it", "RunTests").getAbsolutePath(), "-project", "/p", "-run", "suite",
                "-loginAsAdmin", "-noDB", "-useResultsPublishers", "pub", "-controlledBy", "tcp://127.0.0.1:1?spawnId=s",
                "-data", "/d", "-extra", "value", "--launcher.appendVmargs", "-vmargs", "-Djava.io.tmpdir=/t", "-Xmx1g"),
                provider.getCommandLine());
        assertEquals("value", parameters.getAdditionalArgValue("-extra"));

        // When the additional arguments carry their own -vmargs, the list ends with them; the same
        // provider is asked again, so it builds its list from the current parameters on each call.
        parameters.setAdditionalArgsString("-vmargs -Xss1m");
        List<String> ownVmArgs = provider.getCommandLine();
        assertEquals(List.of("-vmargs", "-Xss1m"), ownVmArgs.subList(ownVmArgs.size() - 2, ownVmArgs.size()));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // DebugProcessLauncher is expected to print the command line, so standard output is
        // captured here and restored in finally even if the start throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new DebugProcessLauncher(new RunTestsCommandLineProvider(parameters)).startProcess();
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Start RunTests manually with: " + new File("/opt/it", "RunTests").getAbsolutePath()
                + " -project /p -run suite -loginAsAdmin -noDB -useResultsPublishers pub -vmargs -Xss1m", printed.toString().trim());
    }

    @Test
    void failsWithoutAnInstallDirectory() {
        // Skipped when either home variable is set, because the provider falls back to them when
        // the parameter is blank.
        assumeTrue(System.getenv(RunTestsCommandLineProvider.INTEGRATION_TESTER_HOME) == null
                && System.getenv(RunTestsCommandLineProvider.INTEGRATION_TESTER_AGENT_HOME) == null);
        RunTestsParameters parameters = new RunTestsParameters();
        parameters.setInstallDirectory(" ");
        InvalidParameterValueException e = assertThrows(InvalidParameterValueException.class,
                () -> new RunTestsCommandLineProvider(parameters).getCommandLine());
        assertEquals("No RunTests installation directory: set it in the parameters, or set INTEGRATION_TESTER_AGENT_HOME or INTEGRATION_TESTER_HOME",
                e.getMessage());
    }
}
