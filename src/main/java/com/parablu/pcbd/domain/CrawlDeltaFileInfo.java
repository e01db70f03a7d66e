/*
 * Stores one crawled item as a MongoDB document in crawlDeltaFileInfo: its path, name, item and
 * version ids, parent, folder and presence flags, the operation, and the backup batch it belongs
 * to. Boolean flags mark the item's kind (mail, contact, task, calendar, in-place archive,
 * SharePoint), and siteId and listId place SharePoint items. Fields are filled through setters,
 * and only id and itemId have getters.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Crawl record of an item, a copy of its DriveFileInfo.
 */
@Document
public class CrawlDeltaFileInfo {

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
	private String backupBatchId;
	private boolean fullBackup;
	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long o365LastModifiedTime;
	/**
	 * A boxed Long, unlike the primitive fields, so an unset size stays null rather than 0.
	 */
	private Long size;
	/**
	 * Independent booleans, each false until set.
	 */
	private boolean mail;
	private boolean contact;
	private boolean tasks;
	private boolean calendar;
	private boolean inPlaceArchive;
	private String graphUserId;
	private String userMailId;
	private boolean sharePoint;
	private String siteId;
	private String listId;

	public ObjectId getId() {
		return id;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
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

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}
}
