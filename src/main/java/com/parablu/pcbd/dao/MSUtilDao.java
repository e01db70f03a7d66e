/*
 * Declares the storage operations used around backups: office policies and their local copies,
 * event-hub backup requests, backup batches and their crawled item records, backup image
 * revisions, delta links and tokens, and device, user and setting records. MSUtilDaoImpl
 * implements them on MongoDB. The batch id that saveBatchDetails returns is the one saveBatch
 * accepts and the per-batch totals match on. The batch delete methods remove each batch together
 * with the item records queued under it.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;

public interface MSUtilDao {

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType);

	/**
	 * In MSUtilDaoImpl this reads the separate local-copy collection, while
	 * getAllOfficeBackupPolicies reads the mapped policy collection. It returns null when no copy
	 * has that policyName.
	 */
	OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

	/**
	 * Replaces any local copy with the same policyName by first removing it and then saving the
	 * new one.
	 */
	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

	UserPolicy getUserPolicy(String userName, String policyType);

	void saveUserPolicy(UserPolicy userPolicy);

	/**
	 * Removes every user policy that matches both userName and policyType.
	 */
	void deleteUserPolicy(String userName, String policyType);

	long getThreadSize(int cloudId, String cloudName);

	// events
	List<EventHub> getStartBackupEventHubList(int cloudId);

	/**
	 * In MSUtilDaoImpl this returns the same open events as getStartBackupEventHubList.
	 */
	List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

	/**
	 * Returns the open backup events addressed to one device through actionToDeviceUUID.
	 */
	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * Returns the _id assigned on insert, the value that updateEventHubOdStatus and deleteEventHub
	 * take.
	 */
	ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

	/**
	 * Takes the id as a hex string; a malformed one is ignored without error.
	 */
	void updateEventHubTime(int cloudId, String eventHubId);

	/**
	 * Marks the event COMPLETED, which drops it from the open lists and leaves it for
	 * removeOldEventHub.
	 */
	void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

	void deleteEventHub(int cloudId, ObjectId eventHubId);

	/**
	 * Deletes every COMPLETED event; open events stay.
	 */
	void removeOldEventHub(int cloudId);

	/**
	 * Deletes the device's events with that action, whatever their status.
	 */
	void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

	boolean isPrevBkpPaused(String deviceUUID, String policyName);

	/**
	 * Moves the device's PAUSED batches for the policy back to STARTED, after which
	 * isPrevBkpPaused returns false.
	 */
	void updatePauseBkp(String deviceUUID, String policyName);

	boolean isPrevBkpDeferred(String deviceUUID, String policyName);

	/**
	 * Clears the reason on the device's deferred overview, after which isPrevBkpDeferred returns
	 * false.
	 */
	void updateDeferredBkp(String deviceUUID, String policyName);

	// batches
	String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

	/**
	 * Writes only policyName, the end time and the non-null outcome fields onto the stored batch
	 * with the same id.
	 */
	void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

	/**
	 * Accepts the hex id that saveBatchDetails returned and marks that batch EXITED; an invalid id
	 * is ignored.
	 */
	void saveBatch(int cloudId, String batchId, String orgPolicyName, String policyName, String eventHubId,
			String msAppBluKrypt);

	List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

	/**
	 * Returns the newest batch of the user and device by batchStartTimestamp, or null.
	 */
	BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID);

	/**
	 * Both per-batch totals match item records whose backupBatchId equals batchId; the size total
	 * is 0 when nothing matches.
	 */
	long getTotalFilesCountByBatchId(String batchId);

	long getTotalSizeByBatchId(String batchId);

	void deleteBatchFromOdServer(ObjectId batchId, String policyName);

	void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName);

	/**
	 * Removes every batch of the device, policy and user, along with the item records under each.
	 */
	void deleteOldBatchAndFiles(String deviceUUID, String policyName, String userName);

	// crawled items
	boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo, CrawlDeltaFileInfo crawlDeltaFileInfo);

	/**
	 * Inserts each list as its own bulk write.
	 */
	void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveFileInfos, List<CrawlDeltaFileInfo> crawlDeltaFileInfos);

	/**
	 * Upserts by deviceUUID and itemId.
	 */
	void saveFolderItem(FolderFileInfo folderFileInfo);

	List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String itemPath);

	List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName);

	List<CrawlDeltaFileInfo> getExistingCalendarList(int cloudId, String userName);

	void deleteCrawlInfo(int cloudId, ObjectId crawlDeltaFileInfoId);

	// backup images
	BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID);

	BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String destCollection, String deviceUUID);

	BackUpImage getBackupImageFolder(int cloudId, String devicePath, String fileName, String destCollection,
			String deviceUUID);

	BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection);

	BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath, String fileName,
			String destCollection);

	/**
	 * Matches items whose devicePath equals the folder path, so only direct children are returned.
	 */
	List<BackUpImage> getChildrenByFolder(int cloudId, String devicePath, String deviceUUID, String destCollection);

	/**
	 * Matches every item at or below the folder path, at any depth.
	 */
	List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String devicePath, String deviceUUID,
			String destCollection);

	void saveDeletedBackupImage(int cloudId, BackUpImage backUpImage, String destCollection);

	void saveDeletedBackupImageForMail(int cloudId, BackUpImage backUpImage, String destCollection);

	/**
	 * Removes the whole subtree, including revisions that are no longer present.
	 */
	void deleteAllFilesUnderFolder(int cloudId, String devicePath, String deviceUUID, String destCollection);

	void deleteMailsForPath(int cloudId, String devicePath, String deviceUUID, String destCollection);

	// delta state
	List<DeltaPath> getAllDeltaLinkUser(String userName);

	String getDeltaLinkForPathAndUser(String path, String userName);

	/**
	 * Creates the record when the path and user have none.
	 */
	void updateDeltaForPathAndUser(String path, String userName, String deltaLink);

	void deletedeltPathForUser(String path, String userName);

	List<SiteDeltaPath> getDeltaTokenForSite(String siteId);

	SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId);

	/**
	 * Creates the record when the site and list have none.
	 */
	void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String siteName);

	void deleteDeltaTokenForSiteAndList(String siteId, String listId);

	List<String> getListIdsForSiteId(String siteId);

	// devices, users and settings
	Device getDeviceInfoByUUID(int cloudId, String deviceUUID);

	void blockUnblockDevice(int cloudId, Device device, boolean block);

	void blockOrUnblockUser(int cloudId, String userName, boolean active);

	/**
	 * Creates the device's overview when it has none.
	 */
	void updateOverViewStatus(int cloudId, String deviceUUID, int status);

	void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

	void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

	void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

	EWSAppSetting getEwsAppSettingDetail(int cloudId);

	/**
	 * Returns null when the cloud has no EWS app setting.
	 */
	String getEWSToken(int cloudId);
}
