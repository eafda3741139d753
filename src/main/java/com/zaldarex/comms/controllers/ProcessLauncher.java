/*
 * Starts an external process from a CommandLineProvider's arguments and optional environment. A
 * daemon thread then drains the process's stdout and stderr through StreamConsumer callbacks and
 * reports the exit code to an ExitCallback. startProcess must run first: stopProcess and
 * waitForProcessEnd act only on the process that startProcess stores.
 */
package com.zaldarex.comms.controllers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessLauncher {
	private static Logger LOGGER = Logger.getLogger(ProcessLauncher.class.getName());

	private final CommandLineProvider commandLine;
	/**
	 * Volatile because startProcess writes it while stopProcess and waitForProcessEnd may read it
	 * from other threads.
	 */
	private volatile Process process;
	private final ExitCallback exitCallback;
	private final StreamConsumer.Callback outCallback;
	private final StreamConsumer.Callback errCallback;
	private final boolean redirectErrorStream;

	public ProcessLauncher(CommandLineProvider commandLine) {
		this(commandLine, null, null, null, false);
	}

	public ProcessLauncher(CommandLineProvider commandLine, ExitCallback exitCallback,
	        StreamConsumer.Callback outCallback, StreamConsumer.Callback errCallback,
	        boolean redirectErrorStream) {
		this.commandLine = commandLine;
		this.exitCallback = exitCallback;
		this.outCallback = outCallback;
		this.errCallback = errCallback;
		this.redirectErrorStream = redirectErrorStream;
	}

	public void startProcess() throws InvalidParameterValueException, IOException {
		List<String> commandLineArgs = commandLine.getCommandLine();

		if (LOGGER.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder();
			for (String s : commandLineArgs) {
				sb.append(s).append(" ");
			}

			LOGGER.log(Level.FINEST, "Starting process: " + sb.toString().trim());
		}
		ProcessBuilder processBuilder = new ProcessBuilder(commandLineArgs);

		if (redirectErrorStream) {
			LOGGER.log(Level.FINEST, "Redirecting error stream");
			processBuilder.redirectErrorStream(true);
		}

		Map<String, String> processEnvOverride = commandLine.getProcessEnvironmentOverride();
		if (processEnvOverride != null) {
			LOGGER.log(Level.FINEST, "Using overriding environment variables " + processEnvOverride);
			// The override replaces the inherited environment entirely rather than merging into
			// it; a null override keeps the parent's variables.
			processBuilder.environment().clear();
			processBuilder.environment().putAll(processEnvOverride);
		}

		process = processBuilder.start();
		Thread consumerThread = new Thread(new Consumer(process));
		// Daemon, so the watcher thread does not keep the JVM alive while the child runs.
		consumerThread.setDaemon(true);
		consumerThread.start();
	}

	public void stopProcess() {
		if (process != null) {
			process.destroy();
		}
	}

	public int waitForProcessEnd() throws InterruptedException {
		if (process != null) {
			return process.waitFor();
		}
		// -1 when no process has been started.
		return -1;
	}

	private class Consumer implements Runnable {

		private final Process process;

		private Consumer(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			// A missing callback becomes a no-op so both streams are still read; an unread pipe
			// can fill up and stall the child.
			StreamConsumer.Callback out = outCallback != null ? outCallback
			        : new StreamConsumer.NoopCallback();
			StreamConsumer.Callback err = errCallback != null ? errCallback
			        : new StreamConsumer.NoopCallback();
			try {
				StreamConsumer.follow(process.getInputStream(), out, "UTF-8");
				StreamConsumer.follow(process.getErrorStream(), err, "UTF-8");
				// follow returns once each reader thread is running, so both streams drain in
				// parallel while this thread blocks here. The exit callback then runs on this
				// thread.
				int exitCode = process.waitFor();
				if (exitCallback != null) {
					exitCallback.exited(exitCode);
				}
			}
			catch (InterruptedException e) {
				process.destroy();
			}
		}
	}
}
