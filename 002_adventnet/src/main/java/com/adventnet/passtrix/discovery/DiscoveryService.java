/*
 * Runs network discovery tasks in the background. A dispatcher loop drains a queue of task details
 * into one of four execution slots and runs them on a shared fixed pool of 30 threads. Each slot
 * starts with an execution thread that branches on the discovery mode: a single host, an IP range,
 * or AWS regions. For an IP range, an addition thread inserts one row per address while the
 * execution thread pages those rows back and submits one DiscoveryThread per address, throttled by
 * the free pool share. Per-slot counters and the static running-task and working-thread counters
 * are updated through methods synchronized on the class; a slot is reset only when its execution
 * thread finishes.
 */
package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.ip.internal.IpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The run loop is meant to run on its own thread. Interrupting that thread makes it stop pending
 * database tasks and wait for the pool to drain before returning.
 */
public class DiscoveryService implements Runnable {
	/**
	 * Per-slot bookkeeping for one running task. noOfSubmittedThreads includes the slot's own
	 * execution thread, which in IP range mode never counts itself as completed. That is why
	 * completion checks compare against noOfCompletedThreads + 1.
	 */
	public static class ExecutingTaskDetails {
		DiscoveryTaskDetails taskDetails;
		long noOfSubmittedThreads = 0;
		long noOfExecutingThreads = 0;
		long noOfCompletedThreads = 0;
		ArrayList<Future> taskFutureList;
		/**
		 * A nonzero value marks the slot as occupied. freeExecutionSlotIndex only picks slots
		 * where this is 0, and nullifyExecutingTaskDetails sets it back to 0.
		 */
		byte taskreferenceNumber;
		/**
		 * Starts at 1 for the execution thread. IP range mode adds totalIps, plus 1 for an
		 * addition thread when one is started. Each address that is skipped instead of submitted
		 * takes 1 away, and the final wait in startDiscoveryTask needs noOfSubmittedThreads to
		 * reach this total.
		 */
		long totalThreadsThatCanBeSubmitted = 0;
		long noOfSuccess = 0;
		long noOfFailure = 0;
	}	

	/**
	 * Passed to stopDiscoveryTasks by cleanUpDiscovery, so the stop is recorded against this user
	 * and address.
	 */
	public static String userStopDiscovery = null;
	public static String ipAddressStopDiscovery = null;
	/**
	 * Overridden from the system property read in the static block; it falls back to 5 when that
	 * value is not a number.
	 */
	public static int elapseTime = 5;
	private static Logger log = Logger.getLogger(DiscoveryService.class.getName());

	/**
	 * The 30 pool threads are shared by up to EXECUTION_SLOT tasks. startDiscoveryTask divides the
	 * free threads by the number of running tasks.
	 */
	private static final byte THREAD_POOL_SIZE = 30;
	private static final byte EXECUTION_SLOT = 4; // split the thread pool in to
													// 4 parts
	private static final byte DISCOVERY_THREADS_PER_TASK = 5;

	/**
	 * Incremented when the dispatcher assigns a slot and decremented in executionThread's finally
	 * block. run compares it with EXECUTION_SLOT to decide whether another task may start.
	 */
	private static byte tasksCurrentlyRunning = 0; // should call getter and
													// setter method in
													// synchronized block
	private static byte currentlyWorkingThreadCount = 0; // should call getter
															// and setter method
															// in synchronized
															// block
	private static ExecutorService executor = Executors
			.newFixedThreadPool(THREAD_POOL_SIZE);
	/**
	 * Filled by code outside this class and polled only by run; entries with taskId 0 are dropped
	 * without using a slot.
	 */
	public static ConcurrentLinkedQueue<DiscoveryTaskDetails> waitingQueue = new ConcurrentLinkedQueue<>();
	static ExecutingTaskDetails executingTasks[] = new ExecutingTaskDetails[EXECUTION_SLOT];

	static {
		// Every slot gets an empty future list up front, so the first add during dispatch never
		// meets a null list.
		for (int i = 0; i < executingTasks.length; i++) {
			executingTasks[i] = new ExecutingTaskDetails();
			executingTasks[i].taskFutureList = new ArrayList<Future>();
		}
		try {
			elapseTime = Integer.parseInt(System.getProperty("discovery.elpaseTime", "5"));
		} catch (NumberFormatException nfe) {
			elapseTime = 5;
		}
	}

	/**
	 * These counter methods are static synchronized, so all of them share the DiscoveryService
	 * class monitor with the other static synchronized methods here.
	 */
	static synchronized void incrementCurrentWorkingThreadCount() {
		currentlyWorkingThreadCount++;
	}

	static synchronized void decrementCurrentWorkingThreadCount() {
		currentlyWorkingThreadCount--;
	}

	static synchronized void incrementTasksCurrentlyRunning() {
		tasksCurrentlyRunning++;
	}

	static synchronized void decrementTasksCurrentlyRunning() {
		tasksCurrentlyRunning--;
	}

	/**
	 * Public and class-locked, so threads working on the same slot can raise its counts without
	 * losing concurrent increments.
	 */
	public static synchronized void incrementNoOfExecutingThreads(
			ExecutingTaskDetails executingTask) {
		executingTask.noOfExecutingThreads++;
	}

