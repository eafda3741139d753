/*
 * Logging hook that takes the calling class and a message; NONE discards everything.
 */
package com.zaldarex.comms.controllers.runtests;

public interface LoggerAdapter {
	LoggerAdapter NONE = new LoggerAdapter() {
		@Override
		public void log(Class clazz, String message) {
			// no-op
		}
	};

	void log(Class clazz, String string);
}
