/*
 * Serves CloudDao from MongoDB through a MongoTemplate, which setMongoTemplate must supply before
 * any query runs.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;

public class CloudDaoImpl implements CloudDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<Cloud> getAllClouds() {
		// Loads every Cloud document with no filter, so the result is an empty list, not null,
		// when none exist.
		return mongoTemplate.findAll(Cloud.class);
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		// findOne returns the first document whose cloudId matches, or null when none does.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), CloudProperties.class);
	}
}
