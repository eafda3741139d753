/*
 * Collects the options for starting RunTests as plain properties that a caller sets one by one and
 * a controller reads back. Nothing here checks or combines values except the two helpers at the
 * end. Both split additionalArgsString into tokens: one appends every token to a caller's list,
 * the other finds the token that follows a given name.
 */
package com.zaldarex.comms.controllers.runtests;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The settings that a caller fills before RunTestsController.startApplication. Unset strings
 * and false flags add nothing to the command line. A controller port of 0 takes a free port, and
 * a startup timeout of 0 the default.
 */
public class RunTestsParameters {
	private String installDirectory;
	private String project;
	private String environment;
	private String run;
	private String projectUser;
	private String projectPassword;
	private String junitDir;
	private String environmentTags;
	private boolean loginAsAdmin;
	private String resultsServerLogging;
	private String parameterFilePath;
	private String input;
	private String output;
	private String securityToken;
	private boolean noHTTP;
	private boolean noResultsPublishers;
	private boolean noDB;
	private String useResultsPublishers;
	private String overrideSlowFail;
	private String history;
	/**
	 * Kept by reference: setVmArgs stores the caller's list and getVmArgs returns that same list,
	 * so later changes to it are seen here.
	 */
	private List<String> vmArgs;
	/**
	 * Like vmArgs, it is stored and handed back as the same map, not copied.
	 */
	private Map<String, String> processEnvironmentOverride;
	private int controllerPort;
	private int startupTimeout;
	private String baseTempDirectory;
	/**
	 * Free text that only the two methods below read, splitting it on white space. Quotes get no
	 * special treatment, so a quoted argument with a space in it becomes two tokens.
	 */
	private String additionalArgsString;

	public String getInstallDirectory() {
		return installDirectory;
	}

	public void setInstallDirectory(String installDirectory) {
		this.installDirectory = installDirectory;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getRun() {
		return run;
	}

	public void setRun(String run) {
		this.run = run;
	}

	public String getProjectUser() {
		return projectUser;
	}

	public void setProjectUser(String projectUser) {
		this.projectUser = projectUser;
	}

	public String getProjectPassword() {
		return projectPassword;
	}

	public void setProjectPassword(String projectPassword) {
		this.projectPassword = projectPassword;
	}

	public String getJunitDir() {
		return junitDir;
	}

	public void setJunitDir(String junitDir) {
		this.junitDir = junitDir;
	}

	public String getEnvironmentTags() {
		return environmentTags;
	}

	public void setEnvironmentTags(String environmentTags) {
		this.environmentTags = environmentTags;
	}

	public boolean isLoginAsAdmin() {
		return loginAsAdmin;
	}

	public void setLoginAsAdmin(boolean loginAsAdmin) {
		this.loginAsAdmin = loginAsAdmin;
	}

	public String getResultsServerLogging() {
		return resultsServerLogging;
	}

	public void setResultsServerLogging(String resultsServerLogging) {
		this.resultsServerLogging = resultsServerLogging;
	}

	public String getParameterFilePath() {
		return parameterFilePath;
	}

	public void setParameterFilePath(String parameterFilePath) {
		this.parameterFilePath = parameterFilePath;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public boolean isNoHTTP() {
		return noHTTP;
	}

	public void setNoHTTP(boolean noHTTP) {
		this.noHTTP = noHTTP;
	}

	public boolean isNoResultsPublishers() {
		return noResultsPublishers;
	}

	public void setNoResultsPublishers(boolean noResultsPublishers) {
		this.noResultsPublishers = noResultsPublishers;
	}

	public boolean isNoDB() {
		return noDB;
	}

	public void setNoDB(boolean noDB) {
		this.noDB = noDB;
	}

	public String getUseResultsPublishers() {
		return useResultsPublishers;
	}

	public void setUseResultsPublishers(String useResultsPublishers) {
		this.useResultsPublishers = useResultsPublishers;
	}

	public String getOverrideSlowFail() {
		return overrideSlowFail;
	}

	public void setOverrideSlowFail(String overrideSlowFail) {
		this.overrideSlowFail = overrideSlowFail;
	}

	public String getHistory() {
		return history;
	}

	public void setHistory(String history) {
		this.history = history;
	}

	public List<String> getVmArgs() {
		return vmArgs;
	}

	public void setVmArgs(List<String> vmArgs) {
		this.vmArgs = vmArgs;
	}

	public Map<String, String> getProcessEnvironmentOverride() {
		return processEnvironmentOverride;
	}

	public void setProcessEnvironmentOverride(Map<String, String> processEnvironmentOverride) {
		this.processEnvironmentOverride = processEnvironmentOverride;
	}

	public int getControllerPort() {
		return controllerPort;
	}

	public void setControllerPort(int controllerPort) {
		this.controllerPort = controllerPort;
	}

	public int getStartupTimeout() {
		return startupTimeout;
	}

	public void setStartupTimeout(int startupTimeout) {
		this.startupTimeout = startupTimeout;
	}

	public String getBaseTempDirectory() {
		return baseTempDirectory;
	}

	public void setBaseTempDirectory(String baseTempDirectory) {
		this.baseTempDirectory = baseTempDirectory;
	}

	public String getAdditionalArgsString() {
		return additionalArgsString;
	}

	public void setAdditionalArgsString(String additionalArgsString) {
		this.additionalArgsString = additionalArgsString;
	}

	/**
	 * Appends the white-space separated tokens of the additional arguments string.
	 */
	public void addAdditionalArgs(List<String> args) {
		// A null string adds nothing. Otherwise the list must accept add, and the tokens go after
		// whatever it already holds, in string order.
		if (additionalArgsString != null) {
			// Splits on StringTokenizer's default delimiters, which are space, tab, newline,
			// carriage return and form feed. Runs of them yield no empty tokens, so "-x  1"
			// followed by a tab and "-y" adds -x, 1 and -y.
			StringTokenizer st = new StringTokenizer(additionalArgsString);
			while (st.hasMoreTokens()) {
				args.add(st.nextToken());
			}
		}
	}

	/**
	 * @return the additional argument that follows name, or null when name is not there or last
	 */
	public String getAdditionalArgValue(String name) {
		// Returns at the first token equal to name, so a later repeat of that name is never looked
		// at.
		if (additionalArgsString != null) {
			StringTokenizer st = new StringTokenizer(additionalArgsString);
			while (st.hasMoreTokens()) {
				// Any token can match, a value included: for "-x 1 -y", asking for 1 returns -y,
				// and asking for -y returns null because it is the last token.
				if (st.nextToken().equals(name)) {
					return st.hasMoreTokens() ? st.nextToken() : null;
				}
			}
		}
		// Reached when the string is null, has no tokens, or contains no token equal to name.
		return null;
	}
}
