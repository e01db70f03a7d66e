/*
 * Runs as a Quartz job that starts per-user delta backups for cloud 1's "ODB" policies when a
 * policy's weekday-and-time schedule falls due. executeInternal checks the enable flag and the
 * licence, then fills a fixed pool with schdeuleUsersForPolicy tasks. A static timer replaces each
 * finished task with a new one, so the pool keeps cycling through the shared static policy list.
 * When a policy's next schedule is about a minute away, the job marks it in MemoryStore under
 * "OD_SCH_" plus its name and hands its users to uploadFiles on userPool. uploadFiles runs users
 * through uploadUserFiles and processUser, which merge user-defined folders, compare the policy
 * with its local copy, record a START_BACKUP event hub entry and call
 * processDeltaChangesForUserDrive.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * DisallowConcurrentExecution stops Quartz from running two executions of the same job detail at
 * once, and PersistJobDataAfterExecution writes the job data map back after each run. The trigger
 * check at the top of executeInternal adds a further guard for the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBAutoScheduleJob extends QuartzJobBean implements Job {

	/**
	 * Set through the setter below, which QuartzJobBean can fill as a bean property from the job
	 * data. Every service call in this class goes through it.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}
	/**
	 * A per-instance HashSet without synchronisation. It is read and trimmed from user pool
	 * threads in uploadUserFiles.
	 */
	private Set<String> userUnderProcess = new HashSet<>();

	/**
	 * Static and synchronized because policy tasks on several pool threads touch it.
	 * getPolicyForProcessing adds a policy's name when it hands the policy out. The name is
	 * removed only when a policy turns out to have no eligible users.
	 */
	private static Set<String> policyUnderProcess = Collections.synchronizedSet(new HashSet<>());

	private static Logger logger = LogManager.getLogger(ODBAutoScheduleJob.class);

	/**
	 * Static queue of policies that getPolicyForProcessing consumes from the front.
	 * executeInternal resets it to an empty list on each run. When it is empty it is refilled from
	 * the service, so policies are handed out again in rounds.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

	/**
	 * userTimer and userTimerTask belong to the instance and are created lazily, once, by
	 * checkThreadStatusAndStartUpload.
	 */
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;

	/**
	 * The policy timer and its task are static, so one instance is shared by every job instance.
	 * executeInternal uses a non-null policyTimer as the sign that an earlier run is still driving
	 * the policy pool.
	 */
	private static TimerTask policyTimerTask = null;
	private static Timer policyTimer = null;

	/**
	 * Created fresh on each run in executeInternal. schdeuleUsersForPolicy submits one uploadFiles
	 * task per due policy to it.
	 */
	CompletionService<String> userPool = null;

	/**
	 * Product type passed to every policy and user lookup in this class.
	 */
	private static String OD_POLICY_TYPE = "ODB";

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// Labelled block: breaking out of it means no other instance is running on the same
		// trigger, and the job continues. A return inside it skips the whole run.
		checkRunning: {
			try {
				List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
				if (jobs != null && !jobs.isEmpty()) {
					Iterator iterator = jobs.iterator();

					JobExecutionContext job;
					// The loop moves past jobs on another trigger and past this very instance, and
					// stops on a job that has the same trigger but is a different instance.
					// Example: if the only executing job is this one, it is skipped, hasNext turns
					// false, and the break lets the run go on.
					do {
						if (!iterator.hasNext()) {
							break checkRunning;
						}

						job = (JobExecutionContext) iterator.next();
					} while (!job.getTrigger().equals(context.getTrigger())
							|| job.getJobInstance().equals(this));

					logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
					return;
				}
			} catch (SchedulerException e) {
				// A SchedulerException is only logged. The run then goes ahead as if no other
				// instance were found.
				logger.debug("" + e);
				logger.error("" + e.getCause());
			} // end try
		}

		logger.debug("....msDownload job started...");

		ExecutorService executor = null;

		try {
			// The cloud id is fixed at 1. It is used for the cloud lookup and the policy list
			// here, and the nested calls use cloud.getCloudId().
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
			if (isOneDriveForBusinessBackupEnabled) {
				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				// A stored thread size of 0 falls back to PCHelperConstant.getThreadLimit(). When
				// policies exist, the count is replaced below anyway.
				long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());

				if (threadSize == 0) {
					threadSize = PCHelperConstant.getThreadLimit();
				}

				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					// Sleeps 20 minutes (1,200,000 ms) on the Quartz worker thread before
					// returning. Because of DisallowConcurrentExecution, the next firing of this
					// job waits behind it.
					Thread.sleep(60000 * 20);
					return;
				}
				// policyTimer is static and, in this class, is only ever assigned and never set
				// back to null. Once a run has created it, every later execution in the same JVM
				// returns here, and the first run's timer keeps driving its own policy pool.
				if (policyTimer != null) {
					logger.debug("....policy timer of an earlier run still running....");
					return;
				}

				List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, OD_POLICY_TYPE);

				if (!CollectionUtils.isEmpty(policyList)) {
					// One pool thread per policy. Example: with 3 policies threadSize becomes 3,
					// whatever getThreadSize returned.
					threadSize = policyList.size();
				}

				logger.debug(" threads val........" + threadSize);
				int threadSizeVal = (int) threadSize;
				// Executors.newFixedThreadPool throws IllegalArgumentException for a count of 0 or
				// less. That exception lands in the catch below, and the run ends.
				executor = Executors.newFixedThreadPool(threadSizeVal);
				CompletionService<String> pool = new ExecutorCompletionService<>(executor);

				// pool for the per-policy user uploads
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				// A cached pool adds a thread for each uploadFiles task that arrives while the
				// others are busy, so several policies can upload at the same time.
				userPool = new ExecutorCompletionService<>(userExecutor);

				// Emptying the list makes the first getPolicyForProcessing call of this run reload
				// every policy from the service.
				officeBackupPolicyList = new ArrayList<>();

				logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());

				// The timer starts before the first submissions. Its task blocks in pool.take()
				// until one of them completes, then submits a replacement, so the number of policy
				// tasks in flight stays at threadSizeVal.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);
				// Initial start
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
					// Initial tasks pass firstTime = true, so isBackupAllowed skips its short wait
					// and only accepts a schedule that is exactly one minute away.
					initiatePolicySchedules(cloud, executor, pool, true);
				}

			} else {
				logger.debug("...odb not enabled.... so sleep for 20 mins...");
				Thread.sleep(60000 * 20);
			}

			logger.debug(" exit upload part.........." + isOneDriveForBusinessBackupEnabled);
		} catch (Exception e) {
			// Every exception, including one from pool creation, is logged and swallowed. Quartz
			// never sees a failed execution from this method.
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}

		logger.debug("....msDownload job ended...");
	}

	private boolean vaildatedLicensceStatus(Cloud cloud) {
		// The licence counts as valid while the validity period, compared as epoch milliseconds,
		// has not passed and the status code is exactly "ACTIVE". A null status code throws a
		// NullPointerException here.
		if (cloud.getValidityPeriod() >= System.currentTimeMillis() && cloud.getStatusCode().equals("ACTIVE")) {
			return true;
		}
		return false;
	}

	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();

		// Removes null entries from the cloud's own list in place before the scan.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				CloudCustomisableDetails cloudPluginDetails = (CloudCustomisableDetails) iterator.next();
				// Returns true as soon as any entry's name equals the fixed label, ignoring case.
				// An empty list gives false.
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExpiredFileDeleteEnabled = true;
					break;
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}

	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			boolean firstTime) {
		logger.debug("starting policy schedules ............... :");
		// The Runnable is submitted with the result "", so the Future that the policy timer takes
		// yields "" from get().
		Runnable schedulePolicyJob = () -> {
			schdeuleUsersForPolicy(cloud, executor, pool, firstTime);
		};
		pool.submit(schedulePolicyJob, "");
	}

	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		// The static timer is created once. Timer runs its tasks on one background thread, so a
		// task blocked in take() delays the next scheduled run rather than overlapping it.
		if (policyTimer == null) {
			policyTimer = new Timer();
		}

		if (policyTimerTask == null) {
			// Runs after 100 ms and then with a fixed delay of 1000 ms. Each run waits for any
			// policy task to finish and submits one new task with firstTime = false. The task
			// keeps the cloud, executor and pool of the run that created it.
			policyTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug(
									"Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
											+ future.get());
							initiatePolicySchedules(cloud, executor, pool, false);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}

				}
			};
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			policyTimer.schedule(policyTimerTask, 100, 1000);
		}

	}

	public void checkThreadStatusAndStartUpload(Cloud cloud, CompletionService<String> pool, List<User> usersList) {
		// Same refill pattern as the policy timer, for initiateMSDeltaQueries. The task is created
		// only once per instance, so later calls with another pool or user list do not change what
		// it uses.
		if (userTimer == null) {
			userTimer = new Timer();
		}

		if (userTimerTask == null) {
			userTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							initiateMSDeltaQueries(cloud, pool, usersList);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}

				}
			};
			// First run after 1000 ms, then every 1000 ms after the previous run ends. Each run
			// blocks until a task in the given pool finishes and then submits another upload of
			// the same usersList.
			userTimer.schedule(userTimerTask, 1000, 1000);
		}

	}

	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool, List<User> usersList) {
		logger.debug("Files to backup latest............... :");
		// Wraps uploadFiles so that it runs on the pool's threads, with "" as the Future's result.
		Runnable uploadJob = () -> {
			uploadFiles(cloud, pool, usersList);
		};
		pool.submit(uploadJob, "");
	}

	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			boolean firstTime) {

		try {
			OfficeBackupPolicy oneDriveBackupPolicy;
			// The policy list is static, so picking is serialised on the class object across every
			// job instance. getPolicyForProcessing is also synchronized on the instance, so both
			// locks are held while a policy is taken off the list.
			synchronized (ODBAutoScheduleJob.class) {
				oneDriveBackupPolicy = getPolicyForProcessing(cloud.getCloudId(), OD_POLICY_TYPE);
			}

			logger.debug("... entering scheduleusersforpolicy... " + oneDriveBackupPolicy);

			if (oneDriveBackupPolicy != null) {
				logger.debug(policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())
						+ "... entering scheduleusersforpolicy... " + oneDriveBackupPolicy);

				msService.getCloudPropertyElement(1);

				// The marker is present while another task has this policy due, or while
				// uploadFiles is still in its wait. In both cases this task skips the policy and
				// returns so the timer can refill the pool.
				if (MemoryStore.get("OD_SCH_" + oneDriveBackupPolicy.getPolicyName()) == null) {
					boolean isBackupAllowed = isBackupAllowed(oneDriveBackupPolicy, firstTime);

					logger.debug(oneDriveBackupPolicy.getPolicyName() + "... is Backup allowed.... " + isBackupAllowed);

					// Even when the schedule is due, backup is refused unless getMsAppBluKrypt
					// matches this component's name and the policy is active.
					if (!PCHelperConstant.getComponentName()
							.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())
							|| !oneDriveBackupPolicy.isActive()) {
						logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
								+ oneDriveBackupPolicy.getMsAppBluKrypt());
						if (!oneDriveBackupPolicy.isActive()) {
							logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
						}
						isBackupAllowed = false;
					}

					if (isBackupAllowed) {
						logger.debug(
								"....inside schdeuleUsersForPolicy.........." + oneDriveBackupPolicy.getPolicyName());

						try {
							// isBackupAllowed only returns true when the schedule is about one
							// minute away, so this one-minute sleep loads the users at roughly the
							// scheduled minute. An interrupt just cuts the wait short.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}

						List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(
								cloud.getCloudId(), oneDriveBackupPolicy.getPolicyName(), OD_POLICY_TYPE);

						List<User> users = new ArrayList<>();
						for (User user : allUsersForOfficeBackupPolicy) {
							logger.debug(oneDriveBackupPolicy.getPolicyName() + "...policyuser..." + user.getUserName()
									+ "...." + user.getOneDrivePolicyName());
							// Only users with isOnedriveBkpEnabled set are kept. The list matters
							// here only for the empty check and for picking the policy:
							// uploadFiles reloads the full user list.
							if (user.isOnedriveBkpEnabled()) {
								users.add(user);
							}
						}

						if (CollectionUtils.isEmpty(users)) {
							logger.debug("... no users available for policy.... " + oneDriveBackupPolicy.getPolicyName());
							// With no users, the name and the marker are both cleared, so the
							// policy can be scheduled again on a later pass.
							policyUnderProcess.remove(oneDriveBackupPolicy.getPolicyName());
							MemoryStore.delete("OD_SCH_" + oneDriveBackupPolicy.getPolicyName());
						} else {
							logger.debug("... get users list ... " + users.size());

							logger.debug("Creating thread for users for policy name ::" + oneDriveBackupPolicy.getPolicyName());
							// The marker is deleted before the hand-off, and uploadFiles deletes
							// it again after its own wait.
							MemoryStore.delete("OD_SCH_" + oneDriveBackupPolicy.getPolicyName());
							initiateMSDeltaQueries(cloud, userPool, users);
						}

						logger.debug("Thread ready for next File11 .... " + officeBackupPolicyList.size());
					}

				}
			} else {
				logger.error(".. no policy for ");
			}

		} catch (Exception e) {
			e.printStackTrace();

			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}

	private boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy, boolean firstTime) {
		boolean isBackupAllowed = false;
		// An inactive policy is refused before any schedule is computed.
		if (!oneDriveBackupPolicy.isActive()) {
			logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
			return isBackupAllowed;
		}

		long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);
		String policyName = oneDriveBackupPolicy.getPolicyName();
		/**
		 * waiting until the next scheduled minute when it is at most two minutes away
		 */
		if (!firstTime && nextSchedule <= 2) {
			try {
				logger.debug(oneDriveBackupPolicy.getPolicyName() + "....wait for mins..." + nextSchedule);
				Thread.sleep(nextSchedule * 60 * 1000);
				nextSchedule = 1;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (nextSchedule == 1) {

			// add policy name in memory store for 90 secs to mark the backup as enabled
			logger.debug("... wait for backup schedule to start in 1 min for policy ..." + policyName);
			// The caller already checked the marker before calling, but the sleep above can let
			// another task set it in the meantime. Checking again keeps one task per policy. Any
			// nextSchedule other than 1 returns false.
			if (MemoryStore.get("OD_SCH_" + policyName) == null) {
				logger.debug("... enable backup for policy ... " + policyName);
				MemoryStore.add("OD_SCH_" + policyName, 90000);
				isBackupAllowed = true;
			} else {
				logger.debug("... already backup enable for policy ... " + policyName);
				isBackupAllowed = false;
			}

		}
		return isBackupAllowed;
	}

	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId, String productType) {

		// Every policy from the service is appended to the static list, and that same list is
		// returned. The caller assigns it back to officeBackupPolicyList, so the effect is a
		// refill of the shared queue.
		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, productType);

		for (OfficeBackupPolicy policy : policyList) {
			officeBackupPolicyList.add(policy);
		}

		return officeBackupPolicyList;
	}

	public void checkThreadStatusAndStartUploadForUser(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool, ListIterator<User> iterator, long batchStartTime) {
		// each policy run has its own timer, so that two policies uploading at once both get one
		Timer userBackupTimer = new Timer();

		// Every second, the task waits for one user task in this policy's pool to finish. If users
		// remain, it submits another. Otherwise it shuts the executor down and cancels both this
		// task and its timer.
		TimerTask userBackupTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					logger.debug("Check the task is completed>>>>>>>>");
					Future<String> future = pool.take();
					if (future.isDone()) {
						logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
						if (iterator.hasNext()) {
							// Refilling only on completion keeps at most officeThreads users in
							// flight, because uploadFiles starts that many.
							processUserFiles(cloud, executor, pool, iterator, batchStartTime);
						} else {
							executor.shutdown();
							userBackupTimer.cancel();
							cancel();
						}
					}
				} catch (Exception e) {
					logger.debug("Error in checkThreadStatusAndStartUpload" + e);
					logger.debug("" + e);
				}

			}
		};
		userBackupTimer.schedule(userBackupTimerTask, 1000, 1000);

	}

	private void processUserFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			ListIterator<User> iterator, long batchStartTime) {
		logger.debug("......processUserFiles......... :");
		Runnable uploadJob = () -> {
			processUser(cloud, executor, pool, iterator, batchStartTime);
		};
		pool.submit(uploadJob, "");
	}

	private void processUser(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			ListIterator<User> iterator, long batchStartTime) {

		User user;
		// Workers share one ListIterator, so taking the next user under the iterator's monitor
		// stops two workers from getting the same user.
		synchronized (iterator) {
			user = iterator.hasNext() ? iterator.next() : null;
		}
		if (user != null) {
			logger.debug(user.getPolicyName() + "...process started user...." + user.getUserName());
			uploadUserFiles(cloud, user, batchStartTime);

			logger.debug(user.getPolicyName() + "...process ended user...." + user.getUserName());

		} else {
			// A null user means the iterator is used up. shutdown stops new submissions, while
			// tasks already running finish.
			executor.shutdown();
			logger.debug(".....shutdown....");
		}

	}

	private void uploadFiles(Cloud cloud, CompletionService<String> pool1, List<User> usersList) {
		logger.debug("..start of upload files...");

		// The first user only serves to find the policy. An empty list would throw
		// IndexOutOfBoundsException, and the one caller in this class passes a non-empty list.
		User firstUser = usersList.get(0);
		logger.debug("...userpolicy...." + firstUser.getPolicyName());

		OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(),
				firstUser.getUserName(), OD_POLICY_TYPE);
		logger.debug(officeBackupPolicy + "...userpolicy1...." + firstUser.getPolicyName());
		msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());
		logger.debug("...userpolicy2...." + firstUser.getPolicyName());
		// Each user's processing gets this same batch start time.
		long batchStartTime = System.currentTimeMillis();

		// The user list is reloaded from the service without the isOnedriveBkpEnabled filter.
		// uploadUserFiles checks that flag and the active flag again for each user.
		usersList = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(),
				officeBackupPolicy.getPolicyName(), OD_POLICY_TYPE);

		List<User> userInfoListlocal = new ArrayList<>();
		userInfoListlocal.addAll(usersList);

		logger.debug("....policy and users..." + officeBackupPolicy.getPolicyName()+"..."+userInfoListlocal.size());

		// Defaults to 50 workers per policy. A positive crawl thread limit replaces the default.
		int officeThreads = 50;
		if (PCHelperConstant.getCrawlThreadsLimit() > 0) {
			officeThreads = PCHelperConstant.getCrawlThreadsLimit();
		}

		logger.debug("......office crawlThreads1....." + officeThreads);
		ExecutorService executor = Executors.newFixedThreadPool(officeThreads);

		ListIterator<User> iterator = usersList.listIterator();
		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		// The refill timer is started before the initial submissions, so it is already waiting
		// when the first user finishes.
		checkThreadStatusAndStartUploadForUser(cloud, executor, pool, iterator, batchStartTime);

		// Initial start
		for (int i = 0; i < officeThreads && i < usersList.size(); i++) {
			logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
			processUserFiles(cloud, executor, pool, iterator, batchStartTime);
		}

		try {
			logger.debug("...wait to start next process... ");
			// After a 50-second wait the marker is deleted. It was added with a 90,000 lifetime in
			// isBackupAllowed. The method returns while the per-policy pool keeps processing
			// users.
			Thread.sleep(50000);
		} catch (Exception e) {
		}

		MemoryStore.delete("OD_SCH_" + officeBackupPolicy.getPolicyName());
		logger.debug(".... completed usersList....................");
	}

	private void uploadUserFiles(Cloud cloud, User user, long batchStartTime) {
		OfficeBackupPolicy officeBackupPolicy = null;
		logger.debug("....inside for loopslatest.........." + user.getUserName());

		boolean isPolicyModified = false;

		String userName = user.getUserName();
		Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);
		// A user without a device, or whose device has a restore event with backup suspended, is
		// skipped without touching the policy.
		if (device == null) {
			logger.debug("...device does not exist for user ... " + userName);
			return;
		}

		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
		if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		}

		int cloudId = cloud.getCloudId();
		// officeBackupPolicy is always null at this point, so the policy is fetched again for each
		// user. The folder lists below are appended to that fetched object.
		if (officeBackupPolicy == null) {
			officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName(),
					OD_POLICY_TYPE);
		}

		OfficeBackupPolicy officeBackupPolicyFromLocal = msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),
				officeBackupPolicy.getPolicyName());

		logger.debug(userName + "... policy..local.. " + officeBackupPolicyFromLocal);

		// combining user settings
		if (device != null) {
			List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
			// The user's own inclusion and exclusion folders for this device are turned into
			// BackupFolders and ExcludedFolders entries that keep the same id and path.
			List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId,
					device.getDeviceUUID(), userName);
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
					.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders excludedFolderElement = new ExcludedFolders();
					excludedFolderElement.setId(userDefinedFolders.getId());
					excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(excludedFolderElement);
				}
			}

			// Empty or null lists are replaced with new ArrayLists, so the addAll calls below have
			// a list to add to.
			if (CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
				officeBackupPolicy.setBackupFolders(new ArrayList<BackupFolders>());
			}

			if (CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
				officeBackupPolicy.setExcludedFolders(new ArrayList<ExcludedFolders>());
			}

			officeBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
			officeBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);
		}

		if (officeBackupPolicyFromLocal == null) {
			logger.debug("..... policy local .... null..");
		}

		// With matching last-modified timestamps, the policy is only compared with the local copy
		// and is not saved. The user-defined folders were appended before this comparison, so
		// their paths are part of backupFoldStr and excludedFoldStr.
		if (officeBackupPolicyFromLocal != null
				&& officeBackupPolicy.getLastModifiedTimestamp() == officeBackupPolicyFromLocal
						.getLastModifiedTimestamp()) {
			List<BackupFolders> backupFolders = officeBackupPolicy.getBackupFolders();
			List<BackupFolders> backupFoldersLocal = officeBackupPolicyFromLocal.getBackupFolders();

			if (CollectionUtils.isEmpty(backupFolders)) {
				backupFolders = new ArrayList<BackupFolders>();
			}

			if (CollectionUtils.isEmpty(backupFoldersLocal)) {
				backupFoldersLocal = new ArrayList<BackupFolders>();
			}

			List<ExcludedFolders> excludedFolders = officeBackupPolicy.getExcludedFolders();
			List<ExcludedFolders> excludedFoldersLocal = officeBackupPolicyFromLocal.getExcludedFolders();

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

			logger.debug("....folllsss........." + backupFoldStr.size() + ".." + backupFoldLocalStr.size() + "...exc.."
					+ excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());

			// Check if the folder paths match the local copy of the policy
			boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr)
					&& excludedFoldStr.equals(excludedFoldLocalStr);

			if (!allElementsPresent) {
				isPolicyModified = true;
			}

		} else {
			// With no local copy, the fetched policy stands in as the local one, and
			// isPolicyModified stays false. Later steps then receive the same object twice.
			if (officeBackupPolicyFromLocal == null) {
				officeBackupPolicyFromLocal = officeBackupPolicy;
			} else {

				isPolicyModified = false;
				List<BackupFolders> backupFolders = officeBackupPolicy.getBackupFolders();
				List<BackupFolders> backupFoldersLocal = officeBackupPolicyFromLocal.getBackupFolders();

				if (CollectionUtils.isEmpty(backupFolders)) {
					backupFolders = new ArrayList<BackupFolders>();
				}

				if (CollectionUtils.isEmpty(backupFoldersLocal)) {
					backupFoldersLocal = new ArrayList<BackupFolders>();
				}

				List<ExcludedFolders> excludedFolders = officeBackupPolicy.getExcludedFolders();
				List<ExcludedFolders> excludedFoldersLocal = officeBackupPolicyFromLocal.getExcludedFolders();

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

				logger.debug("....folllsss........." + backupFoldStr.size() + ".." + backupFoldLocalStr.size()
						+ "...exc.." + excludedFoldStr.size() + "..." + excludedFoldLocalStr.size());

				// Check if the folder paths match the local copy of the policy
				boolean allElementsPresent = backupFoldStr.equals(backupFoldLocalStr)
						&& excludedFoldStr.equals(excludedFoldLocalStr);

				if (!allElementsPresent) {
					isPolicyModified = true;
				}
			}

			// Runs whenever the timestamps differ or no local copy exists. It saves the policy
			// together with this user's appended folders.
			msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);
		}
		try {

			// Only users that are active and have the backup flag set go on. Their name is then
			// taken out of userUnderProcess.
			if (user != null && user.isActive() && user.isOnedriveBkpEnabled()) {
				logger.debug(user.getUserName() + " %%%%%%% process started for user ...");
				processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLocal, isPolicyModified,
						batchStartTime);
				logger.debug(user.getUserName() + " %%%%%%% process ended for user ...");
				userUnderProcess.remove(user.getUserName());
			}
			logger.debug(user.getUserName() + "Thread ready for next user .... " + userUnderProcess.size());

		} catch (Exception e) {
			e.printStackTrace();

			logger.error("exception inside BackupUploadJob .... " + e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);

		}

	}

	private static String getDateInFormat(Long timeInMillis) {
		String dateStringFormat = "";
		// Null or 0 gives the empty string. Other values are formatted with the pattern below in
		// the default time zone. A formatting failure also leaves the result empty.
		if (timeInMillis == null || timeInMillis == 0l) {
			return dateStringFormat;
		}
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date date = new Date(timeInMillis);
			dateStringFormat = dateFormat.format(date);
		} catch (Exception e) {
		}

		return dateStringFormat;

	}

	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified, long batchStartTime) {
		try {

			String userName = user.getUserName();
			logger.debug("Processing " + userName);

			Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);
			if (device == null) {
				logger.debug("... no onedrive device for user... " + userName);
				return;
			}

			// Blocked or deleted devices are skipped. The agent check is repeated here because
			// this method is public and can be reached without going through
			// schdeuleUsersForPolicy.
			if (device.isBlocked() || device.isDeleted()) {
				logger.debug("... device blocked for user... " + userName);
				return;
			}

			if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
						+ oneDriveBackupPolicy.getMsAppBluKrypt());
				return;
			}

			// The local policy's name is used for the batch lookup. uploadUserFiles makes sure
			// this argument is never null.
			boolean alreadyBkpStarted = isBkpAlreadyStarted(cloud, device, userName, oneDriveBackupPolicyFromLocal.getPolicyName());

			logger.debug(userName + "....ready for backup ..." + alreadyBkpStarted + "...starttime..." + batchStartTime
					+ "..dateinformat..." + getDateInFormat(batchStartTime));

			if (!alreadyBkpStarted) {
				// updateEventHub returns null when saving fails. eventHubId.toString() then
				// throws, the catch below logs it, and no delta processing runs for this user.
				ObjectId eventHubId = updateEventHub(cloud, device);
				msService.processDeltaChangesForUserDrive(user, cloud, oneDriveBackupPolicy,
						oneDriveBackupPolicyFromLocal, isPolicyModified, eventHubId.toString(), batchStartTime);

				// The event hub status is updated only after processDeltaChangesForUserDrive
				// returns without throwing.
				msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
			} else {
				logger.debug("... backup already forced....");
			}

			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	private boolean isBkpAlreadyStarted(Cloud cloud, Device device, String userName, String policyName) {
		boolean alreadyBkpStarted = false;
		DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(),
				device.getDeviceUUID());

		// The checks run in order, and the first match returns true. The first one matches an
		// overview whose last status is "INTERRUPTED" with reason "1996".
		if (deviceBackupOverView != null && "INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
				&& "1996".equals(deviceBackupOverView.getReason())
				) {
			logger.error(".....overload limit reached and deferred so wait..");
			return true;
		}
		
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());

		if (!CollectionUtils.isEmpty(list)) {
			// An event hub entry for the device with action START_BACKUP or FULL_BACKUP, ignoring
			// case, counts as already started. updateEventHub creates entries of the first kind.
			for (EventHub eventHub : list) {
				if (eventHub != null && ("START_BACKUP".equalsIgnoreCase(eventHub.getAction())
						|| "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction()))) {
					logger.debug("... already eventhub created for users .... " + userName);
					return true;
				}
			}
		}

		// Any current batch for this policy, user and device also counts as started. If all three
		// checks fail, the result is false.
		List<ODBBackupBatch> batchlist = msService.getCurrentBatch(policyName, userName, device.getDeviceUUID());
		if(!CollectionUtils.isEmpty(batchlist)) {
			logger.debug("... already batchlist is not empty  .... " + userName);
			return true;
		}
		return alreadyBkpStarted;
	}

	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId, String productType) {
		// When the queue is empty it is refilled from the service. If the service also has
		// nothing, the caller is held for 10 seconds and gets null, which throttles the policy
		// timer's resubmissions.
		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = getPolicyListForProcessing(cloudId, productType);

			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10000);
				} catch (Exception e) {
				}
				return null;
			}
		}

		logger.debug("....policy list .... " + officeBackupPolicyList.size());

		OfficeBackupPolicy oneDriveBackupPolicy = null;

		if (!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			// Takes the head of the queue. Example: [P1, P2, P3] shared by three tasks gives each
			// one policy, and a fourth call finds the queue empty, reloads it and gets P1 again.
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		}

		if (oneDriveBackupPolicy != null) {
			// The head is removed either way and returned either way. policyUnderProcess only
			// records that the policy was handed out and does not stop it from being returned.
			if (policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			} else {
				policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}
		}

		if (oneDriveBackupPolicy == null) {
			// A null head (a null element in the list) leads to a 10-second pause before null is
			// returned.
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}

		logger.debug("...after list size....." + officeBackupPolicyList.size());

		return oneDriveBackupPolicy;
	}

	/**
	 * Minutes until the next schedule of the policy.
	 * 
	 * @param oneDriveBackupPolicy
	 * @return minutes to the next schedule, 12 if the policy has no schedules
	 */
	private static long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {

		// No schedules gives 12. That value never equals 1 and is above 2, so isBackupAllowed
		// refuses the backup.
		List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());
		if (list == null || list.isEmpty()) {
			logger.debug("Schedule List is null or empty after retry so set default 12 mins");
			return 12l;
		}
		// Collect all appropriate date objects for schedules from a retrieved list
		NavigableSet<Date> dates = new TreeSet<>();
		// Mode 0 collects, for each schedule weekday, the next occurrence of its start time from
		// now on.
		getAppropriateDatesForSchedules(list, dates, 0);

		Date nextDateAfterNow = dates.higher(Calendar.getInstance().getTime());

		// dates of the previous schedules
		NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();
		getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

		// current time without seconds
		Date currentDate = Calendar.getInstance().getTime();
		currentDate.setSeconds(0);

		Date nextScheduleDate;
		// Mode 0 only produces future dates, so nextDateAfterNow is null only when dates is empty,
		// for example when no schedule has weekdays or a time that parses. Collections.min then
		// throws NoSuchElementException.
		if (nextDateAfterNow == null) {
			nextScheduleDate = Collections.min(dates);
		} else {
			nextScheduleDate = nextDateAfterNow;
		}

		logger.debug("Next scheduled Date:" + nextScheduleDate);
		Calendar currentTime = Calendar.getInstance();
		currentTime.set(Calendar.SECOND, 0);
		// The current time has its seconds zeroed but keeps its milliseconds. Example: schedule
		// today at 11:00, now 10:59:20. The candidate gets second 20 and becomes 11:00:20, the
		// current time becomes 10:59:00, the gap is about 80 s, and toMinutes truncates it to 1.
		long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

		long nextScheduleMinute;
		if (timeDiff <= 0) {
			// A gap of zero or less is wrapped around one day. Example: -30 minutes gives 1440 -
			// 30 = 1410.
			nextScheduleMinute = 1440 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
		} else {
			nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
		}
		if(nextScheduleMinute == 0)
		{
			logger.debug("Next schedule minute is zero");
			// the schedule is less than a minute ahead: it starts in the coming minute
			nextScheduleMinute = 1;
		}
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "..NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
		return nextScheduleMinute;

	}

	/**
	 * Converts passed String to its integer array.
	 * 
	 * @param input Passed string.
	 * @return Integer array of passed string
	 */
	public static int[] toIntArray1(String input) {
		// Strips square brackets and whitespace, then splits on commas. Example: "[1, 2,3]"
		// becomes "1,2,3" and then {1, 2, 3}. "[]" leaves one empty piece, and parseInt throws
		// NumberFormatException on it.
		String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
		String[] split = beforeSplit.split("\\,");

		int[] result = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			result[i] = Integer.parseInt(split[i]);
		}

		return result;
	}

	private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
		List<ScheduleTO> list = new ArrayList<>();
		// Null or empty input gives an empty list, which getNextScheduledMinute turns into its
		// default of 12.
		if (!CollectionUtils.isEmpty(schedulesList)) {
			for (Schedule schedule : schedulesList) {
				ScheduleTO scheduleTO = new ScheduleTO();
				scheduleTO.setScheduleName(schedule.getScheduleName());
				scheduleTO.setStartTime(schedule.getTime());
				scheduleTO.setDayArray(schedule.getDayArray());
				scheduleTO.setBackupType(schedule.getBackupType());
				scheduleTO.setContainerName("");
				list.add(scheduleTO);
			}
		}
		return list;
	}

	private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
			int checkPrevSchedule) {
		// Day numbers in the day array are compared directly with Calendar.DAY_OF_WEEK, so they
		// use its numbering (Sunday 1 to Saturday 7). Mode 0 builds the next occurrence of each
		// day and mode 1 the previous one.
		for (ScheduleTO scheduleTO : list) {
			// A new formatter for each schedule, because SimpleDateFormat is not thread-safe and
			// this method runs on several policy pool threads.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				// A start time that does not parse as HH:mm throws ParseException. That schedule
				// is logged and skipped, and the rest are still processed.
				Date date1 = sdf.parse(scheduleTO.getStartTime());
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();
						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								// Example: today is Wednesday (4) and i is Friday (6). Mode 0
								// moves 2 days ahead, and mode 1 moves 2 - 7 = -5 days, to last
								// Friday.
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								// a later weekday is taken from last week
								calendar1.add(Calendar.DATE, i - dayOfWeek - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							if (checkPrevSchedule == 0) {
								// Example: today is Wednesday (4) and i is Monday (2). Mode 0
								// moves 7 - (4 - 2) = 5 days ahead, and mode 1 moves back 2 days.
								calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								// we add previous to current week
								calendar1.add(Calendar.DATE, i - dayOfWeek);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}

						} else if (i == dayOfWeek) {
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							// The current seconds are copied so that today's candidate differs
							// from now only by whole minutes and milliseconds. Example: now
							// 10:30:15 and schedule 10:30 gives 10:30:15, which counts as passed
							// and moves on a week in mode 0.
							calendar1.set(Calendar.SECOND, currentSeconds);

							if (checkPrevSchedule == 0 && Calendar.getInstance().getTime().getTime() >= calendar1.getTime().getTime()) {
								// today's time has already passed (or is this very moment), so use next week
								calendar1.add(Calendar.DATE, 7);
							} else if (checkPrevSchedule == 1 && Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
								// today's time is still ahead, so use last week
								calendar1.add(Calendar.DATE, -7);
							}

							dates.add(calendar1.getTime());
						}
					}
				}

			} catch (ParseException e) {
				logger.trace("" + e);
				logger.error("Exception getting schedules " + e.getMessage());
			}
		}
	}
	
	public ObjectId updateEventHub(Cloud cloud, Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {

			int cloudId = cloud.getCloudId();
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();
			// Records "Schedule" as the actor, the device's user as the target, status CREATED, od
			// status STARTED and action START_BACKUP. isBkpAlreadyStarted treats an entry like
			// this as a backup already in progress.
			String actionByUserName = "Schedule";
			String acctionToUserName = userName;
			logger.debug("... creating event hub....");
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			eventHub.setActionToUserName(acctionToUserName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());

			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());
			eventHubId = msService.saveEventHubAction(cloudId, eventHub);

		} catch (Exception e) {
			// A failure is only logged, and the method returns null. processUser's own catch then
			// handles the null id.
			logger.error("... exception trying to save eventhub ..." + e.getMessage());

		}
		return eventHubId;
	}
}
