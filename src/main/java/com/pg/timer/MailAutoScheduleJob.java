/*
 * Runs as a Quartz job that drives scheduled mail backups for cloud 1: each firing checks the
 * mail-backup setting and the license, then starts a fixed pool of policy workers that a static
 * timer keeps topped up. Each policy worker pops the next policy from a shared static queue, waits
 * until the policy's next schedule is a minute away, claims the policy in MemoryStore, and hands
 * its mail-enabled users to a cached user pool. uploadFiles puts users whose last finished backup
 * ended on an earlier day first, then runs uploadMailsForUser for each user in its own fixed pool.
 * uploadMailsForUser checks device, restore, gateway and event-hub state before asking MSService
 * to process delta changes. The timer, queue and name set are static and shared across firings, so
 * once the policy timer exists, later firings that pass the checks return at once.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackupBatch;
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
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.MSService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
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
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz does not run two executions of the same JobDetail at once, and it stores the job data map
 * back after each run. Quartz normally creates a fresh instance for each firing, so instance
 * fields hold state only for that firing and the tasks it started, while static fields persist
 * across firings.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MailAutoScheduleJob extends QuartzJobBean implements Job {

    /**
     * Set through setMsService: QuartzJobBean applies matching job data and scheduler context
     * entries as bean properties before executeInternal runs. Every lookup and save in this class
     * goes through this service.
     */
    private MSService msService;

    public void setMsService(MSService msService) {
        this.msService = msService;
    }

    /**
     * Names of policies handed out by getPolicyForProcessing. Only schdeuleUsersForPolicy removes
     * a name, and only when the policy has no mail-enabled users. The set only records names:
     * getPolicyForProcessing returns the head policy whether or not its name is already present.
     */
    private static Set<String> policyUnderProcess = Collections.synchronizedSet(new HashSet<String>());

    private static Logger logger = LogManager.getLogger(MailAutoScheduleJob.class);

    /**
     * Static work queue that policy workers pop from the front. executeInternal resets it to an
     * empty list, and getPolicyListForProcessing refills it from MSService whenever it runs dry,
     * which gives a round robin over all mail policies.
     */
    private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

    private TimerTask userTimerTask = null;

    private Timer userTimer = null;

    private static TimerTask policyTimerTask = null;

    /**
     * Static, so it outlives the firing that created it. It is only assigned in
     * checkThreadStatusAndStartScheduleForPolicy and nothing here sets it back to null, so every
     * later firing that passes the mail and license checks returns early once it is set.
     */
    private static Timer policyTimer = null;

    /**
     * Pattern of the last backup end times read from DeviceBackupOverView and parsed by
     * getDateByString.
     */
    public static final String DD_MMM_YYYY_HH_MM_SS
            = "dd-MMM-yyyy HH:mm:ss";

    private Timer userBackupTimer = null;

    private TimerTask userBackupTimerTask = null;

    private static List<User> userInfoList = null;

    /**
     * Cached pool for uploadFiles tasks, created in executeInternal and captured by the policy
     * workers of that firing. Each policy with users gets one task here, and uploadFiles then
     * builds its own fixed pool for the per-user work.
     */
    CompletionService<String> userPool = null;

    private static Map<String, List<User>> policyUserMap = null;

    private Set<String> userUnderProcess = new HashSet<>();

    /**
     * Type key passed to every policy and user lookup, so only mail policies and their users are
     * read.
     */
    private static String EX_POLICY_TYPE
            = OfficeBackupPolicy.TYPE.EXCHANGE.toString();

    /**
     * Poller timer for the per-user pool built in uploadFiles. The synchronized three-argument
     * checkThreadStatusAndStartUploadForUser creates it, and uploadFiles cancels and clears it
     * under the same monitor.
     */
    private Timer userPolicyBackupTimer = null;

    private TimerTask userPolicyBackupTimerTask = null;

    @Override
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {
        /*
         skip this run if another instance of the job is already running
         on the same trigger
         */
        try {
            // Lists every job executing in this scheduler; a different job instance fired by an
            // equal trigger means an earlier firing is still inside executeInternal. If the
            // scheduler cannot be queried, the exception is logged and the run goes on.
            List<JobExecutionContext> jobs = context.getScheduler()
                    .getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    if (job.getTrigger().equals(context.getTrigger())) {
                        if (!job.getJobInstance().equals(this)) {
                            logger.debug("There's another instance " + "running,"
                                    + "SO skipping>>>>>>>>>>>>> : " + this);
                            return;
                        }
                    }
                }
            }
        } catch (SchedulerException e1) {
            logger.debug("" + e1);
            logger.error("" + e1.getCause());
        }
        logger.debug("....MailAutoScheduleJob job started...");
        ExecutorService executor = null;
        try {
            // The cloud id is fixed at 1. The same literal id is used for the policy list below,
            // while the cloud object's own id is used everywhere else.
            int cloudId = 1;
            Cloud cloud = msService.getCloud(cloudId);
            // Reads the cloud's custom details. When the setting is absent, the else branch sleeps
            // twenty minutes on the Quartz worker thread and the firing then ends.
            boolean isMailEnabled = isExchangeBackupEnabled(cloud);

            if (isMailEnabled) {
                if (cloud != null) {
                    logger.debug("......cloud val...." + cloud.getCloudName());
                }

                // The validity time must not be in the past and the status must be ACTIVE;
                // otherwise the firing sleeps twenty minutes and returns without starting
                // anything.
                boolean licenseActive = vaildatedLicensceStatus(cloud);
                if (!licenseActive) {
                    logger.debug("....license inactive no crawl....");
                    Thread.sleep(20 * 60 * 1000);
                    return;
                }
                // Checked after the license, so an expired license still causes the twenty-minute
                // sleep. Once a timer exists, the workers started by an earlier firing keep
                // running and this firing does nothing more.
                if (policyTimer != null) {
                    logger.debug("....policy schedules already running....");
                    return;
                }

                // Pool size is the service value, or the configured thread limit when that value
                // is 0. It is replaced by the number of mail policies whenever there is at least
                // one: 4 policies give 4 worker threads, whatever the service returned.
                long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());

                if (threadSize == 0) {
                    threadSize = PCHelperConstant.getThreadLimit();
                }

                List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, EX_POLICY_TYPE);

                if (!CollectionUtils.isEmpty(policyList)) {
                    threadSize = policyList.size();
                }

                logger.debug(" threads val........" + threadSize);

                int threadSizeVal = (int) threadSize;
                // Fixed pool that runs the policy workers. Its completion service lets the policy
                // timer wait for any worker to finish.
                executor = Executors.newFixedThreadPool(threadSizeVal);
                CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

                // Unbounded pool for the per-policy uploadFiles tasks, so a long upload for one
                // policy does not hold a policy worker thread.
                ExecutorService userExecutor = Executors.newCachedThreadPool();
                userPool = new ExecutorCompletionService<String>(userExecutor);

                // Emptied on each start, so getPolicyForProcessing reloads all policies on its
                // first call.
                officeBackupPolicyList = new ArrayList<>();
                logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());

                // The timer starts before the first workers are submitted. Its first take blocks
                // until one of them completes, and it then submits a replacement with firstTime
                // false, so the number of queued or running workers stays at threadSizeVal.
                checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);
                // Seeds threadSizeVal workers with firstTime true. In isBackupAllowed this skips
                // the short wait and allows a backup only when the next schedule is exactly one
                // minute away.
                for (int i = 0; i < threadSizeVal; i++) {
                    logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
                    initiatePolicySchedules(cloud, executor, pool, true);
                }
            } else {
                logger.debug("...mail not enabled.... so sleep for 20 mins...");
                Thread.sleep(20 * 60 * 1000);
            }
            logger.debug(" exit upload part.........." + isMailEnabled);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(" exception in MailAutoScheduleJob......."
                    + e.getMessage());
            logger.trace("exception in MailAutoScheduleJob ......." + e);
        }

        logger.debug("....msDownload job ended...");
    }

    /**
     * True only when the validity time in milliseconds is at or after now and the status equals
     * ACTIVE, case included.
     */
    private boolean vaildatedLicensceStatus(Cloud cloud) {
        boolean licenseActive = false;
        if (cloud.getValidityPeriod() >= System.currentTimeMillis()
                && cloud.getStatusCode().equals("ACTIVE")) {
            licenseActive = true;

        }
        return licenseActive;
    }

    /**
     * Scans the cloud's custom details for an entry whose name matches the literal, ignoring case.
     * The entry's value is never read, so the presence of the entry alone enables mail backup.
     */
    private boolean isExchangeBackupEnabled(Cloud cl) {
        boolean isExchangeBackupEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        // Removes null entries from the cloud's own list in place, so the caller's Cloud object
        // changes too.
        list.removeAll(Collections.singleton(null));

        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails == null) {
                    continue;
                }
                if (!StringUtils.isEmpty(cloudPluginDetails.getName())
                        && "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                    isExchangeBackupEnabled = true;
                    break;
                }
            }
        }
        return isExchangeBackupEnabled;
    }

    /**
     * Wraps one schdeuleUsersForPolicy call as a task on the policy pool. The fixed result string
     * is only a marker; the policy timer reads the future just to learn that a worker has
     * finished.
     */
    private void initiatePolicySchedules(final Cloud cloud,
            final ExecutorService executor,
            final CompletionService<String> pool,
            final boolean firstTime) {
        logger
                .debug("starting policy schedules ............... :");
        Runnable schedulePolicyJob = () -> {
            schdeuleUsersForPolicy(cloud, executor, pool, firstTime);
        };
        pool.submit(schedulePolicyJob, "");
    }

    /**
     * Creates the static timer and its task once; further calls while they exist do nothing. The
     * task runs 100 ms after scheduling and then one second after each run ends, and each run
     * blocks in take until a policy worker completes.
     */
    private void checkThreadStatusAndStartScheduleForPolicy(final Cloud cloud,
            final ExecutorService executor, final CompletionService<String> pool) {
        if (policyTimer == null) {

            policyTimer = new Timer();
        }

        if (policyTimerTask == null) {
            policyTimerTask = new TimerTask() {

                @Override
                public void run() {
                    try {
                        logger
                                .error("Check the task is completed schedule policy >>>>>>>>");
                        // take blocks the timer thread, so no new worker is submitted until one
                        // finishes. A failure is logged, and the next run tries again.
                        Future<String> future = pool.take();
                        if (future.isDone()) {

                            logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>"
                                    + future.get());
                            // Replacement workers pass firstTime false, so isBackupAllowed may
                            // sleep through the last two minutes before a schedule.
                            initiatePolicySchedules(cloud, executor, pool,
                                    false);
                        }

                    } catch (Exception e) {
                        logger.error(
                                "Error in checkThreadStatusAndStartScheduleForPolicy",
                                e);
                        logger
                                .trace("" + e);
                    }
                }
            };

            logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
            policyTimer.schedule(policyTimerTask, 100, 1000);

        }
    }

    /**
     * Re-runs uploadFiles for one fixed user list. Each second the task waits for any task on the
     * given pool to finish and then submits a new uploadFiles for usersList. The timer and its
     * task are per instance and created only once.
     */
    public void checkThreadStatusAndStartUpload(final Cloud cloud,
            final CompletionService<String> pool, final List<User> usersList) {

        if (userTimer == null) {

            userTimer = new Timer();

        }

        if (userTimerTask == null) {
            userTimerTask = new TimerTask() {

                @Override
                public void run() {
                    try {

                        logger
                                .error("Check the task is completed>>>>>>>>");
                        Future<String> future = pool.take();
                        if (future.isDone()) {

                            logger.debug(
                                    "Thread is completed so assign new task>>>>>>>>>>>");

                            initiateMSDeltaQueries(cloud, pool, usersList);
                        }

                    } catch (Exception e) {
                        logger.error(
                                "Error in checkThreadStatusAndStartUpload",
                                e);
                        logger
                                .trace("" + e);
                    }
                }
            };
            logger.debug("...iniitiatecheckThreadStatusAndStartUpload...");
            userTimer.schedule(userTimerTask, 1000, 1000);

        }
    }

    /**
     * Submits one uploadFiles run for the list to the given pool; schdeuleUsersForPolicy passes
     * the cached userPool.
     */
    private void initiateMSDeltaQueries(final Cloud cloud,
            final CompletionService<String> pool, final List<User> usersList) {
        logger
                .debug("Files to backup ............... :");
        Runnable uploadJob = () -> {
            uploadFiles(cloud, pool, usersList);
        };
        pool.submit(uploadJob, "");
    }

    /**
     * Body of a policy worker. It takes the next policy under the class lock and goes on only when
     * MemoryStore has no entry for the policy name, so a policy already claimed by another worker,
     * or still uploading, is skipped this turn.
     */
    private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor,
            CompletionService<String> pool, boolean firstTime) {
        try {
            OfficeBackupPolicy officeBackupPolicy;
            // getPolicyForProcessing is synchronized on the instance. The class lock also
            // serializes workers that belong to different job instances, since the queue is
            // static.
            synchronized (MailAutoScheduleJob.class) {
                officeBackupPolicy = getPolicyForProcessing(cloud.getCloudId());
            }
            logger.debug((officeBackupPolicy != null ? officeBackupPolicy.getPolicyName() : null)
                    + "... entering scheduleusersforpolicy... ");
            if (officeBackupPolicy != null) {
                logger.debug(Thread.currentThread().getName() + "... entering scheduleusersforpolicy... " + officeBackupPolicy.getPolicyName()
                        + "..." + Thread.currentThread().getName());
                logger.debug((MemoryStore.get(officeBackupPolicy.getPolicyName()) == null)
                        + "... entering memstore... " + officeBackupPolicy.getPolicyName() + "..." + Thread.currentThread().getName());

                // The MemoryStore entry keyed by the policy name is the claim. isBackupAllowed
                // adds it, and it is deleted either at the end of uploadFiles or in the no-users
                // branch below.
                if (MemoryStore.get(officeBackupPolicy.getPolicyName()) == null) {
                    logger.debug("... is Backup allowed first.... " + officeBackupPolicy.getPolicyName());
                    boolean isBackupAllowed = isBackupAllowed(officeBackupPolicy, firstTime);
                    logger.debug(officeBackupPolicy.getPolicyName() + "... is Backup allowed.... " + isBackupAllowed);
                    if (isBackupAllowed) {
                        logger.debug(officeBackupPolicy.getPolicyName() + "..policyThreadname..."
                                + MemoryStore.get(officeBackupPolicy.getPolicyName() + "thread") + "...."
                                + Thread.currentThread().getName());

                        logger
                                .debug("....inside schdeuleUsersForPolicy.........."
                                        + officeBackupPolicy.getPolicyName());

                        try {
                            // Waits one minute after the claim, which is made when the schedule is
                            // one minute away, so users are read at about the moment the schedule
                            // starts. An interrupt silently shortens the wait.
                            Thread.sleep(60000);
                        } catch (InterruptedException ex) {

                        }
                        // Users are read fresh for each scheduled run, and only those with mail
                        // backup enabled are kept.
                        List<User> allUsersForOfficeBackupPolicy
                                = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy.getPolicyName(),
                                        EX_POLICY_TYPE);

                        List<User> users = new ArrayList<>();

                        for (User user : allUsersForOfficeBackupPolicy) {

                            if (!user.isExchangeBkpEnabled()) {
                                continue;
                            }
                            users.add(user);
                        }

                        // With no users, the claim and the name in policyUnderProcess are both
                        // dropped, so the next schedule can claim the policy again.
                        if (CollectionUtils.isEmpty(users)) {
                            logger.debug("... no users available for policy.... " + officeBackupPolicy.getPolicyName());
                            policyUnderProcess.remove(officeBackupPolicy.getPolicyName());
                            MemoryStore.delete(officeBackupPolicy.getPolicyName());
                        } else {
                            logger
                                    .debug("... get users list ... " + users.size());
                            logger.debug("Creating thread for users for policy name ::"
                                    + officeBackupPolicy.getPolicyName());
                            // Hands the whole list to the cached user pool and returns. This
                            // worker then finishes, and the policy timer can start another worker
                            // while the upload runs. The MemoryStore claim stays until uploadFiles
                            // ends.
                            initiateMSDeltaQueries(cloud, userPool, users);

                        }
                        logger.debug("Thread ready for next File11 .... "
                                + officeBackupPolicyList.size());
                    }
                }

            } else {
                logger.error(".. no policy for ");
            }
            logger.debug("..completed policy..."
                    + (officeBackupPolicy != null ? officeBackupPolicy.getPolicyName() : null));

        } catch (Exception e1) {
            e1.printStackTrace();
            logger
                    .error("exception inside MailAutoScheduleJob .... "
                            + e1.getMessage());
            logger.trace("exception inside MailAutoScheduleJob ...."
                    + e1);
        }
        logger.error("completed users for schedule wait for next retry>>>>");
    }

    /**
     * Decides whether this worker may start the policy now; an inactive policy gives false. A
     * start is allowed only when the next schedule is one minute away and no other worker holds
     * the MemoryStore claim, which this call then takes together with the thread name.
     */
    private boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy, boolean firstTime) {
        boolean isBackupAllowed = false;

        if (!oneDriveBackupPolicy.isActive()) {
            logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
            return isBackupAllowed;
        }

        // Minutes until the next schedule, at least 1, or 12 when the policy has no usable
        // schedules.
        long nextSchedule = getNextScheduledMinute(oneDriveBackupPolicy);
        String policyName = oneDriveBackupPolicy.getPolicyName();

        // Replacement workers close to a schedule sleep until it instead of returning. With 2
        // minutes left, the worker sleeps 2 minutes and then treats the schedule as one minute
        // away. First-time workers never sleep here, so with 2 minutes left they return false. If
        // the sleep is interrupted, the value stays unchanged, so 2 stays 2 and the start is
        // refused.
        if (!firstTime && nextSchedule <= 2) {
            try {
                logger.debug(oneDriveBackupPolicy.getPolicyName()
                        + "....wait for mins..." + nextSchedule);
                Thread.sleep(nextSchedule * 60 * 1000);
                nextSchedule = 1;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        logger.debug(policyName + "....after getting nextscheduel..."
                + nextSchedule);
        // Any other value, such as 5 minutes, returns false. The worker ends, and the policy comes
        // round again after the queue is refilled.
        if (nextSchedule == 1) {
            logger.debug(policyName
                    + "... wait for backup schedule to start in 1 min for policy ..."
                    + policyName);
            // The first worker to find no entry stores the minute value under the policy name; a
            // later worker finds that entry and is refused.
            if (MemoryStore.get(policyName) == null) {
                logger.debug("... enable backup for policy ... " + policyName);
                MemoryStore.add(policyName, nextSchedule);

                // The thread name is stored under the policy name plus the suffix only when that
                // key is absent. Nothing in this class deletes that key, so it keeps the name of
                // the first worker that claimed the policy.
                if (MemoryStore.get(policyName + "thread") == null) {
                    MemoryStore.add(policyName + "thread", Thread
                            .currentThread().getName());
                }
                isBackupAllowed = true;
            } else {
                logger
                        .debug("... already backup enable for policy ... " + policyName);
                isBackupAllowed = false;
            }
        }

        return isBackupAllowed;

    }

    /**
     * Appends every mail policy from MSService to the static queue and returns that same list
     * object. getPolicyForProcessing calls this only when the queue is empty, so existing entries
     * are not duplicated.
     */
    private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {
        List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPolicies(cloudId, EX_POLICY_TYPE);
        for (OfficeBackupPolicy officeBackupPolicy : policyList) {
            officeBackupPolicyList.add(officeBackupPolicy);
        }
        return officeBackupPolicyList;
    }

    /**
     * Feeds users from a shared iterator, one per completed task. Each second the task waits for a
     * task on the pool to finish, then submits processUserFiles for the next user. When the
     * iterator is exhausted, it shuts the executor down, then cancels and clears its own timer and
     * task so a later call can start fresh ones.
     */
    public void checkThreadStatusAndStartUploadForUser(final Cloud cloud,
            final ExecutorService executor,
            final CompletionService<String> pool, final ListIterator<User> iterator,
            final long batchStartTime, final OfficeBackupPolicy officeBackupPolicy,
            final OfficeBackupPolicy officeBackupPolicyFromLocal) {

        if (userBackupTimer == null) {

            userBackupTimer = new Timer();

        }

        if (userBackupTimerTask == null) {
            userBackupTimerTask = new TimerTask() {

                @Override
                public void run() {
                    try {

                        logger
                                .debug("Check the task is completed>>>>>>>>");
                        Future<String> future = pool.take();
                        if (future.isDone()) {

                            logger.debug(
                                    "Thread is completed so assign new task>>>>>>>>>>>");
                            if (iterator.hasNext()) {

                                processUserFiles(cloud, executor, pool,
                                        iterator, batchStartTime, officeBackupPolicy, officeBackupPolicyFromLocal);
                            } else {
                                executor.shutdown();
                                userBackupTimer.cancel();
                                userBackupTimerTask.cancel();
                                userBackupTimer = null;
                                userBackupTimerTask = null;
                            }
                        }

                    } catch (Exception e) {
                        logger.debug(
                                "Error in checkThreadStatusAndStartUpload" + e);
                        logger
                                .debug("" + e);
                    }
                }
            };
            if (userBackupTimer != null && userBackupTimerTask != null) {
                userBackupTimer.schedule(userBackupTimerTask, 1000, 1000);

            }
        }
    }

    /**
     * Queues one processUser call for the next user of the shared iterator on the given pool.
     */
    private void processUserFiles(final Cloud cloud,
            final ExecutorService executor, final CompletionService<String> pool,
            final ListIterator<User> iterator, final long batchStartTime,
            final OfficeBackupPolicy officeBackupPolicy, final OfficeBackupPolicy officeBackupPolicyFromLocal) {
        logger
                .debug("......processUserFiles......... :");

        Runnable uploadJob = () -> {
            processUser(cloud, executor, pool, iterator, batchStartTime, officeBackupPolicy, officeBackupPolicyFromLocal);
        };
        pool.submit(uploadJob, "");
    }

    /**
     * Takes the next user from the iterator, if there is one, and runs that user's whole mail
     * backup on the calling thread. An exhausted iterator makes this a no-op.
     */
    private void processUser(
            final Cloud cloud,
            final ExecutorService executor,
            final CompletionService<String> pool,
            final ListIterator<User> iterator,
            long batchStartTime,
            OfficeBackupPolicy officeBackupPolicy,
            OfficeBackupPolicy officeBackupPolicyFromLocal) {

        if (iterator.hasNext()) {
            User user = iterator.next();

            logger.debug(user.getExchangePolicyName()
                    + "...mail process started user...." + user.getUserName());

            uploadMailsForUser(cloud, officeBackupPolicy, officeBackupPolicyFromLocal, batchStartTime, user);

            logger.debug(user.getExchangePolicyName() + "...mail process ended user...." + user.getUserName());

        }
    }

    /**
     * Parses a date-time in the DD_MMM_YYYY_HH_MM_SS pattern, using the default locale for month
     * names, and moves it to the start of its day so whole-day differences can be taken. A string
     * that does not fit the pattern throws ParseException.
     */
    @SuppressWarnings("deprecation")
    private static Date getDateByString(String currentBkpStarted)
            throws ParseException {
        DateFormat format
                = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
        Date date = format.parse(currentBkpStarted);
        // Hours and minutes are cleared but seconds are kept: an end at 23:50:30 becomes 00:00:30
        // of the same day, and at 09:00 the next day daysBetween then gives 1.
        date.setHours(0);
        date.setMinutes(0);
        return date;
    }

    /**
     * Starts a one-second poller for the per-user pool that only removes finished futures with a
     * non-blocking poll, so completed results do not pile up in the completion queue. It is
     * synchronized on the instance, as is the teardown in uploadFiles. While a poller exists, a
     * further call keeps the existing one, which goes on polling the pool it was created with.
     */
    public synchronized void checkThreadStatusAndStartUploadForUser(final Cloud cloud,
            final ExecutorService executor, final CompletionService<String> pool) {

        if (userPolicyBackupTimer == null) {

            userPolicyBackupTimer = new Timer();

        }

        if (userPolicyBackupTimerTask == null) {
            userPolicyBackupTimerTask = new TimerTask() {

                @Override
                public void run() {

                    logger
                            .debug("Check the task is completed>>>>>>>>");
                    try {
                        // poll returns null when nothing has finished, so the timer thread never
                        // blocks here, and at most one future is removed per second.
                        Future<String> future = pool.poll();
                        if (future != null && future.isDone()) {

                            logger.debug(
                                    "upload for user is done so wait for the next one >>>>>>>>>>>");
                        }

                    } catch (Exception e) {
                        logger.error(
                                "Error in checkThreadStatusAndStartUpload",
                                e);
                        logger
                                .trace("" + e);
                    }
                }
            };
            if (userPolicyBackupTimer != null && userPolicyBackupTimerTask != null) {
                userPolicyBackupTimer.schedule(userPolicyBackupTimerTask, 1000, 1000);

            }
        }

    }

    /**
     * Runs one user's mail backup with start and end logging; crawlUserData submits one of these
     * tasks per user.
     */
    private void crawlIndUserData(
            final Cloud cloud,
            final User user,
            final long batchStartTime,
            final OfficeBackupPolicy officeBackupPolicy,
            final OfficeBackupPolicy officeBackupPolicyFromLocal) {
        logger.debug(user.getExchangePolicyName()
                + "...mail process started user...." + user.getUserName());

        uploadMailsForUser(cloud, officeBackupPolicy, officeBackupPolicyFromLocal, batchStartTime, user);

        logger.debug(user.getExchangePolicyName() + "...mail process ended user...." + user.getUserName());
    }

    /**
     * Pauses the calling thread for ten seconds. An interrupt ends the pause early and is only
     * printed.
     */
    private void sleep10Sec() {
        try {
            logger.debug("....wait for 10 sec...");
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Submits one crawlIndUserData task per user in list order, so users earlier in the list start
     * first when the pool is smaller than the list. It then shuts the executor down, which accepts
     * no more tasks but finishes the queued ones. An empty list just shuts the executor down.
     */
    private void crawlUserData(
            final Cloud cloud,
            final ExecutorService executor,
            final CompletionService<String> pool,
            final List<User> finalUsersOrderToBkp,
            final long batchStartTime,
            final OfficeBackupPolicy officeBackupPolicy,
            final OfficeBackupPolicy officeBackupPolicyFromLocal) {

        if (!CollectionUtils.isEmpty(finalUsersOrderToBkp)) {
            logger.debug("....iteratorsize...." + finalUsersOrderToBkp.size());
            ListIterator<User> iterator = finalUsersOrderToBkp.listIterator();

            // The do-while relies on the non-empty check above, since next would throw on an empty
            // list. Each pass takes exactly one user.
            do {
                User user = iterator.next();

                logger.debug(iterator.hasNext()
                        + ".....user to process...." + user.getUserName());

                Runnable uploadJob = () -> {
                    crawlIndUserData(cloud, user, batchStartTime, officeBackupPolicy, officeBackupPolicyFromLocal);
                };

                pool.submit(uploadJob, "");

                // After the last submission, the thread waits ten seconds before shutting the
                // executor down.
                if (!iterator.hasNext()) {
                    sleep10Sec();
                }
            } while (iterator.hasNext());
            executor.shutdown();
        } else {
            executor.shutdown();
            logger.debug(".....shutdown....");
        }
    }

    /**
     * Backs up every user of one policy. It reads the policy and its stored local copy through the
     * first user, then splits the users into those whose last finished backup ended on an earlier
     * day and the rest. It runs them in that order on a fresh pool of 50 threads, or the
     * configured crawl limit, and waits for the pool to terminate. Finally it releases the
     * policy's MemoryStore claim.
     */
    private void uploadFiles(final Cloud cloud,
            final CompletionService<String> pool1, final List<User> usersList) {

        // usersList must not be empty; schdeuleUsersForPolicy calls this only with at least one
        // user. The policy found for the first user is used for the whole list.
        User firstUser = usersList.get(0);

        OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), firstUser.getUserName(),
                EX_POLICY_TYPE);

        // Local copy of the policy, looked up by name. uploadMailsForUser compares its
        // modification time with the current policy to detect changes.
        OfficeBackupPolicy officeBackupPolicyFromLocal
                = msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());

        logger
                .debug(".... before mail backup...................");

        try {
            long batchStartTime = System.currentTimeMillis();

            // usersNotBackedupList holds the names of users moved to the front, so the loop can
            // leave them out of the normal list.
            List<String> usersNotBackedupList = new ArrayList<>();
            List<User> finalUsersOrderToBkp = new ArrayList<>();
            List<User> newUsersToPriortizeBkp = new ArrayList<>();
            List<User> userInfoListlocal = new ArrayList<>();
            for (User user : usersList) {

                logger.debug("...check user....");
                logger.debug("...check user1...." + user.getUserName());
                Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), user.getUserName());
                boolean isBackupRunningStatus = false;
                logger.debug("...check user2...." + device);
                if (device != null) {
                    // Any failure in this block, such as an end time that does not parse, is
                    // swallowed, and the user stays in the normal list.
                    try {
                        logger.debug("...check user3...." + device.getUserName());
                        BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), user.getUserName(), device.getDeviceUUID());
                        logger.debug("...check user4...." + lastBkpBatch);
                        if (lastBkpBatch != null) {
                            String lastBkpStatus = lastBkpBatch.getStatus();
                            if (!StringUtils.isEmpty(lastBkpStatus)) {
                                // A last batch in any status other than the five listed counts as
                                // still running. Such users are not moved to the front but stay in
                                // the normal list.
                                isBackupRunningStatus = StringUtils.isNotEmpty(lastBkpStatus)
                                        && !"COMPLETED".equalsIgnoreCase(lastBkpStatus)
                                        && !"PAUSED".equalsIgnoreCase(lastBkpStatus)
                                        && !"INTERRUPTED".equalsIgnoreCase(lastBkpStatus)
                                        && !"ABORTED".equalsIgnoreCase(lastBkpStatus)
                                        && !"EXITED".equalsIgnoreCase(lastBkpStatus);
                            }

                            // Only users with no running backup are checked for how long ago their
                            // last backup ended.
                            if (!isBackupRunningStatus) {
                                DeviceBackupOverView deviceBackupOverView
                                        = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(), device.getDeviceUUID());
                                if (deviceBackupOverView != null) {
                                    Date lastBkpEndDate = getDateByString(deviceBackupOverView.getLastBkpEndTime());
                                    DateTime lastBkpEndDateTime = new DateTime(lastBkpEndDate);
                                    // Whole days from the day-start of the last end time to now.
                                    // An end at 23:50 on the previous day gives 1 at 09:00 today,
                                    // while an end earlier today gives 0 and keeps the user in
                                    // normal order.
                                    int lastBkpEndDiff = Days.daysBetween(lastBkpEndDateTime, new DateTime()).getDays();
                                    logger.debug(deviceBackupOverView.getLastBkpEndTime() + "....lastBkpstatus...." + user.getUserName() + "...." + lastBkpStatus + ".." + lastBkpEndDiff);
                                    // users not backed up since an earlier day go first
                                    if (lastBkpEndDiff > 0) {
                                        newUsersToPriortizeBkp.add(user);
                                        usersNotBackedupList.add(user.getUserName());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Each user lands in exactly one of the two lists. The normal list includes users
                // without a device, users with a running backup and users with no overview.
                if (!usersNotBackedupList.contains(user.getUserName())) {
                    userInfoListlocal.add(user);
                }
            }

            // Defaults to 50 threads, replaced by the configured crawl limit when that limit is
            // positive.
            int officeThreads = 50;
            if (PCHelperConstant.getCrawlThreadsLimit() > 0) {
                officeThreads = PCHelperConstant.getCrawlThreadsLimit();
            }
            logger.debug(userInfoListlocal.size() + "......newUsersToPriortizeBkp user-list...." + newUsersToPriortizeBkp.size());
            // Priority users come first, then the rest, each group in its original order.
            finalUsersOrderToBkp.addAll(newUsersToPriortizeBkp);
            finalUsersOrderToBkp.addAll(userInfoListlocal);
            logger.debug(userInfoListlocal.size() + "......user-list...." + newUsersToPriortizeBkp.size());
            logger.debug("......totaluser-list...." + finalUsersOrderToBkp.size());
            if (!CollectionUtils.isEmpty(finalUsersOrderToBkp)) {

                ExecutorService executor = Executors.newFixedThreadPool(officeThreads);
                CompletionService<String> pool = new ExecutorCompletionService<>(
                        executor);
                // Starts the completion-queue poller before any submission, so finished futures
                // are drained while users run.
                checkThreadStatusAndStartUploadForUser(cloud, executor, pool);

                crawlUserData(cloud, executor, pool, finalUsersOrderToBkp, batchStartTime, officeBackupPolicy, officeBackupPolicyFromLocal);

                // crawlUserData has already shut the executor down, so isTerminated becomes true
                // once every user task finishes. Progress is checked once a minute, so this task
                // can wait up to a minute longer than the uploads.
                while (!executor.isTerminated()) {
                    logger.debug("upload is still happening so wait...");
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                logger.debug("...completed pool.....");
                // Uses the same monitor as the synchronized poller starter, so no poller can be
                // created while this one is being torn down. Clearing both fields lets the next
                // uploadFiles start a new poller.
                synchronized (this) {
                    if (userPolicyBackupTimer != null) {
                        userPolicyBackupTimer.cancel();
                    }
                    userPolicyBackupTimer = null;
                    userPolicyBackupTimerTask = null;
                }
                executor.shutdown();
                pool = null;

            } else {
                logger.debug("...no users to process... ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("..error trying to parse user mail..." + e.getMessage());

        }
        // Runs whether or not the upload inside the try threw. It releases the claim so
        // isBackupAllowed can allow the policy's next schedule.
        MemoryStore.delete(officeBackupPolicy.getPolicyName());
        logger
                .debug(".... completed usersList....................");
    }

    /**
     * Backs up one user. It records the user as pending in UsersWOBackup and stops if there is no
     * mail device or a restore has asked to suspend backups. It merges the user's own included and
     * excluded folders into a fresh copy of the policy, and saves the policy when the local copy
     * is missing or has a different modification time. An active user with mail backup enabled
     * then goes through processUser, and the pending record is deleted at the end.
     */
    private void uploadMailsForUser(final Cloud cloud,
            OfficeBackupPolicy officeBackupPolicy,
            final OfficeBackupPolicy officeBackupPolicyFromLocal,
            final long batchStartTime,
            final User user) {
        boolean isPolicyModified = false;
        logger.debug("....inside for mail loopss.........." + user.getUserName());
        UsersWOBackup usersWOBackup = new UsersWOBackup();
        usersWOBackup.setProductType("MAIL");
        usersWOBackup.setUserName(user.getUserName());
        usersWOBackup.setPolicyName(officeBackupPolicy.getPolicyName());
        usersWOBackup.setCreatedTime(System.currentTimeMillis());

        // Saved before any check and deleted at the end of the method, so the record exists while
        // this user's backup runs.
        msService.saveUserBeforeBackup(usersWOBackup);

        String userName = user.getUserName();

        Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
        if (device == null) {
            return;
        }
        // check for any restore in progress
        RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());

        // A restore event for the device with suspendBackup set ends this user's turn, and no
        // upload is attempted.
        if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
            logger
                    .error(".....restore is running so backup cannot continue...  ");
            return;
        }
        int cloudId = cloud.getCloudId();

        if (device != null) {
            // Each user-defined inclusion folder becomes a BackupFolders with the same id and
            // path; the exclusion list below is converted the same way.
            List<BackupFolders> inclusionbackupFolders = new ArrayList<>();
            List<UserDefinedFolders> userDefinedFoldersList
                    = msService.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(), userName);
            if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
                for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
                    BackupFolders backupFolderElement = new BackupFolders();
                    backupFolderElement.setId(userDefinedFolders.getId());
                    backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                    inclusionbackupFolders.add(backupFolderElement);
                }
            }

            List<ExcludedFolders> exclusionbackupFolders = new ArrayList<>();
            List<UserDefinedFolders> exclusionuserDefinedFoldersList
                    = msService.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
            if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {

                for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
                    ExcludedFolders excludedFolderElement = new ExcludedFolders();
                    excludedFolderElement.setId(userDefinedFolders.getId());
                    excludedFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                    exclusionbackupFolders.add(excludedFolderElement);
                }
            }

            // the user's own copy of the policy, as the user's own folders are added to it
            officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloudId, userName, EX_POLICY_TYPE);
            // Null or empty folder lists are replaced by new lists, so the user's folders can be
            // appended below.
            if (CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
                officeBackupPolicy.setBackupFolders(new ArrayList<>());
            }
            if (CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
                officeBackupPolicy.setExcludedFolders(new ArrayList<>());
            }
            // In each list, the user's folders follow the policy's own folders.
            officeBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
            officeBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);

        }

        if (officeBackupPolicyFromLocal == null) {
            logger.debug(user.getUserName() + "..... policy local .... null..");
        }
        logger
                .debug(user.getUserName() + "...officeBackupPolicyFromLocal...");

        OfficeBackupPolicy officeBackupPolicyFromLoc = officeBackupPolicyFromLocal;

        try {
            // Saves the policy when no local copy exists or the modification times differ. A
            // missing local copy makes the current policy the local one and counts as unmodified;
            // a differing time sets isPolicyModified for processUser. A failed save is only
            // logged.
            if (officeBackupPolicyFromLocal == null
                    || officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal
                    .getLastModifiedTimestamp()) {

                if (officeBackupPolicyFromLocal == null) {
                    officeBackupPolicyFromLoc = officeBackupPolicy;
                } else {
                    isPolicyModified = true;
                }

                msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);

            }
        } catch (Exception e) {
            logger.error("...error trying to save local policy");
        }
        try {

            logger.debug(user.getUserName() + "users list1......................................."
                    + user);
            logger.debug(user.isExchangeBkpEnabled() + "users list1......................................."
                    + user.isActive());
            // Inactive users and users with mail backup turned off get no backup, but their
            // pending record is still deleted below.
            if (user != null && user.isActive() && user.isExchangeBkpEnabled()) {
                logger.error(user.getUserName()
                        + " %%%%%%% mail process started for user ...");
                processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLoc, isPolicyModified, batchStartTime);
                logger.error(user.getUserName()
                        + " %%%%%%% mail process ended for user ...");
            }

            logger
                    .debug("Thread ready for next user11 .... ");

        } catch (Exception e1) {
            e1.printStackTrace();
            logger.error(user.getUserName() + "exception inside MailAutoScheduleJob .... "
                    + e1.getMessage());
            logger.trace("exception inside MailAutoScheduleJob ...."
                    + e1);
        }
        msService.deleteUserAfterBackup(usersWOBackup);
    }

    /**
     * Starts one user's mail backup only when every gate passes. The user needs a mail device that
     * is neither blocked nor deleted, at least one privacy gateway that answers its ping, a policy
     * whose configured agent matches this component's name, and no backup already started for the
     * device. It then records a START_BACKUP event, asks MSService to process delta changes with
     * that event's id, and updates the event's status. Every exception is logged and swallowed.
     */
    public void processUser(User user, Cloud cloud,
            OfficeBackupPolicy oneDriveBackupPolicy,
            OfficeBackupPolicy oneDriveBackupPolicyFromLocal,
            boolean isPolicyModified, long batchStartTime) {

        try {

            String userName = user.getUserName();

            logger.debug("Processing " + userName);

            Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
            if (device == null) {
                logger.debug("... no onedrive device for user... " + userName);
                return;
            } else if (device.isBlocked()) {
                logger.debug("... device blocked for user... " + userName);
                return;
            } else if (device.isDeleted()) {
                logger.debug("... device blocked for user... " + userName);
                return;
            }

            // Gateway names are de-duplicated so each host is pinged at most once. Empty names are
            // skipped, and the loop stops at the first gateway that answers.
            List<PrivacyGateway> list = oneDriveBackupPolicy.getPrivacyGateways();
            Set<String> gateWays = new HashSet<>();
            for (PrivacyGateway gateway : list) {
                gateWays.add(gateway.getGatewayName());
            }

            boolean isBlukryptRunning = false;
            for (String gateway : gateWays) {
                if (StringUtils.isEmpty(gateway)) {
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

            // The policy names the component that must run its backup, compared ignoring case. Any
            // other component returns without doing work.
            if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
                logger.error(PCHelperConstant.getComponentName()
                        + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
                return;
            }

            // Uses the local copy's policy name for the current-batch lookup.
            boolean alreadyBkpStarted = isBkpAlreadyStarted(cloud, device, userName, oneDriveBackupPolicyFromLocal.getPolicyName());
            if (!alreadyBkpStarted) {
                // Checked before updateEventHub adds the new START_BACKUP entry.
                boolean isFullBkp = isFullBkpStarted(cloud, device, userName);

                ObjectId eventHubId = updateEventHub(cloud, device);
                msService.processDeltaChangesForUserMail(user, cloud, oneDriveBackupPolicy,
                        oneDriveBackupPolicyFromLocal, isPolicyModified, isFullBkp, eventHubId.toString(), batchStartTime);

                // Runs only after processDeltaChangesForUserMail returns. If that call throws, the
                // catch below skips this status update.
                msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
            } else {
                logger.debug("... backup already forced....");
            }
            logger.debug(" processed user .............. " + userName);
        } catch (Exception e) {
            e.printStackTrace();
            logger.trace("" + e);
            logger.error(
                    "Exception inside MailAutoScheduleJob Processor PooledConnectionFactory !"
                    + e.getMessage());

        }

    }

    /**
     * True when any event-hub entry for the device has the FULL_BACKUP action, ignoring case. Null
     * entries are skipped, and an empty or null list gives false.
     */
    private boolean isFullBkpStarted(Cloud cloud,
            Device device, String userName) {
        boolean fullBkpStarted = false;

        List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());

        if (!CollectionUtils.isEmpty(list)) {

            for (EventHub eventHub : list) {
                if (eventHub == null) {
                    continue;
                }

                if ("FULL_BACKUP".equalsIgnoreCase(eventHub
                        .getAction())) {
                    fullBkpStarted = true;
                    break;
                }
            }
        }
        return fullBkpStarted;
    }

    /**
     * Returns true on the first of three signs that a backup for the device is already under way
     * or deferred. These are an overview with status INTERRUPTED and the reason code compared
     * here, any START_BACKUP or FULL_BACKUP event-hub entry, or a non-empty current batch list. It
     * gives false only when none applies.
     */
    private boolean isBkpAlreadyStarted(Cloud cloud, Device device, String userName,
            String policyName) {
        boolean alreadyBkpStarted = false;

        DeviceBackupOverView deviceBackupOverView = msService.getDeviceBackupOverViewForDevice(cloud.getCloudId(), device.getDeviceUUID());
        logger.debug("....user backupallaowed..." + deviceBackupOverView);
        if (deviceBackupOverView != null) {
            logger.debug(userName + "....user backupallaowed..."
                    + deviceBackupOverView.getLastBkpStatus() + "..." + deviceBackupOverView.getReason());
            // Both values are compared case-sensitively; an INTERRUPTED overview with any other
            // reason does not count.
            if ("INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
                    && "1996".equals(deviceBackupOverView.getReason())) {
                logger.error(".....overload limit reached and deferred so wait..");
                return true;
            }
        }

        List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());

        if (!CollectionUtils.isEmpty(list)) {

            for (EventHub eventHub : list) {
                if (eventHub == null) {
                    continue;
                }

                if ("START_BACKUP".equalsIgnoreCase(eventHub
                        .getAction()) || "FULL_BACKUP".equalsIgnoreCase(eventHub
                                .getAction())) {
                    alreadyBkpStarted = true;
                    logger.debug(".....isBkpAllowed....true");
                    return alreadyBkpStarted;
                }
            }
        }
        // The current batch lookup is keyed by policy name, user name and device, and any batch
        // found counts as started.
        List<ODBBackupBatch> batchlist
                = msService.getCurrentBatch(policyName, userName, device.getDeviceUUID());

        if (!CollectionUtils.isEmpty(batchlist)) {
            logger.debug("... already batchlist is not empty  .... " + userName);
            alreadyBkpStarted = true;
            logger.debug(".....isBkpAllowed..batchlist...true");
            return alreadyBkpStarted;
        }

        return alreadyBkpStarted;
    }

    /**
     * Pings the gateway host over HTTPS at the fixed ping path, using the client from
     * HttpClientUtil. Only status 200 gives true; any other status or any exception gives false.
     */
    protected boolean isBluKryptRunning(String blukryptName) {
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
            if (responseCode == 200) {
                isBlukryptRunning = true;
            }
            logger.debug(responseCode + "..." + isBlukryptRunning + "... ableto reach blukrypt ..... " + url);

        } catch (Exception e) {
            logger.debug(e.getMessage() + "...... unableto reach blukrypt ..... " + url);
        } finally {
            // Releasing the request returns its connection to the client whether or not the call
            // succeeded.
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
        return isBlukryptRunning;
    }

    /**
     * Pops the head of the static policy queue, refilling the queue from MSService when it is
     * empty. If there are still no policies, it sleeps ten seconds and returns null. The head's
     * name is added to policyUnderProcess if absent, and in both branches the head is removed and
     * returned. With policies A, B and C queued, three calls return A, B and C, and the fourth
     * refills the queue and returns A again.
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
        if (oneDriveBackupPolicy == null) {
            try {
                logger.debug("... wait for next policy... ");
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        }
        logger.debug("...after list size....." + officeBackupPolicyList.size());

        return oneDriveBackupPolicy;
    }

    /**
     * Minutes from the start of the current minute to the earliest schedule occurrence after now
     * within the coming week. No schedules, or no dates built from them, gives 12.
     */
    private long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
        logger.debug(oneDriveBackupPolicy.getPolicyName()
                + "inside NEXT SCHEDULE TIME IN MINUTES:");
        List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());
        if (list == null || list.isEmpty()) {
            logger.debug(oneDriveBackupPolicy.getPolicyName()
                    + "..Schedule List is null or empty after retry so set default 12 mins");
            return 12;
        }

        NavigableSet<Date> dates = new TreeSet<>();

        getAppropriateDatesForSchedules(list, dates, 0);
        if (dates.isEmpty()) {
            return 12;
        }
        // higher gives the earliest date strictly after now; if there is none, the earliest date
        // overall is used.
        Date nextDateAfterNow = dates.higher(Calendar.getInstance().getTime());

        NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();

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
        currentTime.set(Calendar.SECOND, 0);

        // currentTime keeps its milliseconds, so the difference is measured from the start of the
        // current minute, give or take those milliseconds.
        long timeDiff = nextScheduleDate.getTime()
                - currentTime.getTime().getTime();

        logger.debug(oneDriveBackupPolicy.getPolicyName() + ".."
                + currentTime.getTime().getTime()
                + "...currenttime and scheduel time.." + nextScheduleDate.getTime()
                + "..diff..." + timeDiff);
        long nextScheduleMinute;
        // A non-positive difference is counted back from a full day: 5 minutes past gives 24 * 60
        // - 5 = 1435.
        if (timeDiff <= 0) {
            logger.debug(oneDriveBackupPolicy.getPolicyName()
                    + "...timeDiff <= 0.." + timeDiff);

            nextScheduleMinute = 24 * 60
                    - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
        } else {
            logger.debug(oneDriveBackupPolicy.getPolicyName()
                    + "...timeDiff > 0.." + timeDiff);

            // Truncated to whole minutes. With the schedule at 10:00 today and now 09:58:40, the
            // schedule date carries the current seconds (40) and currentTime is 09:58:00, so about
            // 160000 ms becomes 2. At 09:59:10, about 70000 ms becomes 1.
            nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math
                    .abs(timeDiff));
        }

        if (nextScheduleMinute == 0) {
            logger.debug(oneDriveBackupPolicy.getPolicyName()
                    + "Next schedule minute is zero");
            // the schedule is less than a minute ahead: it starts in the coming minute
            nextScheduleMinute = 1;
        }
        logger.debug(
                oneDriveBackupPolicy.getPolicyName() + "..NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);

        return nextScheduleMinute;
    }

    /**
     * Parses a bracketed, comma-separated list of integers: brackets and whitespace are removed,
     * the rest is split on commas, and each part is parsed, so [1, 3, 5] gives {1, 3, 5}. A part
     * that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] toIntArray1(String input) {
        String beforeSplit = input.replaceAll("\\[|\\]|\\s", ""); // remove brackets and whitespace

        String[] split = beforeSplit.split("\\,");

        int[] result = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            result[i] = Integer.parseInt(split[i]);

        }
        return result;
    }

    /**
     * Copies the name, start time, day numbers and backup type of each schedule into a ScheduleTO.
     * A null or empty input gives an empty list, which getNextScheduledMinute turns into 12.
     */
    private static List<ScheduleTO> getSchedulesList(
            List<Schedule> schedulesList) {
        List<ScheduleTO> list = new ArrayList<>();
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
     * Adds the schedule dates for the coming week (checkPrevSchedule 0)
     * or the past week (checkPrevSchedule 1) to the given set.
     */
    private static void getAppropriateDatesForSchedules(List<ScheduleTO> list,
            NavigableSet<Date> dates, int checkPrevSchedule) {
        // Day numbers follow Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7), since they are
        // compared with today's value. Each date keeps the calendar's current milliseconds.
        // Seconds are 0 for other days but the current seconds for today, and the TreeSet drops
        // equal dates.
        for (ScheduleTO scheduleTO : list) {

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            java.util.Date date1;
            try {
                // Start times are parsed as HH:mm. A value that does not parse is logged and skips
                // only that schedule; the other schedules are still added.
                date1 = sdf.parse(scheduleTO.getStartTime());
                Calendar calendar = Calendar.getInstance();

                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {

                    for (Integer i : scheduleTO.getDayArray()) {
                        Calendar calendar1 = Calendar.getInstance();
                        int currentSeconds = Calendar.getInstance().getTime()
                                .getSeconds();

                        // For a later weekday this week, the coming-week case lies i - dayOfWeek
                        // days ahead: Thursday (5) seen on Tuesday (3) is 2 days ahead. The
                        // past-week case subtracts 7 more, giving 5 days back.
                        if (i > dayOfWeek) {
                            if (checkPrevSchedule == 0) {
                                calendar1.add(Calendar.DAY_OF_MONTH, i
                                        - dayOfWeek);
                                calendar1.set(Calendar.HOUR_OF_DAY,
                                        date1.getHours());
                                calendar1.set(Calendar.MINUTE,
                                        date1.getMinutes());
                                calendar1.set(Calendar.SECOND,
                                        date1.getSeconds());
                                dates.add(calendar1.getTime());

                            } else if (checkPrevSchedule == 1) {
                                calendar1.add(Calendar.DAY_OF_MONTH, i
                                        - dayOfWeek - 7);
                                calendar1.set(Calendar.HOUR_OF_DAY,
                                        date1.getHours());
                                calendar1.set(Calendar.MINUTE,
                                        date1.getMinutes());
                                calendar1.set(Calendar.SECOND,
                                        date1.getSeconds());
                                dates.add(calendar1.getTime());

                            }
                        } else if (i < dayOfWeek) {
                            // For an earlier weekday, the coming-week case adds 7 - (dayOfWeek -
                            // i) days: Monday (2) seen on Thursday (5) is 4 days ahead. The
                            // past-week case uses i - dayOfWeek, giving 3 days back.
                            if (checkPrevSchedule == 0) {
                                calendar1.add(Calendar.DAY_OF_MONTH, 7
                                        - (dayOfWeek - i));
                                calendar1.set(Calendar.HOUR_OF_DAY,
                                        date1.getHours());
                                calendar1.set(Calendar.MINUTE,
                                        date1.getMinutes());
                                calendar1.set(Calendar.SECOND,
                                        date1.getSeconds());
                                dates.add(calendar1.getTime());

                            } else if (checkPrevSchedule == 1) {
                                calendar1.add(Calendar.DAY_OF_MONTH, i
                                        - dayOfWeek);
                                calendar1.set(Calendar.HOUR_OF_DAY,
                                        date1.getHours());
                                calendar1.set(Calendar.MINUTE,
                                        date1.getMinutes());
                                calendar1.set(Calendar.SECOND,
                                        date1.getSeconds());
                                dates.add(calendar1.getTime());

                            }
                        } else if (i == dayOfWeek) {

                            // For today's weekday, the time is set for today with the current
                            // seconds, and the comparisons below move it one week forward or back.
                            calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                            calendar1.set(Calendar.MINUTE, date1.getMinutes());
                            calendar1.set(Calendar.SECOND, currentSeconds);
                            if (checkPrevSchedule == 0
                                    && Calendar.getInstance().getTime().getTime() >= calendar1
                                    .getTime().getTime()) {
                                // today's time has passed (or is this very moment) so use the same day next week
                                calendar1.add(Calendar.DAY_OF_MONTH, 7);
                            } else if (checkPrevSchedule == 1
                                    && Calendar.getInstance().getTime().getTime() < calendar1
                                    .getTime().getTime()) {
                                // today's time is still ahead so use the same day last week
                                calendar1.add(Calendar.DAY_OF_MONTH, -7);
                            }
                            dates.add(calendar1.getTime());
                        }

                    }
                }
            } catch (ParseException e) {
                logger
                        .trace("" + e);
                logger
                        .error("Exception getting schedules " + e.getMessage());
            }

        }
    }

    /**
     * Saves a new event-hub entry that marks a scheduled backup start for the device's user:
     * action START_BACKUP, status CREATED, od status STARTED, acted on by Schedule. Returns the
     * saved id, or null if saving throws. While getEventHubForDeviceUUID returns such an entry,
     * isBkpAlreadyStarted reports the device as started.
     */
    public org.bson.types.ObjectId updateEventHub(Cloud cloud, Device device) {
        logger
                .debug("calling updateEventHub ....");
        org.bson.types.ObjectId eventHubId = null;
        try {

            int cloudId = cloud.getCloudId();

            String deviceUUID = device.getDeviceUUID();

            String userName = device.getUserName();
            String actionByUserName = "Schedule";
            String acctionToUserName = userName;

            // create eventhub
            logger
                    .debug("... creating event hub....");
            EventHub eventHub = new EventHub();
            eventHub.setActionBy(actionByUserName);
            eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED
                    .toString());
            eventHub.setActionToUserName(acctionToUserName);
            eventHub.setActionToDeviceUUID(deviceUUID);

            eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
            eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());

            eventHubId = msService.saveEventHubAction(cloudId, eventHub);

        } catch (Exception exe) {
            logger.error("... exception trying to save eventhub ..."
                    + exe.getMessage());
        }
        return eventHubId;
    }
}
