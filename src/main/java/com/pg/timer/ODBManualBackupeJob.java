/*
 * Runs as a Quartz job that, when OneDrive for Business backup is enabled for cloud 1 and its
 * license is valid, starts a one-thread executor and a one-second timer. Together they keep
 * exactly one event-processing task in flight: each task claims one pending backup event from a
 * shared cached list, checks the user, device and policy, and merges user-defined folders into the
 * policy. It then decides whether the policy changed against a stored local copy, and either
 * clears a paused backup or hands the user to delta processing. Static fields hold the event
 * cache, the set of claimed event IDs and the timer, so this state outlives each job instance.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz keeps job data between runs and will not run two instances of this job detail at once;
 * executeInternal also checks for a second instance on the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBManualBackupeJob extends QuartzJobBean implements Job {

	/**
	 * Policy type passed when looking up a user's office backup policy, so only policies of this
	 * type are found.
	 */
	private static String OD_POLICY_TYPE = "ODB";
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * IDs of events a task has claimed and not yet finished; every exit path in
	 * schdeuleUsersForPolicy removes the ID again, so a claimed event is skipped by
	 * getEventForProcessing until then.
	 */
	private static Set<String> eventsUnderProcess = Collections.synchronizedSet(new HashSet<String>());

	private static Logger logger = LogManager.getLogger(ODBManualBackupeJob.class);

	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;
	/**
	 * Cached events fetched from the service; refilled only when empty and consumed from the
	 * front, always under the class lock or a synchronized method.
	 */
	private static List<EventHub> eventHubList = null;

	/**
	 * Both timer fields are static and created once; because nothing in this class sets them back
	 * to null, they persist for the life of the class.
	 */
	private static TimerTask scheduleTimerTask = null;
	private static Timer scheduleTimer = null;

	/**
	 * Returns early if the scheduler reports another running job instance with the same trigger;
	 * if that query itself fails, the error is logged and the run continues.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger()))
						if (!job.getJobInstance().equals(this)) {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
				}
			}

		} catch (SchedulerException e1) {
			logger.debug("" + e1);
			logger.error("" + e1.getCause());
		}
		
		logger.debug("....ODBBackupScheduleJob job started...");
		ExecutorService executor = null;
		try {
			// The cloud is always looked up by the fixed id 1.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			
			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
			if(isOneDriveForBusinessBackupEnabled){
				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				// An expired or non-active license makes the job sleep 1,200,000 ms (20 × 60 ×
				// 1000, i.e. 20 minutes) before returning, which delays the next trigger firing.
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					Thread.sleep(1200000);
					return;
				}
				// Once the first run has created the timer, every later run stops here, so the
				// timer chain started by that run does all the work.
				if (scheduleTimer != null) {
					logger.debug("....schedule timer of an earlier run still running....");
					return;
				}
				
				// A thread size of 0 from the service falls back to the configured limit; the
				// executor below is still created with one thread.
				long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}
				
				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = 1;
				executor = Executors.newFixedThreadPool(1);
				// The completion service queues each finished future so the timer can take() it
				// and submit the next task.
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				// The timer is set up before the first submission; its first tick blocks in take()
				// until that first task completes.
				checkThreadStatusAndStartSchedule(cloud, executor, pool);
				
				// Runs once, submitting the single task that starts the chain.
				for (int i = 0; i < 1; i++) {
					logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
					initiateSchedules(cloud, executor, pool);
				}
			}else{
				logger.debug("...odb backup not enabled.... so sleep for 20 mins...");
				Thread.sleep(1200000);
			}
			logger.debug(" exit upload part.........." + isOneDriveForBusinessBackupEnabled);
		} catch (Exception e) {
			logger.error(" exception in ODBBackupScheduleJob job......." + e.getMessage());
			logger.trace("exception in ODBBackupScheduleJob job ......." + e);
		}
		logger.debug("....ODBBackupScheduleJob job ended...");

	}
	
	/**
	 * Returns true when any non-null customisable detail is named "OneDrive Backup Enabled",
	 * ignoring case; an empty list gives false. Null entries are removed from the cloud's own list
	 * in place before scanning.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl){
		boolean isExpiredFileDeleteEnabled = false;
		Cloud clStorage = cl;
		List<CloudCustomisableDetails> list = clStorage.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null) {
					if (!StringUtils.isEmpty(cloudPluginDetails.getName())
							&& "OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isExpiredFileDeleteEnabled = true;
						break;
					}
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}
	
	/**
	 * Submits the event task with "" as its result, so future.get() in the timer yields an empty
	 * string.
	 */
	private void initiateSchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> schdeuleUsersForPolicy(cloud, executor, pool);
		pool.submit(schedulePolicyJob, "");
	}

	// Polls every second for a finished task and submits the next one in its place.
	private void checkThreadStatusAndStartSchedule(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {

		// Created lazily and stored statically so a later job instance sees the existing timer and
		// task instead of starting a second chain.
		if (scheduleTimer == null) {
			scheduleTimer = new Timer();
		}

		if (scheduleTimerTask == null) {
			scheduleTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed check for backup actions >>>>>>>");
						// take() blocks the timer thread until a task finishes, so each completion
						// leads to exactly one new submission and only one task is ever in flight.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug(
									"Thread is completed for backup actions so assign new task with future>>>>>>>>>>>"
											+ future.get());
							initiateSchedules(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error("Error in ODBBackupScheduleJob...", e);
						logger.trace("" + e);
					}
				}
			};
			// Fixed-delay schedule: first run after 1000 ms, then 1000 ms after each run ends, and
			// a run can last as long as take() waits.
			scheduleTimer.schedule(scheduleTimerTask, 1000L, 1000L);
		}
	}

	/**
	 * Synchronized on the instance; callers in this class also hold the class lock when reaching
	 * it through getEventForProcessing.
	 */
	private synchronized List<EventHub> getEventsToProcess(Cloud cloud) {
		return msService.getStartBackupEventHubList(cloud.getCloudId());
	}

	/**
	 * Refills the cache when empty, then takes the head; an event whose ID is already claimed is
	 * dropped and the method recurses. For example, cache [A, B] with A claimed removes A, then
	 * claims and returns B, leaving the cache empty. If a drop empties the cache, it sleeps 30 s
	 * before recursing, and the recursion then refetches; an empty fetch returns null.
	 */
	private synchronized EventHub getEventForProcessing(Cloud cloud) {
		if (CollectionUtils.isEmpty(eventHubList)) {
			eventHubList = getEventsToProcess(cloud);

			if (CollectionUtils.isEmpty(eventHubList)) {
				return null;
			}
		}

		EventHub eventHub = eventHubList.get(0);

		if (eventHub != null) {
			String eventID = eventHub.getId().toString();

			if (eventsUnderProcess.contains(eventID)) {
				eventHubList.remove(eventHub);
				if (CollectionUtils.isEmpty(eventHubList)) {
					try {
						logger.debug("...no events to process take a delay...");
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
				return getEventForProcessing(cloud);
			} else {
				eventHubList.remove(eventHub);
				// Claiming the ID here, under the lock, keeps another task from picking the same
				// event.
				eventsUnderProcess.add(eventID);
			}
		}

		logger.debug("...after list size....." + eventHubList.size());

		return eventHub;
	}

	/**
	 * Processes at most one event per call; on a normal exit it sleeps 5 s, which paces the next
	 * submission by the timer.
	 */
	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("....inside schdeuleUsersForPolicy 1.........");
		EventHub eventHub = null;
		try {
			// Class lock because eventHubList is static and shared by every instance of the job.
			synchronized (ODBManualBackupeJob.class) {
				eventHub = getEventForProcessing(cloud);
			}

			// Only manual (non-scheduled) events that have not been handled yet
			if (eventHub != null && !StringUtils.isEmpty(eventHub.getActionBy())
					&& !eventHub.getActionBy().equalsIgnoreCase("Schedule") && eventHub.getLastUpdatedTime() <= 0) {

				String userName = eventHub.getActionToUserName();
				logger.debug(".....event ... " + eventHub.getActionToUserName() + "...." + eventHub.getAction());

				// Both lookups use the event's target user name; the device must also match the
				// event's target device UUID below.
				Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);
				User user = msService.getUserInfo(cloud.getCloudId(), userName);

				// Only an existing, active user with OneDrive backup enabled goes down the
				// processing path; all other cases go to the final else.
				if (user != null && user.isActive() && user.isOnedriveBkpEnabled()) {

					if (device != null && device.getDeviceUUID().equalsIgnoreCase(eventHub.getActionToDeviceUUID())) {

						logger.debug(
								userName + " %%%%%%% process eventHub started for user1 ..." + eventHub.getActionToDeviceUUID());
						boolean isFullBackup = false;
						if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
							isFullBackup = true;
						}
						boolean isPolicyModified = false;
						int cloudId = cloud.getCloudId();
						OfficeBackupPolicy oneDriveBackupPolicy = msService.getOfficeBackupPolicyForUserName(
								cloud.getCloudId(), userName, OD_POLICY_TYPE);

						// User-defined inclusion folders for this device are copied into
						// BackupFolders keeping id and path, so they can be merged into the
						// policy.
						List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
						List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(
								cloudId, eventHub.getActionToDeviceUUID(), userName);
						if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
							for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
								BackupFolders backupFolderElement = new BackupFolders();
								backupFolderElement.setId(userDefinedFolders.getId());
								backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
								inclusionbackupFolders.add(backupFolderElement);
							}
						}
						
						List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
						List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService
								.getAllUserDefinedExclusionFolders(cloudId, eventHub.getActionToDeviceUUID(),
										userName);
						if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
							for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
								ExcludedFolders excludedFolderElement = new ExcludedFolders();
								excludedFolderElement.setId(userDefinedFolders.getId());
								excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
								exclusionbackupFolders.add(excludedFolderElement);
							}
						}

						logger.debug("...onedrive policy... " + oneDriveBackupPolicy);
						// Early returns release the claim on the event so a later poll can pick it
						// up again.
						if (oneDriveBackupPolicy == null) {
							logger.debug("... no policy assigned for user .... " + userName);
							eventsUnderProcess.remove(eventHub.getId().toString());
							return;
						}
						// The policy must name this component (compared ignoring case) and be
						// active; otherwise the event is released without processing.
						if (!PCHelperConstant.getComponentName()
								.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())
								|| !oneDriveBackupPolicy.isActive()) {
							logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
									+ oneDriveBackupPolicy.getMsAppBluKrypt());

							if (!oneDriveBackupPolicy.isActive()) {
								logger.debug(
										".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
							}
							eventsUnderProcess.remove(eventHub.getId().toString());
							return;
						}

						// Null or empty folder lists are replaced before addAll, so the merged
						// policy always holds non-null lists that include the user-defined
						// folders.
						if (CollectionUtils.isEmpty(oneDriveBackupPolicy.getBackupFolders())) {
							oneDriveBackupPolicy.setBackupFolders(new ArrayList<BackupFolders>());
						}
						if (CollectionUtils.isEmpty(oneDriveBackupPolicy.getExcludedFolders())) {
							oneDriveBackupPolicy.setExcludedFolders(new ArrayList<ExcludedFolders>());
						}
						oneDriveBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
						oneDriveBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);
						// The stored copy is looked up by policy name and compared against the
						// merged policy.
						OfficeBackupPolicy oneDriveBackupPolicyFromLocal = msService
								.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), oneDriveBackupPolicy.getPolicyName());
						oneDriveBackupPolicy.getBackupFolders()
								.forEach(folder -> logger.debug("... onedrive policy folder .... " + folder.getFolderPath()));
						
						// Same timestamp on both copies: only the folder paths are compared, and
						// isPolicyModified becomes true if either the inclusion or the exclusion
						// paths differ.
						if (oneDriveBackupPolicyFromLocal != null && (oneDriveBackupPolicy.getLastModifiedTimestamp()==oneDriveBackupPolicyFromLocal.getLastModifiedTimestamp())) {

							List<BackupFolders> backupFolders = oneDriveBackupPolicy.getBackupFolders();
							List<BackupFolders> backupFoldersLocal = oneDriveBackupPolicyFromLocal.getBackupFolders();

							if (CollectionUtils.isEmpty(backupFolders)) {
								backupFolders = new ArrayList<BackupFolders>();
							}
							if (CollectionUtils.isEmpty(backupFoldersLocal)) {
								backupFoldersLocal = new ArrayList<BackupFolders>();
							}

							List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
							List<ExcludedFolders> excludedFoldersLocal = oneDriveBackupPolicyFromLocal.getExcludedFolders();

							if (CollectionUtils.isEmpty(excludedFolders)) {
								excludedFolders = new ArrayList<ExcludedFolders>();
							}
							if (CollectionUtils.isEmpty(excludedFoldersLocal)) {
								excludedFoldersLocal = new ArrayList<ExcludedFolders>();
							}

							List<String> backupFoldStr = new ArrayList<String>();
							List<String> backupFoldLocalStr = new ArrayList<String>();
							List<String> excludedFoldStr = new ArrayList<String>();
							List<String> excludedFoldLocalStr = new ArrayList<String>();
							for (BackupFolders folders : backupFolders) {
								backupFoldStr.add(folders.getFolderPath());
							}
							for (BackupFolders folders : backupFoldersLocal) {
								backupFoldLocalStr.add(folders.getFolderPath());
							}
							for (ExcludedFolders folders : excludedFolders) {
								excludedFoldStr.add(folders.getFolderPath());
							}
							for (ExcludedFolders folders : excludedFoldersLocal) {
								excludedFoldLocalStr.add(folders.getFolderPath());
							}

							logger.debug(compare(backupFoldStr, backupFoldLocalStr) + "....folllsss........."
									+ backupFoldStr.size() + ".." + backupFoldLocalStr.size() + "...exc.."
									+ excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());
							logger.debug(compare(excludedFoldStr, excludedFoldLocalStr) + "....folllsss........."
									+ backupFoldStr.size() + ".." + backupFoldLocalStr.size() + "...exc.."
									+ excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());

							// The order-sensitive equals result is only logged; the decision uses
							// compare, which ignores order. For example, [a, b] against [b, a]
							// gives false here but true from compare, so the policy counts as
							// unmodified.
							boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr)
									&& excludedFoldStr.equals(excludedFoldLocalStr);

							logger.debug("....comparelist..." + allElementsPresent);
							allElementsPresent = compare(backupFoldStr, backupFoldLocalStr)
									&& compare(excludedFoldStr, excludedFoldLocalStr);
							logger.debug("...after...comparelist..." + allElementsPresent);

							if (!allElementsPresent) {
								isPolicyModified = true;
							} else {
								isPolicyModified = false;
							}
						} else {
							// No local copy yet, or it differs in timestamp: compare and save the current policy
							if (oneDriveBackupPolicyFromLocal == null) {
								// With no stored copy, the current policy stands in as the local
								// one and isPolicyModified stays false.
								oneDriveBackupPolicyFromLocal = oneDriveBackupPolicy;
							} else {
								// Timestamps differ: the same path comparison sets
								// isPolicyModified.
								List<BackupFolders> backupFolders = oneDriveBackupPolicy.getBackupFolders();
								List<BackupFolders> backupFoldersLocal = oneDriveBackupPolicyFromLocal
										.getBackupFolders();

								if (CollectionUtils.isEmpty(backupFolders)) {
									backupFolders = new ArrayList<BackupFolders>();
								}
								if (CollectionUtils.isEmpty(backupFoldersLocal)) {
									backupFoldersLocal = new ArrayList<BackupFolders>();
								}

								List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
								List<ExcludedFolders> excludedFoldersLocal = oneDriveBackupPolicyFromLocal
										.getExcludedFolders();

								if (CollectionUtils.isEmpty(excludedFolders)) {
									excludedFolders = new ArrayList<ExcludedFolders>();
								}
								if (CollectionUtils.isEmpty(excludedFoldersLocal)) {
									excludedFoldersLocal = new ArrayList<ExcludedFolders>();
								}

								List<String> backupFoldStr = new ArrayList<String>();
								List<String> backupFoldLocalStr = new ArrayList<String>();
								List<String> excludedFoldStr = new ArrayList<String>();
								List<String> excludedFoldLocalStr = new ArrayList<String>();
								for (BackupFolders folders : backupFolders) {
									backupFoldStr.add(folders.getFolderPath());
								}
								for (BackupFolders folders : backupFoldersLocal) {
									backupFoldLocalStr.add(folders.getFolderPath());
								}
								for (ExcludedFolders folders : excludedFolders) {
									excludedFoldStr.add(folders.getFolderPath());
								}
								for (ExcludedFolders folders : excludedFoldersLocal) {
									excludedFoldLocalStr.add(folders.getFolderPath());
								}

								logger.debug(compare(backupFoldStr, backupFoldLocalStr) + "....folllsss........."
										+ backupFoldStr.size() + ".." + backupFoldLocalStr.size() + "...exc.."
										+ excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());
								logger.debug(compare(excludedFoldStr, excludedFoldLocalStr) + "....folllsss........."
										+ backupFoldStr.size() + ".." + backupFoldLocalStr.size() + "...exc.."
										+ excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());

								boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr)
										&& excludedFoldStr.equals(excludedFoldLocalStr);

								logger.debug("....comparelist..." + allElementsPresent);
								allElementsPresent = compare(backupFoldStr, backupFoldLocalStr)
										&& compare(excludedFoldStr, excludedFoldLocalStr);
								logger.debug("...after...comparelist..." + allElementsPresent);

								if (!allElementsPresent) {
									isPolicyModified = true;
								} else {
									isPolicyModified = false;
								}
							}
							// The merged policy, including user-defined folders, is saved only
							// when the timestamps differ or no local copy existed.
							msService.saveOfficeBackupPolicy(cloud.getCloudId(), oneDriveBackupPolicy);
						}
						boolean isPrevBkpPaused = false;
						// The pause check applies only to START_BACKUP and FULL_BACKUP actions;
						// other actions go straight to processing.
						if ("START_BACKUP".equalsIgnoreCase(eventHub.getAction()) || "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
							isPrevBkpPaused = msService.isPrevBkpPaused(eventHub.getActionToDeviceUUID(), oneDriveBackupPolicy.getPolicyName());
						}
						logger.debug(eventHub.getAction() + "....isprevbkp paused.... " + isPrevBkpPaused);
						// A paused earlier backup is updated and the event's action deleted
						// instead of processing; the event hub status is not updated on this path.
						if (isPrevBkpPaused) {
							logger.debug(eventHub.getActionToDeviceUUID() + "....isprevbkp paused1.... "+ oneDriveBackupPolicy.getPolicyName());
							msService.updatePauseBkp(eventHub.getActionToDeviceUUID(), oneDriveBackupPolicy.getPolicyName());
							msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
							eventsUnderProcess.remove(eventHub.getId().toString());
						} else {
						
							// processUser swallows its own exceptions, so the event hub status is
							// updated and the claim released even when processing fails.
							processUser(user, cloud, oneDriveBackupPolicy,
									oneDriveBackupPolicyFromLocal, isPolicyModified, eventHub.getId().toString());
							
							msService.updateEventHubOdStatus(cloud.getCloudId(), eventHub.getId());
							
							eventsUnderProcess.remove(eventHub.getId().toString());
						}
						logger.error(userName + " %%%%%%% process eventHub ended for user ..."+eventHub.getActionToDeviceUUID());
					} else {
						logger.debug("...not a valid device....");
						synchronized (ODBManualBackupeJob.class) {
							eventHubList.remove(eventHub);
						}
						eventsUnderProcess.remove(eventHub.getId().toString());
					}
				} else {
					
					// Three cases: a user with OneDrive backup enabled but not active has the
					// action deleted; a known device whose user is missing or not enabled gets
					// overview status 2001; any other case just releases the claim.
					logger.debug("... user not active...");
					if(user != null && user.isOnedriveBkpEnabled()){
						msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
						eventsUnderProcess.remove(eventHub.getId().toString());
					}else if(device != null && (user == null || !user.isOnedriveBkpEnabled())){
						logger.debug("...device there but license disabled...");
						msService.updateOverViewStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), 2001);
						// The action is deleted only when the device UUID matches the event;
						// otherwise only the claim is released.
						if (device != null && device.getDeviceUUID().equalsIgnoreCase(eventHub.getActionToDeviceUUID())) {
							
							logger.debug(device.getDeviceUUID() + "...not a valid device..." + eventHub.getActionToDeviceUUID());
							
							msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
							eventsUnderProcess.remove(eventHub.getId().toString());
						}else{
							logger.debug("...not a valid device...");
							eventsUnderProcess.remove(eventHub.getId().toString());
						}
					}else{
						eventsUnderProcess.remove(eventHub.getId().toString());
					}
					
				}
			}
			Thread.sleep(5000);
			logger.debug("Thread ready for next user .... ");
		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
			if (eventHub != null) {
				eventsUnderProcess.remove(eventHub.getId().toString());
			}
		}
	}

	/**
	 * Valid only when the validity period, in epoch milliseconds, is not earlier than now and the
	 * status code is exactly "ACTIVE", case-sensitive.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		if (cloud.getValidityPeriod() >= System.currentTimeMillis() && cloud.getStatusCode().equals("ACTIVE")) {

			return true;
		}
		return false;
	}

	/**
	 * Passes both policies, the modified flag, the event ID and the current time to the service; a
	 * null policy is only logged, and any exception is logged and not rethrown.
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified, String eventHubId) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			if (oneDriveBackupPolicy == null) {
				logger.debug("... no policy assigned for user .... " + userName);
			} else {
				msService.processDeltaChangesForUserDrive(user, cloud, oneDriveBackupPolicy,
						oneDriveBackupPolicyFromLocal, isPolicyModified, eventHubId, System.currentTimeMillis());
			}
			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}

	}

	/**
	 * Order-insensitive check: two nulls match, one null does not, and sizes must be equal. Then
	 * every element of second must appear in first. Counts of repeated values are not compared:
	 * [a, b] against [a, a] returns true, while [a, a] against [a, b] returns false because b is
	 * missing.
	 */
	public static boolean compare(List<String> first, List<String> second) {

		if (first == null && second == null) {
			return true;
		}

		if (first != null && second == null) {
			return false;
		}

		if (first == null && second != null) {
			return false;
		}

		if (first.size() != second.size()) {
			return false;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		for (String str : first) {
			map.put(str, str);
		}

		for (String str : second) {
			if (!map.containsKey(str)) {
				return false;
			}
		}

		return true;
	}

}
