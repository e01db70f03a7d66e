/*
 * User or site record that UserDaoImpl matches by userName, emailId, a policy-name field or the
 * site flag.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class User {

	@Id
	private ObjectId id;
	private String userName;
	private String emailId;
	private boolean active;
	private boolean backupTargetAssigned;
	private boolean onedriveBkpEnabled;
	/**
	 * Each product has its own policy-name field: oneDrivePolicyName for ODB, exchangePolicyName
	 * for EXCHANGE, policyName otherwise. UserDaoImpl names these keys as strings, so renaming a
	 * field breaks its lookups.
	 */
	private String oneDrivePolicyName;
	private boolean exchangeBkpEnabled;
	private String exchangePolicyName;
	/**
	 * Has no getter; UserDaoImpl.updateFailedMailBox sets it directly in the database.
	 */
	private boolean failedMailBox;
	private boolean site;
	private String siteId;
	private String policyName;

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public boolean isSite() {
		return site;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getPolicyName() {
		return policyName;
	}
}
