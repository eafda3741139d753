/*
 * Receives the exit code of a launched process after it ends.
 */
package com.zaldarex.comms.controllers;

public interface ExitCallback {
	void exited(int exitCode);
}
