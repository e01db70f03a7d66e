/*
 * One cloud record in the cloud collection, loaded by CloudDaoImpl.getAllClouds, carrying name,
 * validity period, status code, a mail setting and customisable details.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Cloud {

	@Id
	private ObjectId id;
	/**
	 * Numeric key shared with CloudProperties.cloudId, on which getCloudProperties queries;
	 * separate from the ObjectId key.
	 */
	private int cloudId;
	private String cloudName;
	private long validityPeriod;
	private String statusCode;
	private int mailRecoverableItemsEnabled;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public int getMailRecoverableItemsEnabled() {
		return mailRecoverableItemsEnabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}
}
