/*
 * Launcher variant that only prints the RunTests command line for a manual start. stopProcess does
 * nothing and waitForProcessEnd returns 0 at once, so no process, callback or environment override
 * is used.
 */
package com.zaldarex.comms.controllers.runtests;

import com.zaldarex.comms.controllers.InvalidParameterValueException;
import com.zaldarex.comms.controllers.ProcessLauncher;

import java.io.IOException;
import java.util.List;

public class DebugProcessLauncher extends ProcessLauncher {
	private final RunTestsCommandLineProvider commandLine;

	public DebugProcessLauncher(RunTestsCommandLineProvider commandLine) {
		super(commandLine);
		this.commandLine = commandLine;
	}

	@Override
	public void startProcess() throws InvalidParameterValueException, IOException {
		StringBuilder stringBuilder = new StringBuilder();
		List<String> list = commandLine.getCommandLine();
		for (String value : list) {
			// Each argument gets a leading space, so the printed text reads like "...manually
			// with: RunTests -project p".
			stringBuilder.append(" ").append(value);
		}
		System.out.println("Start RunTests manually with:" + stringBuilder.toString());
	}

	@Override
	public void stopProcess() {
		// noop
	}

	@Override
	public int waitForProcessEnd() throws InterruptedException {
		return 0; // noop
	}
}
