/*
 * Runs a Quartz job that, once per process, starts a self-renewing loop which walks the site
 * backup policies one at a time and launches site backups when a policy's schedule is about a
 * minute away. The job first requires the site-backup flag and an active, unexpired license on
 * cloud 1. A static Timer takes each finished policy task from a one-thread pool and submits the
 * next. Those tasks pull policies from a shared static queue that reloads when it is empty. A
 * MemoryStore key "SP_AUTO_" plus the policy name marks a policy as running until its upload task
 * deletes the key.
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
import com.parablu.pcbd.domain.PrivacyGateway;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.MSService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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

//Disallow concurrency for this job.
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPAutoScheduleJob extends QuartzJobBean implements Job {
	
	private final String POLICY_TYPE = "Sharepoint";
	
	/**
	 * Injected through the setter below. executeInternal uses it first, so it must be set before
	 * the job fires.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}
	
	/**
	 * Holds the names of policies handed out by getPolicyForProcessing. It is static and
	 * synchronized, so every job instance and pool thread shares it. A name is removed only when
	 * its policy has no sites.
	 */
	private static Set<String> policyUnderProcess = Collections.synchronizedSet(new HashSet<String>());
	private static Logger logger = LogManager.getLogger(SPAutoScheduleJob.class);
	
	/**
	 * Static queue of the policies still to visit in the current pass. executeInternal resets it
	 * to an empty list before any policy task runs, and getPolicyListForProcessing appends to it,
	 * so it must be non-null by then.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

	private TimerTask  userTimerTask = null;
	private Timer userTimer =  null;
	
	/**
	 * Static, so the policy loop outlives a single job run: once policyTimer exists,
	 * executeInternal returns before building new pools.
	 */
	private static TimerTask  policyTimerTask = null;
	private static Timer policyTimer =  null;
	private Timer userBackupTimer = null;
	private TimerTask  userBackupTimerTask =  null;
	 private static List<User>  userInfoList = null;
	/**
	 * Upload completion service over a cached thread pool, set in executeInternal. The policy
	 * lambdas capture this instance, so they read the same field.
	 */
	CompletionService<String> userPool = null;
	
	private static Map<String, List<User>> policyUserMap = null;
	
	private Set<String> userUnderProcess = new HashSet<>();
	
	private static String SP_POLICY_TYPE = "Sharepoint";
	
	/**
	 * Checks for overlap, the flag and the license. On the first successful run it builds the
	 * pools and starts the policy loop; later runs return once they see the static timer.
	 * Exceptions after the overlap check are logged and not rethrown.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {

			// Another executing job with the same trigger but a different job instance means an
			// earlier run is still busy, so this run exits at once. A SchedulerException only
			// logs, and the run continues.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();

			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())
							&& !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+this);
						return;
					}

				}
			}
		} catch (SchedulerException e) {
			logger.debug(""+e);
			logger.error(""+e.getCause());
		}
		
		logger.debug("....SPAutoScheduleJob job started...");

		ExecutorService executor = null;
		try {
			
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			
			// Only the name "Sharepoint Backup Enabled" is checked, so the presence of that detail
			// enables the job whatever its value.
			boolean isEnabled = isSharePointBackupEnabled(cloud);
			
			if (isEnabled) {
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					// Sleeps 20 minutes on the Quartz worker. With concurrent execution
					// disallowed, no new run of this job starts during that time.
					Thread.sleep(1000*60*20);
					return;
				}
				
				// A stored size of 0 falls back to the configured limit. This value and the policy
				// count below are both replaced by 1 before use, so policies are scheduled
				// strictly one after another.
				long threadSize = msService.getThreadSize(cloudId,cloud.getCloudName());
				if(threadSize==0){
					threadSize = PCHelperConstant.getThreadLimit();
				}
				
				List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, SP_POLICY_TYPE);
				
				if (!CollectionUtils.isEmpty(policyList)) {
					threadSize = policyList.size(); // overwrite thread value with policy size
				}
				threadSize = 1;
				logger.debug(" threads val........"+threadSize);
				int threadSizeVal = (int) threadSize;
				// A timer left by an earlier run means the loop is already active, so this run
				// leaves without creating pools.
				if (policyTimer != null) {
					logger.debug("...policy schedule already running, keep it...");
					return;
				}
				executor = Executors.newFixedThreadPool(threadSizeVal);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<String>(userExecutor);
				
				// The queue is emptied so that the first getPolicyForProcessing call loads the
				// current policies from the service.
				officeBackupPolicyList = new ArrayList<>();
				logger.debug("... get officeBackupPolicyList list ... " +officeBackupPolicyList.size());
				
				checkThreadStatusAndStartScheduleForPolicy(cloudId,executor,pool);
				
				// Seeds the pool with threadSizeVal tasks (one) with firstTime true. After that
				// the timer keeps the same count in flight by submitting one task for each
				// completion.
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::"+i);
					initiatePolicySchedules(cloudId, executor, pool, true);
				}
			} else {
				logger.debug("...sp not enabled.... so sleep for 20 mins...");
				Thread.sleep(1000*60*20);
			}
			logger.debug(" exit upload part.........."+isEnabled);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in SPAutoScheduleJob......."+ e.getMessage());
			logger.trace("exception in SPAutoScheduleJob ......." + e);
		}
		logger.debug("....SPAutoScheduleJob job ended...");
	}
	
	/**
	 * Valid only while the validity timestamp is not in the past and the status code is exactly
	 * "ACTIVE"; the comparison is case-sensitive.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		if (cloud.getValidityPeriod() < System.currentTimeMillis()
				|| !cloud.getStatusCode().equals("ACTIVE")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns true as soon as a detail name matches ignoring case. Null entries and empty names
	 * are skipped, and an empty list gives false.
	 */
	private boolean isSharePointBackupEnabled(Cloud cl) {

		boolean isSharePointBackupEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));

		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null
						|| StringUtils.isEmpty(cloudPluginDetails.getName())) {
					continue;
				}
				if ("Sharepoint Backup Enabled"
						.equalsIgnoreCase(cloudPluginDetails.getName())) {
					isSharePointBackupEnabled = true;
					break;
				}

			}
		}
		return isSharePointBackupEnabled;
	}

	/**
	 * The empty-string result is only there so that the timer's pool.take() can tell when the pass
	 * has finished.
	 */
	private void initiatePolicySchedules(int cloudId, ExecutorService executor, CompletionService<String> pool, boolean firstTime) {
		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> {
			schdeuleUsersForPolicy(cloudId, executor, pool, firstTime);
	    };
	    pool.submit(schedulePolicyJob,"");
	}
	
	/**
	 * Creates the static timer and its task only once. Starting after 100 ms, the task runs each
	 * second and blocks on pool.take() until a policy task finishes, then submits a new one with
	 * firstTime false. Timer runs its tasks on one thread, so this blocking holds back later runs
	 * until a completion arrives. If get() throws, the catch logs it and no replacement is
	 * submitted for that completion.
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(int cloudId,ExecutorService executor,CompletionService<String> pool) {
		if(policyTimer == null){
			policyTimer = new Timer();
		}
		if(policyTimerTask == null) {
		policyTimerTask = new TimerTask() {
	    	
	    	@Override
	    	public void run() {
	    		try {
	    			logger.error("Check the task is completed schedule policy >>>>>>>>");
	    			Future<String> future = pool.take();
	    			if(future.isDone()){
	    				logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"+future.get());
	    				initiatePolicySchedules(cloudId,executor,pool,false);
	    			}
	    			
	    		} catch (Exception e) {
	    			logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
	    			logger.trace(""+e);
	    		}
	    		
	    	}
			};
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			policyTimer.schedule(policyTimerTask, 100, 1000);
		}
	}
	
	/**
	 * Uses the same scheme as the policy timer, but per instance and for uploads. Each second,
	 * after a 1 s delay, it waits for a finished task in the given pool and submits another upload
	 * of the same users list. Because the timer is created once per instance, later calls keep the
	 * first pool and list.
	 */
	public void checkThreadStatusAndStartUpload(int cloudId,CompletionService<String> pool, List<User> usersList) {
		if(userTimer == null){
			userTimer = new Timer();
		}
		if(userTimerTask == null) {
		userTimerTask = new TimerTask() {
	    	
	    	@Override
	    	public void run() {
	    		try {
	    			logger.error("Check the task is completed>>>>>>>>");
	    			Future<String> future = pool.take();
	    			if(future.isDone()){
	    				logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
	    				initiateMSDeltaQueries(cloudId,pool,usersList);
	    			}
	    			
	    		} catch (Exception e) {
	    			logger.error("Error in checkThreadStatusAndStartUpload", e);
	    			logger.trace(""+e);
	    		}
	    		
	    	}
			};
			logger.debug("...iniitiatecheckThreadStatusAndStartUpload...");
			userTimer.schedule(userTimerTask, 1000, 1000);	
		}
	}
	
	private void initiateMSDeltaQueries(int cloudId, CompletionService<String> pool, List<User> usersList) {
		   logger.debug("Files to backup ............... :");
	            Runnable uploadJob = () -> {
	            uploadFiles(cloudId,pool,usersList);
	        };
	        pool.submit(uploadJob,"");
	}

	/**
	 * Runs one policy pass. A policy whose "SP_AUTO_" marker exists is skipped, so it cannot start
	 * again before its uploads finish. Errors are logged and the pass returns normally, so the
	 * timer can submit the next one.
	 */
	private void schdeuleUsersForPolicy(int cloudId, ExecutorService executor, CompletionService<String> pool, boolean firstTime) {
		try {
			OfficeBackupPolicy officeBackupPolicy = null;
			// getPolicyForProcessing also locks the instance. The class lock further serialises
			// callers from different job instances, which share the static queue.
			synchronized (SPAutoScheduleJob.class) {
				officeBackupPolicy = getPolicyForProcessing(cloudId);
			}

			if (officeBackupPolicy != null) {
				
				logger.debug(Thread.currentThread().getName()+"... entering schedule sites forpolicy... " + officeBackupPolicy.getPolicyName()+"..."+Thread.currentThread().getName());
				logger.debug((MemoryStore.get("SP_AUTO_"+officeBackupPolicy.getPolicyName()) == null)+"... entering memstore... " + officeBackupPolicy.getPolicyName()+"..."+Thread.currentThread().getName());
				
				msService.getCloudPropertyElement(1);
				
				if (MemoryStore.get("SP_AUTO_"+officeBackupPolicy.getPolicyName()) == null) {
					logger.debug("... is Backup allowed first.... " + officeBackupPolicy.getPolicyName());
					// When this returns true, the "SP_AUTO_" marker is already set. It may first
					// sleep for up to two minutes.
					boolean isBackupAllowed = isBackupAllowed(officeBackupPolicy, firstTime);
					logger.debug(officeBackupPolicy.getPolicyName() + "... is Backup allowed.... " + isBackupAllowed);

					if (!officeBackupPolicy.isActive()) {
						logger.debug("....Policy is not active so backup will not happen.");
						isBackupAllowed = false;
					}
					
					if (isBackupAllowed) {
						
						logger.debug(officeBackupPolicy.getPolicyName() + "..policyThreadname..."+(MemoryStore.get(officeBackupPolicy.getPolicyName() + "thread") + "...."+Thread.currentThread().getName()));
						logger.debug("....inside schdeuleUsersForPolicy.........." + officeBackupPolicy.getPolicyName());
						// The policy was let through when its schedule was about one minute away,
						// and this waits one minute before loading its sites.
						try{Thread.sleep(60000);}catch(InterruptedException e){ }
						List<User> allSitesForOfficeBackupPolicy = msService.getAllSitesForOfficeBackupPolicy(cloudId, officeBackupPolicy.getPolicyName());
						List<User> users = new ArrayList<>();
						for(User user : allSitesForOfficeBackupPolicy){
							if(!user.isSite()){
								continue;
							}
							users.add(user);
						}
						if (CollectionUtils.isEmpty(users)) {
							logger.debug("... no sites available for policy.... " + officeBackupPolicy.getPolicyName());
							policyUnderProcess.remove(officeBackupPolicy.getPolicyName());
						} else {
							logger.debug("... get sites list ... " + users.size());
							logger.debug("Creating thread for sites for policy name ::"+officeBackupPolicy.getPolicyName());
							// uploadFiles reads the first entry, so only a non-empty list is
							// passed on. The upload runs on the cached pool, and this pass does
							// not wait for it.
							initiateMSDeltaQueries(cloudId, userPool, users);
						}
							logger.debug("Thread ready for next File11 .... " + officeBackupPolicyList.size());
					}
				}
			} else {
				logger.error(".. no policy for ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside SPAutoScheduleJob .... " + e.getMessage());
			logger.trace("exception inside SPAutoScheduleJob ...." + e);
		}
		logger.error("completed users for schedule wait for next retry>>>>");
	}
	
	/**
	 * Gets the minutes until the next run from getNextScheduledMinute. On a repeat pass a value of
	 * 1 or 2 is slept off and then treated as 1; a first pass needs exactly 1. Example: on a
	 * repeat pass with the schedule 2 minutes away, it sleeps 120 s and then allows the backup. At
	 * 1 it sets the marker unless one is present and returns true. Any other value gives false,
	 * and the policy waits for a later pass.
	 */
	private boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy,boolean firstTime) {
		boolean isBackupAllowed = false;

		if (!oneDriveBackupPolicy.isActive()) {
			logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
			return isBackupAllowed;
		}

		long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);
		String policyName = oneDriveBackupPolicy.getPolicyName();
		
		if (!firstTime && (nextSchedule <= 2)) {
			try {
				logger.debug(oneDriveBackupPolicy.getPolicyName() + "....wait for mins..." + nextSchedule);
				Thread.sleep(nextSchedule * 60 * 1000);
				nextSchedule = 1;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		logger.debug(policyName + "....after getting nextscheduel..." + nextSchedule);
		if (nextSchedule == 1) {
			logger.debug(policyName + "... wait for backup schedule to start in 1 min for policy ..." + policyName);
			// Re-checked after the possible sleep. The marker holds the minute count, and the
			// extra "thread" key keeps the first thread name that enabled the policy.
			if (MemoryStore.get("SP_AUTO_"+policyName) == null) {
				logger.debug("... enable backup for policy ... " + policyName);
				MemoryStore.add("SP_AUTO_"+policyName, nextSchedule);
				if(MemoryStore.get("SP_AUTO_"+policyName+"thread")==null){
					MemoryStore.add("SP_AUTO_"+policyName+"thread",Thread.currentThread().getName());
				}
				isBackupAllowed = true;
			} else {
				logger.debug("... already backup enable for policy ... " + policyName);
				isBackupAllowed = false;
			}
		}
		return isBackupAllowed;
	}

	/**
	 * Appends every policy of the site type to the shared static queue and returns that same list,
	 * not a new one. It is called only when the queue is empty.
	 */
	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {

		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, SP_POLICY_TYPE);

		for (OfficeBackupPolicy policy : policyList) {
			logger.debug("......policy....." + policy.getPolicyName());
			officeBackupPolicyList.add(policy);
		}

		logger.debug(SP_POLICY_TYPE + "......policy list....." + officeBackupPolicyList.size());
		return officeBackupPolicyList;
	}

	/**
	 * The policy is found through the first site's user name, and its local copy through the
	 * policy name. Every site then runs in parallel through parallelStream with one shared batch
	 * start time. The marker is deleted after the loop even when the loop throws, which lets the
	 * policy be scheduled again.
	 */
	private void uploadFiles(int cloudId, CompletionService<String> pool1, List<User> usersList) {
		
		// An empty list would throw here, but schdeuleUsersForPolicy never submits one.
		User firstUser = usersList.get(0);
		OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloudId, firstUser.getUserName(),OfficeBackupPolicy.TYPE.SHAREPOINT.toString());
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService.getOfficeBackupPolicyFromLocal(cloudId, officeBackupPolicy.getPolicyName());
		
		logger.debug(".... before sp backup...................");
		
		try {
			long batchStartTime = System.currentTimeMillis();
			List<User> userInfoListlocal = new ArrayList<>();
			userInfoListlocal.addAll(usersList);
			logger.debug("....policy and users..." + officeBackupPolicy.getPolicyName() + "..." + userInfoListlocal.size());
			
			if(!CollectionUtils.isEmpty(userInfoListlocal)) {
		        userInfoListlocal.parallelStream().forEach(user -> {
					uploadSPFilesForSite(cloudId, officeBackupPolicy, officeBackupPolicyFromLocal, batchStartTime, user);
				});
			}else{
				logger.debug("...no users to process... ");
			}
		} catch (Exception e) {
			logger.error("..error trying to parse user sp..." + e.getMessage());
		}
		MemoryStore.delete("SP_AUTO_"+officeBackupPolicy.getPolicyName());
		logger.debug(".... completed usersList....................");
	}

	/**
	 * Returns early when the site has no device or when a restore has suspended backups. The
	 * policy is fetched again for this site, and the site's user-defined inclusion and exclusion
	 * folders are appended to it, with a null or empty folder list replaced first. If there is no
	 * local policy, or its last-modified timestamp differs, the fetched policy is saved. A
	 * differing timestamp also sets isPolicyModified, and a missing local policy is replaced by
	 * the fetched one.
	 */
	private void uploadSPFilesForSite(int cloudId, OfficeBackupPolicy officeBackupPolicy,OfficeBackupPolicy officeBackupPolicyFromLocal, long batchStartTime, User user) {
		
		boolean isPolicyModified = false;
			
		logger.debug("....inside for sp loopss.........." + user.getUserName());
		String userName = user.getUserName();
		
		Device device = msService.getSharePointDeviceForUserName(cloudId, userName);
		if(device == null){
			return;
		}
		
		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloudId, device.getDeviceUUID());
		if(restoreEvents!= null && restoreEvents.isSuspendBackup()){
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		} 
		
		if (device != null) {
			List<BackupFolders> inclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(),userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
					BackupFolders backupFolderElement = new BackupFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}
			}
			
			List<ExcludedFolders> exclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(),userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders excludedFolderElement = new ExcludedFolders();
					excludedFolderElement.setId(userDefinedFolders.getId());
					excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(excludedFolderElement);
				}
			}
			// each site adds its own folders to its own copy of the policy
			officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloudId, userName, OfficeBackupPolicy.TYPE.SHAREPOINT.toString());
			if (CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
				officeBackupPolicy.setBackupFolders(new ArrayList<>());
			}
			if (CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
				officeBackupPolicy.setExcludedFolders(new ArrayList<>());
			}
			officeBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
			officeBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);
		}
		
		if(officeBackupPolicyFromLocal == null){
			logger.debug(user.getUserName() + "..... policy local .... null..");
		}
		logger.debug(user.getUserName() + "...officeBackupPolicyFromLocal...");
		
		OfficeBackupPolicy officeBackupPolicyFromLoc = officeBackupPolicyFromLocal;
		try{
			// Example: a local timestamp of 100 and a fetched one of 120 set isPolicyModified and
			// save, while equal timestamps skip the save. A failed save is only logged.
			if(officeBackupPolicyFromLocal == null || officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal.getLastModifiedTimestamp()){
				if(officeBackupPolicyFromLocal == null){
					officeBackupPolicyFromLoc = officeBackupPolicy;
				} else {
					isPolicyModified = true;
				}	
				msService.saveOfficeBackupPolicy(cloudId, officeBackupPolicy);
			}
		}catch(Exception e){
			logger.error("...error trying to save local policy");
		}
		
		try {
			OfficeBackupPolicy spPolicy = officeBackupPolicy;
			
			logger.debug(user.getUserName() + "site list1......................................." + user.isActive());
			if (user != null && user.isActive() && user.isSite()) {
				logger.error(user.getUserName()+" %%%%%%% process started for site ...");
				processSite(user, cloudId, spPolicy, officeBackupPolicyFromLoc, isPolicyModified, batchStartTime);
				logger.error(user.getUserName()+" %%%%%%% process ended for site ...");
			}
			logger.debug("Thread ready for next user11 .... ");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(user.getUserName() + "exception inside SPAutoScheduleJob .... " + e.getMessage());
			logger.trace("exception inside SPAutoScheduleJob ...." + e);
		}
		
	}
	
	/**
	 * Passes a chain of gates first: a device that is neither blocked nor deleted, at least one
	 * policy gateway that answers its ping, a component name that matches the policy's, and no
	 * backup already started or pending. It then records a START_BACKUP event, processes the delta
	 * changes and updates that event's status. Any exception skips the site.
	 */
	public void processSite(User user, int cloudId, OfficeBackupPolicy spPolicy,OfficeBackupPolicy spPolicyFromLocal, boolean isPolicyModified, long batchStartTime) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing site " + userName);
			
			Device device = msService.getSharePointDeviceForUserName(cloudId, userName);
			if(device == null){
				logger.debug("... no sp device for site... " + userName);
				return;
			}
			if(device.isBlocked() || device.isDeleted()){
				logger.debug("... device blocked for site... " + userName);
				return;
			}
			
			// Gateway names are collected into a set, so each distinct name is pinged only once.
			// Empty names are skipped, and the first reachable gateway ends the search.
			List<PrivacyGateway> list = spPolicy.getPrivacyGateways();
			Set<String> gateWays = new HashSet<>();
			for(PrivacyGateway gateway : list){
				gateWays.add(gateway.getGatewayName());
			}
			
			boolean isBlukryptRunning = false;
			for(String gateway: gateWays){
				if(StringUtils.isEmpty(gateway)) {
					continue;					
				}
				isBlukryptRunning = isBluKryptRunning(gateway);
				if (isBlukryptRunning) {
					break;
				}
			}
			if (!isBlukryptRunning) {
				logger.debug("... blukrypt is not running .... ");
				return;
			}
			
			// The component name is compared ignoring case, and a mismatch skips the site.
			if(!PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt())){
				logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+spPolicy.getMsAppBluKrypt());
				return;
			}
			
			// spPolicyFromLocal is non-null here, because uploadSPFilesForSite substitutes the
			// fetched policy when no local copy exists.
			boolean alreadyBkpStarted = isBkpAlreadyStarted(cloudId, device, userName,spPolicyFromLocal.getPolicyName());
				
			if (!alreadyBkpStarted) {

					// Checked before updateEventHub adds the new START_BACKUP event.
					boolean isFullBkp = isFullBkpStarted(cloudId,
							device, userName);
					
					// If the save fails, updateEventHub returns null and the toString call below
					// throws, which the catch logs.
					ObjectId eventHubId = updateEventHub(cloudId,device);
					msService.processDeltaChangesForSite(user, cloudId, spPolicy, spPolicyFromLocal,isPolicyModified, isFullBkp, eventHubId.toString(), batchStartTime, user.getSiteId());
					msService.updateEventHubOdStatus(cloudId, eventHubId);
					
			} else {
				logger.debug("... backup already forced....");
			}
			
			logger.debug(" processed user .............. " + userName);

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("Exception inside SPAutoScheduleJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}
	
	/**
	 * True when any event for the device has the action FULL_BACKUP, ignoring case. Null entries
	 * or an empty list give false.
	 */
	private boolean isFullBkpStarted(int cloudId, Device device, String userName) {
		
		boolean fullBkpStarted = false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(
				cloudId, device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub == null) {
					continue;
				}
				if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		} 
		return fullBkpStarted;
	}
	
	/**
	 * Checks three things in order: a last status of INTERRUPTED with reason "1996", any
	 * START_BACKUP or FULL_BACKUP event for the device, and a non-empty current batch for this
	 * policy, user and device. The first match returns true, and with none it returns false.
	 */
	private boolean isBkpAlreadyStarted(int cloudId, Device device, String userName,String policyName) {
		
		boolean alreadyBkpStarted = false;
		DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloudId, device.getDeviceUUID());
		logger.debug("....user backupallaowed..." + deviceBackupOverView);
		if (deviceBackupOverView != null) {
			logger.debug(userName+"....user backupallaowed..." + deviceBackupOverView.getLastBkpStatus()+"..."+deviceBackupOverView.getReason());
			if (("INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())) && ("1996".equals(deviceBackupOverView.getReason()))) {
				logger.error(".....overload limit reached and deferred so wait..");
				return true;
			}
		}

		List<EventHub> list = msService.getEventHubForDeviceUUID(cloudId, device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub == null) {
					continue;
				}
				if (("START_BACKUP".equalsIgnoreCase(eventHub.getAction())) || ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction()))) {
					logger.debug(".....isBkpAllowed....true");
					return true;
				}
			}
		} 
		List<ODBBackupBatch> batchlist = msService
				.getCurrentBatch(policyName,userName, device.getDeviceUUID());
			if (!CollectionUtils.isEmpty(batchlist)) {
				logger.debug("... already batchlist is not empty  .... " + userName);
				logger.debug(".....isBkpAllowed..batchlist...true");
				return true;
			}
		return alreadyBkpStarted;
	}

	
	/**
	 * Sends an HTTPS GET to the gateway's ping path through the shared SSL client. Only status 200
	 * counts as running, and any other status or exception gives false. The finally block releases
	 * the connection on every path.
	 */
	protected boolean isBluKryptRunning(String blukryptName) 
	{
		boolean isBlukryptRunning = false;
		
		String url = "https://" + blukryptName + "/BluKryptBuilder/ping/";

		HttpGet httpGet = null;
		HttpClient httpclient = null;
		HttpResponse result = null;
		
		try {
			httpGet = new HttpGet(url);
			httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			if(responseCode == 200){
				isBlukryptRunning = true;
			}
			logger.debug(responseCode+"..."+isBlukryptRunning+"... ableto reach blukrypt ..... " + url);
		} catch (Exception e1) {
			logger.debug(e1.getMessage()+"...... unableto reach blukrypt ..... " + url);
			return isBlukryptRunning;
		} finally {
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
		return isBlukryptRunning;
	}


	/**
	 * Removes and returns the head of the shared queue, so successive calls walk the policies in
	 * order. When the queue is empty it reloads it, and if the reload is also empty it sleeps 10 s
	 * and returns null. The policy's name is added to policyUnderProcess if absent, and the policy
	 * is returned either way.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId) {

		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			officeBackupPolicyList = getPolicyListForProcessing(cloudId);
			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					Thread.sleep(10000);
				} catch (Exception ex) {
				}
				return null;
			}
		}

		logger.debug("....policy list .... " + officeBackupPolicyList.size());
		OfficeBackupPolicy oneDriveBackupPolicy = null;
		
		if (!CollectionUtils.isEmpty(officeBackupPolicyList)) {
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		}
		
		if (oneDriveBackupPolicy != null) {
			if (policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			} else {
				policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName());
				officeBackupPolicyList.remove(oneDriveBackupPolicy);
			}
		}

		// Reached only when the head of the queue was a null entry.
		if (oneDriveBackupPolicy == null) {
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
	 * Returns the minutes until the next scheduled start, truncated, with 0 raised to 1; with no
	 * schedules it returns 12. Example: at 10:59:10 on a scheduled day with start "11:00", the
	 * candidate is 11:00:10 and the current time is taken as 10:59:00. The difference of about 70
	 * s truncates to 1.
	 */
	private long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "inside NEXT SCHEDULE TIME IN MINUTES:");
		
		List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());
		
		if (list == null || list.isEmpty()) {
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"..Schedule List is null or empty after retry so set default 12 mins");
			return 12;
		} 
		
		NavigableSet<Date> dates = new TreeSet<Date>();
		getAppropriateDatesForSchedules(list, dates, 0);

		Date nextDateAfterNow = dates
				.higher(Calendar.getInstance().getTime());

		NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
		getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);
		
		Date currentDate = Calendar.getInstance().getTime();
		currentDate.setSeconds(0);

		Date nextScheduleDate;
		if (nextDateAfterNow == null) {
			nextScheduleDate = Collections.min(dates);
		} else {
			nextScheduleDate = nextDateAfterNow;
		}

		Calendar currentTime = Calendar.getInstance();
		// Both sides of the difference are whole-minute times except for the same-day candidate,
		// which keeps the current seconds. For that candidate the difference includes the current
		// seconds.
		currentTime.set(Calendar.SECOND, 0);
		long timeDiff = nextScheduleDate.getTime()
				- currentTime.getTime().getTime();
		
		logger.debug(oneDriveBackupPolicy.getPolicyName()+".."+currentTime.getTime().getTime()+"...currenttime and scheduel time.."+nextScheduleDate.getTime()+"..diff..."+timeDiff);

		long nextScheduleMinute;

		// A non-positive difference is counted back from a full day. For example, -90 minutes
		// gives 1440 - 90 = 1350.
		if (timeDiff <= 0) {
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"...timeDiff <= 0.."+timeDiff);
			nextScheduleMinute = ((24*60) - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff)));
		} else {
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"...timeDiff > 0.."+timeDiff);
			nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
		}
		
		if (nextScheduleMinute == 0) {
			logger.debug(oneDriveBackupPolicy.getPolicyName()+ "Next schedule minute is zero");
			// the schedule is less than a minute ahead: it starts in the coming minute
			nextScheduleMinute = 1;
		}
		logger.debug(oneDriveBackupPolicy.getPolicyName()+"..NEXT SCHEDULE TIME IN MINUTES:"+ nextScheduleMinute);
		return nextScheduleMinute;
	}

	/**
	 * Drops brackets and whitespace, then splits on commas, so "[1, 3,5]" gives {1, 3, 5}. An
	 * empty or "[]" input leaves one empty token, and Integer.parseInt throws
	 * NumberFormatException.
	 */
	public static int[] toIntArray1(String input) {
        String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
        String[] split = beforeSplit.split("\\,");
        int[] result = new int[split.length];
        for (int i = 0; i < split.length; i++)
            result[i] = Integer.parseInt(split[i]);
        return result;

    }

	/**
	 * A null or empty input gives an empty list, never null, and every copy gets an empty
	 * container name.
	 */
	private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
		List<ScheduleTO> list = new ArrayList<ScheduleTO>();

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
	
	/**
	 * Adds one date for each listed day of each schedule, at the schedule's HH:mm time.
	 * checkPrevSchedule 0 gives the next occurrence, and 1 gives the latest one on or before now.
	 * Days are compared directly with Calendar.DAY_OF_WEEK, which runs from Sunday 1 to Saturday
	 * 7. A start time that fails to parse skips only that schedule.
	 */
	private static void getAppropriateDatesForSchedules(	List<ScheduleTO> list, NavigableSet<Date> dates,	int checkPrevSchedule) {

		for (ScheduleTO scheduleTO : list) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				
				Date date1 = sdf.parse(scheduleTO.getStartTime());
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
					
					for (Integer i : scheduleTO.getDayArray()) {
						Calendar calendar1 = Calendar.getInstance();
						int currentSeconds = Calendar.getInstance().getTime().getSeconds();
						
						// Example: with today Tuesday (3), Friday (6) is 3 days ahead for the next
						// date, or 4 days back for the previous one.
						if (i > dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, (i - dayOfWeek));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, (i - dayOfWeek) - 7);
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i < dayOfWeek) {
							if (checkPrevSchedule == 0) {
								calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							} else if (checkPrevSchedule == 1) {
								calendar1.add(Calendar.DATE, (i - dayOfWeek));
								calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
								calendar1.set(Calendar.MINUTE, date1.getMinutes());
								calendar1.set(Calendar.SECOND, date1.getSeconds());
								dates.add(calendar1.getTime());
							}
						} else if (i == dayOfWeek) {
							calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
							calendar1.set(Calendar.MINUTE, date1.getMinutes());
							calendar1.set(Calendar.SECOND, currentSeconds);
							// today's time has passed, or is this very moment: the same day next week
							if (checkPrevSchedule == 0	&& Calendar.getInstance().getTime().getTime() >= calendar1.getTime().getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else if (checkPrevSchedule == 1 && Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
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


	
	 /**
	  * Saves a START_BACKUP event with action-by "Schedule", status CREATED and od status STARTED,
	  * and returns its id. On any exception it logs the error and returns null.
	  */
	 public ObjectId updateEventHub(int cloudId,Device device)
	    {
		 	logger.debug("calling updateEventHub ....");
	    	ObjectId eventHubId = null;
	    	try {
	        	
	        	String deviceUUID = device.getDeviceUUID();
	        	String userName = device.getUserName();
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
				logger.error("... exception trying to save eventhub ..." + e.getMessage());
			}
	    	
	    	return eventHubId;
	    }
	 
	 
}
