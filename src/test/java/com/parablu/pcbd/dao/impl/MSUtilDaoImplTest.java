/*
 * Tests the MS util DAO on a test catalogue that setUp clears before each test. It covers event
 * records, backup batches and their file records, per-device backup image collections, saved delta
 * links and tokens, folder records and the local copy of a policy. Each test mixes rows that
 * should match with rows that should not, so every assertion checks a filter as well as a result.
 * The helpers create batches through the DAO itself, so batch ids are the hex strings that
 * saveBatchDetails returns.
 */
package com.parablu.pcbd.dao.impl;

import static com.pg.TestCatalogue.count;
import static com.pg.TestCatalogue.find;
import static com.pg.TestCatalogue.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.pg.TestCatalogue;
import com.pg.domain.DriveFileInfo;

class MSUtilDaoImplTest {

	private MSUtilDao dao;

	@BeforeEach
	void setUp() {
		TestCatalogue.clear();
		dao = TestCatalogue.bean("msUtilDao", MSUtilDao.class);
	}

	/**
	 * Sorting the target user names keeps the assertions independent of the order in which the
	 * query returns rows.
	 */
	private static List<String> users(List<EventHub> events) {
		return events.stream().map(EventHub::getActionToUserName).sorted().collect(Collectors.toList());
	}

	@Test
	void eventsStayOpenUntilFinished() {
		// Only open START_BACKUP or FULL_BACKUP events should be listed: 'c' is COMPLETED and 'd'
		// is a RESTORE, which leaves a and b.
		insert("eventHub",
				"{action: 'START_BACKUP', actionToUserName: 'a', actionToDeviceUUID: 'd1', odStatus: 'STARTED'}",
				"{action: 'FULL_BACKUP', actionToUserName: 'b', actionToDeviceUUID: 'd2'}",
				"{action: 'START_BACKUP', actionToUserName: 'c', actionToDeviceUUID: 'd1', odStatus: 'COMPLETED'}",
				"{action: 'RESTORE', actionToUserName: 'd', actionToDeviceUUID: 'd1'}");
		assertEquals(List.of("a", "b"), users(dao.getStartBackupEventHubList(1)));
		// For device d1, b lives on d2 and c and d are excluded as above, so only a remains.
		assertEquals(List.of("a"), users(dao.getEventHubForDeviceUUID(1, "d1")));

		EventHub event = dao.getEventHubForDeviceUUID(1, "d1").get(0);
		// updateEventHubTime takes the id as hex text, while updateEventHubOdStatus below takes
		// the ObjectId itself.
		dao.updateEventHubTime(1, event.getId().toString());
		assertTrue(dao.getEventHubForDeviceUUID(1, "d1").get(0).getLastUpdatedTime() > 0);
		// After its status changes, event a is no longer open, so only b is listed and d1 has no
		// open event left.
		dao.updateEventHubOdStatus(1, event.getId());
		assertEquals(List.of("b"), users(dao.getStartBackupEventHubList(1)));
		assertTrue(dao.getEventHubForDeviceUUID(1, "d1").isEmpty());

		// A new START_BACKUP for d1 with no status counts as open, and saveEventHubAction returns
		// the id it was stored under.
		EventHub scheduled = new EventHub();
		scheduled.setAction("START_BACKUP");
		scheduled.setActionToDeviceUUID("d1");
		ObjectId id = dao.saveEventHubAction(1, scheduled);
		assertEquals(id, dao.getEventHubForDeviceUUID(1, "d1").get(0).getId());

		// Deletion is scoped by both device and action, so the RESTORE on d1 and b's FULL_BACKUP
		// on d2 both survive.
		dao.deleteActionBasedOnBackupBatchStatus(1, "d1", "START_BACKUP");
		assertEquals(0, count("eventHub", "{actionToDeviceUUID: 'd1', action: 'START_BACKUP'}"));
		assertEquals(1, count("eventHub", "{actionToDeviceUUID: 'd1', action: 'RESTORE'}"));
		assertEquals(List.of("b"), users(dao.getStartBackupEventHubList(1)));
	}

