/*
 * Runs manual SharePoint site backups by working through pending backup events one at a time, on a
 * single background worker that outlives the Quartz run that started it. The Quartz entry point
 * first checks that the cloud with id 1 has a "Sharepoint Backup Enabled" setting. It then creates
 * a one-thread executor, a completion service, and a static Timer whose task waits for each
 * finished run and submits the next, so events are handled strictly in sequence. Each run claims
 * one event from a static cached list and records its id in a shared set. It checks the user,
 * device and policy, then skips the event, records a pause or deferral, or hands the site to
 * MSService for a delta backup. The timer lives in a static field that is only ever assigned, so
 * once the loop has started, later job runs return early.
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

/**
 * Quartz will not run two executions of this job detail at once. executeInternal also skips when a
 * different instance is running on the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SharePointManualBackupJob extends QuartzJobBean implements Job {

  /**
   * Policy type passed to MSService when looking up the user's office backup policy.
   */
  private final String POLICY_TYPE = "Sharepoint";
  /**
   * Set through the setter below; QuartzJobBean applies job data and scheduler context entries as
   * bean properties before executeInternal runs.
   */
  private MSService msService;

  /**
   * Ids of events claimed by a worker run, shared by all instances. getEventForProcessing adds an
   * id and schdeuleUsersForPolicy removes it on each of its exits, so an event that comes back in
   * a reloaded list is passed over while still in work.
   */
  private static Set<String> eventsUnderProcess = Collections.synchronizedSet(new HashSet<String>());

  public void setMsService(MSService msService) {
    this.msService = msService;
  }

  /**
   * Logger for this class
   */
  private static Logger logger = LogManager.getLogger(SharePointManualBackupJob.class);

  private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

  /**
   * Static cache of pending events read from MSService. Entries are removed as they are claimed,
   * and the list is reloaded only once it is empty.
   */
  private static List<EventHub> eventHubList = null;

  /**
   * Kept static so the polling loop survives across Quartz executions; a non-null timer makes
   * executeInternal return before it builds another executor.
   */
  private static TimerTask scheduleTimerTask = null;

  /** scheduleTimer variable declared */
  private static Timer scheduleTimer = null;

  /* The job that needs to be executed
   * @param context for the Job
   * @throws JobExecutionException if there is an exception while executing the job.
   */
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    // Check if the job is already running
    try {
      // The list includes this execution itself, so only a different job instance bound to the
      // same trigger causes the skip.
      List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
      if (jobs != null && !jobs.isEmpty()) {
        for (JobExecutionContext job : jobs) {
          if (job.getTrigger().equals(context.getTrigger())) {
            if (!job.getJobInstance().equals(this)) {
              logger.debug(
                  "There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
              return;
            }
          }
        }
      }
    } catch (SchedulerException e) {
      // A scheduler error is only logged, and the job carries on as if no other instance were
      // running.
      logger.debug("" + e);
      logger.error("" + e.getCause());
    }
    
    logger.debug("....SharePointBackupEnabled job started...");

    ExecutorService executor = null;
    try {

      // Only the cloud with id 1 is served.
      int cloudId = 1;
      Cloud cloud = msService.getCloud(cloudId);

      // checking whether SharePoint backup is enabled for the cloud
      boolean isSharePointBackupEnabled = isSharePointBackupEnabled(cloud);
      if (isSharePointBackupEnabled) {
        if (cloud != null) {
          logger.debug("......cloud val...." + cloud.getCloudName());
        }
        // A thread size of 0 from the service falls back to PCHelperConstant.getThreadLimit().
        long threadSize =
            msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());

        if (threadSize == 0) {
          threadSize = PCHelperConstant.getThreadLimit();
        }
        logger.debug(" threads val........" + threadSize);

        // the pool always runs a single thread regardless of the thread limit
        int threadSizeVal = 1;
        // Once the static timer exists, this execution leaves the loop started earlier in place
        // and ends here.
        if (scheduleTimer != null) {
          logger.debug("...schedule already running, keep it...");
          return;
        }
        // Initialize a thread pool
        executor = Executors.newFixedThreadPool(1);

        // Initialize the completion service with the executor and submit the
        // tasks for execution
        CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
        officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();

        // The timer task is registered before the first submission. Its blocking take() receives
        // that first run's completion and submits the next one, so one worker run is pending at a
        // time.
        checkThreadStatusAndStartSchedule(cloud, executor, pool);

        // The loop body runs once and submits the first worker run, which the timer task then
        // keeps replacing.
        for (int i = 0; i < 1; i++) {
          logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
          initiateSchedules(cloud, executor, pool);
        }
      } else {

        logger.debug("...sharepoint not enabled.... so sleep for 20 mins...");
        // 20 * 60 * 1000 = 1,200,000 ms, so the Quartz thread is held for 20 minutes. Because
        // concurrent execution is disallowed, this job cannot start again during that time.
        Thread.sleep(20 * 60 * 1000);
      }

      logger.debug(" exit upload part.........." + isSharePointBackupEnabled);

    } catch (Exception e) {
      logger.error(" exception in ODBBackupScheduleJob job......." + e.getMessage());
      logger.trace("exception in ODBBackupScheduleJob job ......." + e);
    }
    logger.debug("....ODBBackupScheduleJob job ended...");
  }

  /**
   * checking whether cloud has SharePoint Backup Enabled
   * 
   * @param cl
   * @return
   */
  private boolean isSharePointBackupEnabled(Cloud cl) {
    boolean isSharePointBackupEnabled = false;
    List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
    // Null entries are stripped from the cloud's own list in place before the scan, so the Cloud
    // object is changed as a side effect.
    list.removeAll(Collections.singleton(null));
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        // The name is compared ignoring case, so an entry named "SHAREPOINT BACKUP ENABLED" also
        // turns the feature on; the entry's value is not read.
        if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
            && "Sharepoint Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
          isSharePointBackupEnabled = true;
          break;
        }
      }
    }
    return isSharePointBackupEnabled;
  }



  /**
   * Wraps one worker run in a Runnable and submits it with an empty-string result, which is what
   * future.get() returns in the timer task once the run completes.
   */
  private void initiateSchedules(Cloud cloud, ExecutorService executor,
      CompletionService<String> pool) {

    logger.debug("starting policy schedules ............... :");

    Runnable schedulePolicyJob = () -> {
      schdeuleUsersForPolicy(cloud, executor, pool);
    };

    pool.submit(schedulePolicyJob, "");

  }

  
  /**
   * Creates the static timer and its task once. The task fires every second after a one-second
   * delay. Timer runs its tasks on a single thread and take() blocks until a submitted run
   * finishes, so in effect the task waits for each run and then submits the next.
   */
  private void checkThreadStatusAndStartSchedule(Cloud cloud, ExecutorService executor,
      CompletionService<String> pool) {

    if (scheduleTimer == null) {
      scheduleTimer = new Timer();
    }

    if (scheduleTimerTask == null) {
      // every second, wait for the running task to finish and submit the next one
      scheduleTimerTask = new TimerTask() {

        @Override
        public void run() {
          try {
            logger.error("Check the task is completed check for backup actions >>>>>>>");
            // Blocks the timer thread until the current worker run completes; a future handed out
            // by take() is already done, so the check below passes.
            Future<String> future = pool.take();
            if (future.isDone()) {
              logger.debug(
                  "Thread is completed for backup actions so assign new task with future>>>>>>>>>>>"
                      + future.get());
              // Resubmitting from the timer thread keeps exactly one worker run queued behind each
              // completed one.
              initiateSchedules(cloud, executor, pool);
            }

          } catch (Exception e) {
            logger.error("Error in ODBBackupScheduleJob...", e);
            logger.trace("" + e);
          }

        }
      };
      scheduleTimer.schedule(scheduleTimerTask, 1000, 1 * 1000);

    }

  }
  
  /**
   * Fetches the cloud's pending events fresh from MSService's start-backup query; it is only
   * called when the cached list is empty.
   */
  private synchronized List<EventHub> getEventsToProcess(Cloud cloud) {
    List<EventHub> eventHubList = msService.getStartBackupEventHubList(cloud.getCloudId());
    if (!CollectionUtils.isEmpty(eventHubList)) {
      logger.debug("....no of eveeevents..... " + eventHubList);
    }
    return eventHubList;
  }

  
  /**
   * Claims the next event by taking the head of the cached list, removing it and adding its id to
   * eventsUnderProcess. Example: with cache [A, B] and A already claimed, A is dropped, the method
   * recurses, and B is claimed and returned. With cache [A] and A claimed, the list empties, the
   * method sleeps 30 s, then recurses and reloads from the service.
   */
  private synchronized EventHub getEventForProcessing(Cloud cloud) {
    // reload the pending events once the cached list is exhausted
    if (CollectionUtils.isEmpty(eventHubList)) {
      eventHubList = getEventsToProcess(cloud);
      
      if (CollectionUtils.isEmpty(eventHubList)) {
        logger.debug("... no events ....");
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
            // 30 * 1000 ms pause, which slows reload polling when every cached event was already
            // claimed; an interrupt simply ends the pause early.
            Thread.sleep(30 * 1000);
          } catch (InterruptedException e) {
          }
          
        }
        return getEventForProcessing(cloud);
      } else {
        eventHubList.remove(eventHub);
        eventsUnderProcess.add(eventID);
      }
    } else {
      logger.debug(".... no events ...");
    }

    logger.debug("...after list size....." + eventHubList.size());

    return eventHub;
  }

  
  /**
   * Handles one claimed event from start to finish on the executor thread. It checks the user,
   * device and policy, then skips the event, records a pause or deferral, or runs the site backup
   * and marks the event processed.
   */
  private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor,
      CompletionService<String> pool) {

    logger.debug("....inside schdeuleUsersForPolicy 1.........");
    EventHub eventHub = null;
    try {

      

      // The class lock serialises claiming across job instances. eventHubList and
      // eventsUnderProcess are static, while the callee's synchronized modifier only locks this
      // instance.
      synchronized (SharePointManualBackupJob.class) {
        eventHub = getEventForProcessing(cloud);
      }
      
      if (eventHub != null) {
        logger.debug(eventHub.getOdStatus() +  "...event actionby ... " + eventHub.getActionBy());
      }
   
      // Events whose actionBy is empty or "Schedule" are not processed here; their ids are
      // released in the else-if below and their status is left unchanged.
      if (eventHub != null && !StringUtils.isEmpty(eventHub.getActionBy())
          && !eventHub.getActionBy().equalsIgnoreCase("Schedule")) {
        String userName = eventHub.getActionToUserName();
        logger.debug(".....event ... " + eventHub.getActionToUserName() + "...."
            + eventHub.getAction());
        User user = msService.getUserInfo(cloud.getCloudId(), userName);

        // Only active site users go on. Their SharePoint device, looked up by user name, must
        // match the event's device UUID, compared ignoring case.
        if ( user != null && user.isActive() && user.isSite()) {
          Device device = msService.getSharePointDeviceForUserName(cloud.getCloudId(), userName);

          if (device != null
              && device.getDeviceUUID().equalsIgnoreCase(eventHub.getActionToDeviceUUID())) {
            // pick only active user

            logger.debug(userName + " %%%%%%% process eventHub started for user1 ..."
                + eventHub.getActionToDeviceUUID());

            boolean isFullBackup = false;
            // Only a FULL_BACKUP action requests a full backup; START_BACKUP and other actions
            // pass false.
            if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
              isFullBackup = true;
            }

            // check policy is modified
            boolean isPolicyModified = false;
            
            OfficeBackupPolicy spPolicy =
                msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName,
                    POLICY_TYPE);

            logger.debug("...after user policy..." + spPolicy);
            logger.debug("...after user policy1..." + spPolicy.getPolicyName());

            OfficeBackupPolicy spPolicyFromLocal = msService
                .getOfficeBackupPolicyFromLocal(cloud.getCloudId(), spPolicy.getPolicyName());


            if (StringUtils.isEmpty(spPolicy.getMsAppBluKrypt())) {
              // default the agent to this component when the policy has none
              spPolicy.setMsAppBluKrypt(PCHelperConstant.getComponentName());
            }

            logger.debug("...after user policy23..." + spPolicyFromLocal);
            // A policy assigned to another component, or an inactive policy, releases the event
            // without updating its status and without the five-second pause at the end.
            if (!PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt())
                || !spPolicy.isActive()) {
              logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
                  + spPolicy.getMsAppBluKrypt());
              if (!spPolicy.isActive()) {
                logger.debug(".....Not a Valid policy....." + spPolicy.getPolicyName());
              }
              eventsUnderProcess.remove(eventHub.getId().toString());
              return;
            }
           
            logger.debug("...after user policy3...");
            // if there is no local copy, the current policy is used as the local one;
            // if the local copy differs, the policy is marked as modified.
            // In both cases the current policy is saved
            if (spPolicyFromLocal == null || (spPolicy
                .getLastModifiedTimestamp()) != (spPolicyFromLocal.getLastModifiedTimestamp())) {
              // Example: with no local copy, local becomes the current policy and isPolicyModified
              // stays false. With a local timestamp of 100 and a current one of 200,
              // isPolicyModified becomes true. Either way the current policy is saved.
              if (spPolicyFromLocal == null) {
                spPolicyFromLocal = spPolicy;
              } else {
                isPolicyModified = true;
              }

              msService.saveOfficeBackupPolicy(cloud.getCloudId(), spPolicy);
            }
            logger.debug("...after user policy4...");
            if(!spPolicy.isActive()) {
             logger.debug("....Policy is not active so backup will not happen.");
             msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
             eventsUnderProcess.remove(eventHub.getId().toString());
             
            } else {
              // check if previous backup for the policy is paused or deferred.
              // if any of these values are true, dont start the current backup
              boolean isPrevBkpPaused = false;
              boolean isPrevBkpDeferred = false;
              // The paused and deferred checks run only for START_BACKUP and FULL_BACKUP; any
              // other action goes straight to processing.
              if ("START_BACKUP".equalsIgnoreCase(eventHub.getAction())
                  || "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
                isPrevBkpPaused = msService.isPrevBkpPaused(eventHub.getActionToDeviceUUID(),
                    spPolicy.getPolicyName());
                isPrevBkpDeferred = msService.isPrevBkpDeferred(eventHub.getActionToDeviceUUID(),
                    spPolicy.getPolicyName());
              }
              logger.debug(eventHub.getAction() + "....isprevbkp paused.... " + isPrevBkpPaused);
              if (isPrevBkpPaused) {
                // prev backup was paused; dont start current backup
                logger.debug(
                    eventHub.getActionToDeviceUUID() + "....isprevbkp paused1.... " + spPolicy.getPolicyName());
                // The pause is recorded for the device and policy and the pending action is
                // deleted, so this backup does not start and the event status stays unchanged.
                msService.updatePauseBkp(eventHub.getActionToDeviceUUID(), spPolicy.getPolicyName());
                msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
                eventsUnderProcess.remove(eventHub.getId().toString());
              } else if (isPrevBkpDeferred) {
                // prev backup was deferred; dont start current backup
                logger.debug(
                    eventHub.getActionToDeviceUUID() + "....isprevbkp deferred.... " + spPolicy.getPolicyName());
                msService.updateDeferredBkp(eventHub.getActionToDeviceUUID(), spPolicy.getPolicyName());
                msService.deleteActionBasedOnBackupBatchStatus(cloud.getCloudId(), eventHub.getActionToDeviceUUID(), eventHub.getAction());
                eventsUnderProcess.remove(eventHub.getId().toString());
              } else {

               
                   isFullBkpStarted(cloud, device, userName);
                   
                  // processUser rethrows on failure, which skips the status update below and sends
                  // control to the catch block, where the id is released.
                  processUser(user, cloud, spPolicy, spPolicyFromLocal, isPolicyModified,
                      isFullBackup, eventHub.getId().toString());

            
                
                // processed, update the event status
                msService.updateEventHubOdStatus(cloud.getCloudId(),
                    eventHub.getId());
                eventsUnderProcess.remove(eventHub.getId().toString());
              }
              logger.error(userName + " %%%%%%% process eventHub ended for user ..."
                  + eventHub.getActionToDeviceUUID());
            }
          } else {
            logger.debug("...not a valid device....");
            if (device != null) {
              logger.debug(
                  device.getDeviceName() + "...notsss a valid device...." + device.getDeviceUUID());
            }
            synchronized (SharePointManualBackupJob.class) {
              // The shared cache is touched only under the class lock that guards the static list.
              eventHubList.remove(eventHub);
            }
            if (eventHub.getId() != null) {
              eventsUnderProcess.remove(eventHub.getId().toString());
            }
          }
        } else {
          logger.debug("... user not active...");
          eventsUnderProcess.remove(eventHub.getId().toString());
        }
      } else if (eventHub != null) {
        eventsUnderProcess.remove(eventHub.getId().toString());
      }
      
      logger.debug( "...reduce to 5 secs");
      // The pause holds the executor thread, so the timer cannot submit the next event until it
      // ends; paths that reach here handle at most one event every five seconds.
      Thread.sleep(5000);

      logger.debug("Thread ready for next user .... ");
    } catch (Exception e) {
      // The claimed id is released here as well, so a failed event can be claimed again when the
      // list is next reloaded. The pause keeps the same pacing as a normal run.
      e.printStackTrace();
      if (eventHub != null) {
        eventsUnderProcess.remove(eventHub.getId().toString());
      }
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      logger.error("exception inside SharePointManualBackupJob .... " + e.getMessage());
      logger.trace("exception inside SharePointManualBackupJob ...." + e);

    }

  }


  /**
   * Reports whether any event for the device has the FULL_BACKUP action, scanning the list
   * returned by MSService and skipping null entries.
   */
  private boolean isFullBkpStarted(Cloud cloud, Device device,String userName) {
    boolean fullBkpStarted = false;
    
    List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
    if(!CollectionUtils.isEmpty(list)) {
      for (EventHub eventHub : list) {
        if(eventHub != null) {
          if("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
            fullBkpStarted = true;
            break;
          }
        }
      }
    }
   
    return fullBkpStarted;
  }


  /**
   * Starts the delta backup of the user's site through MSService, passing the current time in
   * milliseconds and the user's site id. Exceptions are logged and rethrown to the caller.
   */
  public void processUser(User user, Cloud cloud, OfficeBackupPolicy spPolicy,
      OfficeBackupPolicy spPolicyFromLocal, boolean isPolicyModified,
      final boolean isFullBkp, String eventHubId) {

    try {

      String userName = user.getUserName();
      logger.debug("Processing " + userName);

      // A null policy is only logged and no backup is started.
      if (spPolicy == null) {
        logger.debug("... no policy assigned for user .... " + userName);
      } else {
        // process user
        
        msService.processDeltaChangesForSite(user, cloud.getCloudId(), spPolicy, spPolicyFromLocal,
            isPolicyModified, isFullBkp, eventHubId, System.currentTimeMillis(), user.getSiteId());

        logger.debug("...add changes for crawl...");

      }

      logger.debug(" processed user .............. " + userName);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception inside SharePointManualBackupJob Processor PooledConnectionFactory !"
          + e.getMessage());
      throw e;
    }
  }

}
