/*
 * Mutable MongoDB document with a plain getter and setter for each field and no logic of its own.
 * The tests save it through the DAO with a batch id, item id and size, and the DAO counts and sums
 * these records per backupBatchId. That field is what ties each record to its batch. The kind
 * flags are independent booleans, and nothing in this class keeps them mutually exclusive.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Queue record of an item that a crawl found to back up.
 */
@Document
public class DriveFileInfo {

	/**
	 * Spring Data maps this to _id.
	 */
	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String itemPath;
	private String itemName;
	private String itemId;
	private String versionId;
	private String parentItemId;
	private boolean folder;
	private boolean filePresent;
	private String operation;
	/**
	 * Hex text of the batch's ObjectId as returned by saveBatchDetails; the tests count, sum and
	 * delete file records by matching this exact string.
	 */
	private String backupBatchId;
	private boolean fullBackup;
	/**
	 * A primitive long, so an unset time reads as 0, unlike size, which can be null.
	 */
	private long o365LastModifiedTime;
	/**
	 * Boxed so it can be absent; per-batch totals add these values, e.g. files of 10 and 32 in one
	 * batch give 42.
	 */
	private Long size;
	/**
	 * Mail, contact, tasks, calendar and in-place-archive are separate flags, and any number of
	 * them may be true at once.
	 */
	private boolean mail;
	private boolean contact;
	private boolean tasks;
	private boolean calendar;
	private boolean inPlaceArchive;
	private String graphUserId;
	private String userMailId;
	/**
	 * siteId and listId are plain strings beside the sharePoint flag; nothing here requires them
	 * to be set when it is true.
	 */
	private boolean sharePoint;
	private String siteId;
	private String listId;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isFilePresent() {
		return filePresent;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public boolean isSharePoint() {
		return sharePoint;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}
}
