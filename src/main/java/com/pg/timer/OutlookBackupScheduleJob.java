/*
 * Polls for pending Exchange mail backup events and works through them on a fixed pool of 20
 * worker tasks. Each Quartz firing first skips if another instance holds the same trigger, then
 * checks that the cloud has the Exchange backup entry and a valid license. The first run to pass
 * these builds the pool, starts a one-second Timer that replaces each finished worker task with a
 * new one, and submits 20 initial tasks. Each worker claims one event from a static cached list
 * under the class lock and records its id in a shared set so no other worker takes it. It then
 * checks the user, device and policy, runs the mail backup or clears the action, and releases the
 * id.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class OutlookBackupScheduleJob extends QuartzJobBean implements Job {

	/**
	 * Set through the public setter; Spring's QuartzJobBean applies matching JobDataMap and
	 * scheduler context entries as bean properties before executeInternal runs.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * Ids of events a worker has claimed and not yet finished; static, so it is shared by every
	 * job instance and worker thread. An id is added only in getEventForProcessing, and each exit
	 * path of schdeuleUsersForPolicy is meant to remove it.
	 */
	private static Set<String> eventsUnderProcess = Collections.synchronizedSet(new HashSet<String>());
	private static Logger logger = LogManager.getLogger(OutlookBackupScheduleJob.class);
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;
	/**
	 * Queue of pending events, read and trimmed from the front; it is refetched from the service
	 * only once it becomes empty.
	 */
	private static List<EventHub> eventHubList = null;

	private static TimerTask scheduleTimerTask = null;
	/**
	 * A non-null timer doubles as the started flag: executeInternal returns early once it is set,
	 * so the pool and timer are built at most once per class load.
	 */
	private static Timer scheduleTimer = null;
	private static String EX_POLICY_TYPE = OfficeBackupPolicy.TYPE.EXCHANGE.toString();

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try {
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					// Another executing context with the same trigger but a different job instance
					// means this firing overlaps a running one, so it returns without work. A
					// SchedulerException here is only logged and the run carries on.
					if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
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
			// The cloud id is fixed at 1.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			boolean isMailEnabled = isExchangeBackupEnabled(cloud);

			if (isMailEnabled) {
				if (cloud != null)
					logger.debug("......cloud val...." + cloud.getCloudName());
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					// Blocks this Quartz thread for 20 minutes (1,200,000 ms) before returning,
					// which spaces out the next license check.
					Thread.sleep(1200000);
					return;
				}
				if (scheduleTimer != null) {
					logger.debug("....event schedules already running....");
					return;
				}
				long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
				if (threadSize == 0)
					threadSize = PCHelperConstant.getThreadLimit();
				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = 20;

				// The pool size is the fixed 20, which matches the number of tasks submitted
				// below.
				executor = Executors.newFixedThreadPool(threadSizeVal);
				CompletionService<String> pool = new ExecutorCompletionService<>(executor);

				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				// The refill timer is started before the first 20 submissions; its take() simply
				// blocks until one of them completes.
				checkThreadStatusAndStartSchedule(cloud, executor, pool);
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
					initiateSchedules(cloud, executor, pool);
				}
			} else {
				logger.debug("...mail not enabled.... so sleep for 20 mins...");
				Thread.sleep(1200000);
			}
			logger.debug(" exit upload part.........." + isMailEnabled);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in ODBBackupScheduleJob job......." + e.getMessage());
			logger.trace("exception in ODBBackupScheduleJob job ......." + e);
		}
		logger.debug("....ODBBackupScheduleJob job ended...");
	}

	/**
	 * Returns true as soon as any entry's name equals "Exchange Backup Enabled", ignoring case;
	 * the entry's presence alone counts. An empty list or one holding only nulls gives false.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExchangeBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		// Strips null entries from the list the getter returned before scanning it.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExchangeBackupEnabled = true;
					return isExchangeBackupEnabled;
				}
			}
		}
		return isExchangeBackupEnabled;
	}

	private boolean vaildatedLicensceStatus(Cloud cloud) {
		// Passes only if the validity time, compared in epoch milliseconds, has not yet passed and
		// the status code is exactly "ACTIVE", case-sensitive. For example, a validity equal to
		// the current millisecond still passes, while "active" fails.
		if ((cloud.getValidityPeriod() >= System.currentTimeMillis())
				&& cloud.getStatusCode().equals("ACTIVE"))
			return true;
		return false;

	}

	private void initiateSchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> {
			schdeuleUsersForPolicy(cloud, executor, pool);

		};
		// The empty string is the fixed result each completed Future will carry back through
		// take().
		pool.submit(schedulePolicyJob, "");
	}

	// Every second, waits for a finished task and submits a new one in its place
	private void checkThreadStatusAndStartSchedule(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		// The timer field is static, so a second call reuses the existing timer instead of
		// creating another.
		if (scheduleTimer == null)
			scheduleTimer = new Timer();

		if (scheduleTimerTask == null) {
			scheduleTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.error("Check the task is completed check for backup actions >>>>>>>");
						// take() blocks the timer's single thread until some worker task finishes,
						// so each tick replaces at most one finished task. Any further ticks wait
						// behind the blocked call.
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
			// Runs first after 1 s and then with a 1 s delay between runs. Together with the
			// one-for-one resubmission this keeps the number of in-flight tasks at the 20
			// submitted at start.
			scheduleTimer.schedule(scheduleTimerTask, 1000, 1000);
		}
	}

	/**
	 * Fetches a fresh batch of start-backup events for the cloud.
	 */
	private synchronized List<EventHub> getEventsToProcess(Cloud cloud) {
		logger.debug("....getEventsToProcesssss..... ");
		List<EventHub> eventHubList = msService.getStartBackupEventHubList(cloud.getCloudId());
		if (!CollectionUtils.isEmpty(eventHubList))
			logger.debug("....no of eveeevents..... " + eventHubList);
		return eventHubList;
	}

	/**
	 * Callers also hold the class lock, so only one worker across all instances touches the shared
	 * list at a time. The method returns the first event not already claimed and marks it claimed,
	 * or null when the service has none.
	 */
	private synchronized EventHub getEventForProcessing(Cloud cloud) {

		if (CollectionUtils.isEmpty(eventHubList)) {
			eventHubList = getEventsToProcess(cloud);
			if (CollectionUtils.isEmpty(eventHubList)) {
				logger.debug("... no events ....");
				return null;
			}
		}

		// A null head is returned as null without being removed from the list.
		EventHub eventHub = eventHubList.get(0);
		if (eventHub != null) {

			String eventID = eventHub.getId().toString();
			// For example, with the list [A, B] and A already claimed, A is dropped and the
			// recursive call takes B. If dropping A empties the list, it waits 30 s, still holding
			// the lock, and the recursive call refetches from the service.
			if (eventsUnderProcess.contains(eventID)) {
				eventHubList.remove(eventHub);
				if (CollectionUtils.isEmpty(eventHubList))
					try {
						logger.debug("...no events to process take a delay...");
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				return getEventForProcessing(cloud);
			} else {
				eventHubList.remove(eventHub);
				eventsUnderProcess.add(eventID);
			}
		} else
			logger.debug(".... no events ...");
		logger.debug("...after list size....." + eventHubList.size());
		return eventHub;
	}

	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("....inside schdeuleUsersForPolicy 1.........");
		EventHub eventHub = null;
		try {

			// The class lock matters here because getEventForProcessing is synchronized only on
			// this instance, and the cached list and claim set are static.
			synchronized (OutlookBackupScheduleJob.class) {
				eventHub = getEventForProcessing(cloud);
			}

			if (eventHub != null) {
				logger.debug(eventHub.getOdStatus() + "...event actionby ... " + eventHub.getActionBy());
			}

			// Only events with a non-empty actionBy other than "Schedule" are processed here.
			if (eventHub != null && !StringUtils.isEmpty(eventHub.getActionBy())
					&& !(eventHub.getActionBy().equalsIgnoreCase("Schedule")))

			{
				String userName = eventHub.getActionToUserName();
				logger.debug(".....event ... " + eventHub.getActionToUserName() + "...." + eventHub.getAction());

				User user = msService.getUserInfo(cloud.getCloudId(), userName);
				Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
				if (user != null && user.isActive() && user.isExchangeBkpEnabled()) {
					// The user's mail device must be the one the event targets; otherwise the
					// event is dropped from the cache and released.
					if (device != null && device.getDeviceUUID().equalsIgnoreCase(eventHub.getActionToDeviceUUID())) {
						logger.debug(userName + " %%%%%%% process eventHub started for user1 ..."
								+ eventHub.getActionToDeviceUUID());
						boolean isFullBackup = false;
						if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
							isFullBackup = true;
						}
						boolean isPolicyModified = false;
						OfficeBackupPolicy oneDriveBackupPolicy = msService
								.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName, EX_POLICY_TYPE);

						OfficeBackupPolicy oneDriveBackupPolicyFromLocal = oneDriveBackupPolicy == null ? null : msService
								.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), oneDriveBackupPolicy.getPolicyName());

						// Releases the event and returns, skipping the 5 s pause at the end, when
						// there is no Exchange policy, the policy belongs to a different
						// component, or it is inactive.
						if (oneDriveBackupPolicy == null || !(PCHelperConstant.getComponentName()
								.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt()))
								|| !oneDriveBackupPolicy.isActive()) {
							logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
									+ (oneDriveBackupPolicy == null ? null : oneDriveBackupPolicy.getMsAppBluKrypt()));
							if (oneDriveBackupPolicy != null && !oneDriveBackupPolicy.isActive())
								logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
							eventsUnderProcess.remove(eventHub.getId().toString());
							// When no local copy exists, the remote policy stands in as the local
							// one and isPolicyModified stays false. Only a differing timestamp on
							// an existing local copy sets it true. Either way the remote policy is
							// saved locally.
							return;
						} else if (oneDriveBackupPolicyFromLocal == null || oneDriveBackupPolicy
								.getLastModifiedTimestamp() != oneDriveBackupPolicyFromLocal.getLastModifiedTimestamp()) {
							if (oneDriveBackupPolicyFromLocal == null)
								oneDriveBackupPolicyFromLocal = oneDriveBackupPolicy;
							else
								isPolicyModified = true;
							msService.saveOfficeBackupPolicy(cloud.getCloudId(), oneDriveBackupPolicy);
						}

						boolean isPrevBkpPaused = false;
						boolean isPrevBkpDeferred = false;
						// Paused and deferred states are checked only for START_BACKUP and
						// FULL_BACKUP actions. Paused takes precedence over deferred, and either
						// one clears the pending action instead of backing up.
						if ("START_BACKUP".equalsIgnoreCase(eventHub.getAction())
								|| "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
							isPrevBkpPaused = msService.isPrevBkpPaused(eventHub.getActionToDeviceUUID(),
									oneDriveBackupPolicy.getPolicyName());
							isPrevBkpDeferred = msService.isPrevBkpDeferred(eventHub.getActionToDeviceUUID(),
									oneDriveBackupPolicy.getPolicyName());
						}
						logger.debug(isPrevBkpDeferred + "....isprevbkp paused.... " + isPrevBkpPaused);
						if (isPrevBkpPaused) {
							logger.debug(eventHub.getActionToDeviceUUID() + "....isprevbkp paused1.... "
									+ oneDriveBackupPolicy.getPolicyName());
							msService.updatePauseBkp(eventHub.getActionToDeviceUUID(), oneDriveBackupPolicy.getPolicyName());
							msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(),
									eventHub.getAction());
							eventsUnderProcess.remove(eventHub.getId().toString());
						} else if (isPrevBkpDeferred) {
							logger.debug(eventHub.getActionToDeviceUUID() + "....isprevbkp deferred.... "
									+ oneDriveBackupPolicy.getPolicyName());
							msService.updateDeferredBkp(eventHub.getActionToDeviceUUID(), oneDriveBackupPolicy.getPolicyName());
							msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(),
									eventHub.getAction());
							eventsUnderProcess.remove(eventHub.getId().toString());
						} else {
							logger.debug(eventHub.getActionToDeviceUUID() + "....sleep for20sec..."
									+ oneDriveBackupPolicy.getPolicyName());
							// Waits 10 seconds (10,000 ms) before the backup starts.
							Thread.sleep(10000);
							logger.debug(eventHub.getActionToDeviceUUID() + "....after sleep for20sec..."
									+ oneDriveBackupPolicy.getPolicyName());

							processUser(user, cloud, oneDriveBackupPolicy, oneDriveBackupPolicyFromLocal, isPolicyModified,
									isFullBackup, eventHub.getId().toString());

							// The policy is read again after the backup, and the event's status is
							// updated only if the policy is still assigned to this component.
							OfficeBackupPolicy oneDriveBackupPolicyLatest = msService
									.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName, EX_POLICY_TYPE);
							logger.debug(oneDriveBackupPolicyLatest.getMsAppBluKrypt() + "....after component name..."
									+ PCHelperConstant.getComponentName());
							if (oneDriveBackupPolicyLatest.getMsAppBluKrypt()
									.equalsIgnoreCase(PCHelperConstant.getComponentName()))
								msService.updateEventHubOdStatus(cloud.getCloudId(), eventHub.getId());

							eventsUnderProcess.remove(eventHub.getId().toString());
						}

						logger.error(userName + " %%%%%%% process eventHub ended for user ..."
								+ eventHub.getActionToDeviceUUID());
					} else {
						logger.debug("...not a valid device....");
						synchronized (OutlookBackupScheduleJob.class) {
							eventHubList.remove(eventHub);
						}
						eventsUnderProcess.remove(eventHub.getId().toString());
					}
				} else {
					logger.debug("... user not active...");
					// An existing, exchange-enabled user reaches this branch only when inactive,
					// so its pending action is cleared.
					if (user != null && user.isExchangeBkpEnabled()) {
						msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(),
								eventHub.getAction());
						eventsUnderProcess.remove(eventHub.getId().toString());
					} else if (device != null && user != null && !user.isExchangeBkpEnabled()) {
						logger.debug("...device there but license disabled...");
						// Also flags the overview status before checking whether the device
						// matches the event.
						msService.updateOverViewStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), 2002);
						if (device != null && device.getDeviceUUID().equalsIgnoreCase(eventHub.getActionToDeviceUUID())) {
							logger.debug(
									device.getDeviceUUID() + "...not a valid device..." + eventHub.getActionToDeviceUUID());
							msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(),
									eventHub.getAction());
							eventsUnderProcess.remove(eventHub.getId().toString());
						} else {
							logger.debug("...not a valid device...");
							eventsUnderProcess.remove(eventHub.getId().toString());
						}
					} else
						eventsUnderProcess.remove(eventHub.getId().toString());
				}

			}
			// Each task pauses 5 s after an event before completing, which sets how quickly the
			// timer can hand a worker its next event.
			Thread.sleep(5000);
			logger.debug("Thread ready for next user .... ");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
			// On any exception the claim is released so the event can be picked up again.
			if (eventHub != null)
				eventsUnderProcess.remove(eventHub.getId().toString());
		}

	}

	/**
	 * True if any event listed for the device has action FULL_BACKUP, ignoring case; a null or
	 * empty list gives false.
	 */
	private boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
		boolean fullBkpStarted = false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());

		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		}
		return fullBkpStarted;

	}

	/**
	 * With no policy it only logs. Otherwise it delegates to the service with the current time,
	 * and any exception is logged and swallowed, so the caller still re-reads the policy and
	 * releases the event.
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp,
			String eventHubId) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			if (oneDriveBackupPolicy == null)
				logger.debug("... no policy assigned for user .... " + userName);
			else {
				msService.processDeltaChangesForUserMail(user, cloud, oneDriveBackupPolicy,
						oneDriveBackupPolicyFromLocal, isPolicyModified, isFullBkp, eventHubId,
						System.currentTimeMillis());
			}
			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

}
