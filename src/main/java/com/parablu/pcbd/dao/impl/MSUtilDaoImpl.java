/*
 * Implements MSUtilDao on MongoDB through one MongoTemplate, with each method building a Criteria
 * query and running a find, update, upsert, remove or aggregation. Event-hub records carry backup
 * requests; they stay open until updateEventHubOdStatus marks them COMPLETED, after which
 * removeOldEventHub purges them. saveBatchDetails inserts a batch and hands back its hex id. The
 * item-record queries match backupBatchId against that same hex form, both for the per-batch
 * totals and for the cascading batch deletes. Backup images live in a collection the caller names,
 * and single-image lookups return the newest revision. A few reads go through raw Documents so
 * that one field can be fetched without mapping the whole entity.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;

/**
 * setMongoTemplate must run before use, or any call that reaches the template throws
 * NullPointerException. Calls that name an entity class use that class's mapped collection; the
 * image calls use the destCollection passed in.
 */
public class MSUtilDaoImpl implements MSUtilDao {

	private static Logger logger = LogManager.getLogger(MSUtilDaoImpl.class);

	/** The copies of the policies as this component last backed them up. */
	static final String LOCAL_POLICY_COLLECTION = "localOfficeBackupPolicy";

	/**
	 * The event actions that openBackupEvents treats as backup requests, matched by their string
	 * forms.
	 */
	private static final List<String> BACKUP_ACTIONS = Arrays.asList(
			PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString(), PCHelperConstant.EVENTHUB_ACTION.FULL_BACKUP.toString());
	/**
	 * String form of COMPLETED: updateEventHubOdStatus writes it, and both the open-event filter
	 * and removeOldEventHub match on it.
	 */
	private static final String FINISHED = EventHub.ODSTATUS.COMPLETED.toString();

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		// Reads the mapped OfficeBackupPolicy collection, using the filter built by
		// UserDaoImpl.policyType.
		return mongoTemplate.find(query(UserDaoImpl.policyType(policyType)), OfficeBackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return mongoTemplate.findOne(query(where("policyName").is(policyName)), OfficeBackupPolicy.class,
				LOCAL_POLICY_COLLECTION);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		// Removing by name first keeps a single local copy per policyName. save alone replaces
		// only a document with the same _id, so a copy with another id would stay beside the new
		// one and findOne could return either.
		mongoTemplate.remove(query(where("policyName").is(officeBackupPolicy.getPolicyName())), LOCAL_POLICY_COLLECTION);
		mongoTemplate.save(officeBackupPolicy, LOCAL_POLICY_COLLECTION);
	}

	private Query userPolicy(String userName, String policyType) {
		// Shared by the get and delete methods so that both match the same records.
		return query(where("userName").is(userName).and("policyType").is(policyType));
	}

	@Override
	public UserPolicy getUserPolicy(String userName, String policyType) {
		return mongoTemplate.findOne(userPolicy(userName, policyType), UserPolicy.class);
	}

	@Override
	public void saveUserPolicy(UserPolicy userPolicy) {
		// save inserts when the policy has no id and replaces the stored document when it has one.
		mongoTemplate.save(userPolicy);
	}

	@Override
	public void deleteUserPolicy(String userName, String policyType) {
		mongoTemplate.remove(userPolicy(userName, policyType), UserPolicy.class);
	}

