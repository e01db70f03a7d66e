/*
 * Looks up per-cloud settings: component and app-setting documents come straight from MongoDB,
 * while cloud properties are delegated to MSService. Both dependencies arrive through setters and
 * must be set before any lookup.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;
import com.pg.service.ComponentSettingService;
import com.pg.service.MSService;

public class ComponentSettingServiceImpl implements ComponentSettingService {

	private MongoTemplate mongoTemplate;

	private MSService msService;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	@Override
	public Components getComponents(String componentName, int cloudId) {
		// Matches both fields at once; findOne returns null when nothing matches and a single
		// document when several do.
		return mongoTemplate.findOne(query(where("componentName").is(componentName).and("cloudId").is(cloudId)),
				Components.class);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		return msService.getCloudPropertyElement(cloudId);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// Filters on cloudId alone; if a cloud has several setting documents, only one is
		// returned.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), MSAppSetting.class);
	}
}
