package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSService {

	public void deleteEventHub(int cloudId,ObjectId ObjectId);
	
	public void saveOfficeBackupPolicy(int  cloudId, OfficeBackupPolicy officeBackupPolicy);
	
	public void saveUserBeforeBackup(UsersWOBackup entity);
	
	public void deleteUserAfterBackup(UsersWOBackup entity);
	
	public void deleteActionBasedOnBackupBatchStatus(int cloudId,String deviceUuid, String odbBackupBatchStatus);

	public void deleteUserPolicy(String userName, String policyName);
	
	public UserPolicy getUserPolicy(String policyName, String userName);
	
	public void saveUserPolicy(UserPolicy userPolicy);
	
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String displayName, String uuid);
	
	public void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy oldOfficeBackupPolicy,
			OfficeBackupPolicy newOfficeBackupPolicy, boolean deferredOperation, String backupName, long odbMaxSizeLimitForDelta);
	
	public boolean isPrevBkpPaused(String userName , String policyName);

	public void updatePauseBkp(String userName, String policyType);
	
	public User getUserInfo(int cloudId, String userName);

	public Cloud getCloud(int cloudId);

	public long getThreadSize(int cloudId,String policyName);

	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyName);

	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId,String policyName, String domain); 

	public List<EventHub> getStartBackupEventHubList(int cloudId);

	public List<ODBBackupBatch> getCurrentBatch(String displayName, String deviceUUID, String string);
	
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);
	
	public List<EventHub> getEventHubForDeviceUUID(int cloudId,String deviceUUID);
	
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId,String userName);
	
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy oldOfficeBackupPolicy,OfficeBackupPolicy newOfficeBackupPolicy, boolean deferredOperation,boolean isDataShrinked, String backupBatchName, long odbMaxSizeLimitForDelta);
	
	public Device getODDeviceForUserName(int cloudId, String displayName);
	
	public ObjectId saveEventHubAction(int cloudId,EventHub eventHub);
	
	public void saveStatisticToDatabase(int cloudId,AuditHistory auditHistory);
	
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId,String uuId, String fileType);
	
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId,String uuId, String fileType);

	public Device getMailDeviceForUserName(int cloudId,String userName);

	public RestoreEvents getRestoreEventsByUUID(int cloudId,String uuid);
	
	public boolean isPrevBkpDeferred(String username ,String emailType);

	public void updateDeferredBkp(String username, String emailType);

	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId,String deviceUUID);

	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);
	
	public void removeOldEventHub(int cloudId);
	
	public Device getSharePointDeviceForUserName(int cloudId,String emailAddress);
	
	public void processDeltaChangesForSite(User user, int cloudId, OfficeBackupPolicy oldOfficeBackupPolicy,OfficeBackupPolicy newOfficeBackupPolicy, boolean deferredOperation, boolean isDataShrinked, String backupBatchName, long odbMaxSizeLimitForDelta, String siteId);
	
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId,String uuid);

	public void updateOverViewStatus(int cloudId,String backupBatchName,int status);
	
	public CloudPropertyElement getCloudPropertyElement(int cloudId);

	public List<User> getAllUsers(int cloudId);

	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId,String policyName);
	
	public BackupBatch getLastBackupOnly(int cloudId,String userName,String deviceUUID);
}
