/*
 * Settings for one cloud's app registration (client id, client secret, tenant id and token URL),
 * held in the mSAppSetting collection and exposed through getters only.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class MSAppSetting {

	@Id
	private ObjectId id;
	private int cloudId;
	private String clientId;
	private String clientSecretKey;
	private String tenantId;
	private String clientTokenURL;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getClientTokenURL() {
		return clientTokenURL;
	}
}
