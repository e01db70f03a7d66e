/*
 * Runs the SharePoint backup jobs against a site folder written under TestCatalogue.m365Data() and
 * checks what they leave in MongoDB. setUp rebuilds the catalogue, empties eventHub and writes
 * three files into two libraries, Documents and Shared. The helpers drive either the manual job,
 * for a START_BACKUP event they insert, or the scheduled job, calling their per-site methods
 * directly. The tests then read the batches, file records, delta paths, device and user flags and
 * events that those runs leave.
 */
package com.pg.timer;

import static com.pg.TestCatalogue.call;
import static com.pg.TestCatalogue.count;
import static com.pg.TestCatalogue.find;
import static com.pg.TestCatalogue.insert;
import static com.pg.TestCatalogue.mongo;
import static com.pg.TestCatalogue.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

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
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.TestCatalogue;
import com.pg.service.MSService;

/** Crawls of the site team-site (the stand-in's data folder), from behind the jobs' checks. */
class SharePointBackupTest {

	/**
	 * Path of the site below the data folder; each folder directly under it is a library, so
	 * setUp's files give the libraries Documents and Shared.
	 */
	private static final String SITE = "sites/team-site/";

	private MSService msService;

	@BeforeEach
	void setUp() throws Exception {
		msService = TestCatalogue.exampleCatalogue();
		// The site folder is deleted as well so that files left by an earlier test are not
		// crawled.
		mongo().getCollection("eventHub").deleteMany(new Document());
		FileUtils.deleteDirectory(TestCatalogue.m365Data().resolve(SITE).toFile());
		// The contents add up to 20 bytes (6 + 6 + 8), the totalSizeToUpload the first test
		// expects.
		write(SITE + "Documents/Plans/a.txt", "Plan A");
		write(SITE + "Documents/readme.txt", "Readme");
		write(SITE + "Shared/b.txt", "Shared b");
	}

	private User site() {
		return TestCatalogue.bean("userDao", UserDao.class).getUserByName(1, "team-site");
	}

	private OfficeBackupPolicy policy() {
		return msService.getOfficeBackupPolicyForUserName(1, "team-site", "Sharepoint");
	}

	private void manualBackup() {
		insert("eventHub", "{action: 'START_BACKUP', actionBy: 'admin', actionToUserName: 'team-site',"
				+ " actionToDeviceUUID: 'sp-team-site', odStatus: 'STARTED'}");
		// The inserted event is taken as get(0) of the start-backup list, which holds only that
		// event because setUp emptied eventHub.
		String eventId = msService.getStartBackupEventHubList(1).get(0).getId().toString();
		SharePointManualBackupJob job = new SharePointManualBackupJob();
		job.setMsService(msService);
		// The site's Sharepoint policy is passed for both policy parameters.
		job.processUser(site(), msService.getCloud(1), policy(), policy(), false, false, eventId);
		// Updates the same event's odStatus after the job returns, through the service rather than
		// the job.
		msService.updateEventHubOdStatus(1, msService.getStartBackupEventHubList(1).get(0).getId());
	}

	private void autoBackup() {
		SPAutoScheduleJob job = new SPAutoScheduleJob();
		job.setMsService(msService);
		job.processSite(site(), 1, policy(), policy(), false, System.currentTimeMillis());
	}

	/**
	 * The batch id is matched in its string form.
	 */
	private static List<Document> files(Object batchId) {
		return mongo().getCollection("driveFileInfo").find(new Document("backupBatchId", batchId.toString()))
				.into(new ArrayList<>());
	}

	/** A file's library-prefixed folder path (a library's own files have "<library>/") and its name. */
	private static Set<String> paths(List<Document> files) {
		return files.stream().map(f -> f.getString("itemPath") + " " + f.getString("itemName")).collect(Collectors.toSet());
	}

