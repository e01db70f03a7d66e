/*
 * Holds one stored revision of a backed-up item, which may be a file, a folder or a mail, task or
 * contact entry. Each is kept as plain fields with accessors and no logic. MSUtilDaoImpl reads and
 * writes it in a collection chosen by the caller. It finds revisions by odItemId, versionId,
 * devicePath and fileName, filters on present, folder and status, and takes the newest by
 * lastServerModifiedTime.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup revision of an item; stored in the device's destCollection.
 */
@Document
public class BackUpImage {

	/**
	 * Maps to _id; when left null, MongoDB generates one on insert.
	 */
	@Id
	private ObjectId id;
	/**
	 * Every image query in MSUtilDaoImpl filters on this except the folder lookup by item id.
	 */
	private String deviceUUID;
	private String userName;
	/**
	 * Queried exactly to list a folder's direct contents, and as a prefix followed by / or the end
	 * to cover a whole subtree.
	 */
	private String devicePath;
	/**
	 * Paired with devicePath and deviceUUID to find a folder revision or a deleted revision.
	 */
	private String fileName;
	/**
	 * The key for the item and folder lookups by id.
	 */
	private String odItemId;
	/**
	 * Narrows an odItemId lookup to one version.
	 */
	private String versionId;
	/**
	 * The two folder lookups require this to be true; the other lookups do not test it.
	 */
	private boolean folder;
	/**
	 * The item, folder and child lookups require this to be true, while deleteAllFilesUnderFolder
	 * ignores it.
	 */
	private boolean present;
	/**
	 * Matched against the string form of REVISION_STATUS.DELETED by
	 * getDeletedBkpImageforPathandFile.
	 */
	private String status;
	private long size;
	private String md5Checksum;
	private String fSPath;
	private long lastClientModifiedTime;
	/**
	 * The sort key of findImage, highest first, so the revision with the latest value is the one
	 * returned.
	 */
	private long lastServerModifiedTime;
	private boolean baseBackup;
	private String gatewayName;
	private boolean linkGenerated;
	private boolean mailLinkGenerated;
	/**
	 * Mail revisions are saved through saveDeletedBackupImageForMail, which stores them the same
	 * way as any other image; none of the shown queries filter on this flag.
	 */
	private boolean mail;
	private String ewsId;
	private String subject;
	private String from;
	private String bodyContent;
	private String bccRecipients;
	private String ccRecipients;
	private String toRecipients;
	private boolean hasAttachments;
	/**
	 * The task dates and reminder time are kept as strings exactly as the caller set them; nothing
	 * here parses them.
	 */
	private String taskSubject;
	private String taskStartDate;
	private String taskReminderTime;
	private String taskDueDate;
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;
	/**
	 * Kept as given and null until set, so callers that iterate it must check for null first.
	 */
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	/**
	 * The accessor names follow the field fSPath, and the stored key is fSPath as well, because
	 * the mapping works from field names.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isLinkGenerated() {
		return linkGenerated;
	}

	public boolean isMailLinkGenerated() {
		return mailLinkGenerated;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
