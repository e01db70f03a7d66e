package com.pg.timer;

import static com.pg.TestCatalogue.call;
import static com.pg.TestCatalogue.count;
import static com.pg.TestCatalogue.find;
import static com.pg.TestCatalogue.insert;
import static com.pg.TestCatalogue.mongo;
import static com.pg.TestCatalogue.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.TestCatalogue;
import com.pg.service.MSService;

/** OneDrive crawls of alice's drive (the stand-in's data folder), from behind the jobs' licence checks. */
class OneDriveBackupTest {

	private static final String ALICE = "alice@contoso.test";

	private MSService msService;

	@BeforeEach
	void setUp() throws Exception {
		msService = TestCatalogue.exampleCatalogue();
		// The drive folder is deleted first, so files from earlier tests do not reach the crawl.
		FileUtils.deleteDirectory(drive().toFile());
		// The contents are 17, 5 and 4 characters long, which gives the 26 asserted as
		// totalSizeToUpload.
		write("users/" + ALICE + "/OneDrive/Documents/Reports/q1.txt", "Quarterly figures");
		write("users/" + ALICE + "/OneDrive/Documents/notes.txt", "Notes");
		write("users/" + ALICE + "/OneDrive/todo.txt", "todo");
	}

	private static Path drive() throws Exception {
		return TestCatalogue.m365Data().resolve("users/" + ALICE + "/OneDrive");
	}

	private User alice() {
		return TestCatalogue.bean("userDao", UserDao.class).getUserByName(1, ALICE);
	}

	private OfficeBackupPolicy policy() {
		return msService.getOfficeBackupPolicyForUserName(1, ALICE, "ODB");
	}

	/**
	 * Unlike the mail tests, this uses the catalogue's own start-backup event instead of inserting
	 * one, then updates its od status.
	 */
	private void manualBackup() {
		EventHub event = msService.getStartBackupEventHubList(1).get(0);
		ODBManualBackupeJob job = new ODBManualBackupeJob();
		job.setMsService(msService);
		job.processUser(alice(), msService.getCloud(1), policy(), policy(), false, event.getId().toString());
		msService.updateEventHubOdStatus(1, event.getId());
	}

	private void autoBackup() {
		ODBAutoScheduleJob job = new ODBAutoScheduleJob();
		job.setMsService(msService);
		job.processUser(alice(), msService.getCloud(1), policy(), policy(), false, System.currentTimeMillis());
	}

	private ODBManualBackupeJob manualJob() {
		ODBManualBackupeJob job = new ODBManualBackupeJob();
		job.setMsService(msService);
		return job;
	}

	/**
	 * eventsUnderProcess holds ids as strings, so the id is converted before the lookup.
	 */
	private static boolean underProcess(ODBManualBackupeJob job, Object eventId) throws Exception {
		Field field = ODBManualBackupeJob.class.getDeclaredField("eventsUnderProcess");
		field.setAccessible(true);
		return ((Set<?>) field.get(job)).contains(eventId.toString());
	}

	private static List<Document> files(Object batchId) {
		return mongo().getCollection("driveFileInfo").find(new Document("backupBatchId", batchId.toString()))
				.into(new ArrayList<>());
	}

	private static Set<String> paths(List<Document> files) {
		// Each path is itemPath plus itemName, where itemPath begins with the 'Files' root.
		return files.stream().map(f -> f.getString("itemPath") + "/" + f.getString("itemName")).collect(Collectors.toSet());
	}

	@Test
	void theFirstCrawlRecordsEveryFileAndTheNextOnlyTheChanges() throws Exception {
		manualBackup();

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'od-alice'}");
		assertEquals("COMPLETED", batch.get("status"));
		assertEquals(3L, batch.get("noOfFiles"));
		// 17 + 5 + 4 = 26 bytes.
		assertEquals(26L, batch.get("totalSizeToUpload"));
		List<Document> files = files(batch.get("_id"));
		assertEquals(Set.of("Files/Documents/Reports/q1.txt", "Files/Documents/notes.txt", "Files/todo.txt"), paths(files));
		Document q1 = files.stream().filter(f -> f.getString("itemName").equals("q1.txt")).findFirst().get();
		assertEquals(17L, q1.get("size"));
		// Double.valueOf throws if versionId is not numeric, so this line alone asserts that it
		// is.
		Double.valueOf(q1.getString("versionId"));
		// There is one crawl entry per file.
		assertEquals(3, count("crawlDeltaFileInfo", "{}"));
		// Only the subfolders are listed here, not the 'Files' root.
		assertEquals(Set.of("Files/Documents", "Files/Documents/Reports"), mongo().getCollection("folderFileInfo")
				.distinct("itemPath", String.class).into(new HashSet<>()));
		// The first token is kept to show that the next run stores a new one.
		String firstToken = find("device", "{deviceUUID: 'od-alice'}").getString("deltaToken");
		assertTrue(firstToken.length() > 0);
		assertTrue(find("eventHub", "{}").getLong("lastUpdatedTime") > 0);

