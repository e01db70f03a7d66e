package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.User;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	GraphServiceClient<Request> graphServiceClient;


	private DeviceDao deviceDao;
	private MSUtilDao msUtilDao;


	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {

		return deviceDao.getSharePointDeviceForUserName(cloudId, userName);
	}


	@Override
	public void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy,
			OfficeBackupPolicy spPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp, String eventHubId,
			long batchStartTime, String siteId) {

		String userName = userObj.getUserName();
		
		Device device = deviceDao.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		} else if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}
		Cloud cloud = this.getCloud(cloudId);
		
		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		
		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && null != userObj && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..."+ userName);

			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, spPolicy, batchStartTime);

			return;
		}
		
		String deviceUUID = device.getDeviceUUID();
		String batchId = "";

		try {
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			String deltaToken = device.getDeltaToken();

			if (StringUtils.isEmpty(deltaToken)) {
				isFullBackup = true;
			}

			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
				msUtilDao.deleteOldBatchAndFiles(device.getDeviceUUID(), spPolicyFromLocal.getPolicyName(), userName);
			}
			List<DriveItem> listItems = new ArrayList<>();
			String prevDeviceToken = deltaToken;
			
			boolean siteActive = true;

			try {
				// checks that the site still exists
				getGraphClient().sites(siteId).buildRequest().get();
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());

				logger.debug("..site not availabe latest ...." + e.getResponseCode());
				if (e.getResponseCode() == 404) {

					device = this.msUtilDao.getDeviceInfoByUUID(cloudId, deviceUUID);

					if (device != null) {
						msUtilDao.blockUnblockDevice(cloudId, device, true);
						AuditHistory audit = new AuditHistory();
						audit.setAction(" blocked a SharePoint Online site " + device.getUserName()
								+ " because site is deleted.");
						audit.setActionByUserName("AUTO");
						audit.setTimestamp(System.currentTimeMillis());
						audit.setActionType(14);
						this.saveStatisticToDatabase(cloudId, audit);
						msUtilDao.blockOrUnblockUser(cloudId, device.getUserName(), false);
						siteActive = false;

					}
				}
			}
			
			if(siteActive) {
				if (isPolicyModified) {
					logger.debug("... backup token.... " + deltaToken);
					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0L);

					backupBatch.setStatus("STARTED");

					batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					String retryToken = deltaToken;
					deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId);

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					} else {
						long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						if (totalNoOfFiles == 0) {
							logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
							Thread.sleep(5000);
							logger.debug("...retrt one more time after 5 sec because it is 0 files...");

							deltaToken = retryToken;
							deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
									isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
									siteId);

							totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
						long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);

						logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

						backupBatch.setId(new ObjectId(batchId));
						backupBatch.setStatus("COMPLETED");
						backupBatch.setTotalSizeToUpload(totalSizeToUpload);
						backupBatch.setNoOfFiles(totalNoOfFiles);
						backupBatch.setTotalNoOfFiles(totalNoOfFiles + "");

						logger.debug(spPolicy.getPolicyName() + "...update batch for completion..."
								+ backupBatch.getId().toString());

						msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(),
								batchStartTime);
					}
				} else {
					logger.debug("... backup token.... " + deltaToken);

					if(siteActive) {
					logger.debug("....BACKUPSTART...");

					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0L);

					backupBatch.setStatus("STARTED");

					batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					String retryToken = deltaToken;
					deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId);

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					} else {
						long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						if (totalNoOfFiles == 0) {
							logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
							Thread.sleep(5000);
							logger.debug("...retrt one more time after 5 sec because it is 0 files...");

							deltaToken = retryToken;
							deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
									isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
									siteId);

							totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
						long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);

						logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

						backupBatch.setId(new ObjectId(batchId));
						backupBatch.setStatus("COMPLETED");
						backupBatch.setTotalSizeToUpload(totalSizeToUpload);
						backupBatch.setNoOfFiles(totalNoOfFiles);
						backupBatch.setTotalNoOfFiles(totalNoOfFiles + "");

						logger.debug(spPolicy.getPolicyName() + "...update batch for completion..."
								+ backupBatch.getId().toString());

						msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(),
								batchStartTime);
						
						logger.debug( listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

	                    deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
					}
				}
				}
			}
			} catch (Error e) {
				e.printStackTrace();
				logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(batchId + " ...exception trying to process .. user ... " + userName);
				try {
					if (!StringUtils.isEmpty(batchId)) {
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					logger.debug("...unable to delete event hub...." + deviceUUID);
				}
			}
		
	}

	private String findSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId) {

		graphServiceClient = getGraphClient();
		
		logger.debug(siteId + "... before drive..." + deviceUUID);
        List<String> listIds = new ArrayList<>();
		
		String siteName = "";

		List<String> existListId = new ArrayList<>();
		Map<String,String> listMap = new HashMap<>();
        try {
            Site site = null;
            try {
				site = graphServiceClient.sites(siteId).buildRequest().get();
			} catch (Exception e) {
				logger.error("..error..." + e.getMessage());
				
				logger.debug("..site not availabe ....");
				Device device = msUtilDao.getDeviceInfoByUUID(cloudId, deviceUUID);
				if (device != null) {
					msUtilDao.blockUnblockDevice(cloudId, device, true);
					
					msUtilDao.blockOrUnblockUser(cloudId, device.getUserName(), false);
					   return "BLOCKED";
					}
			}
            siteName= site.displayName;
            logger.debug(site.displayName +"... before site..." + site.name);
            
            try {
            	existListId  =msUtilDao.getListIdsForSiteId( siteId );
            ListCollectionPage listCollectionPage = graphServiceClient
                    .sites(siteId)
                    .lists()
                    .buildRequest()
                    .get();
            List<com.microsoft.graph.models.List> currentListPageVal = null;
            ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
            do {
            	currentListPageVal = listCollectionPage.getCurrentPage();
                        for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {
                            // only document libraries are backed up
                        	if(!("documentLibrary".equals(list.list.template))) {
                        		continue;
                        	}
                        	
                        		
                            listIds.add(list.id);
                            listMap.put(list.id, list.name);
                            logger.debug(list.name+"....list.." +list.displayName + ".." + list.id );
                            
                            existListId.remove(list.id);
                        }
                nextListPage = listCollectionPage.getNextPage();
            	if (nextListPage != null) {
                	listCollectionPage = nextListPage.buildRequest().get();
                }

            }  while (!StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null && listCollectionPage != null && nextListPage != null);

        }
        catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }
        } catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }
       
        
        
        
        String originalToken = deltaToken;
        listIds.addAll(existListId);
        
        List<SiteDeltaPath> siteDpLists  = msUtilDao.getDeltaTokenForSite( siteId );
        if(CollectionUtils.isEmpty(siteDpLists)) {
        	isFullBackup = true;
        }
        
        for (String listId : listIds) {
        	
        	String siteListName = siteName +"/"+ listMap.get(listId);
        	siteListName =	listMap.get(listId);
        	SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
        	deltaToken = "";
        	if(!isFullBackup) {
        	  if(deltaPath != null ) {  	
        	  	logger.debug("...delta tokennnnnn...." + deltaPath.getDeltaToken());
        	  		deltaToken = deltaPath.getDeltaToken();
        	  		if(StringUtils.isEmpty(siteListName)) {
        	  			
        	  			siteListName = deltaPath.getSiteName();
        	  		}
		          
        	  }
        	} else {
        		deltaToken = "";
        	}
	        
	        try {
	        	
	        	logger.debug(siteListName+"....."+ siteId+"...listtoken..." + listId + "...."  + deltaToken);
	        	logger.debug(isFullBackup+"....."+ siteListName +"...listitera..." + listId + "...."  + deltaToken);
	        	deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);
	        	
	        } catch (GraphServiceException ee) {
	        	logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
	        	try {
	                Thread.sleep(120000);
	            } catch (InterruptedException e) {

	            }
	        	
				logger.debug(" graph service exception found so retry ..... ");

				deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);
			} catch (Exception ee) {
				logger.debug(" od files exception found so retry ..... ");

				deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);

			}
	        
	        msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);
        }
		

		return deltaToken;
		

	}

}