	/**
	 * Saves a STARTED batch for alice under policy1 with the given start time and returns its id
	 * as text.
	 */
	private String startBatch(String deviceUUID, long start) {
		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setDeviceUUID(deviceUUID);
		batch.setUserName("alice");
		batch.setNoOfFiles(0);
		batch.setStatus("STARTED");
		return dao.saveBatchDetails(1, batch, "policy1", start);
	}

	/**
	 * One saveDriveItem call writes a file record and a crawl record that share the batch and item
	 * id.
	 */
	private void saveFile(String batchId, String itemId, long size) {
		DriveFileInfo file = new DriveFileInfo();
		file.setBackupBatchId(batchId);
		file.setItemId(itemId);
		file.setSize(size);
		CrawlDeltaFileInfo crawl = new CrawlDeltaFileInfo();
		crawl.setBackupBatchId(batchId);
		crawl.setItemId(itemId);
		dao.saveDriveItem(1, file, crawl);
	}

	@Test
	void aBatchIsCountedAndCompleted() {
		String batchId = startBatch("d1", 100L);
		// A STARTED batch counts as current for its policy, user and device.
		assertEquals(1, dao.getCurrentBatch("policy1", "alice", "d1").size());
		saveFile(batchId, "i1", 10);
		saveFile(batchId, "i2", 32);
		// A file in another device's batch must not reach these totals: 2 files and 10 + 32 = 42
		// bytes.
		saveFile(startBatch("d2", 50L), "i3", 7);
		assertEquals(2, dao.getTotalFilesCountByBatchId(batchId));
		assertEquals(42, dao.getTotalSizeByBatchId(batchId));
		// An unknown batch id sums to 0 rather than null or an error.
		assertEquals(0, dao.getTotalSizeByBatchId(new ObjectId().toHexString()));

		// The update names only the id, status and counts; the reads below show that deviceUUID
		// and batchStartTimestamp from the start are kept.
		ODBBackupBatch done = new ODBBackupBatch();
		done.setId(new ObjectId(batchId));
		done.setStatus("COMPLETED");
		done.setNoOfFiles(2);
		done.setTotalNoOfFiles("2");
		done.setTotalSizeToUpload(42);
		dao.updateBatchDetails(1, done, "policy1", 100L);

		// Reading the raw document bypasses the DAO mapping, which shows noOfFiles and
		// totalSizeToUpload stored as longs.
		Document stored = find("oDBBackupBatch", "{_id: {$oid: '" + batchId + "'}}");
		assertEquals("COMPLETED", stored.get("status"));
		assertEquals(2L, stored.get("noOfFiles"));
		assertEquals(42L, stored.get("totalSizeToUpload"));
		assertEquals("d1", stored.get("deviceUUID"));
		assertEquals(100L, stored.get("batchStartTimestamp"));
		// Once COMPLETED, the batch is no longer current, but getLastBackupOnly still returns it.
		assertTrue(dao.getCurrentBatch("policy1", "alice", "d1").isEmpty());
		assertEquals("COMPLETED", dao.getLastBackupOnly(1, "alice", "d1").getStatus());
	}

