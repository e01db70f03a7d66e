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
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.TestCatalogue;
import com.pg.service.MSService;

/** Crawls of alice's mailbox (the stand-in's data folder), from behind the jobs' licence checks. */
class MailBackupTest {

	private static final String ALICE = "alice@contoso.test";
	private static final String MAILBOX = "users/" + ALICE + "/";

	private MSService msService;

	@BeforeEach
	void setUp() throws Exception {
		msService = TestCatalogue.exampleCatalogue();
		// eventHub is emptied after the catalogue load, so the event a test inserts is the only
		// start-backup event and is found at index 0.
		mongo().getCollection("eventHub").deleteMany(new Document());
		FileUtils.deleteDirectory(TestCatalogue.m365Data().resolve(MAILBOX).toFile());
		write(MAILBOX + "Mail/Inbox/hello.eml", "From: bob@contoso.test\nTo: alice@contoso.test\nSubject: Hello\n\nHi Alice\n");
		write(MAILBOX + "Mail/Inbox/Projects/plan.eml", "From: carol@contoso.test\nTo: alice@contoso.test\nSubject: Plan\n\nPlan\n");
		// Sent is not among the paths the first crawl records; it appears only when a user-defined
		// folder or the prior policy names it in the tests below.
		write(MAILBOX + "Mail/Sent/re.eml", "From: alice@contoso.test\nTo: bob@contoso.test\nSubject: Re: Hello\n\nHi\n");
		write(MAILBOX + "Contacts/Bob", "Bob, +1 555 0100");
		write(MAILBOX + "Tasks/Renew", "Renew the licence");
		write(MAILBOX + "Calendar/Meeting", "Team meeting");
		// Archive/2019 is recorded under the path 'In-Place Archive/2019' with the inPlaceArchive
		// flag.
		write(MAILBOX + "Archive/2019/old-1", "old mail");
	}

	private User alice() {
		// The user is read again on each call, so a run gets the user as currently stored.
		return TestCatalogue.bean("userDao", UserDao.class).getUserByName(1, ALICE);
	}

	private OfficeBackupPolicy policy() {
		return msService.getOfficeBackupPolicyForUserName(1, ALICE, OfficeBackupPolicy.TYPE.EXCHANGE.toString());
	}

	/**
	 * Inserts an admin START_BACKUP event for mail-alice, hands its id to processUser, then
	 * updates the event's od status.
	 */
	private void manualBackup() {
		insert("eventHub", "{action: 'START_BACKUP', actionBy: 'admin', actionToUserName: '" + ALICE
				+ "', actionToDeviceUUID: 'mail-alice', odStatus: 'STARTED'}");
		String eventId = msService.getStartBackupEventHubList(1).get(0).getId().toString();
		OutlookBackupScheduleJob job = new OutlookBackupScheduleJob();
		job.setMsService(msService);
		job.processUser(alice(), msService.getCloud(1), policy(), policy(), false, false, eventId);
		msService.updateEventHubOdStatus(1, msService.getStartBackupEventHubList(1).get(0).getId());
	}

	private void autoBackup() {
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		job.setMsService(msService);
		// The automatic run takes the current time as its last argument; no event is inserted for
		// it.
		job.processUser(alice(), msService.getCloud(1), policy(), policy(), false, System.currentTimeMillis());
	}

	private static List<Document> records(Object batchId) {
		// driveFileInfo stores the batch id as a string, so the batch's ObjectId is converted
		// before matching.
		return mongo().getCollection("driveFileInfo").find(new Document("backupBatchId", batchId.toString()))
				.into(new ArrayList<>());
	}

	private static Set<String> paths(List<Document> records) {
		return records.stream().map(r -> r.getString("itemPath")).collect(Collectors.toSet());
	}

	@Test
	void theFirstCrawlRecordsEachItemAndTheNextOnlyTheChanges() throws Exception {
		manualBackup();

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'mail-alice'}");
		assertEquals("COMPLETED", batch.get("status"));
		List<Document> records = records(batch.get("_id"));
		// The crawl writes one record per folder, not per message: Inbox, Inbox/Projects,
		// Contacts, Tasks, Calendar and the archive folder give six, which matches noOfFiles.
		assertEquals(Set.of("Inbox", "Inbox/Projects", "Contacts", "Tasks", "Calendar", "In-Place Archive/2019"),
				paths(records));
		assertEquals(6L, batch.get("noOfFiles"));
		assertEquals(1, count("driveFileInfo", "{itemPath: 'Inbox', mail: true}"));
		assertEquals(1, count("driveFileInfo", "{itemPath: 'In-Place Archive/2019', inPlaceArchive: true}"));
		// deltaPath keeps sync state per folder, with mail folders under their paths and contacts,
		// tasks and calendar under lower-case names.
		assertEquals(Set.of("Inbox", "Inbox/Projects", "contacts", "tasks", "calendar", "In-Place Archive/2019"),
				mongo().getCollection("deltaPath").distinct("path", String.class).into(new HashSet<>()));

