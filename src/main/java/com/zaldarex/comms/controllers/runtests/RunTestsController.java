/*
 * Launches an external test-runner process and drives it over a socket: a CommsHandler registers
 * with the shared SocketServer under a generated spawn id, startup waits for a PROJECT_OPENED
 * event, and then RunResource requests are sent and their responses and TaskEvents are routed back
 * to callbacks, first by correlation id and then by task id. The waiting variants wrap the
 * caller's callback in a LatchedResourceExecutionCallback, whose latch counts one per resource,
 * and fold each launch and completion outcome into a bitmask return code. executionLock and
 * blockFurtherExecutions decide whether new work may start; stop, close or a lost connection
 * release every blocked waiter. The intended order of calls is startApplication once, then the run
 * or send methods, then stopApplication. Per-run temp directories, and optionally a file-locked
 * pooled configuration directory, are created before launch and removed or released on failure or
 * stop.
 */
package com.zaldarex.comms.controllers.runtests;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ProjectEvent.EventType;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.RunResource;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;
import com.zaldarex.comms.catalog.TaskEvent.Phase;
import com.zaldarex.comms.catalog.TaskEvent.State;
import com.zaldarex.comms.controllers.ExitCallback;
import com.zaldarex.comms.controllers.InvalidParameterValueException;
import com.zaldarex.comms.controllers.ProcessLauncher;
import com.zaldarex.comms.controllers.StreamConsumer.Callback;
import com.zaldarex.comms.controllers.runtests.nls.Messages;
import com.zaldarex.comms.tcp.SocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RunTestsController {

	private static class CommsHandler implements MessageReceiver {

		/**
		 * Single-shot future for one correlated reply: setMessage completes it from the socket
		 * thread, while terminate or cancel release waiters without a message, so get then returns
		 * null.
		 */
		private static class ResponseMessageFuture implements Future<Message> {
			private final CountDownLatch latch = new CountDownLatch(1);
			private volatile Message message;
			private volatile boolean cancelled;

			/**
			 * Counts down until zero so every thread in get wakes up; calling it again after
			 * release does nothing.
			 */
			private void terminate(){
				while(latch.getCount() > 0){
					latch.countDown();
				}
			}

			/**
			 * The message is stored before the countdown, so a thread woken from get sees it
			 * rather than null.
			 */
			private void setMessage(Message message) {
				this.message = message;
				latch.countDown();
			}

			/**
			 * Marks the future cancelled and releases waiters; the interrupt flag is not used and
			 * true is returned even if a reply already arrived.
			 */
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				cancelled = true;
				while(latch.getCount() > 0){
					latch.countDown();
				}
				return true;
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}

			@Override
			public boolean isDone() {
				if(latch.getCount() == 0){
					return true;
				}
				return false;
			}

			@Override
			public Message get() throws InterruptedException, ExecutionException {
				latch.await();
				return message;
			}

			/**
			 * The boolean from await is not checked, so when the wait elapses with no reply this
			 * returns null.
			 */
			@Override
			public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
					TimeoutException {
				latch.await(timeout, unit);
				return message;
			}
		}

		/**
		 * Per-handler counter behind generated correlation ids such as ctlr_cid_0, ctlr_cid_1.
		 */
		private final AtomicLong correlationIdSource = new AtomicLong();
		private final int serverPort;
		private final String spawnId;
		/**
		 * One map holds both kinds of entry: CORR_-prefixed keys while a launch response is
		 * pending and TASK_-prefixed keys once the task is running.
		 */
		private final Map<String,ResourceCallbackPair> callbacks = new ConcurrentHashMap<String, ResourceCallbackPair>();
		/**
		 * Guards the blockFurtherExecutions check together with registration in latchedCallbacks
		 * and responseHolders, so anything registered before blocking is seen by
		 * wakeAllWaitingThreads and nothing can register after it.
		 */
		private final Object executionLock = new Object();
		private final List<LatchedResourceExecutionCallback> latchedCallbacks = new ArrayList<LatchedResourceExecutionCallback>();
		private final Map<String,ResponseMessageFuture> responseHolders = new ConcurrentHashMap<String, ResponseMessageFuture>();
		private final CountDownLatch startLatch = new CountDownLatch(1);
		/**
		 * Set just before CloseWorkspace is sent so the expected disconnect that follows is not
		 * treated as a failure by connectionEnded.
		 */
		private volatile boolean closing = false;
		/**
		 * Once true it is never reset, so this handler accepts no further runs or requests.
		 */
		private volatile boolean blockFurtherExecutions = false;

		private CommsHandler(String spawnId, int serverPort) {
			this.spawnId = spawnId;
			this.serverPort = serverPort;
		}

		/**
		 * The SocketServer is a process-wide singleton; registering the receiver under spawnId
		 * lets several controllers share one server port.
		 */
		private void start() throws IOException {
			SocketServer socketServer = SocketServer.getInstance();
			socketServer.start(serverPort);
			socketServer.setMessageReceiver(spawnId, this);
		}

		/**
		 * Blocks new work first, then releases waiters, then drops pending callbacks and
		 * unregisters, so late messages for this spawn id reach no receiver.
		 */
		private void stop(){
			synchronized(executionLock){
				blockFurtherExecutions = true;
			}
			wakeAllWaitingThreads();
			callbacks.clear();
			SocketServer.getInstance().removeMessageReceiver(spawnId);
		}

		/**
		 * Waiting threads are only released here if the send throws; on a normal close,
		 * connectionEnded skips the wake because closing is set, and stop does it later.
		 */
		private void closeWorkspace(){
			synchronized(executionLock){
				blockFurtherExecutions = true;
			}
			CloseWorkspace cw = new CloseWorkspace();
			try{
				closing  = true;
				SocketServer.getInstance().sendMessageToClient(spawnId, cw);
			}catch(Exception e){
				// Shouldn't happen unless socket is already closed
				wakeAllWaitingThreads();
			}
		}

		/**
		 * For example a server URL followed by ?spawnId=ctlr0; the launched process receives this
		 * through the command line.
		 */
		private String getControlledByValue(){
			return new StringBuilder(SocketServer.getInstance().getServerUrl())
				.append("?spawnId=")
				.append(spawnId)
				.toString();
		}

		/**
		 * True whenever the latch is released in time, and wakeAllWaitingThreads releases it too,
		 * so callers must also check blockFurtherExecutions before trusting a true result.
		 */
		private boolean waitForProjectOpen(int maxSecs){
			try{
				return startLatch.await(maxSecs, TimeUnit.SECONDS);
			}catch(InterruptedException e){
				LOGGER.log(Level.FINEST, "Interrupted waiting during start");
				return false;
			}
		}

		/**
		 * Fire-and-forget: returns as soon as the request is sent, and progress arrives only
		 * through the callback.
		 */
		private void runResource(ResourceRefInstance resourceRef, ResourceExecutionCallback callback, String environmentOverride){
			synchronized(executionLock){
				if(blockFurtherExecutions){
					return;
				}
			}
			this.runResourcesInternal(Collections.singletonList(resourceRef), callback, environmentOverride);
		}

		private int runResourceAndWait(ResourceRefInstance resourceRef, String environmentOverride){
			return runResourcesAndWait(Collections.singletonList(resourceRef), null, false, environmentOverride);
		}

		private int runResourceAndWait(ResourceRefInstance resourceRef, ResourceExecutionCallback callback, String environmentOverride){
			return runResourcesAndWait(Collections.singletonList(resourceRef), callback, false, environmentOverride);
		}

		/**
		 * Parallel mode sends every request at once and returns; sequential mode blocks until each
		 * resource completes before sending the next, and stops early, leaving the rest unsent, if
		 * the handler becomes blocked or the thread is interrupted.
		 */
		private void runResources(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel, String environmentOverride){
			if(parallel){
				synchronized(executionLock){
					if(blockFurtherExecutions){
						return;
					}
				}
				this.runResourcesInternal(resourceRefs, callback, environmentOverride);
			}else{
				for(ResourceRefInstance ref : resourceRefs){
					LatchedResourceExecutionCallback latchedCallback = new LatchedResourceExecutionCallback(ref, callback);
					boolean ok = registerLatchedCallback(latchedCallback);
					if(!ok){
						return;
					}
					this.runResourcesInternal(Collections.singletonList(ref), latchedCallback, environmentOverride);
					try {
						latchedCallback.latch.await();
					} catch (InterruptedException e) {
						LOGGER.log(Level.FINEST, "Interrupted waiting for resource to complete execution");
						return;
					}finally{
						unregisterLatchedCallback(latchedCallback);
					}
				}

			}
		}

		/**
		 * Returns the OR of each latched callback's return code. For example, a compile failure
		 * (1) followed by an unknown environment (2) gives 3, and 65536 (0x10000) means
		 * registration was refused or the wait was interrupted.
		 */
		private int runResourcesAndWait(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel, String environmentOverride){
			int rc = 0;
			if(parallel){
				LatchedResourceExecutionCallback latchedCallback = new LatchedResourceExecutionCallback(resourceRefs, callback);
				boolean ok = registerLatchedCallback(latchedCallback);
				if(!ok){
					return 65536;
				}
				this.runResourcesInternal(resourceRefs, latchedCallback, environmentOverride);
				try {
					latchedCallback.latch.await();
				} catch (InterruptedException e) {
					LOGGER.log(Level.FINEST, "Interrupted waiting for resources to complete execution");
					return 65536;
				}finally{
					unregisterLatchedCallback(latchedCallback);
				}
				// In parallel mode one latch covers all resources, so a single code covers the
				// whole batch.
				rc |= latchedCallback.getReturnCode();
			}else{
				for(ResourceRefInstance ref : resourceRefs){
					LatchedResourceExecutionCallback latchedCallback = new LatchedResourceExecutionCallback(ref, callback);
					boolean ok = registerLatchedCallback(latchedCallback);
					if(!ok){
						return 65536;
					}
					this.runResourcesInternal(Collections.singletonList(ref), latchedCallback, environmentOverride);
					try {
						latchedCallback.latch.await();
					} catch (InterruptedException e) {
						LOGGER.log(Level.FINEST, "Interrupted waiting for resource to complete execution");
						return 65536;
					}finally{
						unregisterLatchedCallback(latchedCallback);
					}
					rc |= latchedCallback.getReturnCode();
				}

			}
			return rc;
		}


		/**
		 * Fills in a generated correlation id when the request has none, so messageReceived can
		 * match the reply; returns null when blocked, interrupted or no reply arrives.
		 */
		private Message sendMessageAndWaitForReply(CorrelatedMessage request, long maxWaitSecs) throws IOException, MessageProcessingException{
			String correlationId = request.getCorrelationId();
			if(correlationId == null || correlationId.trim().isEmpty()){
				correlationId = generateCorrelationId();
				request.setCorrelationId(correlationId);
			}
			ResponseMessageFuture responseFuture = new ResponseMessageFuture();
			synchronized(executionLock){
				if(blockFurtherExecutions){
					return null;
				}
				// The holder is registered before the send so that a reply arriving immediately is
				// still matched.
				responseHolders.put(correlationId, responseFuture);
			}
			try {
				SocketServer.getInstance().sendMessageToClient(spawnId, request);
				try{
					if(WAIT_FOREVER == maxWaitSecs){
						return responseFuture.get();
					}
					return responseFuture.get(maxWaitSecs, TimeUnit.SECONDS);
				}catch(InterruptedException e){
					LOGGER.log(Level.FINEST, "Interrupted waiting for response message");
					return null;
				}catch(TimeoutException e){
					LOGGER.log(Level.FINEST, "Timed out waiting for response message");
					return null;
				}catch(ExecutionException e){
					LOGGER.log(Level.FINEST, new StringBuilder("ExecutionException waiting for response message: ").append(e).toString());
					return null;
				}
			} finally{
				// Removal in finally keeps abandoned or timed-out requests from accumulating;
				// messageReceived may already have removed the entry.
				responseHolders.remove(correlationId);
			}
		}

		/**
		 * Returns false once blocked, and callers then return 65536 or stop, rather than waiting
		 * on a latch that nothing would release.
		 */
		private boolean registerLatchedCallback(LatchedResourceExecutionCallback callback){
			synchronized(executionLock){
				if(blockFurtherExecutions){
					return false;
				}
				latchedCallbacks.add(callback);
			}
			return true;
		}

		private void unregisterLatchedCallback(LatchedResourceExecutionCallback callback){
			synchronized(executionLock){
				latchedCallbacks.remove(callback);
			}
		}


		/**
		 * Releases the startup wait, every latched run and every pending reply; this runs under
		 * executionLock so no registration can slip between the block and the wake.
		 */
		private void wakeAllWaitingThreads(){
			startLatch.countDown();
			synchronized (executionLock) {
				for(LatchedResourceExecutionCallback callback : latchedCallbacks){
					callback.terminate();
				}
				for(ResponseMessageFuture holder : responseHolders.values()){
					holder.terminate();
				}
			}
		}

		private String generateCorrelationId(){
			return new StringBuilder("ctlr_cid_")
				.append(correlationIdSource.getAndIncrement())
				.toString();
		}

		/**
		 * Each resource gets its own correlation id. On any failure to build or send the request,
		 * the callback gets an EXCEPTION launch response, which makes a latched callback count
		 * down instead of hanging.
		 */
		private void runResourcesInternal(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, String environmentOverride){
			for(ResourceRefInstance ref : resourceRefs){
				String correlationId = generateCorrelationId();
				try{
					RunResource rr = new RunResource(correlationId, ref.getValue(), environmentOverride);
					// The CORR_ and TASK_ prefixes keep correlation ids and numeric task ids from
					// colliding in the shared map.
					callbacks.put(new StringBuilder(CORRELATION_ID_PREFIX).append(correlationId).toString(), new ResourceCallbackPair(ref, callback));
					SocketServer.getInstance().sendMessageToClient(spawnId, rr);
				}catch(Exception e){
					// Call back with a failed response so the caller isn't left waiting
					callback.executionLaunched(ref, new RunResourceResponse(correlationId, null, ResponseCode.EXCEPTION, e.getLocalizedMessage()));
				}
			}
		}

		@Override
		public void messageReceived(Message message, MessageSender replySender) {
			// Replies awaited by sendMessageAndWaitForReply take priority: if the correlation id
			// matches a pending future, the message goes no further.
			if(message instanceof CorrelatedMessage){
				String correlationId = ((CorrelatedMessage)message).getCorrelationId();
				ResponseMessageFuture future = responseHolders.remove(correlationId);
				if(future != null){
					future.setMessage(message);
					return;
				}
			}
			if(message instanceof RunResourceResponse){
				RunResourceResponse response = (RunResourceResponse) message;
				String correlationId = response.getCorrelationId();
				if(correlationId == null){
					LOGGER.log(Level.FINEST, new StringBuilder("RunResourceResponse message with unexpected correlation id ").append(correlationId).append(" received").toString());
					return;
				}
				ResourceCallbackPair pair = callbacks.remove(new StringBuilder(CORRELATION_ID_PREFIX).append(correlationId).toString());
				if(pair == null){
					LOGGER.log(Level.FINEST, new StringBuilder("RunResourceResponse message received but no corresponding callback found for correlation id ").append(correlationId).toString());
					return;
				}
				pair.callback.executionLaunched(pair.resourceRef, response);
				// Only a successful launch moves the pair to a TASK_ key, because only then will
				// TaskEvents for that task id follow.
				if(response.getResponseCode() == ResponseCode.OK){
					callbacks.put(new StringBuilder(TASK_ID_PREFIX).append(response.getTaskId()).toString(), pair);
				}
			}else if(message instanceof TaskEvent){
				TaskEvent event = (TaskEvent) message;
				int taskId = event.getTaskId();
				// INITIALISED leaves the entry in place with get, since the COMPLETE event for the
				// same task still needs it.
				if(event.getPhase() == Phase.INITIALISED){
					ResourceCallbackPair pair = callbacks.get(new StringBuilder(TASK_ID_PREFIX).append(taskId).toString());
					if(pair == null){
						LOGGER.log(Level.FINEST, new StringBuilder("TaskEvent message received but no corresponding callback found for task id ").append(taskId).toString());
						return;
					}
					pair.callback.executionInitialized(pair.resourceRef);
				}else if(event.getPhase() == Phase.COMPLETE){
					// COMPLETE removes the entry, ending routing for this task.
					ResourceCallbackPair pair = callbacks.remove(new StringBuilder(TASK_ID_PREFIX).append(taskId).toString());
					if(pair == null){
						LOGGER.log(Level.FINEST, new StringBuilder("TaskEvent message received but no corresponding callback found for task id ").append(taskId).toString());
						return;
					}
					pair.callback.executionCompleted(pair.resourceRef, event.getState());
				}
			}else if(message instanceof ProjectEvent){
				ProjectEvent event = (ProjectEvent)message;
				// The only event that releases startLatch normally and lets startProcess report
				// success.
				if(event.getEventType() == EventType.PROJECT_OPENED){
					startLatch.countDown();
				}
			}

		}

		@Override
		public void connectionStarted() {
			// Noop
		}

		/**
		 * An unexpected disconnect, or any disconnect before closeWorkspace, blocks the handler
		 * and wakes all waiters so no thread stays stuck on a dead process.
		 */
		@Override
		public void connectionEnded(boolean expected) {
			if(!closing){
				blockFurtherExecutions = true;
				wakeAllWaitingThreads();
			}
		}


		/**
		 * Pairs the resource with the caller's callback so each event can be reported against the
		 * right resource.
		 */
		private static class ResourceCallbackPair {
			private final ResourceRefInstance resourceRef;
			private final ResourceExecutionCallback callback;

			private ResourceCallbackPair(ResourceRefInstance resourceRef, ResourceExecutionCallback callback) {
				super();
				this.resourceRef = resourceRef;
				this.callback = callback;
			}
		}
	}

	/**
	 * Wraps an optional caller callback and counts its latch down once per resource, on a failed
	 * launch or on completion after a good launch, so waiting threads know when every resource has
	 * finished. Exceptions from the wrapped callback are logged and swallowed, so they cannot stop
	 * the countdown.
	 */
	private static class LatchedResourceExecutionCallback implements ResourceExecutionCallback {
		private final CountDownLatch latch;
		/**
		 * Keyed by resource ref. Events for refs not in this map are logged and leave the latch
		 * unchanged.
		 */
		private final Map<ResourceRefInstance,Execution> executions = new ConcurrentHashMap<ResourceRefInstance, Execution>();
		private final ResourceExecutionCallback wrapped;

		private LatchedResourceExecutionCallback(ResourceRefInstance resourceRef){
			this(Collections.singletonList(resourceRef), null);
		}

		private LatchedResourceExecutionCallback(ResourceRefInstance resourceRef, ResourceExecutionCallback wrapped){
			this(Collections.singletonList(resourceRef), wrapped);
		}

		private LatchedResourceExecutionCallback(List<ResourceRefInstance> resourceRefs){
			this(resourceRefs, null);
		}

		private LatchedResourceExecutionCallback(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback wrapped){
			this.latch = new CountDownLatch(resourceRefs.size());
			this.wrapped = wrapped;
			for(ResourceRefInstance ref : resourceRefs){
				executions.put(ref, new Execution());
			}
		}

		/**
		 * Forces the latch to zero so blocked waiters return; getReturnCode then flags resources
		 * with missing responses.
		 */
		private void terminate(){
			while(latch.getCount() > 0){
				latch.countDown();
			}
		}

		@Override
		public void executionInitialized(ResourceRefInstance resourceRef) {
			// Not interested in tracking phase event but forward to wrapped callback
			if(wrapped != null){
				try{
					wrapped.executionInitialized(resourceRef);
				}catch(Exception e){
					// Log and swallow exceptions from the wrapped callback
					LOGGER.log(Level.SEVERE, new StringBuilder("Exception occurred processing phase changed event: ").append(e).toString());
				}
			}

		}

		@Override
		public void executionLaunched(ResourceRefInstance resourceRef, RunResourceResponse response) {
			if(wrapped != null){
				try{
					wrapped.executionLaunched(resourceRef, response);
				}catch(Exception e){
					// Log and swallow exceptions from the wrapped callback so the latch can still be counted down
					LOGGER.log(Level.SEVERE, new StringBuilder("Exception occurred processing execution launched event: ").append(e).toString());
				}
			}
			Execution execution = executions.get(resourceRef);
			if(execution == null){
				// Log but don't fail
				LOGGER.log(Level.SEVERE, new StringBuilder("Execution launched event received but no corresponding execution found for resource ref ").append(resourceRef).toString());
				return;
			}
			execution.launchResponseCode = response.getResponseCode();
			if(execution.launchResponseCode != ResponseCode.OK){
				// If launch failed countdown the latch as no completion response will ever be received
				latch.countDown();
			}
		}

		@Override
		public void executionCompleted(ResourceRefInstance resourceRef, State completionState) {
			if(wrapped != null){
				try{
					wrapped.executionCompleted(resourceRef,completionState);
				}catch(Exception e){
					// Log and swallow exceptions from the wrapped callback so the latch can still be counted down
					LOGGER.log(Level.SEVERE, new StringBuilder("Exception occurred processing execution completed event: ").append(e).toString());
				}
			}
			Execution execution = executions.get(resourceRef);
			if(execution == null){
				// Log but don't fail
				LOGGER.log(Level.FINEST, new StringBuilder("Execution complete event received but no corresponding execution found for resource ref ").append(resourceRef).toString());
				return;
			}
			// A completion after a failed launch must not count down again, or the latch would
			// reach zero before other resources finish.
			if(execution.launchResponseCode != ResponseCode.OK){
				// Log error and return without counting down latch
				LOGGER.log(Level.SEVERE, new StringBuilder("Execution complete event received but corresponding execution did not launch correctly. Resource ref was: ").append(resourceRef).toString());
				return;
			}
			execution.completionState = completionState;
			latch.countDown();
		}

		/**
		 * Returns 65536 while still counting. Otherwise it ORs one flag per execution: 0x10000 for
		 * a missing response or EXCEPTION (or any other code), 0x20 invalid parameters, 8 resource
		 * not found, 2 environment not found, and 1 for a compile failure or a run ending in FAIL.
		 * For example, one FAIL and one missing resource give 1 | 8 = 9.
		 */
		private int getReturnCode(){
			if(latch.getCount() > 0){
				return 65536;
			}
			int rc = 0;
			for(Execution execution : executions.values()){
				if(execution.launchResponseCode == null){
					// No launch response was received
					rc |= 0x10000;
					continue;
				}
				switch(execution.launchResponseCode){
					// EXCEPTION shares the default branch, so an unlisted response code is also
					// reported as 0x10000.
					case EXCEPTION:
					default:
						rc |= 0x10000;
						break;
					case INVALID_PARAMETERS:
						rc |= 0x20;
						break;
					case RESOURCE_NOT_FOUND:
						rc |= 8;
						break;
					case ENVIRONMENT_NOT_FOUND:
						rc |= 2;
						break;
					case COMPILE_FAILED:
						rc |= 1;
						break;
					case OK:
						if(execution.completionState == null){
							// Launched but no completion was received
							rc |= 0x10000;
							continue;
						}
						if(execution.completionState == State.FAIL){
							rc |= 1;
						}
						break;
				}
			}
			return rc;
		}


		/**
		 * Fields are volatile because the socket thread writes them and the waiting thread reads
		 * them in getReturnCode.
		 */
		private static class Execution {
			private volatile ResponseCode launchResponseCode;
			private volatile State completionState;
		}
	}

	/**
	 * Sentinel maxWaitSecs value that selects the untimed get.
	 */
	private static final long WAIT_FOREVER = -1;

	private static Logger LOGGER = Logger.getLogger(RunTestsController.class.getName());

	private static String CORRELATION_ID_PREFIX = "CORR_";
	private static String TASK_ID_PREFIX = "TASK_";

	/**
	 * Static so spawn ids such as ctlr0 and ctlr1 stay distinct across every controller in this
	 * JVM.
	 */
	private static final AtomicLong SPAWN_ID_GEN = new AtomicLong();

	private static final String BUILD_INFO_BUILD_ID_KEY = "buildID";
	private static final String BUILD_INFO_VERSION_MAJOR = "major";
	private static final String BUILD_INFO_VERSION_MINOR = "minor";
	private static final String BUILD_INFO_VERSION_POINT = "point";
	private static final String BUILD_INFO_VERSION_RELEASE = "release";

	/**
	 * System property names looked up as -D options in the VM args or the additional args string.
	 */
	private static final String VM_ARG_CONFIGURATION_POOLING = "it.configuration.pooling";
	private static final String VM_ARG_CONFIGURATION_POOLING_MAX_SIZE = "it.configuration.pooling.max.size";
	private static final String VM_ARG_CONFIGURATION_POOLING_DIR = "it.configuration.pooling.dir";

	private CommsHandler comms;
	private ProcessLauncher launcher;
	private final RunTestsParameters parameters;

	private ExitCallback exitCallback;

	private Callback outCallback;

	private Callback errCallback;

	private boolean redirectErrorStream;

	/**
	 * startAttempted, startedOK and stopped are only changed inside the synchronized start and
	 * stop methods.
	 */
	private boolean startAttempted = false;

	private boolean startedOK = false;

	private boolean stopped = false;

	private final List<File> tempDirsToDelete = new ArrayList<File>();

	private String startFailureMessage;

	/**
	 * Written by the exit callback thread during startup; -1 means no exit was seen.
	 */
	private volatile int startFailureExitCode = -1;

	/**
	 * Set during createTempDirs when a pool slot is locked; it keeps that lock until tidyUp.
	 */
	private volatile PooledConfigurationDirectory pooledConfigDir;

	public RunTestsController(RunTestsParameters parameters){
		this.parameters = parameters;
	}

	public void setRunTestsExitCallback(ExitCallback exitCallback) {
		this.exitCallback = exitCallback;
	}

	public void setStreamCallbacks(Callback outCallback, Callback errCallback){
		setStreamCallbacks(outCallback, errCallback, false);
	}

	public void setStreamCallbacks(Callback outCallback, Callback errCallback, boolean redirectErrorStream){
		this.outCallback = outCallback;
		this.errCallback = errCallback;
		this.redirectErrorStream = redirectErrorStream;
	}

	/**
	 * Runs only once per controller; later calls return false. Temp directories come first so
	 * their paths are on the command line, and if startup fails the pooled slot is deleted and
	 * unlocked and the temp directories are removed.
	 */
	public synchronized boolean startApplication(){
		if(startAttempted){
			return false;
		}
		startAttempted = true;
		RunTestsCommandLineProvider cmdLineProvider = new RunTestsCommandLineProvider(parameters);
		createTempDirs(cmdLineProvider);
		startedOK = startProcess(cmdLineProvider);
		if(!startedOK){
			if(pooledConfigDir != null){
				pooledConfigDir.tidyUp(true);
			}
			deleteTempDirs();
		}
		return startedOK;
	}

	public String getStartFailureMessage(){
		return startFailureMessage;
	}

	public int getStartFailureExitCode(){
		return startFailureExitCode;
	}

	/**
	 * Does nothing if comms was never created. After a successful start it asks the process to
	 * close and waits for it to exit, killing it if interrupted.
	 */
	public synchronized void stopApplication(){
		if(stopped || comms == null){
			// Already stopped or start never reached the comms setup
			return;
		}
		int exitCode = -1;
		if(startedOK){
			comms.closeWorkspace();
			try {
				exitCode = launcher.waitForProcessEnd();
			} catch (InterruptedException e) {
				// Interrupted waiting for the process to end, kill it
				launcher.stopProcess();
			}
		}
		comms.stop();
		if(pooledConfigDir != null){
			// Only exit code 13 makes tidyUp delete the pooled slot; any other value, including -1
			// after an interrupted wait or a failed start, keeps its contents for reuse and just
			// releases the lock.
			pooledConfigDir.tidyUp(exitCode == 13);
		}
		deleteTempDirs();
		stopped = true;
	}


	/**
	 * Every run and send method delegates to comms, so startApplication must have run far enough
	 * to create it; before that comms is null.
	 */
	public void runResource(ResourceRefInstance resourceRef, ResourceExecutionCallback callback){
		comms.runResource(resourceRef, callback, null);
	}

	public void runResource(ResourceRefInstance resourceRef, ResourceExecutionCallback callback, String environmentOverride){
		comms.runResource(resourceRef, callback, environmentOverride);
	}

	public int runResourceAndWait(ResourceRefInstance resourceRef){
		return comms.runResourceAndWait(resourceRef, null);
	}

	public int runResourceAndWait(ResourceRefInstance resourceRef, String environmentOverride){
		return comms.runResourceAndWait(resourceRef, environmentOverride);
	}

	public int runResourceAndWait(ResourceRefInstance resourceRef, ResourceExecutionCallback callback){
		return comms.runResourceAndWait(resourceRef, callback, null);
	}

	public int runResourceAndWait(ResourceRefInstance resourceRef, ResourceExecutionCallback callback, String environmentOverride){
		return comms.runResourceAndWait(resourceRef, callback, environmentOverride);
	}

	public void runResources(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel){
		comms.runResources(resourceRefs, callback, parallel, null);
	}

	public void runResources(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel, String environmentOverride){
		comms.runResources(resourceRefs, callback, parallel, environmentOverride);
	}

	public int runResourcesAndWait(List<ResourceRefInstance> resourceRefs, boolean parallel){
		return comms.runResourcesAndWait(resourceRefs, null, parallel, null);
	}

	public int runResourcesAndWait(List<ResourceRefInstance> resourceRefs, boolean parallel, String environmentOverride){
		return comms.runResourcesAndWait(resourceRefs, null, parallel, environmentOverride);
	}

	public int runResourcesAndWait(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel){
		return comms.runResourcesAndWait(resourceRefs, callback, parallel, null);
	}

	public int runResourcesAndWait(List<ResourceRefInstance> resourceRefs, ResourceExecutionCallback callback, boolean parallel, String environmentOverride){
		return comms.runResourcesAndWait(resourceRefs, callback, parallel, environmentOverride);
	}

	public Message sendMessageAndWaitForReply(CorrelatedMessage request) throws IOException, MessageProcessingException{
		return comms.sendMessageAndWaitForReply(request, WAIT_FOREVER);
	}

	public Message sendMessageAndWaitForReply(CorrelatedMessage request, long maxWaitSecs) throws IOException, MessageProcessingException{
		return comms.sendMessageAndWaitForReply(request, maxWaitSecs);
	}


	/**
	 * comms must be started before the command line is finished, because the controlled-by value
	 * carries the server URL and spawn id the child connects back to.
	 */
	private boolean startProcess(RunTestsCommandLineProvider cmdLineProvider){
		comms = new CommsHandler(generateSpawnId(), parameters.getControllerPort());
		try {
			comms.start();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		cmdLineProvider.withControlledBy(comms.getControlledByValue());
		final CountDownLatch startFailureExitLatch = new CountDownLatch(1);
		final AtomicBoolean withinStart = new AtomicBoolean(true);
		// Records the exit code only while withinStart is true, so startup can report why the
		// process died; it always releases the exit latch and forwards to the user's callback.
		ExitCallback wrapperExitCallback = new ExitCallback(){
			@Override
			public void exited(int exitCode){
				if(withinStart.get()){
					startFailureExitCode = exitCode;
				}
				startFailureExitLatch.countDown();
				if(exitCallback != null) exitCallback.exited(exitCode);
			}
		};
		// When this environment variable equals DEBUG, a DebugProcessLauncher is used, and it is
		// not given the exit or stream callbacks.
		if("DEBUG".equals(System.getenv("INTEGRATION_TESTER_HOME"))){
			launcher = new DebugProcessLauncher(cmdLineProvider);
		}else{
			launcher = new ProcessLauncher(cmdLineProvider, wrapperExitCallback, outCallback, errCallback, redirectErrorStream);
		}
		try {
			launcher.startProcess();
		} catch (Exception e) {
			startFailureMessage = e.getLocalizedMessage();
			return false;
		}
		// Defaults to 60 seconds unless the parameters give a positive startup timeout.
		int maxWaitSecs = 60;
		if(parameters.getStartupTimeout() > 0){
			maxWaitSecs = parameters.getStartupTimeout();
		}
		boolean projectOpen = comms.waitForProjectOpen(maxWaitSecs);
		// A blocked handler here means the connection ended during startup; waiting up to 10
		// seconds for the exit callback lets the failure message include the real exit code
		// instead of -1.
		if(comms.blockFurtherExecutions){
			try {
				// Wait for exit callback - should be prompt if program has quit
				startFailureExitLatch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Ignore, we'll fill in message and return now anyway
			}
			startFailureMessage = MessageFormat.format(Messages.getString("RunTestsController.failedToInitialize"), String.valueOf(startFailureExitCode)); //$NON-NLS-1$
			return false;
		}
		// Timeout without a connection failure: the process is stopped and the timeout message is
		// kept for getStartFailureMessage.
		if(!projectOpen){
			System.err.println(MessageFormat.format(Messages.getString("RunTestsController.startupTimeoutAbort"),Integer.valueOf(maxWaitSecs)));
			launcher.stopProcess();
			startFailureMessage = MessageFormat.format(Messages.getString("RunTestsController.startupTimeout"),Integer.valueOf(maxWaitSecs));
		}else{
			withinStart.set(false); // So that after projectOpen  is set, no subsequent failures trigger a result code being returned to the start method
		}
		return projectOpen;
	}

	private String generateSpawnId(){
		return new StringBuilder("ctlr")
			.append(SPAWN_ID_GEN.getAndIncrement())
			.toString();
	}



	/**
	 * Creates a uniquely named directory under the base temp dir, using java.io.tmpdir when none
	 * is given, and places tmp, workspace and configuration inside it. workspace and configuration
	 * are only created when the caller has not passed -data or -configuration; pooling, when
	 * enabled and available, replaces the per-run configuration.
	 */
	private void createTempDirs(RunTestsCommandLineProvider cmdLineProvider){
		String tempDir = parameters.getBaseTempDirectory();
		if(tempDir == null || tempDir.trim().isEmpty()){
			tempDir = System.getProperty("java.io.tmpdir");
			LOGGER.log(Level.FINEST, new StringBuilder("Base temp directory not specified. Picked up java.io.tmpdir value: ").append(tempDir).toString());
		}
		File tempDirectory = new File(tempDir);
		if(!tempDirectory.exists()){
			tempDirectory.mkdirs();
		}
		File baseDir = null;
		try{
			// createTempFile only yields a unique name starting with runtests; the file is
			// replaced by a directory of that name. If this fails, baseDir stays null and no
			// directories are set.
			baseDir = File.createTempFile("runtests", "", tempDirectory); //$NON-NLS-1$ //$NON-NLS-2$
			baseDir.delete();
			baseDir.mkdirs();
		}catch(IOException e){
			System.err.println(MessageFormat.format(Messages.getString("RunTestsController.failedToCreateTmpDir"), e)); //$NON-NLS-1$
		}
		LOGGER.log(Level.FINEST, new StringBuilder("Using temporary directory: ").append(baseDir).toString());
		if(baseDir != null){
			tempDirsToDelete.add(baseDir);
			File tmp = new File(baseDir, "tmp"); //$NON-NLS-1$
			tmp.mkdirs();
			cmdLineProvider.withTmpDirectory(tmp.getAbsolutePath());
			String dataDir = parameters.getAdditionalArgValue("-data");
			String configDir = parameters.getAdditionalArgValue("-configuration");
			if(dataDir == null){
				File workspace = new File(baseDir, "workspace");
				workspace.mkdirs();
				cmdLineProvider.withDataDirectory(workspace.getAbsolutePath());
			}
			if(configDir == null){
				String pooledConfigDir = null;
				// Pooling is enabled by -Dit.configuration.pooling=true, compared
				// case-insensitively.
				boolean usePooling = "true".equalsIgnoreCase(getVmArgValue(VM_ARG_CONFIGURATION_POOLING));
				if(usePooling){
					try {
						pooledConfigDir = getPooledConfigDirectory(cmdLineProvider, tempDirectory);
					} catch (InvalidParameterValueException e) {
						// Shouldn't happen
						e.printStackTrace();
					}
				}
				// A null result, because pooling is off or no slot could be locked, falls back to
				// the per-run configuration directory.
				if(pooledConfigDir != null){
					LOGGER.log(Level.INFO, new StringBuilder("Using pooled configuration directory: ").append(pooledConfigDir).toString());
					cmdLineProvider.withConfigDirectory(pooledConfigDir);
				}else{
					File config = new File(baseDir, "configuration"); //$NON-NLS-1$
					config.mkdirs();
					cmdLineProvider.withConfigDirectory(config.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Searches the VM args first, then the whitespace-split additional args string, and takes the
	 * first token starting with -D<name>=. It returns the text after the first '=', so
	 * -Dit.configuration.pooling.max.size=4 gives "4"; the result is null if absent.
	 */
	private String getVmArgValue(String name){
		String vmArg = null;
		List<String> vmArgs = parameters.getVmArgs();
		String aaString = parameters.getAdditionalArgsString();
		if(vmArgs != null){
			for(String s : vmArgs){
				if(s.startsWith("-D"+name+"=")){
					vmArg = s;
					break;
				}
			}
		}
		if(vmArg == null && aaString != null){
			StringTokenizer st = new StringTokenizer(aaString);
			while(st.hasMoreTokens()){
				String s = st.nextToken();
				if(s.startsWith("-D"+name+"=")){
					vmArg = s;
					break;
				}
			}
		}
		if(vmArg != null){
			int eq = vmArg.indexOf("=");
			if(eq > 0){
				return vmArg.substring(eq + 1);
			}
		}
		return null;
	}


	/**
	 * Picks the pool base directory from -Dit.configuration.pooling.dir, or else builds one from
	 * build-info.properties in the install directory, and then locks the first free numbered slot
	 * in it. It returns that slot's config path, or null if no base exists or no slot can be
	 * locked.
	 */
	private String getPooledConfigDirectory(RunTestsCommandLineProvider cmdLineProvider, File baseTmp) throws InvalidParameterValueException{
		File componentConfigBaseDir = null;
		String customDir = getVmArgValue(VM_ARG_CONFIGURATION_POOLING_DIR);
		if(customDir != null){
			File dir = new File(customDir);
			if(!dir.exists()){
				boolean made = dir.mkdirs();
				if(!made){
					LOGGER.log(Level.WARNING, new StringBuilder("Unable to create pooled configuration directory: ").append(dir).toString());
				}
			}
			if(dir.exists() && dir.isDirectory()){
				componentConfigBaseDir = dir;
			}
		}
		if(componentConfigBaseDir == null){
			String installDirectory = cmdLineProvider.getInstallationDirectory();
			File f = new File(installDirectory, "build-info.properties");
			if(f.exists()){
				Properties props = new Properties();
				FileInputStream fin = null;
				try{
					fin = new FileInputStream(f);
					props.load(fin);
				}catch(Exception e){
					return null;
				}finally{
					try{
						if(fin != null){
							fin.close();
						}
					}catch(IOException e){
					}
				}
				String buildID = props.getProperty(BUILD_INFO_BUILD_ID_KEY);
				if(buildID == null){
					// If there's no build ID give up obtaining a pool directory
					return null;
				}
				String major = props.getProperty(BUILD_INFO_VERSION_MAJOR, "x");
				String minor = props.getProperty(BUILD_INFO_VERSION_MINOR, "x");
				String point = props.getProperty(BUILD_INFO_VERSION_POINT, "x");
				String release = props.getProperty(BUILD_INFO_VERSION_RELEASE, "x");

				StringBuilder sb = new StringBuilder();
				File agentIni = new File(installDirectory, "Agent.ini");
				if(agentIni.exists()){
					sb.append("ita-pool-");
				}else{
					sb.append("it-pool-");
				}
				// Missing version parts become x. For example, major 9, minor 5, point 0 and
				// buildID b42 with no release and no Agent.ini give it-pool-950x-b42.
				sb.append(major)
					.append(minor)
					.append(point)
					.append(release)
					.append("-")
					.append(buildID);

				String id = sb.toString();
				// The name is under the base temp directory rather than the per-run directory, so
				// the pool outlives individual runs.
				componentConfigBaseDir = new File(baseTmp, id);
				componentConfigBaseDir.mkdir();
				if(!componentConfigBaseDir.exists()){
					return null;
				}
			}
		}
		if(componentConfigBaseDir == null){
			return null;
		}

		// A value that does not parse keeps 10; zero or a negative number means no slot is tried
		// and null is returned.
		int maxPoolSize = 10; // Default is to allow a maximum of 10 pooled directories
		String customSize = getVmArgValue(VM_ARG_CONFIGURATION_POOLING_MAX_SIZE);
		if(customSize != null){
			try{
				maxPoolSize = Integer.parseInt(customSize);
			}catch(NumberFormatException e){
				LOGGER.log(Level.WARNING, new StringBuilder("Unable to parse pooled configuration max size: ").append(customSize).append(" Using default value ").append(maxPoolSize).toString());
			}
		}

		// For each directory under the pooled configuration directory check whether an associated lock can be acquired.
		// If so then use that directory as pooled configuration.
		for(int i = 0; i < maxPoolSize; i++){
			// Slots are tried in order 0, 1, 2 and so on. The first whose .lock file can be locked
			// is used, and a slot already held by another process yields null from tryLock and is
			// skipped.
			File instanceDir = new File(componentConfigBaseDir, String.valueOf(i));
			instanceDir.mkdir();
			if(instanceDir.exists()){
				File lockFile = new File(instanceDir, PooledConfigurationDirectory.LOCK_FILE_NAME);
				try{
					RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
					FileLock lock = raf.getChannel().tryLock();
					if(lock == null || !lock.isValid()){
						raf.close();
						continue;
					}
					pooledConfigDir = new PooledConfigurationDirectory(lock, raf, instanceDir);
					// The config subdirectory is only named here; the lock and open file are kept
					// in pooledConfigDir so the slot stays claimed while the process runs.
					return new File(instanceDir, "config").getAbsolutePath();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private void deleteTempDirs(){
		for(File dir : tempDirsToDelete){
			deleteDirectoryAndContents(dir);
		}
	}


	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; listFiles returns
	 * null when the path cannot be listed, and then only the directory delete is attempted.
	 */
	private static void deleteDirectoryAndContents(File targetDirectory){
		if(targetDirectory.exists()){
			File[] files = targetDirectory.listFiles();
			if(files != null){
				for(File file : files){
					if(file.isDirectory()){
						deleteDirectoryAndContents(file);
					}else{
						file.delete();
					}
				}
			}
			targetDirectory.delete();
		}
	}

	/**
	 * Owns one locked pool slot; tidyUp must be called to release the lock and close the file.
	 */
	private static class PooledConfigurationDirectory {
		private static String LOCK_FILE_NAME = ".lock";

		private final FileLock lock;
		private final RandomAccessFile raf;
		private final File instanceDir;

		private PooledConfigurationDirectory(FileLock lock, RandomAccessFile raf, File instanceDir) {
			super();
			this.lock = lock;
			this.raf = raf;
			this.instanceDir = instanceDir;
		}

		/**
		 * When deleting, everything except the top-level .lock is removed while the lock is still
		 * held, so no other controller can claim the half-cleared slot; the lock file and
		 * directory are deleted only after release and close.
		 */
		private void tidyUp(boolean deleteDir){
			if(deleteDir){
				deleteDirectoryContentsExcludingLock(instanceDir, true);
			}
			if(lock != null){
				try {
					lock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(deleteDir){
				deleteDirectoryAndContents(instanceDir);
			}
		}

		/**
		 * top marks the slot directory itself: only a .lock directly inside it is spared, and only
		 * nested directories are removed, so the slot directory and its lock survive.
		 */
		private void deleteDirectoryContentsExcludingLock(File targetDirectory, boolean top){
			if(targetDirectory.exists()){
				File[] files = targetDirectory.listFiles();
				if(files != null){
					for(File file : files){
						if(file.isDirectory()){
							deleteDirectoryContentsExcludingLock(file, false);
						}else{
							boolean excluded = false;
							if(top){
								if(LOCK_FILE_NAME.equals(file.getName())){
									excluded = true;
								}
							}
							if(!excluded){
								file.delete();
							}
						}
					}
				}
				if(!top){
					targetDirectory.delete();
				}
			}
		}
	}


}
