package com.zaldarex.comms.controllers.runtests;

import com.zaldarex.comms.controllers.StreamConsumer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for {@link RunTestsController}
 * 
 * Contract: If {@link RunTestsControllerCache#create(Object, Object, RunTestsParameters, ValueFactory)} is called with expectation that RunTests
 * application will be started, then {@link RunTestsControllerCache#removeAll(Object)} must be called to stop RunTests application and
 * release resources.
 */
public class RunTestsControllerCache {

	/**
	 * One Value per key. The cache registers it as both output callbacks, so its onLine receives
	 * both streams.
	 */
	public static abstract class Value implements StreamConsumer.Callback {
		/**
		 * tracks scope usage of RunTests (RunTests is stopped when all scopes removed)
		 */
		private final Set<Object> scopes = new HashSet<Object>();

		public abstract void loggingOn();

		public abstract void loggingOff(Class clazz);

		public abstract RunTestsController getRunTestsController();
	}

	public static interface ValueFactory {
		Value newInstance(RunTestsParameters parameters);
	}

	/**
	 * Concurrent map so loggingOn and loggingOff can iterate without taking the cache lock.
	 */
	private final Map<Object, Value> map = new ConcurrentHashMap<Object, Value>();

	private static final RunTestsControllerCache DEFAULT = new RunTestsControllerCache();

	public static RunTestsControllerCache getDefault() {
		return DEFAULT;
	}

	/**
	 * Matches the controller by identity and affects only the first match. An unknown controller
	 * is ignored.
	 */
	public void loggingOn(RunTestsController controller) {
		for (Value v : map.values()) {
			if (v.getRunTestsController() == controller) {
				v.loggingOn();
				break;
			}
		}
	}

	public void loggingOff(RunTestsController controller, Class clazz) {
		for (Value v : map.values()) {
			if (v.getRunTestsController() == controller) {
				v.loggingOff(clazz);
				break;
			}
		}
	}

	/**
	 * Get or create {@link RunTestsController} for key. Call {@link #removeAll(Object)} to stop RunTests application and release resources.
	 */
	public synchronized RunTestsController create(Object key, Object scope, RunTestsParameters parameters, ValueFactory factory) {
		Value value = map.get(key);
		if (value == null) {
			value = factory.newInstance(parameters);
			RunTestsController controller = value.getRunTestsController();
			controller.setStreamCallbacks(value, value, true);
			// On a failed start nothing is cached and the scope is not recorded, so a later create
			// tries again.
			if (!controller.startApplication()) {
				throw new RuntimeException(controller.getStartFailureMessage());
			}
			map.put(key, value);
		}
		// Scopes form a set, so creating twice with the same scope needs only one removeAll.
		value.scopes.add(scope);
		return value.getRunTestsController();
	}

	public synchronized void removeAll(Object scope) {
		for (Iterator<Value> iterator = map.values().iterator(); iterator.hasNext();) {
			Value value = iterator.next();
			value.scopes.remove(scope);
			if (value.scopes.isEmpty()) {
				// Logging is switched on only for the duration of the stop call.
				value.loggingOn();
				value.getRunTestsController().stopApplication();
				value.loggingOff(getClass());
				// Removed through the iterator, which the ConcurrentHashMap view allows during
				// iteration.
				iterator.remove();
			}
		}
	}
}