		// what the uploader writes for each message it backed up
		for (Document record : records) {
			// odItemId and fileName both take the record's itemId, and present is true; the
			// DELETED checks after the second run look these rows up by odItemId.
			mongo().getCollection("backUpImage_mail_alice").insertOne(new Document("odItemId", record.get("itemId"))
					.append("deviceUUID", "mail-alice").append("devicePath", record.get("itemPath"))
					.append("fileName", record.get("itemId")).append("mail", true).append("present", true));
		}
		// This sets up three changes between runs: a new message in Inbox, a removed Inbox message
		// and a removed contact.
		write(MAILBOX + "Mail/Inbox/news.eml", "From: dan@contoso.test\nTo: alice@contoso.test\nSubject: News\n\nNews\n");
		Files.delete(TestCatalogue.m365Data().resolve(MAILBOX + "Mail/Inbox/hello.eml"));
		Files.delete(TestCatalogue.m365Data().resolve(MAILBOX + "Contacts/Bob"));
		// The contacts delta link is kept so the test can show that the sync advanced despite the
		// removed contact.
		String contactsState = find("deltaPath", "{path: 'contacts'}").getString("deltaLink");

		autoBackup();

		// The second batch is picked by excluding the first batch's _id, written as $oid extended
		// JSON.
		Document second = find("oDBBackupBatch", "{deviceUUID: 'mail-alice', _id: {$ne: {$oid: '" + batch.get("_id") + "'}}}");
		assertEquals("COMPLETED", second.get("status"));
		List<Document> changes = records(second.get("_id"));
		// Only Inbox changed among the mail folders, so a single record is written; Inbox/Projects
		// is left out.
		assertEquals(Set.of("Inbox"), paths(changes));
		assertEquals(1, changes.size());
		assertEquals(1L, second.get("noOfFiles"));
		Document hello = records.stream().filter(r -> "Inbox".equals(r.get("itemPath"))).findFirst().get();
		// The first crawl's Inbox record and the image row share an itemId, so the Inbox change
		// marks exactly that row DELETED.
		assertEquals(1, count("backUpImage_mail_alice", "{odItemId: '" + hello.get("itemId") + "', status: 'DELETED'}"));
		// The /^Inbox/ pattern also matches Inbox/Projects, whose row must stay unmarked.
		assertEquals(0, count("backUpImage_mail_alice", "{devicePath: /^Inbox/, status: 'DELETED', odItemId: {$ne: '"
				+ hello.get("itemId") + "'}}"));
		// An automatic run leaves an event by 'Schedule' in COMPLETED state.
		assertEquals(1, count("eventHub", "{actionBy: 'Schedule', odStatus: 'COMPLETED'}"));
		// a deleted contact does not stop the contacts sync; unchanged tasks and calendar items stay as they are
		assertNotEquals(contactsState, find("deltaPath", "{path: 'contacts'}").getString("deltaLink"));
		assertEquals(0, count("backUpImage_mail_alice", "{status: 'DELETED', devicePath: {$in: ['Tasks', 'Calendar']}}"));
	}

	@Test
	void aPolicyThatDropsAFolderMarksItsBackedUpItemsDeletedAndEnds() throws Exception {
		// There are two Sent entries in the crawl state, but only sent-1 gets a backed-up image
		// row below.
		insert("crawlDeltaFileInfo", "{itemPath: 'Sent', itemId: 'sent-1', userName: '" + ALICE + "', deviceUUID: 'mail-alice'}",
				"{itemPath: 'Sent', itemId: 'sent-2', userName: '" + ALICE + "', deviceUUID: 'mail-alice'}");
		insert("backUpImage_mail_alice", "{odItemId: 'sent-1', deviceUUID: 'mail-alice', devicePath: 'Sent', fileName: 'sent-1', mail: true, present: true}");
		// This local policy gets Sent added, while the other policy argument comes fresh from
		// policy() without it, so Sent is the folder that is dropped between the two.
		OfficeBackupPolicy local = policy();
		BackupFolders sent = new BackupFolders();
		sent.setFolderPath("Sent");
		local.getBackupFolders().add(sent);
		insert("eventHub", "{action: 'START_BACKUP', actionBy: 'admin', actionToUserName: '" + ALICE
				+ "', actionToDeviceUUID: 'mail-alice', odStatus: 'STARTED'}");
		OutlookBackupScheduleJob job = new OutlookBackupScheduleJob();
		job.setMsService(msService);

		// The run must finish within two minutes; a hang fails the test instead of blocking the
		// build.
		assertTimeoutPreemptively(Duration.ofMinutes(2), () -> job.processUser(alice(), msService.getCloud(1), policy(), local,
				true, false, msService.getStartBackupEventHubList(1).get(0).getId().toString()));

		assertEquals(1, count("backUpImage_mail_alice", "{odItemId: 'sent-1', status: 'DELETED'}"));
		// The crawl entry of the marked item is removed.
		assertEquals(0, count("crawlDeltaFileInfo", "{itemId: 'sent-1'}"));
		// never backed up: nothing to mark, and the entry stays
		assertEquals(1, count("crawlDeltaFileInfo", "{itemId: 'sent-2'}"));
	}

	@Test
	void aMailboxThatGraphCannotFindGetsError544() throws Exception {
		FileUtils.deleteDirectory(TestCatalogue.m365Data().resolve(MAILBOX + "Mail").toFile());

		manualBackup();

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'mail-alice'}");
		assertEquals("544", batch.get("errorCode"));
		assertEquals(0, count("driveFileInfo", "{}"));
		assertEquals(true, find("user", "{userName: '" + ALICE + "'}").get("failedMailBox"));
	}

	private static Set<Thread> timerThreads() {
		// The threads are matched by the "Timer-" name prefix that java.util.Timer gives its
		// threads by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
				.collect(Collectors.toSet());
	}

	@Test
	void anAutoRunWaitsForItsUsersKeepsEachUsersFoldersAndLeavesNoTimerBehind() throws Exception {
		String bob = "bob@contoso.test";
		FileUtils.deleteDirectory(TestCatalogue.m365Data().resolve("users/" + bob).toFile());
		write("users/" + bob + "/Mail/Inbox/a.eml", "From: carol@contoso.test\nTo: bob@contoso.test\nSubject: A\n\nA\n");
		write("users/" + bob + "/Mail/Sent/b.eml", "From: bob@contoso.test\nTo: carol@contoso.test\nSubject: B\n\nB\n");
		// bob gets the same 'Mail' policy as alice and his own device collection, but no
		// user-defined folder.
		insert("user", "{userName: '" + bob + "', emailId: '" + bob + "', active: true, backupTargetAssigned: true, "
				+ "exchangeBkpEnabled: true, exchangePolicyName: 'Mail'}");
		insert("device", "{deviceUUID: 'mail-bob', userName: '" + bob + "', productType: 'MAIL', destCollection: 'backUpImage_mail_bob'}");
		// Only alice gets Sent as a user-defined folder.
		insert("userDefinedFolders", "{deviceUUID: 'mail-alice', userName: '" + ALICE + "', folderPath: 'Sent'}");
		// This snapshot lets the test tell apart the timer threads started by this run.
		Set<Thread> before = timerThreads();
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		job.setMsService(msService);
		// uploadFiles receives both users in one list.
		call(job, "uploadFiles", msService.getCloud(1), null,
				List.of(alice(), TestCatalogue.bean("userDao", UserDao.class).getUserByName(1, bob)));

		Document alices = find("oDBBackupBatch", "{deviceUUID: 'mail-alice'}");
		Document bobs = find("oDBBackupBatch", "{deviceUUID: 'mail-bob'}");
		assertEquals("COMPLETED", alices.get("status"));
		assertEquals("COMPLETED", bobs.get("status"));
		// alice's batch includes Sent, from her user-defined folder.
		assertTrue(paths(records(alices.get("_id"))).contains("Sent"));
		Set<String> bobsPaths = paths(records(bobs.get("_id")));
		// bob's batch has Inbox but not Sent, so alice's extra folder did not carry over to him.
		assertTrue(bobsPaths.contains("Inbox") && !bobsPaths.contains("Sent"), bobsPaths.toString());
		Set<Thread> started = timerThreads();
		started.removeAll(before);
		for (Thread timer : started) {
			// Each timer started by the run must end within five seconds of the run returning.
			timer.join(5000);
			assertFalse(timer.isAlive(), timer.getName());
		}
	}

	@Test
	void aManualEventThatCannotBeHandledIsReleased() throws Exception {
		// The first case is an unknown user, and the second is a known user whose
		// exchangePolicyName has been removed.
		assertReleased("nobody@contoso.test");
		mongo().getCollection("user").updateOne(new Document("userName", ALICE),
				new Document("$unset", new Document("exchangePolicyName", "")));
		assertReleased(ALICE);
	}

	/**
	 * Each call starts from an eventHub holding only one START_BACKUP event for the given user. It
	 * then runs the private scheduling step and checks that the event's id is not left in
	 * eventsUnderProcess.
	 */
	private void assertReleased(String userName) throws Exception {
		mongo().getCollection("eventHub").deleteMany(new Document());
		insert("eventHub", "{action: 'START_BACKUP', actionBy: 'admin', actionToUserName: '" + userName
				+ "', actionToDeviceUUID: 'mail-alice', odStatus: 'STARTED'}");
		String eventId = msService.getStartBackupEventHubList(1).get(0).getId().toString();
		OutlookBackupScheduleJob job = new OutlookBackupScheduleJob();
		job.setMsService(msService);
		call(job, "schdeuleUsersForPolicy", msService.getCloud(1), null, null);
		Field underProcess = OutlookBackupScheduleJob.class.getDeclaredField("eventsUnderProcess");
		underProcess.setAccessible(true);
		// The user name is passed as the failure message, so it shows which of the two cases
		// failed.
		assertFalse(((Set<?>) underProcess.get(job)).contains(eventId), userName);
	}
}
