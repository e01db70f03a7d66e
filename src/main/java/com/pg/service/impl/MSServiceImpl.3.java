package com.pg.service.impl;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private final static int EXPONENTIAL[] = { 1, 3, 5, 8, 10 };

	private UserDao userDao;

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	/**
	 * get files to backup based on onedrive crawl using delta API
	 * 
	 * @param deviceUUID
	 * @param deltaToken
	 * @param userName
	 * @param oneDriveBackupPolicy
	 * @param isFullBackup
	 * @param deviceDestCollection
	 * @return the latest delta token, or DIFF-BLUKRYPT when the policy belongs to another agent
	 */
	private String getODFiles(String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
			boolean firstCrawl) {
		DriveItemDeltaCollectionPage deltaPage = null;

		LinkedList<Option> requestOptions = null;
		String drive = "";
		String deltaLink = "";

		drive = getDriveIdForUser(cloud, emailId);

		// check for case when user is deleted in office
		logger.error(".... user not found ..." + emailId + "..." + userName);
		if (StringUtils.isEmpty(drive) || (!StringUtils.isEmpty(drive) && "404".equals(drive))) {

			// overiview update
			updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);

			return deltaToken;
		} else {
			logger.debug(drive + "... after drive...");
			int cloudId = cloud.getCloudId();

			try {
				if (!StringUtils.isEmpty(deltaToken)) {
					logger.debug("...inside delta...." + deltaToken);
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					logger.debug("...empty delta...." + deltaToken);
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
					logger.debug("...after empty delta...." + deltaToken);
				}
			} catch (Error e) {
				logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..." + drive);

				// there it wait for 1 min to get drive again and just retry again to get drive
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
				}

				logger.debug("... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}
			} catch (GraphServiceException e) {
				logger.debug("...graph response code...." + e.getResponseCode());

				if (e.getResponseCode() == 401) {
					logger.error(" ...inside GraphServiceException and 401 case... ");

				} else if (e.getResponseCode() == 429) {
					logger.error(" ...inside GraphServiceException and 429 case... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException ie) {
					}
					boolean sasCheck = true;
					do {
						try {
							if (!StringUtils.isEmpty(deltaToken)) {
								requestOptions = new LinkedList<>();
								requestOptions.add(new QueryOption("token", deltaToken));
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
										.get();
							} else {
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
							}
							sasCheck = false;
						} catch (GraphServiceException ge) {
							if (e.getResponseCode() == 429) {
								// retry until the 429 error is solved
								sasCheck = true;
							}
						}
					} while (sasCheck);
				} else {
					logger.error(e.getResponseCode()
							+ " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
							+ "...devuuid.." + deviceUUID);
					if (e.getResponseCode() == 403) {
						logger.debug("403...check for permisiion for user ..." + userName);
						return deltaToken;
					}
					if (e.getResponseCode() == 410) {
						logger.debug("...token is out of sync .. so empty delta....");
						deltaToken = "";
						isFullBackup = true;
					}
				}
				logger.debug(drive + "... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}
			} catch (Exception e) {
				logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... "
						+ userName);

				try {
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
				}
				logger.debug("... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}

			}

			logger.debug("... after deltapage..." + deltaPage);

			boolean exists = false;
			List<DriveItem> currentPage = null;
			int pageIndex = 0;
			int totalFiles = 0;
			int dCount = 0;
			boolean firstTime = true;
			String prevToken = "";

			do {
				currentPage = deltaPage.getCurrentPage();
				logger.debug("... after currentpage..." + totalFiles);
				List<DriveItem> items = new ArrayList<>();
				items.addAll(currentPage);

				int filesProcessed = 0;
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName,
						oneDriveBackupPolicy.getPolicyType());
				if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
					logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
							+ oneDriveBackupPolicy.getMsAppBluKrypt());
					return "DIFF-BLUKRYPT";
				}
				filesProcessed = handleItemsForOd(items, deviceUUID, userName, cloudId, oneDriveBackupPolicy,
						isFullBackup, deviceDestCollection, false, backupBatch, batchId, eventHubId, drive,
						deltaToken, firstTime, firstCrawl);

				firstTime = false;

				logger.debug(pageIndex + "... itempage size... " + currentPage.size());
				totalFiles += filesProcessed;

				logger.debug(filesProcessed + "...total files processedd...." + totalFiles);
				deltaLink = deltaPage.deltaLink();
				DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
				logger.debug("....before deltalink.... "+deltaLink);
				if(deltaLink==null) {
					logger.error("... delta link is null... "+nextPage.getRequestUrl());
					String baseUrl = " https://graph.microsoft.com";
					deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(baseUrl, "");
				}
				logger.debug("....after deltalink.... "+deltaLink);

				deltaToken = getDeltaToken(deltaLink);
				logger.debug("...token...val..." + deltaToken);
				requestOptions = new LinkedList<>();
				requestOptions.add(new QueryOption("token", deltaToken));

				if (++dCount == 500) {
					logger.debug("...retry drive after 500 checks ...." + dCount);
					dCount = 0;
				}
				
				try {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				
				} catch (GraphServiceException e) {
					logger.debug("...graph response code...." + e.getResponseCode());

					logger.error(e.getResponseCode()
							+ " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
							+ "...devuuid.." + deviceUUID);

					if (e.getResponseCode() == 429) {
						// retry until the 429 error is solved
						boolean sasCheck = true;
						do {
							try {
								if (!StringUtils.isEmpty(deltaToken)) {
									requestOptions = new LinkedList<>();
									requestOptions.add(new QueryOption("token", deltaToken));
									deltaPage = getGraphClient().drives(drive).root().delta()
											.buildRequest(requestOptions).get();
								} else {
									deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
								}
								sasCheck = false;
							} catch (GraphServiceException ge) {
								if (e.getResponseCode() == 429) {
									sasCheck = true;
								}
							}
						} while (sasCheck);

					} else if (e.getResponseCode() == 410) {
						// recrawl when the delta is old ...
						logger.debug("...token is out of sync .. so empty delta....");
						deltaToken = "";
						isFullBackup = true;
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions = new LinkedList<>();
							requestOptions.add(new QueryOption("token", deltaToken));
							deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
									.get();
						} else {
							deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
						}
					} else {
						String value = null;
						logger.error("....check this case...." + e.getResponseCode());
						if (value.equalsIgnoreCase("UNKKNOWNEXCEPTION")) {
							logger.debug("...check for null....");
						}
					}
				} catch (ClientException e) {
					try {
						int i = 0;
						// max number of retries
						int max = 5;

						do {

							try {
								logger.debug(i + "...retry iteration...." + userName);
								Thread.sleep(EXPONENTIAL[i] * 1000 * 60);
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
										.get();

							} catch (GraphServiceException client) {
								
							} catch (ClientException ge) {
					
							} catch (Exception ge) {	

							}
							//retry loop
						} while (++i != max && null == deltaPage);

					} catch (GraphServiceException ge) {
						
					}
					

				}
				
				logger.debug(totalFiles + "... after currentpage deltaToken..." + filesProcessed + "....current..." + currentPage.size());

				pageIndex++;
				if (currentPage.size() > 0 && nextPage != null) {
					exists = true;	
					deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken,prevToken);
					prevToken = deltaToken;
				} else {
					exists = false;
				}
	
				

			} while (exists);
		}
		
		return deltaToken;
	}

	/**
	 * collect contact ids using graph rest api
	 * @param cloudId
	 * @param userId
	 * @param userName
	 * @param isFullBackup
	 */
	private List<String> crawlContacts(int cloudId,String userId,String userName,boolean isFullBackup) {
		
		List<String> cidList = new ArrayList<>();
		String token = "";
		
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"+userId+"/contacts/delta";
		String prevDelta = "";
		if(!isFullBackup) {
			prevDelta = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);
		}
		
		 String deltaLinkForNext = "";
		 String deltaLink = "";
		 if(!StringUtils.isEmpty(prevDelta)) {
			 downloadurl = downloadurl+"?$deltatoken="+prevDelta;
		 }else {
			  downloadurl = downloadurl + "?$select=*";
		 }
		
		 try {
		do {


			//token based calls
			OkHttpClient httpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(downloadurl).build();
			Call httpCall = httpClient.newCall(request);
			Response response = httpCall.execute();
			int respStatus = response.code();
			logger.debug(" tasks Response Code : " + respStatus);
			
			String bodyStr = response.body().string();
			
			logger.debug("...."+bodyStr);
			JSONObject jsnObj = new JSONObject(bodyStr);
			
			
			logger.debug(prevDelta+" token + contacts Response Code : " + respStatus);
			
			logger.debug("...new status code.... "+respStatus);
			
			
			
			if(respStatus==400) {
				break;
			}
			
			
			String bodyList = jsnObj.optString("value");
		
			
			if(StringUtils.isEmpty(bodyList)) {
				logger.debug("...."+deltaLink);
				continue;
			}
			JSONArray contentList = new JSONArray(bodyList);
			logger.debug("...new status code 5... ");
			deltaLink = jsnObj.optString("@odata.nextLink");
			
			for(int k=0;k < contentList.length(); k++ ) {
				JSONObject con = (JSONObject)contentList.get(k);
				
				logger.debug("..contactobj..."+con);
				
				boolean isExcDeleted = false;
				try {
					if(con.get("@removed")!=null) {// check for condition here ...exception will be thrown if not
						logger.debug(".. contact deleted.....");
						isExcDeleted=true;
					};
				}catch(Exception e) {
					isExcDeleted = false;
				}
				
				if(isExcDeleted) {
					
					logger.debug("..contact deleted so skip ....");
					
					continue;
				}
				
				
				String cid = (String)con.get("id");
				cidList.add(cid);
			}
			downloadurl = deltaLink;
			
            // Proceed until no @odata.nextLink is returned and is null        
            if(StringUtils.isEmpty(deltaLink)) {
               deltaLinkForNext = getDeltaToken(jsnObj.optString("@odata.deltaLink"));
            }	
			
		}while(!StringUtils.isEmpty(deltaLink));
		 }catch (Exception e) {
			 logger.debug("......error trying to get contacts .... "+e.getMessage());
		}
		 
		 logger.debug("...total contacts ... "+cidList.size());
		 msUtilDao.updateDeltaForPathAndUser("contacts", userName, deltaLinkForNext);
		 
		 return cidList;
		
		
	}
	
	/**
	 * collect contact ids using ews api
	 * @param cloudId
	 * @param userId
	 * @param userName
	 * @param isFullBackup
	 */
	private List<String> crawlEWSContacts(int cloudId,String userId,String userName,boolean isFullBackup) {
		
		List<String> cidList = new ArrayList<>();
		String token = "";

		ExchangeService service;
		String syncState = "";
		
		if(!isFullBackup) {
			syncState = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);
		}
		if(StringUtils.isEmpty(syncState)) {
			syncState="";
		}
		
		logger.debug(syncState+"......ews calendar...."+userName);
		 EWSAppSetting ews = msUtilDao.getEwsAppSettingDetail(cloudId);
		 token = getEWSAccesToken(ews);
			
		 service = getAuthenticatedService(token,userName);
		
		 FolderId folderId = new FolderId(WellKnownFolderName.Contacts);
		 
		 int filesProcessed = 0;
			try {
			String emailId = userName;
		    boolean moreChangesAvailable  = false;
		    List<Item> itemList = new ArrayList<>();
		    Iterator<ItemChange> state= null;
			do {
				ChangeCollection<ItemChange> changes = null;
				token = getEWSAccesToken(ews);
		
				service = getAuthenticatedService(token,userName);

				logger.debug("...ewstoken...."+token);
				
				try {
					changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 400,SyncFolderItemsScope.NormalItems, syncState);
				}catch (Exception e) {
					e.printStackTrace();
					logger.debug("...error parsing token for folder retry after 15 sec  ");
					
					try {
						Thread.sleep(45000);
						changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 510,SyncFolderItemsScope.NormalItems, syncState);
					}catch (Exception e2) {
						e2.printStackTrace();
					}
				}
								
				
				if(changes==null) {
		
					int retry = 0;
					do {
					
					try {
						logger.debug("...wait for 20 sec...."+emailId);
						Thread.sleep(20000);
						token = getEWSAccesToken(ews);
						
						service = getAuthenticatedService(token,userName);
						changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 510,SyncFolderItemsScope.NormalItems, syncState);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					retry++;
					}while(changes==null && retry < 5);
				}
				
				
				if(changes!=null) {
				syncState =	changes.getSyncState();
			    
				 state = changes.iterator();
					
				moreChangesAvailable  = state.hasNext();
				while(state.hasNext()) {
					ItemChange curState = state.next();
					Item item = curState.getItem();
					Contact contact = (Contact) item;
					cidList.add(contact.getId().getUniqueId());
					logger.debug(item.getSubject()+"....contact state...."+cidList.size());
					filesProcessed++;
					
				}
				
				logger.debug("....files processed...."+filesProcessed);

				

				
				if(service!=null) {
				service.close();
				}
				}
		    
			}while(moreChangesAvailable);
			
			
			logger.debug("........folderfilesews...."+filesProcessed);

			 msUtilDao.updateDeltaForPathAndUser("contacts", userName, syncState);
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...error processing ....."+e.getMessage());

		}
		 logger.debug("...total contacts ... "+cidList.size());
		
		 
		 
		 return cidList;
		
		
	}


}