	@Test
	void theFirstCrawlRecordsEachLibraryAndTheNextOnlyTheChange() throws Exception {
		manualBackup();

		Document batch = find("oDBBackupBatch", "{deviceUUID: 'sp-team-site'}");
		assertEquals("COMPLETED", batch.get("status"));
		List<Document> files = files(batch.get("_id"));
		assertEquals(Set.of("Documents/Plans a.txt", "Documents/ readme.txt", "Shared/ b.txt"), paths(files));
		assertEquals(3L, batch.get("noOfFiles"));
		assertEquals(20L, batch.get("totalSizeToUpload"));
		assertEquals(3, count("driveFileInfo", "{sharePoint: true, siteId: 'team-site'}"));
		assertEquals(Set.of("Documents", "Shared"),
				mongo().getCollection("siteDeltaPath").distinct("siteName", String.class).into(new HashSet<>()));

		// Records each first-crawl file in the site's backUpImage collection, marked present,
		// before a new file is added; the second crawl is then expected to report only that new
		// file.
		for (Document file : files) {
			mongo().getCollection("backUpImage_sp_team_site").insertOne(new Document("odItemId", file.get("itemId"))
					.append("versionId", file.get("versionId")).append("deviceUUID", "sp-team-site")
					.append("devicePath", file.get("itemPath")).append("fileName", file.get("itemName"))
					.append("present", true));
		}
		write(SITE + "Shared/c.txt", "new file");

		autoBackup();

		// Picks the second run's batch by excluding the first batch's _id.
		Document second = find("oDBBackupBatch", "{deviceUUID: 'sp-team-site', _id: {$ne: {$oid: '" + batch.get("_id") + "'}}}");
		assertEquals("COMPLETED", second.get("status"));
		assertEquals(Set.of("Shared/ c.txt"), paths(files(second.get("_id"))));
		assertEquals(1L, second.get("noOfFiles"));
	}

	@Test
	void aSiteTheTenantNoLongerHasBlocksItsDeviceAndUser() throws Exception {
		// With the site's folder gone, the manual backup runs for a site that the data folder no
		// longer has.
		FileUtils.deleteDirectory(TestCatalogue.m365Data().resolve(SITE).toFile());

		manualBackup();

		assertEquals(true, find("device", "{deviceUUID: 'sp-team-site'}").get("blocked"));
		assertEquals(false, find("user", "{userName: 'team-site'}").get("active"));
		assertEquals(1, count("auditHistory", "{actionType: 14}"));
		assertEquals(0, count("driveFileInfo", "{}"));
	}

	/** The manual job's worker takes the event while the site's field is wrong, then again once it is set right. */
	private void eventTakenAgainOnceRight(String field, Object wrong, Object right) throws Exception {
		SharePointManualBackupJob job = new SharePointManualBackupJob();
		job.setMsService(msService);
		insert("eventHub", "{action: 'START_BACKUP', actionBy: 'admin', actionToUserName: 'team-site',"
				+ " actionToDeviceUUID: 'sp-team-site', odStatus: 'STARTED'}");
		// The same job and the same STARTED event serve both passes: the first with the field set
		// wrong, the second with it set right.
		for (Object value : List.of(wrong, right)) {
			mongo().getCollection("user").updateOne(new Document("userName", "team-site"),
					new Document("$set", new Document(field, value)));
			// Calls the job's schdeuleUsersForPolicy by name with null for its last two arguments;
			// the 60-second preemptive timeout fails the test rather than hanging it if a pass
			// never returns.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> call(job, "schdeuleUsersForPolicy", msService.getCloud(1), null, null));
		}
		// After both passes, one completed batch and exactly one completed event are expected.
		assertEquals("COMPLETED", find("oDBBackupBatch", "{deviceUUID: 'sp-team-site'}").get("status"));
		assertEquals(1, count("eventHub", "{odStatus: 'COMPLETED'}"));
	}

	@Test
	void anEventOfAnInactiveSiteIsBackedUpOnceTheSiteIsActive() throws Exception {
		eventTakenAgainOnceRight("active", false, true);
	}

	@Test
	void anEventThatFailsForWantOfAPolicyIsBackedUpOnceTheSiteHasOne() throws Exception {
		eventTakenAgainOnceRight("policyName", "none", "Sites");
	}

	@Test
	void aSiteOfAScheduledRunAddsItsFoldersToItsOwnPolicyOnly() throws Exception {
		// Adds one user-defined folder for the site before the scheduled upload runs.
		insert("userDefinedFolders", "{deviceUUID: 'sp-team-site', userName: 'team-site', folderPath: '/Documents/Plans'}");
		SPAutoScheduleJob job = new SPAutoScheduleJob();
		job.setMsService(msService);
		OfficeBackupPolicy runPolicy = policy();

		// Calls uploadSPFilesForSite by name with null as its third argument, keeping runPolicy to
		// inspect afterwards.
		call(job, "uploadSPFilesForSite", 1, runPolicy, null, System.currentTimeMillis(), site());

		// The policy object handed to the run ends with one backup folder, while the stored Sites
		// policy is expected to hold two.
		assertEquals(1, runPolicy.getBackupFolders().size());
		assertEquals(2, find("localOfficeBackupPolicy", "{policyName: 'Sites'}").getList("backupFolders", Document.class).size());
		assertEquals("COMPLETED", find("oDBBackupBatch", "{deviceUUID: 'sp-team-site'}").get("status"));
	}
}
