/*
 * Process-wide holder of the current LoggerAdapter, which starts as NONE.
 */
package com.zaldarex.comms.controllers.runtests;

public class LoggerAdapterFactory {

	private static final LoggerAdapterFactory INSTANCE = new LoggerAdapterFactory();

	private volatile LoggerAdapter loggerAdapter = LoggerAdapter.NONE;

	public static LoggerAdapterFactory getInstance() {
		return INSTANCE;
	}

	public LoggerAdapter getLoggerAdapter() {
		return loggerAdapter;
	}

	/**
	 * Null resets the adapter to NONE, so getLoggerAdapter never returns null and callers can log
	 * without checking.
	 */
	public void setLoggerAdapter(LoggerAdapter loggerAdapter) {
		if (loggerAdapter == null) {
			this.loggerAdapter = LoggerAdapter.NONE;
		}
		else {
			this.loggerAdapter = loggerAdapter;
		}
	}
}
