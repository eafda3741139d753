/*
 * Listener told when a resource's execution is launched (with its run response), initialized, and
 * completed (with a task state).
 */
package com.zaldarex.comms.controllers.runtests;

import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;

public interface ResourceExecutionCallback {
	void executionLaunched(ResourceRefInstance resource, RunResourceResponse response);

	void executionInitialized(ResourceRefInstance resource);

	void executionCompleted(ResourceRefInstance resource, TaskEvent.State state);
}