		// what the uploader writes for each file it backed up
		for (Document file : files) {
			// Each file gets a present image row whose devicePath and fileName match the crawl, so
			// the removed notes.txt can be found and marked.
			mongo().getCollection("backUpImage_od_alice").insertOne(new Document("odItemId", file.get("itemId"))
					.append("versionId", file.get("versionId")).append("deviceUUID", "od-alice")
					.append("devicePath", file.get("itemPath")).append("fileName", file.get("itemName"))
					.append("present", true).append("lastServerModifiedTime", 1L));
		}
		write("users/" + ALICE + "/OneDrive/Documents/new.txt", "new file");
		Path todo = write("users/" + ALICE + "/OneDrive/todo.txt", "todo, changed");
		Files.setLastModifiedTime(todo, FileTime.fromMillis(System.currentTimeMillis() + 5000));
		Files.delete(drive().resolve("Documents/notes.txt"));

		autoBackup();

		// The second batch is the one whose start timestamp differs from the first batch's.
		Document second = find("oDBBackupBatch", "{batchStartTimestamp: {$ne: " + batch.get("batchStartTimestamp") + "}}");
		assertEquals("COMPLETED", second.get("status"));
		assertEquals(2L, second.get("noOfFiles"));
		assertEquals(Set.of("Files/Documents/new.txt", "Files/todo.txt"), paths(files(second.get("_id"))));
		assertEquals(1, count("backUpImage_od_alice", "{fileName: 'notes.txt', status: 'DELETED', present: false}"));
		assertNotEquals(firstToken, find("device", "{deviceUUID: 'od-alice'}").getString("deltaToken"));
		// No event is left pending after the two runs.
		assertEquals(0, count("eventHub", "{odStatus: {$ne: 'COMPLETED'}}"));
		assertEquals(1, count("eventHub", "{actionBy: 'Schedule', odStatus: 'COMPLETED'}"));
	}

	@Test
	void thePolicysRulesDecideWhichFilesAreRecorded() throws Exception {
		// This excludes /Documents/Reports, admits only txt and doc extensions and sets
		// maxFileSize to '1'.
		mongo().getCollection("officeBackupPolicy").updateOne(Document.parse("{policyName: 'OneDrive'}"),
				Document.parse("{$set: {excludedFolders: [{folderPath: '/Documents/Reports'}],"
						+ " inclusionFilter: [{extensionName: 'txt,doc'}], maxFileSize: '1'}}"));
		write("users/" + ALICE + "/OneDrive/photo.png", "png");
		// This file is 2,097,153 bytes, which the size limit keeps out. photo.png is blocked by
		// the inclusion filter, and q1.txt by the excluded folder.
		write("users/" + ALICE + "/OneDrive/big.txt", "x".repeat(1048577 + 1048576));

		manualBackup();

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'od-alice'}");
		assertEquals(Set.of("Files/Documents/notes.txt", "Files/todo.txt"), paths(files(batch.get("_id"))));
	}

	@Test
	void withODBEnabledAUserWithoutABackupTargetGetsError543() throws Exception {
		// An 'ODB Enabled' cloud detail combined with backupTargetAssigned false leads to error
		// 543.
		mongo().getCollection("cloud").updateOne(new Document(),
				Document.parse("{$set: {cloudCustomisableDetails: [{name: 'ODB Enabled'}]}}"));
		mongo().getCollection("user").updateOne(new Document("userName", ALICE),
				Document.parse("{$set: {backupTargetAssigned: false}}"));
		Cloud cloud = msService.getCloud(1);

		ODBManualBackupeJob job = new ODBManualBackupeJob();
		job.setMsService(msService);
		job.processUser(alice(), cloud, policy(), policy(), false, msService.getStartBackupEventHubList(1).get(0).getId().toString());

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'od-alice'}");
		assertEquals("543", batch.get("errorCode"));
		// The batch still ends as COMPLETED, but no files are recorded and no delta token is
		// saved.
		assertEquals("COMPLETED", batch.get("status"));
		assertEquals(0, count("driveFileInfo", "{}"));
		assertNull(find("device", "{deviceUUID: 'od-alice'}").get("deltaToken"));
	}

	@Test
	void twoRunsOfTheManualJobDoNotTakeTheSameEvent() throws Exception {
		// Each call uses a new job instance, so the second call missing START_BACKUP shows that
		// the first take is recorded outside the instance.
		EventHub first = (EventHub) call(manualJob(), "getEventForProcessing", msService.getCloud(1));
		// This second event is inserted only after the first take, with lastUpdatedTime 0.
		insert("eventHub", "{action: 'FULL_BACKUP', actionBy: 'admin', actionStatus: 'CREATED', actionToUserName: '" + ALICE
				+ "', actionToDeviceUUID: 'od-alice', odStatus: 'STARTED', lastUpdatedTime: 0}");

		EventHub second = (EventHub) call(manualJob(), "getEventForProcessing", msService.getCloud(1));

		assertEquals("START_BACKUP", first.getAction());
		assertEquals("FULL_BACKUP", second.getAction());
	}

	@Test
	void aManualEventWhoseUserHasNoPolicyOrIsUnknownIsNotLeftUnderProcess() throws Exception {
		Object event = msService.getStartBackupEventHubList(1).get(0).getId();
		ODBManualBackupeJob job = manualJob();
		// Without oneDrivePolicyName, the event cannot be matched to a policy and must still be
		// released.
		mongo().getCollection("user").updateOne(new Document("userName", ALICE), Document.parse("{$unset: {oneDrivePolicyName: ''}}"));

		call(job, "schdeuleUsersForPolicy", msService.getCloud(1), null, null);
		assertFalse(underProcess(job, event));

		// alice is no longer in the catalogue: the event for her OneDrive is dropped, as for a user without OneDrive backup
		mongo().getCollection("user").deleteOne(new Document("userName", ALICE));
		// The same job runs again after alice has been removed from the catalogue.
		call(job, "schdeuleUsersForPolicy", msService.getCloud(1), null, null);
		assertFalse(underProcess(job, event));
		// The event is deleted rather than only released.
		assertEquals(0, count("eventHub", "{}"));
		// The OneDrive device's overview is set to status 2001.
		assertEquals(2001, find("deviceBackupOverView", "{deviceUUID: 'od-alice'}").get("status"));
	}

	@Test
	void twoPoliciesUploadingAtOnceEachGetThroughAllTheirUsers() throws Exception {
		ODBAutoScheduleJob job = new ODBAutoScheduleJob();
		job.setMsService(msService);
		Cloud cloud = msService.getCloud(1);
		// the first policy's upload is still waiting for its users
		ExecutorService firstExecutor = Executors.newFixedThreadPool(1);
		CompletionService<String> firstPool = new ExecutorCompletionService<>(firstExecutor);
		// The first pool gets an empty iterator, and its executor is not shut down here.
		job.checkThreadStatusAndStartUploadForUser(cloud, firstExecutor, firstPool, new ArrayList<User>().listIterator(), 0L);

		// the second policy: three users (no OneDrive device, so nothing to crawl), one crawl thread
		List<User> users = new ArrayList<>();
		for (String name : List.of("ben", "cara", "dan")) {
			// The users have OneDrive backup enabled and the OneDrive policy, but no device, so
			// their processing has nothing to crawl.
			insert("user", "{userName: '" + name + "@contoso.test', active: true, onedriveBkpEnabled: true, oneDrivePolicyName: 'OneDrive'}");
			users.add(TestCatalogue.bean("userDao", UserDao.class).getUserByName(1, name + "@contoso.test"));
		}
		ListIterator<User> iterator = users.listIterator();
		ExecutorService secondExecutor = Executors.newFixedThreadPool(1);
		CompletionService<String> secondPool = new ExecutorCompletionService<>(secondExecutor);
		// The second pool starts its upload check, then the private processUserFiles works through
		// the same iterator.
		job.checkThreadStatusAndStartUploadForUser(cloud, secondExecutor, secondPool, iterator, 0L);
		call(job, "processUserFiles", cloud, secondExecutor, secondPool, iterator, 0L);

		// awaitTermination returns true only once the executor has been shut down and its tasks
		// are done, so the job must shut down the second pool after its users.
		assertTrue(secondExecutor.awaitTermination(30, TimeUnit.SECONDS));
		// All three users were taken from the iterator.
		assertFalse(iterator.hasNext());
		// A task is completed on the first pool only now, after the second policy finished; its
		// executor must then be shut down as well.
		firstPool.submit(() -> { }, "");
		assertTrue(firstExecutor.awaitTermination(30, TimeUnit.SECONDS));
	}
}
