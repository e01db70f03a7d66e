/*
 * Pairs a user name with a policy type and declares no accessors.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class UserPolicy {

	@Id
	private ObjectId id;
	private String userName;
	private String policyType;
}