	public static synchronized void incrementNoOfCompletedThreads(
			ExecutingTaskDetails executingTask) {
		executingTask.noOfCompletedThreads++;
	}
	/**
	 * The success and failure counts feed getDiscoveryDescriptionFromLocal and are seeded from the
	 * database when the slot is assigned.
	 */
	public synchronized static void incrementNoOfSuccess(ExecutingTaskDetails executingTask){
		executingTask.noOfSuccess = executingTask.noOfSuccess + 1;
	}
	public synchronized static void incrementNoOfFailure(ExecutingTaskDetails executingTask){
		executingTask.noOfFailure = executingTask.noOfFailure + 1;
	}
	// Should call the method inside the synchronized block
	static synchronized void nullifyExecutingTaskDetails(
			ExecutingTaskDetails executingTask) {
		// Putting taskreferenceNumber back to 0 lets freeExecutionSlotIndex hand this slot to the
		// next task. A new future list is assigned rather than the old one cleared.
		executingTask.noOfCompletedThreads = 0;
		executingTask.noOfExecutingThreads = 0;
		executingTask.noOfSubmittedThreads = 0;
		executingTask.taskDetails = null;
		executingTask.taskFutureList = new ArrayList<Future>();
		executingTask.taskreferenceNumber = 0;
		executingTask.noOfSuccess = 0;
		executingTask.noOfFailure = 0;
		executingTask.totalThreadsThatCanBeSubmitted = 0;
	}
	/**
	 * Builds a localized progress text from the slot counters. For example, totalIps 10 with 6
	 * successes and 2 failures gives "Success : 6 Failure : 2 Remaining : 2". The remaining part
	 * is left out once successes plus failures equal totalIps. The method returns null when the
	 * slot has no task or the task has 0 addresses.
	 */
	public static synchronized String getDiscoveryDescriptionFromLocal(ExecutingTaskDetails executingTask) throws Exception{
		long processed = 0;
		String message = null;
		long totIps = executingTask.taskDetails!=null ? executingTask.taskDetails.totalIps : 0;
		if(totIps!=0){
			message = I18NUserUtil.getMsg("java.LDAPUserSyncTask.Success")+" : "+executingTask.noOfSuccess+" ";
			message += I18NUserUtil.getMsg("java.EventLoggingUtils.Failure")+" : "+executingTask.noOfFailure;
			if((processed = executingTask.noOfSuccess + executingTask.noOfFailure) != totIps) {
				message += " "+I18NUserUtil.getMsg("java.utils.DiscoveryUtils.discovery_status_Remainning")+" : " +(executingTask.taskDetails.totalIps - processed);
			}
		}else{
			message = null;
		}
		return message;
		
	}
	/**
	 * Maps a task id to its 1-based slot reference. A task that is not in any slot gives 0, and
	 * the method then returns null instead of reading a slot.
	 */
	public static synchronized String getDiscoveryDescriptionFromLocal(long taskId) throws Exception{
		byte taskRefNo = getTaskRefenceNumber( taskId );
		if(taskRefNo == 0) {
			return null;
		}
		return getDiscoveryDescriptionFromLocal(executingTasks[taskRefNo - 1]);
		
	}
	/**
	 * The outer loop alternates between an idle wait while the queue is empty and a dispatch phase
	 * that fills free slots once a second.
	 */
	@Override
	public void run() {
		while (!Thread.interrupted()) {
			while (waitingQueue.isEmpty()) {
				// Thread.interrupted clears the flag, so cleanup must happen here once it has been
				// seen.
				if (Thread.interrupted()) {
					cleanUpDiscovery();
					return;
				}
				// With nothing running, the pool is shut down and this thread polls once a second
				// until the pool's threads have ended.
				if (tasksCurrentlyRunning <= 0) { // Shut down the executor if
													// nothing is running
					executor.shutdown();
					while (!executor.isTerminated()) { // Wait until all threads
														// are finished
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							log.log(Level.INFO, e.getMessage());
							
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					log.log(Level.INFO, e.getMessage());
					// Restores the interrupt status that the caught exception cleared, so the
					// check at the top of the idle loop sees it on the next pass and cleans up.
					Thread.currentThread().interrupt();
					
				}
			}
			// A shut-down executor rejects new work, so a fresh pool of the same size replaces it
			// before any task is submitted.
			if (executor.isTerminated()) {
				executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
			}
			while (!waitingQueue.isEmpty()) {
				if (Thread.interrupted()) {
					cleanUpDiscovery();
					return;
				}
				while (!waitingQueue.isEmpty()
						&& tasksCurrentlyRunning < EXECUTION_SLOT) {
					if (Thread.interrupted()) {
						cleanUpDiscovery();
						return;
					}
					log.log(Level.FINEST, "Discovery ~ tasksCurrentlyRunning : "
							+ tasksCurrentlyRunning + " Execution Slot : "
							+ EXECUTION_SLOT);
					log.log(Level.FINEST, "Discovery ~ waiting Queue size : "
							+ waitingQueue.size());
					final DiscoveryTaskDetails taskDetails = waitingQueue.poll();
					// Entries with taskId 0 are consumed from the queue but get no slot.
					if(taskDetails.taskId == 0){
						continue;
					}
					// A fresh one-element array for each task lets the anonymous runnable read the
					// final slot index. The decrement below happens before submit, so the runnable
					// always sees the 0-based index.
					final byte taskIndex[] = new byte[1];
					if (taskDetails != null) {
						// freeExecutionSlotIndex returns 1 to 4, or 0 when every slot is taken;
						// the loop spins until a slot is free.
						taskIndex[0] = freeExecutionSlotIndex();
						while (taskIndex[0] == 0) {
							taskIndex[0] = freeExecutionSlotIndex();
						}
						incrementTasksCurrentlyRunning();
						taskIndex[0]--; // Indexing array from '0'

						executingTasks[taskIndex[0]].noOfExecutingThreads = 0;
						executingTasks[taskIndex[0]].noOfSubmittedThreads = 0;
						executingTasks[taskIndex[0]].noOfCompletedThreads = 0;
						executingTasks[taskIndex[0]].taskDetails = taskDetails;
						// The reference number is the running count after the increment, so the
						// first task gets 1. Any nonzero value marks the slot as busy.
						executingTasks[taskIndex[0]].taskreferenceNumber = tasksCurrentlyRunning;
						// Counts the execution thread about to be submitted as the slot's first
						// submitted and allowed thread.
						executingTasks[taskIndex[0]].noOfSubmittedThreads++;
						executingTasks[taskIndex[0]].totalThreadsThatCanBeSubmitted = 1;
						// If the lookup fails, the defaults leave both counts at 0. Otherwise a
						// resumed task continues from its stored success and failure totals.
						long[] count= {0,0,0};
						try {
							count = DiscoveryUtils.getDiscoveryTaskSuccessFailureCount(taskDetails.taskId);
						} catch (Exception e) {
							log.log(Level.INFO, e.getMessage());
						}
						executingTasks[taskIndex[0]].noOfSuccess =  count[0];
						executingTasks[taskIndex[0]].noOfFailure = count[1];
						executingTasks[taskIndex[0]].taskFutureList
								.add(executor.submit(new Thread() {// submit
																	// method
																	// should
																	// be called
																	// at last
																	// so that
																	// totalThreadsThatCanBeSubmitted
																	// and other
																	// information
																	// is updated
																	// properly
																	@Override
																	public void run() {
																		executionThread(executingTasks[taskIndex[0]]);
																	}
																}));

					}
				}
				// Reached when every slot is busy or the queue is drained; the dispatcher waits a
				// second before trying again.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					log.log(Level.INFO, e.getMessage());
					
				}
			}
		}
		// The outer loop only ends through an interrupt, so the same cleanup runs as on the early
		// returns.
		cleanUpDiscovery();
	}

