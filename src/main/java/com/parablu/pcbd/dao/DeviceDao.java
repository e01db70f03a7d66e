/*
 * Declares the lookups and the one update for a user's devices, one device per product, and for
 * the records keyed by a device UUID: restore events, backup overview and user-defined folders.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;

public interface DeviceDao {

	Device getODDeviceForUserName(int cloudId, String userName);

	Device getMailDeviceForUserName(int cloudId, String userName);

	/**
	 * DeviceDaoImpl answers this with the same query that getMailDeviceForUserName runs.
	 */
	Device getOutlookDeviceForUserName(int cloudId, String userName);

	Device getSharePointDeviceForUserName(int cloudId, String userName);

	void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken);

	RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);

	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName);

	/**
	 * In DeviceDaoImpl, the inclusion and exclusion lists come from the same UserDefinedFolders
	 * records, split on their exclusion flag.
	 */
	List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

	List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);
}