	@Test
	void deletingABatchRemovesItsRecordsOnly() {
		// Two d1 batches start at 100 and 200 and one d2 batch at 100, each with one file.
		String first = startBatch("d1", 100L);
		String second = startBatch("d1", 200L);
		String other = startBatch("d2", 100L);
		saveFile(first, "i1", 1);
		saveFile(second, "i2", 1);
		saveFile(other, "i3", 1);

		// Deleting by id removes that batch's file and crawl records and its own row, taking the
		// batch count from 3 to 2.
		dao.deleteBatchFromOdServer(new ObjectId(first), "policy1");
		assertEquals(0, count("driveFileInfo", "{backupBatchId: '" + first + "'}"));
		assertEquals(0, count("crawlDeltaFileInfo", "{backupBatchId: '" + first + "'}"));
		assertEquals(2, count("oDBBackupBatch", "{}"));

		// The overload matches device and start time, so it removes the d1 batch at 200 and leaves
		// the d2 batch.
		dao.deleteBatchFromOdServer("d1", 200L, "policy1");
		assertEquals(1, count("oDBBackupBatch", "{}"));

		// A second d2 batch at 300 is added, then deleteOldBatchAndFiles for d2 and alice clears
		// both d2 batches, so no batch or file record is left.
		startBatch("d2", 300L);
		dao.deleteOldBatchAndFiles("d2", "policy1", "alice");
		assertEquals(0, count("oDBBackupBatch", "{}"));
		assertEquals(0, count("driveFileInfo", "{}"));
	}

	@Test
	void backupImagesAreFoundInTheDevicesCollection() {
		// Images live in a collection named per device. Rows with present false, or with another
		// deviceUUID, must not be returned.
		insert("bkp_d1",
				"{odItemId: 'i1', versionId: '1.0', deviceUUID: 'd1', present: true, lastServerModifiedTime: 1, fileName: 'a.txt'}",
				"{odItemId: 'i1', versionId: '2.0', deviceUUID: 'd1', present: true, lastServerModifiedTime: 2, fileName: 'a.txt'}",
				"{odItemId: 'i2', deviceUUID: 'd1', present: false, lastServerModifiedTime: 3}",
				"{odItemId: 'f1', deviceUUID: 'd1', present: true, folder: true, devicePath: 'Files', fileName: 'Docs'}",
				"{odItemId: 'c1', deviceUUID: 'd1', present: true, devicePath: 'Files/Docs/Sub', fileName: 'x'}",
				"{odItemId: 'c2', deviceUUID: 'd1', present: true, devicePath: 'Files/Docs2', fileName: 'y'}");
		// bkp_d2 also holds an i1 row, and lookups on bkp_d1 must not see it.
		insert("bkp_d2", "{odItemId: 'i1', deviceUUID: 'd1', present: true}");

		// i1 has versions 1.0 and 2.0; the plain lookup returns a single image, and asking for
		// version 3.0 gives null.
		BackUpImage latest = dao.getBackupImageForItemId(1, "i1", "bkp_d1", "d1");
		assertNull(dao.getBackupImageForItemIdAndVersionId(1, "i1", "3.0", "bkp_d1", "d1"));
		assertEquals("a.txt", dao.getBackupImageForItemIdAndVersionId(1, "i1", "1.0", "bkp_d1", "d1").getFileName());
		assertEquals("a.txt", latest.getFileName());
		// i2 is not present, so the result is null; asking for i1 with device d2 in bkp_d1 also
		// finds nothing.
		assertNull(dao.getBackupImageForItemId(1, "i2", "bkp_d1", "d1"));
		assertNull(dao.getBackupImageForItemId(1, "i1", "bkp_d1", "d2"));
		// The folder is found by parent path 'Files' plus name 'Docs'.
		assertEquals("f1", dao.getBackupImageFolder(1, "Files", "Docs", "bkp_d1", "d1").getOdItemId());
		// Sub-children must lie under 'Files/Docs/': c1 at 'Files/Docs/Sub' matches, but c2 at
		// 'Files/Docs2' only shares the text prefix, so it is excluded.
		assertEquals(List.of("c1"), dao.getALLSubChildrenByFolder(1, "Files/Docs", "d1", "bkp_d1").stream()
				.map(BackUpImage::getOdItemId).collect(Collectors.toList()));

		// With the id cleared, the save inserts a new DELETED row instead of overwriting the live
		// image.
		latest.setId(null);
		latest.setPresent(false);
		latest.setStatus("DELETED");
		dao.saveDeletedBackupImage(1, latest, "bkp_d1");
		assertEquals(1, count("bkp_d1", "{odItemId: 'i1', status: 'DELETED', present: false}"));
		// The deleted image is found by device and file name with a null path.
		assertEquals("a.txt", dao.getDeletedBkpImageforPathandFile(1, "d1", null, "a.txt", "bkp_d1").getFileName());
	}

