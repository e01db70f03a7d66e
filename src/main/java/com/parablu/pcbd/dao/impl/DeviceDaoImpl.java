/*
 * Reads and updates device-related MongoDB documents for DeviceDao through a MongoTemplate, which
 * setMongoTemplate must supply before use. The three per-product getters pass one of the
 * product-type constants to getDevice, and the Outlook getter reuses the mail getter. The
 * restore-event and overview lookups each return the first document whose deviceUUID matches.
 * Inclusion and exclusion folder lists both go through getUserDefinedFolders, which splits one
 * collection on its exclusion flag.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;

/**
 * A user has one device per product (Device.productType "ODB", "MAIL" or "SHAREPOINT"); a device that is not
 * deleted is preferred over an old deleted one.
 */
public class DeviceDaoImpl implements DeviceDao {

	/**
	 * Stored values of Device.productType; getDevice matches them by exact equality, so case
	 * matters.
	 */
	static final String ODB = "ODB";
	static final String MAIL = "MAIL";
	static final String SHAREPOINT = "SHAREPOINT";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * An ascending sort on deleted puts false before true, and in MongoDB order it puts documents
	 * that lack the field before both, so findOne ranks a live device first. The result is null
	 * when the user has no device of that type.
	 */
	private Device getDevice(String userName, String productType) {
		return mongoTemplate.findOne(query(where("userName").is(userName).and("productType").is(productType))
				.with(Sort.by("deleted")), Device.class);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, ODB);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, MAIL);
	}

	@Override
	public Device getOutlookDeviceForUserName(int cloudId, String userName) {
		// Both the Outlook and the mail getter run the identical MAIL query, so they resolve to
		// the same Device document.
		return getMailDeviceForUserName(cloudId, userName);
	}

	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, SHAREPOINT);
	}

	@Override
	public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
		// updateFirst changes at most one Device with this UUID, and only its deltaToken; when no
		// Device has the UUID, nothing is written and no error is raised.
		mongoTemplate.updateFirst(query(where("deviceUUID").is(deviceUUID)), Update.update("deltaToken", deltaToken),
				Device.class);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), RestoreEvents.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	@Override
	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
		// Returns every overview stored under the userName, across its devices, in the order
		// MongoDB yields them, or an empty list when there are none.
		return mongoTemplate.find(query(where("userName").is(userName)), DeviceBackupOverView.class);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		return getUserDefinedFolders(deviceUUID, userName, false);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return getUserDefinedFolders(deviceUUID, userName, true);
	}

	/**
	 * Both folder lists share the deviceUUID and userName match; the exclusion argument picks
	 * which side of the flag to keep.
	 */
	private List<UserDefinedFolders> getUserDefinedFolders(String deviceUUID, String userName, boolean exclusion) {
		Criteria criteria = where("deviceUUID").is(deviceUUID).and("userName").is(userName);
		// ne(true) is used instead of is(false) so that folders stored without an exclusion key
		// count as inclusions. For example, {exclusion: false} and a document with no exclusion
		// key both land in the inclusion list, while {exclusion: true} lands only in the exclusion
		// list.
		return mongoTemplate.find(query(exclusion ? criteria.and("exclusion").is(true) : criteria.and("exclusion").ne(true)),
				UserDefinedFolders.class);
	}
}