	/** The cloud document's threadSize, 0 when it has none. */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		// The cloud is read as a raw Document so that only threadSize is examined. Any Number type
		// is accepted and truncated: a stored 4.7 gives 4, while a string such as "8" gives 0.
		Document cloud = mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Document.class,
				mongoTemplate.getCollectionName(Cloud.class));
		return cloud != null && cloud.get("threadSize") instanceof Number ? ((Number) cloud.get("threadSize")).longValue() : 0;
	}

	// events: a START_BACKUP or FULL_BACKUP event is open until its odStatus is COMPLETED

	private Criteria openBackupEvents() {
		// $ne also matches documents that have no odStatus, so an event inserted without one
		// counts as open until it is marked COMPLETED.
		return where("action").in(BACKUP_ACTIONS).and("odStatus").ne(FINISHED);
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		return mongoTemplate.find(query(openBackupEvents()), EventHub.class);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		return getStartBackupEventHubList(cloudId);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(query(openBackupEvents().and("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		// insert fills in the generated _id on the returned object, so the id can be read straight
		// back.
		return mongoTemplate.insert(eventHub).getId();
	}

	@Override
	public void updateEventHubTime(int cloudId, String eventHubId) {
		// new ObjectId throws on a malformed hex string; this check turns such ids into a silent
		// no-op.
		if (ObjectId.isValid(eventHubId)) {
			mongoTemplate.updateFirst(query(where("_id").is(new ObjectId(eventHubId))),
					Update.update("lastUpdatedTime", System.currentTimeMillis()), EventHub.class);
		}
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		// Only the first match is updated, which for an _id query is the single event.
		mongoTemplate.updateFirst(query(where("_id").is(eventHubId)), Update.update("odStatus", FINISHED), EventHub.class);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		mongoTemplate.remove(query(where("_id").is(eventHubId)), EventHub.class);
	}

	@Override
	public void removeOldEventHub(int cloudId) {
		mongoTemplate.remove(query(where("odStatus").is(FINISHED)), EventHub.class);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		// Matches on device and action only, so open and completed events alike are removed.
		mongoTemplate.remove(query(where("actionToDeviceUUID").is(deviceUUID).and("action").is(action)), EventHub.class);
	}

	// a paused backup is a batch of the device left PAUSED; a deferred one an overview INTERRUPTED for reason 1996

	private Query pausedBatches(String deviceUUID, String policyName) {
		// Shared by the pause check and the resume so that both act on the same set of batches.
		return query(where("deviceUUID").is(deviceUUID).and("policyName").is(policyName).and("status").is("PAUSED"));
	}

	@Override
	public boolean isPrevBkpPaused(String deviceUUID, String policyName) {
		return mongoTemplate.exists(pausedBatches(deviceUUID, policyName), ODBBackupBatch.class);
	}

	@Override
	public void updatePauseBkp(String deviceUUID, String policyName) {
		// Every paused batch of the device and policy goes back to STARTED, the status that
		// getCurrentBatch looks for.
		mongoTemplate.updateMulti(pausedBatches(deviceUUID, policyName), Update.update("status", "STARTED"),
				ODBBackupBatch.class);
	}

	private Query deferredOverView(String deviceUUID) {
		// reason is compared as the string "1996". A number stored there would not match, because
		// MongoDB equality also compares the type.
		return query(where("deviceUUID").is(deviceUUID).and("lastBkpStatus").is("INTERRUPTED").and("reason").is("1996"));
	}

	@Override
	public boolean isPrevBkpDeferred(String deviceUUID, String policyName) {
		return mongoTemplate.exists(deferredOverView(deviceUUID), DeviceBackupOverView.class);
	}

	@Override
	public void updateDeferredBkp(String deviceUUID, String policyName) {
		// Unsetting reason makes the overview stop matching deferredOverView; lastBkpStatus stays
		// INTERRUPTED.
		mongoTemplate.updateMulti(deferredOverView(deviceUUID), new Update().unset("reason"), DeviceBackupOverView.class);
	}

	// batches

	@Override
	public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		// Converting through the template's mapper yields the same field names the ODBBackupBatch
		// mapping reads back.
		Document batch = toDocument(backupBatch);
		// These two puts override whatever the converter wrote under the same keys.
		batch.put("policyName", policyName);
		batch.put("batchStartTimestamp", batchStartTime);
		// Inserted as a raw Document into ODBBackupBatch's collection. The driver adds an _id when
		// the document has none, and that id is returned as a 24-character hex string.
		return mongoTemplate.insert(batch, mongoTemplate.getCollectionName(ODBBackupBatch.class)).getObjectId("_id")
				.toHexString();
	}

	/** Completes the stored batch of that id with the outcome the crawl set on the batch. */
	@Override
	public void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		Document batch = toDocument(backupBatch);
		// policyName and the end time are written on every call.
		Update update = new Update().set("policyName", policyName).set("batchEndTimestamp", System.currentTimeMillis());
		// Only the outcome fields the batch carries are copied. For example, with status set and
		// errorCode null, status is overwritten and the stored errorCode is left unchanged.
		for (String outcome : Arrays.asList("status", "errorCode", "noOfFiles", "totalNoOfFiles", "totalSizeToUpload")) {
			if (batch.get(outcome) != null) {
				update.set(outcome, batch.get(outcome));
			}
		}
		// Without upsert, an id that matches no stored batch updates nothing and raises no error.
		mongoTemplate.updateFirst(query(where("_id").is(backupBatch.getId())), update, ODBBackupBatch.class);
	}

	private Document toDocument(Object entity) {
		Document document = new Document();
		// write fills the given Document in place with the mapped fields.
		mongoTemplate.getConverter().write(entity, document);
		return document;
	}

	@Override
	public void saveBatch(int cloudId, String batchId, String orgPolicyName, String policyName, String eventHubId,
			String msAppBluKrypt) {
		// A malformed id skips the update instead of letting new ObjectId throw.
		if (ObjectId.isValid(batchId)) {
			mongoTemplate.updateFirst(query(where("_id").is(new ObjectId(batchId))),
					new Update().set("policyName", policyName).set("status", "EXITED").set("msAppBluKrypt", msAppBluKrypt),
					ODBBackupBatch.class);
		}
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		// Only batches still in STARTED count as current.
		return mongoTemplate.find(query(where("policyName").is(policyName).and("userName").is(userName)
				.and("deviceUUID").is(deviceUUID).and("status").is("STARTED")), ODBBackupBatch.class);
	}

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
		// Sorted newest first by batchStartTimestamp, so findOne returns the latest batch. It
		// reads the collection mapped for BackupBatch, not the one for ODBBackupBatch.
		return mongoTemplate.findOne(query(where("userName").is(userName).and("deviceUUID").is(deviceUUID))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp")), BackupBatch.class);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		// Item records are matched to their batch through backupBatchId, compared as a string.
		return mongoTemplate.count(query(where("backupBatchId").is(batchId)), DriveFileInfo.class);
	}

	@Override
	public long getTotalSizeByBatchId(String batchId) {
		// Matches the batch's items, then groups them all into one result that sums size: items of
		// 10, 20 and 5 give 35. With no matching items the aggregation yields no result, so
		// getUniqueMappedResult is null and 0 is returned.
		Document total = mongoTemplate.aggregate(Aggregation.newAggregation(
				Aggregation.match(where("backupBatchId").is(batchId)), Aggregation.group().sum("size").as("total")),
				DriveFileInfo.class, Document.class).getUniqueMappedResult();
		return total == null ? 0 : ((Number) total.get("total")).longValue();
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchId, String policyName) {
		// Removes the single batch with that _id, together with its item records.
		deleteBatches(query(where("_id").is(batchId)));
	}

	@Override
	public void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName) {
		// Here a batch is found by device, start time and policy rather than by id.
		deleteBatches(query(where("deviceUUID").is(deviceUUID).and("batchStartTimestamp").is(batchStartTime)
				.and("policyName").is(policyName)));
	}

	@Override
	public void deleteOldBatchAndFiles(String deviceUUID, String policyName, String userName) {
		deleteBatches(query(where("deviceUUID").is(deviceUUID).and("policyName").is(policyName).and("userName").is(userName)));
	}

	/** Removes the batches and the item records queued under them. */
	private void deleteBatches(Query batches) {
		// findAllAndRemove hands back the removed batches, so their ids are still known when their
		// item records are cleared afterwards.
		for (ODBBackupBatch batch : mongoTemplate.findAllAndRemove(batches, ODBBackupBatch.class)) {
			// Item records name their batch by the hex string of its _id, so the ObjectId is
			// converted before matching.
			Query files = query(where("backupBatchId").is(batch.getId().toHexString()));
			mongoTemplate.remove(files, DriveFileInfo.class);
			// CrawlDeltaFileInfo records are matched on the same backupBatchId field.
			mongoTemplate.remove(files, CrawlDeltaFileInfo.class);
			logger.debug("...removed batch ..." + batch.getId());
		}
	}

	// crawled items

	@Override
	public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo, CrawlDeltaFileInfo crawlDeltaFileInfo) {
		// These are two separate inserts: if the second throws, the DriveFileInfo stays stored and
		// the exception reaches the caller.
		mongoTemplate.insert(driveFileInfo);
		mongoTemplate.insert(crawlDeltaFileInfo);
		return true;
	}

	@Override
	public void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveFileInfos,
			List<CrawlDeltaFileInfo> crawlDeltaFileInfos) {
		// Each list goes to its own collection in a single bulk insert.
		mongoTemplate.insert(driveFileInfos, DriveFileInfo.class);
		mongoTemplate.insert(crawlDeltaFileInfos, CrawlDeltaFileInfo.class);
	}

	/** One record per folder of a device: a folder met again is updated. */
	@Override
	public void saveFolderItem(FolderFileInfo folderFileInfo) {
		Document folder = toDocument(folderFileInfo);
		// Keyed by deviceUUID and itemId, both read from the converted document. $set writes every
		// field that document carries, and fields found only on the stored record are kept.
		mongoTemplate.upsert(query(where("deviceUUID").is(folder.get("deviceUUID")).and("itemId").is(folder.get("itemId"))),
				Update.fromDocument(new Document("$set", folder)), FolderFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String itemPath) {
		// Matches itemPath exactly, with no prefix matching.
		return mongoTemplate.find(query(where("itemPath").is(itemPath)), CrawlDeltaFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName) {
		// Returns only records whose tasks flag is true.
		return mongoTemplate.find(query(where("userName").is(userName).and("tasks").is(true)), CrawlDeltaFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getExistingCalendarList(int cloudId, String userName) {
		return mongoTemplate.find(query(where("userName").is(userName).and("calendar").is(true)), CrawlDeltaFileInfo.class);
	}

	@Override
	public void deleteCrawlInfo(int cloudId, ObjectId crawlDeltaFileInfoId) {
		mongoTemplate.remove(query(where("_id").is(crawlDeltaFileInfoId)), CrawlDeltaFileInfo.class);
	}

	// backup images, in the device's destCollection; the newest revision first

	private BackUpImage findImage(Criteria criteria, String destCollection) {
		// Sorting by lastServerModifiedTime descending makes findOne return the newest matching
		// revision: of two matches at 100 and 200, it returns the one at 200.
		return mongoTemplate.findOne(query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime")),
				BackUpImage.class, destCollection);
	}

	private Criteria devicePathUnder(String devicePath) {
		// Pattern.quote makes the path literal, and (/|$) requires a separator or the end right
		// after it. For /Docs this matches /Docs and /Docs/a/b but not /Docs2; for /a.b it does
		// not match /axb.
		return where("devicePath").regex("^" + Pattern.quote(devicePath) + "(/|$)");
	}

	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID) {
		// The lookups by item id and the folder lookups require present to be true, so revisions
		// not marked present are skipped.
		return findImage(where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID).and("present").is(true),
				destCollection);
	}

	@Override
	public BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String destCollection, String deviceUUID) {
		return findImage(where("odItemId").is(itemId).and("versionId").is(versionId).and("deviceUUID").is(deviceUUID)
				.and("present").is(true), destCollection);
	}

	@Override
	public BackUpImage getBackupImageFolder(int cloudId, String devicePath, String fileName, String destCollection,
			String deviceUUID) {
		return findImage(where("devicePath").is(devicePath).and("fileName").is(fileName).and("deviceUUID").is(deviceUUID)
				.and("folder").is(true).and("present").is(true), destCollection);
	}

	@Override
	public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection) {
		// The only image lookup not scoped to a device: any device's folder with that odItemId can
		// match.
		return findImage(where("odItemId").is(itemId).and("folder").is(true).and("present").is(true), destCollection);
	}

	@Override
	public BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath,
			String fileName, String destCollection) {
		// Filters on DELETED status instead of present, so it finds revisions that the present
		// filters skip.
		return findImage(where("deviceUUID").is(deviceUUID).and("devicePath").is(devicePath).and("fileName").is(fileName)
				.and("status").is(PCHelperConstant.REVISION_STATUS.DELETED.toString()), destCollection);
	}

	@Override
	public List<BackUpImage> getChildrenByFolder(int cloudId, String devicePath, String deviceUUID,
			String destCollection) {
		// An exact devicePath match returns only the items directly inside the folder.
		return mongoTemplate.find(query(where("devicePath").is(devicePath).and("deviceUUID").is(deviceUUID)
				.and("present").is(true)), BackUpImage.class, destCollection);
	}

	@Override
	public List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String devicePath, String deviceUUID,
			String destCollection) {
		// The regex reaches every depth under the folder, and matches the folder's own path as
		// well.
		return mongoTemplate.find(query(devicePathUnder(devicePath).and("deviceUUID").is(deviceUUID)
				.and("present").is(true)), BackUpImage.class, destCollection);
	}

	@Override
	public void saveDeletedBackupImage(int cloudId, BackUpImage backUpImage, String destCollection) {
		// insert fails when the _id is already stored in the collection, instead of replacing that
		// document.
		mongoTemplate.insert(backUpImage, destCollection);
	}

	@Override
	public void saveDeletedBackupImageForMail(int cloudId, BackUpImage backUpImage, String destCollection) {
		saveDeletedBackupImage(cloudId, backUpImage, destCollection);
	}

	@Override
	public void deleteAllFilesUnderFolder(int cloudId, String devicePath, String deviceUUID, String destCollection) {
		// There is no present or status filter, so every revision in the subtree is removed,
		// deleted ones included.
		mongoTemplate.remove(query(devicePathUnder(devicePath).and("deviceUUID").is(deviceUUID)), destCollection);
	}

	@Override
	public void deleteMailsForPath(int cloudId, String devicePath, String deviceUUID, String destCollection) {
		deleteAllFilesUnderFolder(cloudId, devicePath, deviceUUID, destCollection);
	}

	// delta state: a link (or sync state) per mail path and user, a token per site and list

	private Query deltaPath(String path, String userName) {
		return query(where("path").is(path).and("userName").is(userName));
	}

	@Override
	public List<DeltaPath> getAllDeltaLinkUser(String userName) {
		return mongoTemplate.find(query(where("userName").is(userName)), DeltaPath.class);
	}

	@Override
	public String getDeltaLinkForPathAndUser(String path, String userName) {
		// Read as a raw Document so that only deltaLink is taken; returns null when the path and
		// user have no record.
		Document deltaPath = mongoTemplate.findOne(deltaPath(path, userName), Document.class,
				mongoTemplate.getCollectionName(DeltaPath.class));
		return deltaPath == null ? null : deltaPath.getString("deltaLink");
	}

	@Override
	public void updateDeltaForPathAndUser(String path, String userName, String deltaLink) {
		// When nothing matches, the upsert inserts a record built from path, userName and
		// deltaLink.
		mongoTemplate.upsert(deltaPath(path, userName), Update.update("deltaLink", deltaLink), DeltaPath.class);
	}

	@Override
	public void deletedeltPathForUser(String path, String userName) {
		mongoTemplate.remove(deltaPath(path, userName), DeltaPath.class);
	}

	private Query siteDeltaPath(String siteId, String listId) {
		return query(where("siteId").is(siteId).and("listId").is(listId));
	}

	@Override
	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId) {
		return mongoTemplate.find(query(where("siteId").is(siteId)), SiteDeltaPath.class);
	}

	@Override
	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId) {
		return mongoTemplate.findOne(siteDeltaPath(siteId, listId), SiteDeltaPath.class);
	}

	@Override
	public void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String siteName) {
		// When nothing matches, the upsert inserts a record with siteId and listId from the query,
		// plus the token and the site name.
		mongoTemplate.upsert(siteDeltaPath(siteId, listId),
				new Update().set("deltaToken", deltaToken).set("siteName", siteName), SiteDeltaPath.class);
	}

	@Override
	public void deleteDeltaTokenForSiteAndList(String siteId, String listId) {
		mongoTemplate.remove(siteDeltaPath(siteId, listId), SiteDeltaPath.class);
	}

	@Override
	public List<String> getListIdsForSiteId(String siteId) {
		// Returns distinct values, so a listId stored on several records appears once.
		return mongoTemplate.findDistinct(query(where("siteId").is(siteId)), "listId", SiteDeltaPath.class, String.class);
	}

	// devices, users and settings

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), Device.class);
	}

	@Override
	public void blockUnblockDevice(int cloudId, Device device, boolean block) {
		// Only the device's deviceUUID is used to find the record; no other field of the passed
		// object is written.
		mongoTemplate.updateFirst(query(where("deviceUUID").is(device.getDeviceUUID())), Update.update("blocked", block),
				Device.class);
	}

	@Override
	public void blockOrUnblockUser(int cloudId, String userName, boolean active) {
		// Every User record with that name gets the same active value.
		mongoTemplate.updateMulti(query(where("userName").is(userName)), Update.update("active", active), User.class);
	}

	@Override
	public void updateOverViewStatus(int cloudId, String deviceUUID, int status) {
		// Upsert: a device without an overview gets one holding its deviceUUID and the status.
		mongoTemplate.upsert(query(where("deviceUUID").is(deviceUUID)), Update.update("status", status),
				DeviceBackupOverView.class);
	}

	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		mongoTemplate.insert(usersWOBackup);
	}

	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		// Removes the stored record whose id matches the object's id.
		mongoTemplate.remove(usersWOBackup);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.insert(auditHistory);
	}

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		// The setting is keyed by cloudId.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), EWSAppSetting.class);
	}

	/** The EWS access token kept with the cloud's EWS app setting. */
	@Override
	public String getEWSToken(int cloudId) {
		// Document.getString casts the value, so a non-string accessToken throws
		// ClassCastException, while a missing field gives null.
		Document setting = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Document.class,
				mongoTemplate.getCollectionName(EWSAppSetting.class));
		return setting == null ? null : setting.getString("accessToken");
	}
}