	@Test
	void deltaStateIsKeptPerPathAndPerList() {
		// Two writes for alice's Inbox leave one entry holding the later link, 'contacts' is her
		// second entry, and bob's Inbox is kept apart.
		dao.updateDeltaForPathAndUser("Inbox", "alice", "link1");
		dao.updateDeltaForPathAndUser("Inbox", "alice", "link2");
		dao.updateDeltaForPathAndUser("contacts", "alice", "state1");
		dao.updateDeltaForPathAndUser("Inbox", "bob", "link3");
		assertEquals("link2", dao.getDeltaLinkForPathAndUser("Inbox", "alice"));
		assertEquals(2, dao.getAllDeltaLinkUser("alice").size());
		// Deleting alice's Inbox entry leaves bob's link in place.
		dao.deletedeltPathForUser("Inbox", "alice");
		assertNull(dao.getDeltaLinkForPathAndUser("Inbox", "alice"));
		assertEquals("link3", dao.getDeltaLinkForPathAndUser("Inbox", "bob"));

		// Tokens are keyed by site and list: l1 is overwritten to t2, l2 is a second list, and
		// removing l1 leaves one token for s1.
		dao.updateDeltaTokenForSiteAndList("s1", "l1", "t1", "Documents");
		dao.updateDeltaTokenForSiteAndList("s1", "l1", "t2", "Documents");
		dao.updateDeltaTokenForSiteAndList("s1", "l2", "t3", "Shared");
		assertEquals("t2", dao.getDeltaTokenForSiteAndList("s1", "l1").getDeltaToken());
		assertEquals(List.of("l1", "l2"), dao.getListIdsForSiteId("s1").stream().sorted().collect(Collectors.toList()));
		dao.deleteDeltaTokenForSiteAndList("s1", "l1");
		assertEquals(1, dao.getDeltaTokenForSite("s1").size());
	}

	@Test
	void aFolderIsRecordedOncePerDevice() {
		// The same item f1 is saved for d1 with two different paths; the result is one record
		// holding the last path, 'Files/B'.
		for (String path : new String[] { "Files/A", "Files/B" }) {
			FolderFileInfo folder = new FolderFileInfo();
			folder.setItemId("f1");
			folder.setItemPath(path);
			folder.setDeviceUUID("d1");
			dao.saveFolderItem(folder);
		}
		assertEquals(1, count("folderFileInfo", "{deviceUUID: 'd1', itemId: 'f1', itemPath: 'Files/B'}"));
		assertEquals(1, count("folderFileInfo", "{}"));
	}

	@Test
	void theLocalPolicyCopyIsReplaced() {
		// The policy exists in the catalogue but has no local copy yet, so the first local lookup
		// is null.
		insert("officeBackupPolicy", "{policyName: 'p1', policyType: 'ODB', lastModifiedTimestamp: 5}");
		assertNull(dao.getOfficeBackupPolicyFromLocal(1, "p1"));
		// Both 'odb' here and 'ODB' below find the stored 'ODB' policy.
		dao.saveOfficeBackupPolicy(1, dao.getAllOfficeBackupPolicies(1, "odb").get(0));
		// After lastModifiedTimestamp is raised to 9 and the policy is saved again, the local copy
		// is replaced: one row, with timestamp 9.
		TestCatalogue.mongo().getCollection("officeBackupPolicy").updateOne(Document.parse("{}"),
				Document.parse("{$set: {lastModifiedTimestamp: 9}}"));
		dao.saveOfficeBackupPolicy(1, dao.getAllOfficeBackupPolicies(1, "ODB").get(0));
		assertEquals(9, dao.getOfficeBackupPolicyFromLocal(1, "p1").getLastModifiedTimestamp());
		assertEquals(1, count("localOfficeBackupPolicy", "{}"));
	}
}
