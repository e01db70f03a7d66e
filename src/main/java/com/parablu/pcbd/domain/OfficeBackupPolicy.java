/*
 * Backup policy document: name and type, whether it is active, modification time, schedules,
 * gateways, folder include and exclude lists, file filters, size limit, and switches for legal
 * hold, all versions, links, mail item kinds and in-place archive. UserDaoImpl finds one by exact
 * policyName plus a case-insensitive policyType match. The folder lists and msAppBluKrypt have
 * setters, so they can be replaced on a loaded policy; every other field has a getter only.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class OfficeBackupPolicy {

	@Id
	private ObjectId id;
	private String policyName;
	/**
	 * UserDaoImpl compares this field through an anchored, case-insensitive regex, so stored
	 * 'Exchange' and 'EXCHANGE' both match a request for 'exchange'.
	 */
	private String policyType;
	private String msAppBluKrypt;
	private boolean active;
	private long lastModifiedTimestamp;
	private List<Schedule> schedules;
	private List<PrivacyGateway> privacyGateways;
	private List<BackupFolders> backupFolders;
	private List<ExcludedFolders> excludedFolders;
	private String filterType;
	private List<InclusionFilter> inclusionFilter;
	/**
	 * Held as a String; numeric use has to parse it.
	 */
	private String maxFileSize;
	private boolean legalHoldEnabled;
	private boolean backupAllVersions;
	private boolean createLinkEnabled;
	private boolean createMailLinkEnabled;
	/**
	 * The field name is the stored document key, so renaming threshholdLimit changes which key is
	 * read and written.
	 */
	private int threshholdLimit;
	/**
	 * A string-to-string map, stored as an embedded document.
	 */
	private Map<String,String> outlookFilters;
	private boolean contactsEnabled;
	private boolean tasksEnabled;
	private boolean calendarEnabled;
	private boolean inPlaceMailArchiveEnabled;

	public String getPolicyName() {
		return policyName;
	}

	public String getPolicyType() {
		return policyType;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public boolean isActive() {
		return active;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public void setBackupFolders(List<BackupFolders> backupFolders) {
		this.backupFolders = backupFolders;
	}

	public List<ExcludedFolders> getExcludedFolders() {
		return excludedFolders;
	}

	public void setExcludedFolders(List<ExcludedFolders> excludedFolders) {
		this.excludedFolders = excludedFolders;
	}

	public String getFilterType() {
		return filterType;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public boolean isBackupAllVersions() {
		return backupAllVersions;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public int getThreshholdLimit() {
		return threshholdLimit;
	}

	public Map<String,String> getOutlookFilters() {
		return outlookFilters;
	}

	public boolean isContactsEnabled() {
		return contactsEnabled;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

	public boolean isCalendarEnabled() {
		return calendarEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	/**
	 * TYPE lists EXCHANGE and SHAREPOINT; UserDaoImpl matches policy types as plain strings and
	 * also handles ODB, which this enum lacks.
	 */
	public static enum TYPE {
		EXCHANGE, SHAREPOINT
	}
}
