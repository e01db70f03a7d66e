/*
 * Declares service operations over office backup policies, user policies, users, devices, event
 * hubs, backup batches, overviews, restore events and audit history, using the imported domain
 * types. Most methods take an int cloudId as the first argument to scope the call. The
 * declarations alone fix only argument and return types; all behaviour lives in the implementing
 * class.
 */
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

/**
 * Thirty of the forty-three methods take cloudId first; processDeltaChangesForSite takes it
 * second, and the user-policy, pause, deferral and current-batch methods take none.
 */
public interface MSService {

	/**
	 * The ObjectId here is the same type that saveEventHubAction returns and
	 * updateEventHubOdStatus takes to identify a hub.
	 */
	public void deleteEventHub(int cloudId,ObjectId eventHubId);
	
	public void saveOfficeBackupPolicy(int  cloudId, OfficeBackupPolicy officeBackupPolicy);
	
	public void saveUserBeforeBackup(UsersWOBackup entity);
	
	public void deleteUserAfterBackup(UsersWOBackup entity);
	
	public void deleteActionBasedOnBackupBatchStatus(int cloudId,String deviceUuid, String action);

	public void deleteUserPolicy(String userName, String policyType);
	
	public UserPolicy getUserPolicy(String userName, String policyType);
	
	public void saveUserPolicy(UserPolicy userPolicy);
	
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);
	
	/**
	 * The drive and mail variants take a Cloud object, while the site variant takes an int cloudId
	 * and a siteId. All three take a current and an earlier policy, an isPolicyModified flag, the
	 * event hub id as a String rather than an ObjectId, and a long batch start time.
	 */
	public void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy oldOfficeBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime);
	
	/**
	 * This check and updatePauseBkp take the same device UUID and policy name pair, as do
	 * isPrevBkpDeferred and updateDeferredBkp.
	 */
	public boolean isPrevBkpPaused(String actionToDeviceUUID , String policyName);

	public void updatePauseBkp(String actionToDeviceUUID, String policyName);
	
	public User getUserInfo(int cloudId, String userName);

	public Cloud getCloud(int cloudId);

	public long getThreadSize(int cloudId,String cloudName);

	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType);

	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId,String policyName, String productType); 

	public List<EventHub> getStartBackupEventHubList(int cloudId);

	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);
	
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);
	
	public List<EventHub> getEventHubForDeviceUUID(int cloudId,String deviceUUID);
	
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId,String policyName);
	
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,OfficeBackupPolicy oldOfficeBackupPolicy, boolean isPolicyModified,boolean isFullBackup, String eventHubId, long batchStartTime);
	
	public Device getODDeviceForUserName(int cloudId, String userName);
	
	/**
	 * The returned ObjectId is the hub identifier type used by deleteEventHub and
	 * updateEventHubOdStatus; callers passing it to processDeltaChanges methods must convert it to
	 * a String.
	 */
	public ObjectId saveEventHubAction(int cloudId,EventHub eventHub);
	
	public void saveStatisticToDatabase(int cloudId,AuditHistory auditHistory);
	
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId,String deviceUUID, String userName);
	
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId,String deviceUUID, String userName);

	public Device getMailDeviceForUserName(int cloudId,String userName);

	public RestoreEvents getRestoreEventsByUUID(int cloudId,String deviceUUID);
	
	public boolean isPrevBkpDeferred(String actionToDeviceUUID ,String policyName);

	public void updateDeferredBkp(String actionToDeviceUUID, String policyName);

	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId,String deviceUUID);

	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);
	
	public void removeOldEventHub(int cloudId);
	
	public Device getSharePointDeviceForUserName(int cloudId,String userName);
	
	public void processDeltaChangesForSite(User user, int cloudId, OfficeBackupPolicy spPolicy,OfficeBackupPolicy spPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp, String eventHubId, long batchStartTime, String siteId);
	
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId,String policyName);

	/**
	 * errorCode is a plain int; no codes are defined in this interface.
	 */
	public void updateOverViewStatus(int cloudId,String actionToDeviceUUID,int errorCode);
	
	public CloudPropertyElement getCloudPropertyElement(int cloudId);

	public List<User> getAllUsers(int cloudId);

	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId,String userName);
	
	public BackupBatch getLastBackupOnly(int cloudId,String userName,String deviceUUID);
}