	/**
	 * Shuts the pool down first so no further work is accepted. It then marks tasks whose stored
	 * status is 1, 2 or 7 as stopped, and polls until the threads already running have finished.
	 */
	private synchronized void cleanUpDiscovery() {
		executor.shutdown();
		ArrayList<Long> taskIds = DiscoveryUtils
				.getDiscoveryTaskIds(new byte[] { 1, 2, 7 });
		if (taskIds != null) {
			DiscoveryUtils.stopDiscoveryTasks(taskIds, userStopDiscovery,
					ipAddressStopDiscovery);
		}
		while (!executor.isTerminated()) { // Wait until all threads are
			// finished
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.log(Level.INFO, e.getMessage());
			}
		}
	}

	/**
	 * Synchronized on the instance, unlike the static helpers. It returns a 1-based index so that
	 * 0 can mean no free slot.
	 */
	private synchronized byte freeExecutionSlotIndex() {
		for (byte i = 0; i < EXECUTION_SLOT; i++) {
			if (executingTasks[i].taskreferenceNumber == 0) {
				return (byte) (i + 1); // Index from '1'
			}
		}
		return 0; // Invalid
	}

	/**
	 * Linear scan of the four slots; it returns the 1-based position of the slot running taskId,
	 * or 0.
	 */
	public static synchronized byte getTaskRefenceNumber(long taskId) {
		for (byte i = 0; i < EXECUTION_SLOT; i++) {
			if (executingTasks[i] != null
					&& executingTasks[i].taskDetails != null
					&& executingTasks[i].taskDetails.taskId == taskId) {
					return (byte) (i + 1); // Index from '1'
			}
		}
		return 0; // Invalid
	}

	/**
	 * Adds 1 for the execution thread, which is counted as submitted but is still running while it
	 * waits. For example, 4 submitted (execution, addition and two discovery threads) with 3
	 * completed returns true.
	 */
	private static synchronized boolean allSubmittedThreadsCompleted(ExecutingTaskDetails executingTask) {
		return executingTask.noOfCompletedThreads + 1 >= executingTask.noOfSubmittedThreads;
	}

	// Adds the discovery rows for every address of the IP range
	private static void additionThread(ExecutingTaskDetails executingTask) {
		// Runs in parallel with startDiscoveryTask, which waits for and pages the rows inserted
		// here. The task status is set to 1 while rows are added and to 2 once every address has a
		// row.
		try {
			incrementCurrentWorkingThreadCount();
			incrementNoOfExecutingThreads(executingTask);
			if (MSPUtil.isMSPEnabled
					&& executingTask.taskDetails.orgPropsToSetInThread != null) {
				MSPUtil.setAllOrgSettingsFromThread(executingTask.taskDetails.orgPropsToSetInThread);
			}
			DiscoveryTaskDetails taskDetails = executingTask.taskDetails;
			log.log(Level.FINEST, "Discovery Service - addition Thread for the task "
					+ taskDetails.taskName);
			log.log(Level.FINEST,
					"Discovery Service - addition Thread Currently Working Thread : "
							+ currentlyWorkingThreadCount);
			DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 1);

			int tStatus;
			long startIp = IpUtil.getAddrLong(taskDetails.startAddress);
			long endIp = IpUtil.getAddrLong(taskDetails.endAddress);
			boolean stopped = false;
			// A reversed start and end still produce the same inclusive range.
			if (startIp > endIp) {
				long temp = endIp;
				endIp = startIp;
				startIp = temp;
			}
			long alreadyPresentRows = DiscoveryUtils
					.getDiscoveryTaskMapperRowCount(taskDetails.taskId);
			// Resumes after rows inserted earlier. For example, a range .1 to .10 with 4 rows
			// already present starts inserting at .5.
			startIp += alreadyPresentRows;
			// The task status is read roughly every fifth address, so a stop (status 5 or 6) halts
			// insertion without a database call per address. After 127 the byte wraps to negative
			// values, where multiples of five still give remainder 0.
			byte periodicalCheck = 1;
			while (startIp <= endIp) {
				byte currentCheck = periodicalCheck;
				periodicalCheck++;
				if (currentCheck % 5 == 0) {
					try {
						tStatus = DiscoveryUtils
								.getDiscoveryTaskStatus(taskDetails.taskId);
						if (tStatus == 5 || tStatus == 6) {
							stopped = true;
							break;
						}
					} catch (Exception e) {
						log.log(Level.INFO,e.getMessage());
					}
				}
				// The post-increment converts the current address and then advances it. The final
				// 2 differs from the 1 used for a single host row.
				DiscoveryUtils.addDiscoveryDetails(taskDetails.taskId,
						taskDetails.createdTime, IpUtil.convertAddr(startIp++),
						taskDetails.profiles, taskDetails.discoveryType,
						taskDetails.timeOut, taskDetails.retries,
						taskDetails.telnetPort, (byte) 2);
			}
			// Status 2 is what executionThread checks to avoid starting a second addition thread
			// when the task is run again.
			if (!stopped) {
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 2);
			} else {
				log.log(Level.FINEST, "User stopped Discovery addition thread");
			}
			log.log(Level.FINEST, "Exiting Discovery addition thread");
		} catch (Exception e) {
			log.log(Level.INFO, e.getMessage());
		} finally {
			// The completion count is raised even after an exception, so startDiscoveryTask's wait
			// loops can still finish.
			incrementNoOfCompletedThreads(executingTask);
			decrementCurrentWorkingThreadCount();

			// Pool threads are reused, so the client settings this thread picked up are cleared
			// before it runs other work.
			PMPThreadLocal.clearClientThreadSettings();
		}

	}

	/**
	 * The first runnable in each slot. It branches on discoverymode, and its finally block resets
	 * the slot and lowers the running-task count. The slot is freed only when the mode's handler
	 * returns, which for IP ranges happens after all per-address threads have been waited for.
	 */
	private static void executionThread(ExecutingTaskDetails executingTask) {
		executingTask.noOfExecutingThreads++;
		DiscoveryTaskDetails taskDetails = executingTask.taskDetails;
		log.log(Level.INFO, "Discovery Service - execution Thread for the task "
				+ taskDetails.taskName);
		incrementCurrentWorkingThreadCount();
		log.log(Level.FINEST,
				"Discovery Service - execution Thread Currently Working Thread : "
						+ currentlyWorkingThreadCount);
		if (MSPUtil.isMSPEnabled
				&& executingTask.taskDetails.orgPropsToSetInThread != null) {
			MSPUtil.setAllOrgSettingsFromThread(executingTask.taskDetails.orgPropsToSetInThread);
		}
		try {
			/*
			 * IMP : no of submitted thread should be maximum only the no of
			 * threads can be submitted. totalThreadsThatCanBeSubmitted is
			 * common to multiple threads that are doing IPrange discoveries
			 * hence it should always be submitted before taking any action.
			 */
			byte discoveryMode = taskDetails.discoverymode;
			// Host mode inserts its single row only when none exists yet, so a rerun reuses the
			// existing row. It then marks rows as added and runs the discovery itself on this
			// thread.
			if (discoveryMode == 1) {
				log.log(Level.FINEST, "Host name Discovery for the task "
						+ taskDetails.taskName);
				// addition
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 1);
				long alreadyPresentRows = DiscoveryUtils
						.getDiscoveryTaskMapperRowCount(taskDetails.taskId);
				if (alreadyPresentRows == 0) {
					DiscoveryUtils.addDiscoveryDetails(taskDetails.taskId,
							taskDetails.createdTime, taskDetails.hostname,
							taskDetails.profiles, taskDetails.discoveryType,
							taskDetails.timeOut, taskDetails.retries,
							taskDetails.telnetPort,
							(byte) 1);
				}
				try {
					DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 2);
				} catch (Exception e) {
					log.log(Level.INFO,e.getMessage());
				}
				log.log(Level.FINEST, "Inside Discovery execution thread");
				startHostNameDiscoveryTask(executingTask);
				// Host mode has no other submitted threads, so the execution thread records its
				// own completion here.
				executingTask.noOfCompletedThreads++;
			} else if (discoveryMode == 2) {
				// For example, a fresh task with totalIps 10 is allowed 1 + 10 + 1 = 12 threads:
				// the execution thread, 10 discovery threads and the addition thread.
				executingTask.totalThreadsThatCanBeSubmitted = executingTask.totalThreadsThatCanBeSubmitted
						+ taskDetails.totalIps;
				log.log(Level.FINEST, "Ip Range Disovery for the task "
						+ taskDetails.taskName);
				// Status 2 means every row was already added, so no addition thread is started and
				// the allowed total stays at 1 + totalIps.
				if (taskDetails.taskStatus != 2) {
					executingTask.totalThreadsThatCanBeSubmitted++;
					executingTask.noOfSubmittedThreads++;
					executingTask.taskFutureList.add(executor
							.submit(new Thread() {
								@Override
								public void run() {
									additionThread(executingTask);
								}
							}));
				}

				// The interrupt flag is cleared by this check; an interrupted execution thread
				// skips discovery and goes straight to the slot reset.
				if (Thread.interrupted()) {
					log.log(Level.INFO, "Thread interrupted by the user");
				} else {
					startDiscoveryTask(executingTask);
				}
			} else if (discoveryMode == 3) {
				log.log(Level.FINEST, "Aws Discovery for the task "
						+ taskDetails.taskName);
				if (Thread.interrupted()) {
					log.log(Level.INFO, "Thread interrupted by the user");
				} else {
					startAWSDiscoveryTask(executingTask);
				}
			}
		} catch (Exception e) {
			log.log(Level.INFO,e.getMessage());
		} finally {

			log.log(Level.FINEST,
					"Discovery Service - execution Thread Currently Working Thread : "
							+ currentlyWorkingThreadCount);
			// The slot is reset before the running count drops. That way, whenever the dispatcher
			// sees fewer than EXECUTION_SLOT tasks running, freeExecutionSlotIndex finds a free
			// slot.
			nullifyExecutingTaskDetails(executingTask);
			decrementTasksCurrentlyRunning();

			decrementCurrentWorkingThreadCount();
			PMPThreadLocal.clearClientThreadSettings();
		}
	}

	/*
	 * Processes an AWS based Discovery task over all the configured regions
	 */
	private static void startAWSDiscoveryTask(ExecutingTaskDetails executingTask) {
		try {
			log.log(Level.FINEST, "Inside Aws Discovery start Thread");
			DiscoveryTaskDetails taskDetails = executingTask.taskDetails;
			// Counts the regions that returned success; failMsg keeps only the most recent failure
			// message.
			int count = 0;
			boolean status = true;
			JSONObject json = null;
			String failMsg = null;
			if( taskDetails.region != null) {
				for (String region : taskDetails.region) {
					json = DiscoveryAws.getDetails(taskDetails.taskId,
							taskDetails.accesskey, taskDetails.serectkey,
							region, taskDetails.profiles);
					if (!((Boolean) json.get("success"))) {
						failMsg = (String) json.get("msg");
						log.log(Level.INFO, "Error At DiscoveryAws");
					} else {
						count++;
					}
				}
			}
			// One successful region is enough to mark the task completed. For example, 3 regions
			// with 1 success completes the task. With no regions, or no successes, status 5 is
			// stored with failMsg, which is null when no region was tried.
			if (count != 0) {
				String desc = I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Task_Completed");
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 0);
				DiscoveryUtils.updateDiscoveryTaskEndTime(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryDescription(taskDetails.taskId,
						desc);
				DiscoveryUtils.sendDiscoveryMailNotification(taskDetails.taskId,desc, taskDetails.user);
				PersistenceHandler
						.resourceAudit(
								I18NUserUtil
										.getMsg("java.PersistenceHandler.Discovery_Task")
										+ " : " + taskDetails.taskName,
								I18NUserUtil
										.getMsg("java.AddAccountAction.NA"),
								taskDetails.user, taskDetails.ipAddress,
								AuditConstants.discoveryTaskCompleted,
								I18NUtil.getMsg("java.PersistenceHandler.Discovery_Task_Completed"));

			} else { /*
					 * count == 0, there was some error while importing aws
					 * account the useName and password might be wrong
					 */
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 5);
				DiscoveryUtils.updateDiscoveryTaskEndTime(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryDescription(taskDetails.taskId,
						failMsg);

				PersistenceHandler
						.resourceAudit(
								I18NUserUtil
										.getMsg("java.PersistenceHandler.Discovery_Task")
										+ " : " + taskDetails.taskName,
								I18NUserUtil
										.getMsg("java.AddAccountAction.NA"),
								taskDetails.user, taskDetails.ipAddress,
								AuditConstants.discoveryTaskStopped, failMsg);
			}
		} catch (Exception ex) {
			log.log(Level.INFO,ex.getMessage(), ex);
		}
	}

	/**
	 * Reads the task's single resource row with its profiles through inner joins. It tries each
	 * profile until one reports 2, then records the outcome and marks the task completed unless a
	 * stop was seen.
	 */
	private static void startHostNameDiscoveryTask(
			ExecutingTaskDetails executingTask) {
		try {
			log.log(Level.FINEST, "Inside Discovery startDiscoveryThread");
			DiscoveryTaskDetails taskDetails = executingTask.taskDetails;
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table(
					"Ptrx_DiscoveryTaskStatus"));
			Column column = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TASKNAME");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TIMEOUT");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "RETRIES");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TELNETPORT");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "DISCOVERYTYPE");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_ResourceDiscoveryStatus", "DISCOVERYID");
			queryImpl.addSelectColumn(column);
			queryImpl.addSortColumn(new SortColumn((Column) column, true));
			column = new Column("Ptrx_ResourceDiscoveryStatus", "IPADDRESS");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_ResourceDiscoveryStatus", "DISCOVERYSTATUS");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryProfiles", "PROFILEID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryProfiles", "PROFILETYPE");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryProfiles", "NAME");
			queryImpl.addSelectColumn(column);

			Join join = new Join("Ptrx_DiscoveryTaskStatus", "Ptrx_DiscoveryTaskMapper",
					new String[] { "TASKID" }, new String[] { "TASKID" },
					Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("Ptrx_DiscoveryTaskMapper",
					"Ptrx_ResourceDiscoveryStatus",
					new String[] { "DISCOVERYID" },
					new String[] { "DISCOVERYID" }, Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("Ptrx_ResourceDiscoveryStatus",
					"Ptrx_DiscoveryProfileMapper",
					new String[] { "DISCOVERYID" },
					new String[] { "DISCOVERYID" }, Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("Ptrx_DiscoveryProfileMapper",
					"Ptrx_DiscoveryProfiles", new String[] { "PROFILEID" },
					new String[] { "PROFILEID" }, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			Column col = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
			Criteria crit = new Criteria(col, taskDetails.taskId, QueryConstants.EQUAL);
			queryImpl.setCriteria(crit);

			Long discoveryId;
			Iterator it;
			boolean putInprogress = true;
			boolean limitExceeded = false;
			int taskStat = 7;
			log.log(Level.FINEST, "Start of discovery taskId ::::::::::::::::::::::::::::: "+taskDetails.taskId);
			// Only the first resource status row is used, since host mode inserts exactly one row
			// per task.
			DataObject dob = PersistenceHandler.persistence.get(queryImpl);
			Row firstRow = dob.getFirstRow("Ptrx_ResourceDiscoveryStatus");
			discoveryId = (Long) firstRow.get("DISCOVERYID");
			int discoverystatus = (int) firstRow.get("DISCOVERYSTATUS");
			String ipAddress = (String) firstRow.get("IPADDRESS");
			Long orgId =null;
			if(MSPUtil.isMSPEnabled) {
				orgId = MSPUtil.getOrgIdForGivenId(discoveryId);	
			}
			// Called with false before any profile is tried and with true after a successful
			// discovery. A true result skips all profiles and records a failure with the limit
			// reason.
			limitExceeded = DiscoveryScheduleUtils.checkResourceRequestCount(ipAddress, false, orgId);
			// A stored status of 2 or 3 means this resource was already processed, so discovery is
			// skipped and only the completion step runs.
			if (discoverystatus != 2
					&& discoverystatus != 3) { // Import started freshly
				it = dob.getRows("Ptrx_DiscoveryProfiles");
				int status = 3;
				// check profiles it if is present
				if (!limitExceeded) {
					// The task status is read before each profile, so a stop (5 or 6) ends the
					// loop and also prevents the completion step below.
					while (it.hasNext()) {
						taskStat = DiscoveryUtils
								.getDiscoveryTaskStatus(taskDetails.taskId);
						if (taskStat == 5 || taskStat == 6) {
							putInprogress = false;
							break;
						}
						Row rw = (Row) it.next();
						Long profileId = (Long) rw.get("PROFILEID");
						String profileName = rw.get("NAME").toString();
						status = DiscoveryUtils.startDiscovery(taskDetails.taskId,
								discoveryId, profileId, taskDetails.discoveryType,
								ipAddress, taskDetails.timeOut,
								taskDetails.retries, taskDetails.telnetPort,profileName);
						if (status == 2) {
							incrementNoOfSuccess(executingTask);
							DiscoveryScheduleUtils.checkResourceRequestCount(ipAddress,true, orgId);
							break;
						}
					}
				}
				else {
					taskStat = DiscoveryUtils.getDiscoveryTaskStatus(taskDetails.taskId);
					if (taskStat == 5 || taskStat == 6) {
						putInprogress = false;
					}
				}
				if (Thread.interrupted()) {
					log.log(Level.INFO, "Discovery ~ Thread interrupted by the user");
				} else {
					if (putInprogress) {
						// A failure is recorded only when no profile reached status 2, with a
						// reason that depends on whether the request limit was hit. The
						// description is then refreshed from the slot counters.
						if (status != 2) {
							if(limitExceeded){
								DiscoveryUtils.updateResourceDiscoveryStatus(discoveryId, ipAddress, "-", "-", 3,"Resource request count limit exceeded");
							}
							else{
							DiscoveryUtils.updateResourceDiscoveryStatus(discoveryId, ipAddress, "-", "-", 3,"Invalid credentials or The Host is unreachable");
							}
							incrementNoOfFailure(executingTask);
						}
						String tempMsg = getDiscoveryDescriptionFromLocal(executingTask);
						if(tempMsg != null) {
							DiscoveryUtils.updateDiscoveryDescription(taskDetails.taskId, tempMsg);
						}
					}
				}
			}
			// Reached both after a fresh run and for an already processed resource. The stored
			// description is written back together with status 0, the end time, the mail and the
			// audit entry.
			if (putInprogress) {
				String desc = DiscoveryUtils.getDiscoveryDescription(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 0);
				DiscoveryUtils.updateDiscoveryTaskEndTime(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryDescription(taskDetails.taskId,
						desc);
				DiscoveryUtils.sendDiscoveryMailNotification(taskDetails.taskId, desc,
						taskDetails.user);
				PersistenceHandler
						.resourceAudit(
								I18NUserUtil
										.getMsg("java.PersistenceHandler.Discovery_Task")
										+ " : " + taskDetails.taskName,
								I18NUserUtil
										.getMsg("java.AddAccountAction.NA"),
								taskDetails.user, taskDetails.ipAddress,
								AuditConstants.discoveryTaskCompleted,
								I18NUtil.getMsg("java.PersistenceHandler.Discovery_Task_Completed"));
			}

		} catch (Exception ex) {
			log.log(Level.INFO,ex.getMessage(), ex);
		}
	}

	/**
	 * Drives IP range discovery. It pages the task's resource rows 100 at a time as the addition
	 * thread inserts them, and submits one DiscoveryThread per pending address in batches sized by
	 * the free pool share. After each batch it waits for at least one completion. At the end it
	 * waits until the slot counters line up before marking the task completed and, for scheduled
	 * runs, checking the schedule.
	 */
	private static void startDiscoveryTask(ExecutingTaskDetails executingTask) {
		try {
			log.log(Level.FINEST, "Inside Discovery startHostNameDiscoveryThread");
			byte noOfThreadsAllowedToSubmit = 0; // No of threads that can be submitted
			DiscoveryTaskDetails taskDetails = executingTask.taskDetails;
			final short dbGetLimit = 100; // Amount of rows that can be retrieved
			long nextRowIndexToBeRetrieved = 1;
			int taskStat;
			SelectQueryImpl queryImpl;
			queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskStatus"));
			Column column = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TASKNAME");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TIMEOUT");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "RETRIES");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TELNETPORT");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "DISCOVERYTYPE");
			queryImpl.addSelectColumn(column);
			// Enterprise
			column = new Column("Ptrx_DiscoveryTaskStatus", "ISSCHEDULE");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "SCHTASKID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "USERID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_ResourceDiscoveryStatus", "DISCOVERYID");
			queryImpl.addSelectColumn(column);
			queryImpl.addSortColumn(new SortColumn((Column) column, true));
			column = new Column("Ptrx_ResourceDiscoveryStatus", "IPADDRESS");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_ResourceDiscoveryStatus", "DISCOVERYSTATUS");
			queryImpl.addSelectColumn(column);

			Join join = new Join("Ptrx_DiscoveryTaskStatus", "Ptrx_DiscoveryTaskMapper",
					new String[] { "TASKID" }, new String[] { "TASKID" },
					Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("Ptrx_DiscoveryTaskMapper",
					"Ptrx_ResourceDiscoveryStatus",
					new String[] { "DISCOVERYID" },
					new String[] { "DISCOVERYID" }, Join.INNER_JOIN);
			queryImpl.addJoin(join);
			Column col = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
			Criteria crit = new Criteria(col, taskDetails.taskId, QueryConstants.EQUAL);
			queryImpl.setCriteria(crit);
			// Range positions are 1-based and each page holds at most 100 rows.
			queryImpl.setRange(new Range((int) nextRowIndexToBeRetrieved,(int) dbGetLimit));
			log.log(Level.FINEST, "Start of discovery taskId ::::::::::::::::::::::::::::: "+taskDetails.taskId);
			DataObject dob = PersistenceHandler.persistence.get(queryImpl);
			long i = dob.size("Ptrx_ResourceDiscoveryStatus");
			Row taskRow = dob.getFirstRow("Ptrx_DiscoveryTaskStatus");
			Boolean isDiscoverySchedule = (Boolean) taskRow.getBoolean("ISSCHEDULE");
			Long schTaskId = (Long) taskRow.getLong("SCHTASKID");
			taskRow.getLong("USERID");
			Iterator<?> it;
			// Rows come from the addition thread running in parallel, so this polls every 300 ms
			// until at least one exists.
			while (i < 1) {
				Thread.sleep(300);
				dob = PersistenceHandler.persistence.get(queryImpl);
				i = dob.size("Ptrx_ResourceDiscoveryStatus");
			}
			if (Thread.interrupted()) {
				return;
			}
			it = dob.getRows("Ptrx_ResourceDiscoveryStatus");
			// For example, a first page of 100 rows moves the next fetch to position 101.
			nextRowIndexToBeRetrieved = nextRowIndexToBeRetrieved+i;
			Long discoveryId;
			Row rw1 = null;
			boolean allDataProcessed = false;
			boolean putInprogress = true;
			int discoverystatus;
			String ipAddress;
			taskStat = 7;
			long oldNoOfSubmited = 0;
			long oldNoOfCompleted = 0;
			long currentlyWorkingThreadCountNow = 0;
			long tasksCurrentlyRunningNow = 0;
			// Each pass submits one batch and then waits for a completion, until the page fetches
			// pass totalIps or a stop is seen.
			do {
				oldNoOfSubmited = executingTask.noOfSubmittedThreads;
				oldNoOfCompleted = executingTask.noOfCompletedThreads;
				currentlyWorkingThreadCountNow = currentlyWorkingThreadCount;
				tasksCurrentlyRunningNow = tasksCurrentlyRunning;
				if (tasksCurrentlyRunningNow == 0) {
					tasksCurrentlyRunningNow = 1;
				}
				// Shares the free pool threads among running tasks. For example, 12 working
				// threads and 3 tasks give (30 - 12) / 3 = 6. With 28 working threads the quotient
				// is 0, and the remainder 2 is used instead.
				noOfThreadsAllowedToSubmit = (byte) ((THREAD_POOL_SIZE - currentlyWorkingThreadCountNow) / tasksCurrentlyRunningNow);
				if (noOfThreadsAllowedToSubmit == 0) {
					// To avoid the infinite check trigger this block at lower
					// values as well
					noOfThreadsAllowedToSubmit = (byte) ((THREAD_POOL_SIZE - currentlyWorkingThreadCountNow) % tasksCurrentlyRunningNow);
				}
				// When the pool has no share at all, a full batch is allowed only if every thread
				// submitted before this round except the execution thread has completed; otherwise
				// 1 thread is allowed.
				if (noOfThreadsAllowedToSubmit == 0) {
					if (oldNoOfSubmited - 1 == executingTask.noOfCompletedThreads) {
						// The thread which made the value change(i.e the first
						// thread in oldNoOfSubmited ) has been completed now
						// then wait until the next one reaches here
						noOfThreadsAllowedToSubmit = DISCOVERY_THREADS_PER_TASK;
					} else {
						noOfThreadsAllowedToSubmit = 1;
					}
				}
				for (byte iter = 1; iter <= noOfThreadsAllowedToSubmit; iter++) { // start
																		// the
																		// threads
																		// if
																		// u
																		// can
																		// initialize
																		// a
																		// thread
					if (it.hasNext()) {
						rw1 = (Row) it.next();
						discoveryId = (Long) rw1.get("DISCOVERYID");
						discoverystatus = (int) rw1.get("DISCOVERYSTATUS");
						ipAddress = (String) rw1.get("IPADDRESS");
						
						//Check resource count
						Long orgId =null;
						if(MSPUtil.isMSPEnabled) {
							orgId = MSPUtil.getOrgIdForGivenId(discoveryId);
						}
						Boolean limitExceeded = DiscoveryScheduleUtils.checkResourceRequestCount(ipAddress, false, orgId);					
						// Rows already done or over the request limit are not submitted. They
						// lower the allowed total, for example from 12 to 10 for two such rows,
						// and iter-- keeps the batch size unchanged.
						if (discoverystatus == 2
								|| discoverystatus == 3 || limitExceeded) {
							// import success or failed already not considered
							// for import
							executingTask.totalThreadsThatCanBeSubmitted--;
							iter--;
							
							if(limitExceeded)
							{
								DiscoveryUtils.updateResourceDiscoveryStatus(discoveryId, ipAddress, "-", "-", 3,"Resource request count limit exceeded");
							}
							
							continue;
						}
		
						log.log(Level.FINEST, "TaskId, discoveryId, profileType, ipaddress :::: "+taskDetails.taskId+", "+discoveryId+", "+taskDetails.discoveryType+", "+ipAddress);
						Runnable discovery = new DiscoveryThread(taskDetails.taskId, discoveryId,
								taskDetails.discoveryType, ipAddress,
								taskDetails.timeOut, taskDetails.retries,
								taskDetails.telnetPort,executingTask);
						executingTask.noOfSubmittedThreads++;
						executingTask.taskFutureList.add(executor.submit(discovery));
					} else {
						// The page is exhausted. iter-- keeps this batch position for the first
						// row of the next page.
						iter--; // this iteration is skipped as there is no iterator
						if (Thread.interrupted()) {
							return;
						}
						// For example, with totalIps 250 the pages of 100, 100 and 50 rows move
						// the next position to 251, which ends the paging.
						if (nextRowIndexToBeRetrieved > taskDetails.totalIps) {
							allDataProcessed = true;
							break;
						}
						queryImpl.setRange(new Range((int) nextRowIndexToBeRetrieved, (int) dbGetLimit));
						dob = PersistenceHandler.persistence.get(queryImpl);
						i = dob.size("Ptrx_ResourceDiscoveryStatus");
						while (i < 1) {
							Thread.sleep(300);
							taskStat = DiscoveryUtils.getDiscoveryTaskStatus(taskDetails.taskId);
							if (taskStat == 5 || taskStat == 6) {
								break;
							}
							// Returns without marking completion when all submitted threads have
							// finished and still no new rows appear.
							if (allSubmittedThreadsCompleted(executingTask) && PersistenceHandler.persistence
									.get(queryImpl).size("Ptrx_ResourceDiscoveryStatus") < 1) {
								return;
							}
							dob = PersistenceHandler.persistence.get(queryImpl); // row
																			// is
																			// yet
																			// to
																			// be
																			// added
							i = dob.size("Ptrx_ResourceDiscoveryStatus");
						}
						// Only an observed stop leaves i below 1 here, and the batch then ends
						// early.
						if (i < 1) {
							break;
						}

						nextRowIndexToBeRetrieved = nextRowIndexToBeRetrieved+i;
						it = dob.getRows("Ptrx_ResourceDiscoveryStatus");
					}
				}
				// Check whether the task is stopped
				taskStat = DiscoveryUtils.getDiscoveryTaskStatus(taskDetails.taskId);
				// After each batch, a stop leaves the batch loop; the final wait loop below
				// re-reads the status.
				if (taskStat == 5 || taskStat == 6) {
					putInprogress = true;
					break;
				}
				// Prefetches the next page when the current one is used up, so the next batch
				// starts with rows to submit.
				if (!allDataProcessed) {
					if (!it.hasNext()) {
						if (Thread.interrupted()) {
							return;
						}
						if (nextRowIndexToBeRetrieved > taskDetails.totalIps) {
							allDataProcessed = true;
							break;
						}
						queryImpl.setRange(new Range((int) nextRowIndexToBeRetrieved, (int) dbGetLimit));
						dob = PersistenceHandler.persistence.get(queryImpl);
						i = dob.size("Ptrx_ResourceDiscoveryStatus");
						while (i < 1) {
							Thread.sleep(300);
							if (allSubmittedThreadsCompleted(executingTask) && PersistenceHandler.persistence
									.get(queryImpl).size("Ptrx_ResourceDiscoveryStatus") < 1) {
								return;
							}
							taskStat = DiscoveryUtils.getDiscoveryTaskStatus(taskDetails.taskId);
							if (taskStat == 5 || taskStat == 6) {
								break;
							}
							dob = PersistenceHandler.persistence.get(queryImpl); // row
																			// is
																			// yet
																			// to
																			// be
																			// added
							i = dob.size("Ptrx_ResourceDiscoveryStatus");
						}

						nextRowIndexToBeRetrieved = nextRowIndexToBeRetrieved+i;
						it = dob.getRows("Ptrx_ResourceDiscoveryStatus");
					}
				}
				// Only limits the waiting message to the first pass. The loop below re-reads the
				// task status on every pass until a submitted thread completes or a stop is seen.
				long dummyWaitVar = 0;
				while (!allDataProcessed
						&& oldNoOfCompleted == executingTask.noOfCompletedThreads) { // wait
																		// for
																		// any
																		// one
																		// of
																		// the
																		// thread
																		// to
																		// get
																		// completed
					taskStat = DiscoveryUtils
							.getDiscoveryTaskStatus(taskDetails.taskId);
					if (taskStat == 5
							|| taskStat == 6) {
						// try for mutualy exclusive thread to check whether
						// user stopped a task in UI
						putInprogress = false;
						break;
					}
					if (Thread.interrupted()) {
						return;
					}
					if (dummyWaitVar++ == 0) {
						log.log(Level.FINE, "Waiting until any of the submitted threads for this task completes");
					}
				}
			} while (!allDataProcessed); // put the Discovery status when all the
										// threads are completed for this task
			while (executingTask.totalThreadsThatCanBeSubmitted != executingTask.noOfSubmittedThreads
					|| executingTask.noOfSubmittedThreads != executingTask.noOfExecutingThreads
					|| executingTask.noOfExecutingThreads != executingTask.noOfCompletedThreads + 1) {
				// This runs inside the final wait, which lasts until allowed equals submitted,
				// submitted equals executing, and executing equals completed + 1. For example, 12,
				// 12, 12 and 11 satisfy it. On a stop it still waits for the submitted threads, so
				// executionThread's slot reset does not race their counter updates.
				taskStat = DiscoveryUtils.getDiscoveryTaskStatus(taskDetails.taskId);
				if (taskStat == 5
						|| taskStat == 6) {
					putInprogress = false;
					while (!allSubmittedThreadsCompleted(executingTask)) {
						Thread.sleep(300);
					}
					break;
				}
			}

			if (Thread.interrupted()) {
				return;
			}
			if (putInprogress) {
				String desc = DiscoveryUtils.getDiscoveryDescription(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryStatus(taskDetails.taskId, 0);
				DiscoveryUtils.updateDiscoveryTaskEndTime(taskDetails.taskId);
				DiscoveryUtils.updateDiscoveryDescription(taskDetails.taskId,
						desc);
				DiscoveryUtils.sendDiscoveryMailNotification(taskDetails.taskId,
						desc, taskDetails.user);
				
				// Scheduled runs are audited under the fixed user "System" from "localhost", not
				// the task's user and address.
				if(isDiscoverySchedule){
					PersistenceHandler
					.resourceAudit(
							I18NUserUtil
									.getMsg("java.PersistenceHandler.Discovery_Task")
									+ " : " + taskDetails.taskName,
							I18NUserUtil
									.getMsg("java.AddAccountAction.NA"),
							"System", "localhost",
							AuditConstants.discoveryTaskCompleted,
							I18NUtil.getMsg("java.PersistenceHandler.Discovery_Task_Completed"));
				}
				else {
				PersistenceHandler
						.resourceAudit(
								I18NUserUtil
										.getMsg("java.PersistenceHandler.Discovery_Task")
										+ " : " + taskDetails.taskName,
								I18NUserUtil
										.getMsg("java.AddAccountAction.NA"),
								taskDetails.user, taskDetails.ipAddress,
								AuditConstants.discoveryTaskCompleted,
								I18NUtil.getMsg("java.PersistenceHandler.Discovery_Task_Completed"));
				}
			}
			// Org settings are applied to this thread again before the MSP flag is read for the
			// schedule check.
			if (MSPUtil.isMSPEnabled
					&& executingTask.taskDetails.orgPropsToSetInThread != null) {
				MSPUtil.setAllOrgSettingsFromThread(executingTask.taskDetails.orgPropsToSetInThread);
			}
			String isMSPUser = PMPThreadLocal.getIsMSPUser();
			//Enterprise
			if(isDiscoverySchedule && schTaskId != null) {
				checkScheduledDiscoveryTaskCompleted(schTaskId, taskDetails.user,isMSPUser);
			}
		} catch (Exception ex) {
			log.log(Level.INFO,ex.getMessage(), ex);
		}
	}

	/**
	 * Loads every task of the schedule and counts those whose status is not 1, 2 or 7 as finished.
	 * For example, statuses 0, 0 and 5 count all 3. When all are finished and the schedule status
	 * is 1, the schedule moves to status 2 and imports and notifications start. Holding the class
	 * lock makes tasks of one schedule that finish together run this check one after another.
	 */
	private static synchronized void checkScheduledDiscoveryTaskCompleted(Long schTaskd,String userName, String isMSPUser) {
		try{

			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskStatus"));
			Column column = new Column("Ptrx_DiscoveryTaskStatus", "TASKID");
			queryImpl.addSelectColumn(column);
			column = new Column("Ptrx_DiscoveryTaskStatus", "TASKSTATUS");
			queryImpl.addSelectColumn(column);

			Join join = new Join("Ptrx_DiscoveryTaskStatus", "Ptrx_SchResDiscoveryTask",
					new String[] { "SCHTASKID" }, new String[] { "SCHTASKID" },
					Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("Ptrx_DiscoveryTaskStatus", "Ptrx_SchDiscoveryTasks",
					new String[] { "TASKID" }, new String[] { "NEWTASKID" },
					Join.INNER_JOIN);
			queryImpl.addJoin(join);

			Column col = new Column("Ptrx_SchResDiscoveryTask", "SCHTASKID");
			Criteria crit = new Criteria(col, schTaskd, QueryConstants.EQUAL);
			queryImpl.setCriteria(crit);
			DataObject dob = PersistenceHandler.persistence.get(queryImpl);
			if(dob.containsTable("Ptrx_DiscoveryTaskStatus")){
				Iterator iter = dob.getRows("Ptrx_DiscoveryTaskStatus");
				ArrayList<Long> taskIds = new ArrayList<Long>();
				int taskCompleted = 0;
				while(iter.hasNext()){
					Row taskRow = (Row) iter.next();
					Long taskId = (Long) taskRow.getLong("TASKID");
					taskIds.add(taskId);
					int status = (Integer) taskRow.getInt("TASKSTATUS");
					if(status != 1 && status != 2
							&& status != 7){
						taskCompleted++;
					}
				}
				int scheduledDiscoveryStatus = DiscoveryScheduleUtils.getScheduleDiscoveryTaskStatus(schTaskd);
				if(scheduledDiscoveryStatus == 1 && taskIds.size() == taskCompleted){
					DiscoveryScheduleUtils.updateScheduleDiscoveryTaskStatus(schTaskd, 2);
					DiscoveryScheduleUtils.importResourcesSendNotifications(taskIds,schTaskd, userName,isMSPUser);
				}
			}
		}catch(Exception ex){
			log.log(Level.SEVERE,ex.getMessage(), ex);
		}
	}
}
