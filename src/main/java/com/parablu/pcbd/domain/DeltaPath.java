/*
 * Stores a delta link for a user's path in the deltaPath collection; only path has a getter.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class DeltaPath {

	@Id
	private ObjectId id;
	private String userName;
	private String path;
	private String deltaLink;

	public String getPath() {
		return path;
	}
}
