/*
 * Delta token kept per site and list together with the site name, in siteDeltaPath; only the name
 * and token have getters.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class SiteDeltaPath {

	@Id
	private ObjectId id;
	private String siteId;
	private String listId;
	private String siteName;
	private String deltaToken;

	public String getSiteName() {
		return siteName;
	}

	public String getDeltaToken() {
		return deltaToken;
	}
}
