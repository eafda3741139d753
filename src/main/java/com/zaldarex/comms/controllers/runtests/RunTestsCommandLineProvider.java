/*
 * Builds the argument list that launches the RunTests application. It uses a RunTestsParameters
 * object plus optional controller, data, configuration and temp directory settings, which the
 * with* methods set before the list is built. The launcher path comes from the installation
 * directory, which falls back to two environment variables. Each non-blank parameter then adds a
 * flag and its value in a fixed order, extra arguments from the parameters follow, and a JVM
 * options block ends the list when one is needed. As a CommandLineProvider it supplies
 * ProcessLauncher with both the arguments and the environment override.
 */
package com.zaldarex.comms.controllers.runtests;

import com.zaldarex.comms.controllers.CommandLineProvider;
import com.zaldarex.comms.controllers.InvalidParameterValueException;
import com.zaldarex.comms.controllers.runtests.nls.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class RunTestsCommandLineProvider implements CommandLineProvider {
	/**
	 * Environment variable names read by getInstallationDirectory and build. DEBUG is the value of
	 * INTEGRATION_TESTER_HOME that makes build use a bare launcher name.
	 */
	static final String INTEGRATION_TESTER_HOME = "INTEGRATION_TESTER_HOME";
	static final String DEBUG = "DEBUG";
	static final String INTEGRATION_TESTER_AGENT_HOME = "INTEGRATION_TESTER_AGENT_HOME";

	private static Logger LOGGER = Logger.getLogger(RunTestsCommandLineProvider.class.getName());

	private static final String PARAM_PROJECT = "-project";
	private static final String PARAM_ENVIRONMENT = "-environment";
	private static final String PARAM_RUN = "-run";
	private static final String PARAM_PROJECT_USER = "-projectUser";
	private static final String PARAM_PROJECT_PASS = "-projectPass";
	private static final String PARAM_JUNIT_DIR = "-junitDir";
	private static final String PARAM_ENVIRONMENT_TAGS = "-environmentTags";
	private static final String PARAM_LOGIN_AS_ADMIN = "-loginAsAdmin";
	private static final String PARAM_PARAMETER_FILE = "-parameterFile";
	private static final String PARAM_HISTORY = "-history";
	private static final String PARAM_RESULTS_SERVER_LOGGING = "-resultsServerLogging";
	private static final String PARAM_INPUT = "-input";
	private static final String PARAM_OUTPUT = "-output";
	private static final String PARAM_SECURITY_TOKEN = "-securityToken";
	private static final String PARAM_NO_DB = "-noDB";
	private static final String PARAM_NO_HTTP = "-noHTTP";
	private static final String PARAM_NO_RESULTS_PUBLISHERS = "-noResultsPublishers";
	private static final String PARAM_OVERRIDE_SLOW_FAIL = "-overrideSlowFail";
	private static final String PARAM_USE_RESULTS_PUBLISHERS = "-useResultsPublishers";
	private static final String PARAM_CONTROLLED_BY = "-controlledBy";
	private static final String PARAM_DATA = "-data";
	private static final String PARAM_CONFIGURATION = "-configuration";
	private static final String PARAM_APPEND_VMARGS = "--launcher.appendVmargs";
	private static final String PARAM_VMARGS = "-vmargs";

	private final RunTestsParameters parameters;
	/**
	 * Optional values set through the with* methods before build runs; each one adds its flag only
	 * when it is non-blank.
	 */
	private String controlledBy;
	private String dataDirectory;
	private String configDirectory;
	private String tmpDirectory;

	RunTestsCommandLineProvider(RunTestsParameters parameters) {
		this.parameters = parameters;
	}

	RunTestsCommandLineProvider withControlledBy(String controlledBy) {
		this.controlledBy = controlledBy;
		return this;
	}

	RunTestsCommandLineProvider withDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
		return this;
	}

	RunTestsCommandLineProvider withConfigDirectory(String configDirectory) {
		this.configDirectory = configDirectory;
		return this;
	}

	RunTestsCommandLineProvider withTmpDirectory(String tmpDirectory) {
		this.tmpDirectory = tmpDirectory;
		return this;
	}

	/**
	 * Resolves the directory in this order: the parameters' value, then
	 * INTEGRATION_TESTER_AGENT_HOME, then INTEGRATION_TESTER_HOME. Null and whitespace-only values
	 * count as unset at each step, and when all three are unset the method throws with a localized
	 * message.
	 */
	String getInstallationDirectory() throws InvalidParameterValueException {
		String installDirectory = parameters.getInstallDirectory();

		if (installDirectory == null || installDirectory.trim().isEmpty()) {
			LOGGER.log(Level.FINEST, "Installation directory was not specified in paramters.");
			String dir = System.getenv(INTEGRATION_TESTER_AGENT_HOME);
			if (dir != null && !dir.trim().isEmpty()) {
				LOGGER.log(Level.FINEST, "Installation directory taken from INTEGRATION_TESTER_AGENT_HOME : " + dir);
				installDirectory = dir;
			}
			else {
				dir = System.getenv(INTEGRATION_TESTER_HOME);
				if (dir != null && !dir.trim().isEmpty()) {
					LOGGER.log(Level.FINEST, "Installation directory taken from INTEGRATION_TESTER_HOME : " + dir);
					installDirectory = dir;
				}
				else {
					LOGGER.log(Level.FINEST, "Installation directory environment variables were not set.");
					throw new InvalidParameterValueException(Messages.getString("RunTestsCommandLineProvider.noInstallDir"));
				}
			}
		}

		return installDirectory;
	}

	private String getLauncher() {
		// A backslash separator identifies Windows and the .exe launcher. Mac hosts use the
		// executable inside the application bundle, and any other system gets plain RunTests.
		if (File.separatorChar == '\\') {
			return "RunTests.exe";
		}

		else if (System.getProperty("os.name").startsWith("Mac")) {
			// on Mac the launcher executable inside the application bundle is started directly
			return "RunTests.app/Contents/MacOS/eclipse";
		}

		return "RunTests";
	}

	List<String> build() throws InvalidParameterValueException {
		List<String> args = new ArrayList<>();

		String installDirectory = getInstallationDirectory();
		String applicationPath;
		// When INTEGRATION_TESTER_HOME is exactly DEBUG, the bare launcher name is used. The
		// installation directory is still resolved first, but it cannot throw then, because that
		// non-blank value is its last fallback.
		if (DEBUG.equals(System.getenv(INTEGRATION_TESTER_HOME))) {
			applicationPath = getLauncher();
		}
		else {
			// Example: the installation directory /opt/it on Linux gives /opt/it/RunTests; a
			// relative directory is made absolute against the working directory.
			applicationPath = new File(installDirectory, getLauncher()).getAbsolutePath();
		}
		args.add(applicationPath);

		// Each value option is added as a flag followed by its value, only when the value is
		// non-blank, and always in this order; a blank project, for instance, leaves out -project
		// entirely.
		if (hasValue(parameters.getProject())) {
			args.add(PARAM_PROJECT);
			args.add(parameters.getProject());
		}
		if (hasValue(parameters.getEnvironment())) {
			args.add(PARAM_ENVIRONMENT);
			args.add(parameters.getEnvironment());
		}
		if (hasValue(parameters.getRun())) {
			args.add(PARAM_RUN);
			args.add(parameters.getRun());
		}
		if (hasValue(parameters.getProjectUser())) {
			args.add(PARAM_PROJECT_USER);
			args.add(parameters.getProjectUser());
		}
		if (hasValue(parameters.getProjectPassword())) {
			args.add(PARAM_PROJECT_PASS);
			args.add(parameters.getProjectPassword());
		}
		if (hasValue(parameters.getJunitDir())) {
			args.add(PARAM_JUNIT_DIR);
			args.add(parameters.getJunitDir());
		}
		if (hasValue(parameters.getEnvironmentTags())) {
			args.add(PARAM_ENVIRONMENT_TAGS);
			args.add(parameters.getEnvironmentTags());
		}
		// Boolean options add only the flag, with no value after it.
		if (parameters.isLoginAsAdmin()) {
			args.add(PARAM_LOGIN_AS_ADMIN);
		}
		if (hasValue(parameters.getResultsServerLogging())) {
			args.add(PARAM_RESULTS_SERVER_LOGGING);
			args.add(parameters.getResultsServerLogging());
		}
		if (hasValue(parameters.getParameterFilePath())) {
			args.add(PARAM_PARAMETER_FILE);
			args.add(parameters.getParameterFilePath());
		}
		if (hasValue(parameters.getInput())) {
			args.add(PARAM_INPUT);
			args.add(parameters.getInput());
		}
		if (hasValue(parameters.getOutput())) {
			args.add(PARAM_OUTPUT);
			args.add(parameters.getOutput());
		}
		if (hasValue(parameters.getSecurityToken())) {
			args.add(PARAM_SECURITY_TOKEN);
			args.add(parameters.getSecurityToken());
		}
		if (parameters.isNoHTTP()) {
			args.add(PARAM_NO_HTTP);
		}
		if (parameters.isNoResultsPublishers()) {
			args.add(PARAM_NO_RESULTS_PUBLISHERS);
		}
		if (parameters.isNoDB()) {
			args.add(PARAM_NO_DB);
		}
		if (hasValue(parameters.getUseResultsPublishers())) {
			args.add(PARAM_USE_RESULTS_PUBLISHERS);
			args.add(parameters.getUseResultsPublishers());
		}
		if (hasValue(parameters.getOverrideSlowFail())) {
			args.add(PARAM_OVERRIDE_SLOW_FAIL);
			args.add(parameters.getOverrideSlowFail());
		}
		if (hasValue(controlledBy)) {
			args.add(PARAM_CONTROLLED_BY);
			args.add(controlledBy);	
		}
		if (hasValue(dataDirectory)) {
			args.add(PARAM_DATA);
			args.add(dataDirectory);
		}
		if (hasValue(configDirectory)) {
			args.add(PARAM_CONFIGURATION);
			args.add(configDirectory);
		}
		if (hasValue(parameters.getHistory())) {
			args.add(PARAM_HISTORY);
			args.add(parameters.getHistory());
		}
		// Extra arguments from the parameters follow all built-in options and may themselves
		// include -vmargs, which the check below looks for.
		parameters.addAdditionalArgs(args);

		// The JVM block is added only when -vmargs is not already present and there is either a
		// JVM option list (even an empty one) or a non-blank temp directory. It goes last, so the
		// JVM options follow -vmargs at the end of the list.
		if (!args.contains(PARAM_VMARGS) && (parameters.getVmArgs() != null || hasValue(tmpDirectory))) {
			args.add(PARAM_APPEND_VMARGS);
			args.add(PARAM_VMARGS);
			if (tmpDirectory != null) {
				// Example: a tmpDirectory of /tmp/rt adds -Djava.io.tmpdir=/tmp/rt ahead of the
				// caller's JVM options.
				args.add("-Djava.io.tmpdir=" + tmpDirectory);
			}
			if (parameters.getVmArgs() != null) {
				for (String jvmOption : parameters.getVmArgs()) {
					args.add(jvmOption);
				}
			}
		}
		return args;
	}

	/**
	 * False for null and for whitespace-only strings such as "  ".
	 */
	private boolean hasValue(String s) {
		if (s != null && !s.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getCommandLine() throws InvalidParameterValueException {
		// Rebuilds the list on each call, so the environment variables and with* settings are read
		// anew every time.
		return build();
	}

	@Override
	public Map<String, String> getProcessEnvironmentOverride() throws InvalidParameterValueException {
		// Delegates to the parameters; a null result leaves the launched process with the
		// inherited environment.
		return parameters.getProcessEnvironmentOverride();
	}
}
