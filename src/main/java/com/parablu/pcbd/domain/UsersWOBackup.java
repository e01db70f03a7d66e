/*
 * Records a user, policy and product type with a creation time, stored in usersWOBackup through
 * setters only.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class UsersWOBackup {

	@Id
	private ObjectId id;
	private String userName;
	private String policyName;
	private String productType;
	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long createdTime;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
