package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private CloudDao cloudDao;
	
	private MSUtilDao msUtilDao;
	
	/**
	 * Backs up a user's mail: walks the mail folders, applies the backup
	 * policy's filters, processes modified and deleted messages, and then
	 * handles contacts, tasks, in-place archives and calendars.
	 */
	@SuppressWarnings("unchecked")
	private String handleModifiedMailItems(String deviceUUID, String userName, String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullSyncReq,
			String deviceDestCollection, String deltaToken, String eventHubId,long batchStartTime) {
		int folder=0;
		int noOfFiles = 0;
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		backupBatch.setStatus("STARTED");
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch,
				oneDriveBackupPolicy.getPolicyName(),batchStartTime);
		List<Message> folders = new ArrayList<>();
		Map<String,String> folderMap = new HashMap<>();
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		
		if(deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())){
			isNewDevice = true;
		}	
		
		int i=0;
		
		logger.debug(userName+ "......folders.... " + folders.size());
		
			i=0;
			
			String userPrincId =  getAzureUserId(emailId);
			
			if(StringUtils.isEmpty(userPrincId)){
				logger.error(".... user not found ..."+userName);
				return "";
			}
			
			MailFolderCollectionRequestBuilder mailFolders = getGraphClient().users(userPrincId).mailFolders();
			logger.debug(".. mail folders..."+userName);
			
			
			
			
			String deltaLink="";
			
			MailFolderDeltaCollectionPage deltaPage = null;
			
			if(isFullSyncReq){
				deltaToken = "";
			}
			
			deltaPage = mailFolders.delta().buildRequest().get();
			
				boolean isNextPageExists = false;
				List<MailFolder> mailcurrentPage = null;
			    List<MailFolder> listFolderItems = new ArrayList<>();
			    List<Folder> archivelistFolderItems = new ArrayList<>();	
			    
				do{
					
					mailcurrentPage = deltaPage.getCurrentPage();
					listFolderItems.addAll(mailcurrentPage);
									
					deltaLink = deltaPage.deltaLink();
					
					if(deltaLink == null){
						deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com","");
					}
					
					deltaToken = getDeltaToken(deltaLink);
					 
					if(deltaPage.getNextPage() == null) {
						break;
					}
					deltaPage = deltaPage.getNextPage().buildRequest().get();
											
					i = i+1;
					if(mailcurrentPage.size()<=0){
						break;
					}	
				
				   isNextPageExists = true;
				}while(isNextPageExists);
			
			logger.debug(deltaToken+"...total folders.. "+listFolderItems.size());	
			
		
			logger.debug(userName+"...userNameval....inplacearchive flag.... "+oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			
			if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
				
				noOfFiles = handleEWSInPlaceMailArchive(userName, emailId,
						 cloudId, getGraphClient().users(userPrincId), archivelistFolderItems,
						noOfFiles, deviceUUID,  batchId,  userPrincId,
					 eventHubId,  deviceDestCollection, oneDriveBackupPolicy, isFullSyncReq);
			}
			
			List<MailFolder> sublistItems = new ArrayList<>();
			Map<String,String> folderPathMap = new HashMap<>();
			
			// top-level folders are mapped by name; child folders are added with their paths
			
			String rootId = getRootFolderId(userPrincId);
			 
			listFolderItems.forEach((fol1)->{
				
				MailFolder folderval = getGraphClient().users(userPrincId).mailFolders().byId(fol1.parentFolderId).buildRequest().get();
				if(folderval.id.equalsIgnoreCase(rootId)){
					folderPathMap.put(fol1.id, fol1.displayName);
				}
				if(fol1.childFolderCount>0) {
					addChildFolders(userPrincId,sublistItems,folderPathMap,fol1);
				}
			});
			
			List<Cloud> cloudList = cloudDao.getAllClouds();
			Cloud cloud =cloudList.get(0);
					
			if(cloud.getMailRecoverableItemsEnabled() == 1 ) {
				// include the recoverable items folders
				MailFolder mailFolder = getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions")
					.buildRequest().get();
				folderPathMap.put(mailFolder.id, "Recoverable Items");
				mailFolder = getGraphClient().users(userPrincId).mailFolders("RecoverableItemsPurges")
						.buildRequest().get();
				folderPathMap.put(mailFolder.id, "Purged Items");
			}
			
			deltaToken = "";
			
			Map<String,String> inplaceFolderPathMap = new HashMap<>();
			
			if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
				String token = getEWSToken(cloudId);
				ExchangeService service = getAuthenticatedService(token, emailId);
				inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);
			}
			
			removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection,userPrincId,
					inplaceFolderPathMap);
			 
			Map<String,String> deltaMap = new HashMap<>();
			
			boolean allTokenDeleted = true;
			
			for(Map.Entry<String, String> entry : folderPathMap.entrySet()){
				logger.debug(isFullSyncReq+"..."+entry.getValue()+"...all delta paths....."+entry.getValue());
				
				if(!isFullSyncReq)
					deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
				
				logger.debug("...all paths....."+entry.getValue()+"...."+deltaToken);
				
				deltaMap.put(entry.getValue(), deltaToken);
				
				if(!StringUtils.isEmpty(deltaToken)){
					allTokenDeleted = false;
				}
			}
			
			if(allTokenDeleted){
				isFullSyncReq = true;
			}
			int totalCount = 0;
			boolean diffBlukrypt = false;
		    for(Map.Entry<String, String> entry : folderPathMap.entrySet()){
		    	
		    	oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
		    	 
		    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
		    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
					 diffBlukrypt = true;	
					 continue;
		    	}
		    	  
		    	logger.debug(entry.getValue()+"..allowedpaths check.. ");
		    	
		    	MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();
		    	
		    	String parentPath = entry.getValue();
		    	String actualPath = parentPath;
		    	
		    	if(entry.getValue().contains("/")) {
		    		String[] parentPatharr = entry.getValue().split("/");
		    		parentPath = parentPatharr[0];
		    	}
		    	
			    	boolean isFileAllowed = handleMailElement(actualPath, parentPath,
							oneDriveBackupPolicy, deviceUUID,
							userName,
							cloudId, false);
			    	
			    	logger.debug(entry.getValue()+"..."+isFileAllowed);
			    
			    if(!isFileAllowed) {
			    	logger.debug("...path cannot be allowed... "+fol.displayName);
			    	continue;
			    }
		    	
		    	folderMap.put(fol.displayName, fol.id);
		    	
		    	logger.debug(fol.displayName+"..allowedpaths.. "+fol.totalItemCount	);		    	
		    	
		    	totalCount  = totalCount + fol.totalItemCount;
		    	
		    	logger.debug(".. fol id .. "+entry.getKey());
		    	
		    	MailFolderRequestBuilder byId = null;
		    	String messagesDelta = "";
		    	MessageDeltaCollectionPage iMessageDeltaCollectionPage=null;
		    	
		    	if(deltaMap.get(entry.getValue())!=null){
		    		
		    		messagesDelta = deltaMap.get(entry.getValue());
		    		
		    		if(!StringUtils.isEmpty(messagesDelta) && (messagesDelta.startsWith("https://graph.microsoft.com"))){
		    			String serviceRoot = " https://graph.microsoft.com";
		    			messagesDelta = messagesDelta.replaceFirst(serviceRoot, "");
		    		}
			    	
			    	messagesDelta = getDeltaToken(messagesDelta);
		    	}
		    	
		    	LinkedList<Option> requestOptions = new LinkedList<Option>();
		    	requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
			    
			    try {
			    	
			    	byId = mailFolders.byId(entry.getKey());
					if(StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
								mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
							}else {
								byId = null;
								logger.debug(fol.displayName+"... old delta... ..."+messagesDelta);
								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
										mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
							 }

				} catch (GraphServiceException ee) {
					if(ee.getResponseCode() == 401){
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e) {
						}
						if(StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
									mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
								}else {
									logger.debug("... old delta... ..."+messagesDelta);
									iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
											mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
								 }
					}
					logger.error("...response code ..."+ee.getResponseCode());
				} catch (ClientException ee) {
					logger.error(byId+"...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..."+ee.getMessage());
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
					}
					if(StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
								mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
							}else {
								logger.debug("... old delta... ..."+messagesDelta);
								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
										mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
							 }
				}
			    
			    Map<String,String> mailFilterMap =  oneDriveBackupPolicy.getOutlookFilters();
			    
				boolean isNextPageExistsv = false;
				int j = 0;
				String messDeltaLink = "";
				List<Message> currentPage2 = null;
				
				String nextRequestUrl = ""; 
				do{
					
					try {
						
						oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				    	 
				    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
							 diffBlukrypt = true;
							 isNextPageExistsv = false;
							 break;
				    	}
					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					
					if(currentPage2!=null)
					logger.debug("....files for current page ..."+currentPage2.size());
					else 
						logger.debug("....files for current page ..nuull...");
									
					String pathmr = fol.displayName;
				    
				    if(!StringUtils.isEmpty(folderPathMap.get(fol.id))){
				    	pathmr = folderPathMap.get(fol.id);
				    }
				    
				    Set<String> messageSet = new HashSet<>();
					Set<String> deletedMessageSet = new HashSet<>();
				    for(Message message : currentPage2) {
				    	
				    	boolean isFromAllowed = true;
				    	boolean isToAllowed = true;
				    	boolean isSubjectAllowed = true;
				    	logger.debug(message.subject+"......message from.21.....");
				    	
				    	oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				    	 
				    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
							 diffBlukrypt = true;
							 continue;
				    	}
				    	
				    	 String fromVal = "";
				    	 String toVal = "";
				    	 String subject = "";
				    	
				    	
				    	if(mailFilterMap!=null && mailFilterMap.size()>0) {
				    	for(Map.Entry<String, String> entryv : mailFilterMap.entrySet()){
				    		if("from".equalsIgnoreCase(entryv.getKey())) {
				    			fromVal = entryv.getValue();
				    		}
				    		if("to".equalsIgnoreCase(entryv.getKey())) {
				    			toVal = entryv.getValue();
				    		}
				    		if("subject".equalsIgnoreCase(entryv.getKey())) {
				    			subject = entryv.getValue();
				    		}
				    	}
				    	
				    	 logger.debug(fromVal+"......mailfilter..latest........."+toVal+"...."+subject);
				    	
				    	 if(!StringUtils.isEmpty(fromVal)) {
				    		 isFromAllowed = fromFilterCheck(message, fromVal);
				    	 }
				    	 if(!StringUtils.isEmpty(toVal)) {
				    		 
				    		 isToAllowed = toFilterCheck(message, toVal);
				    	 }
				    	 if(!StringUtils.isEmpty(subject)) {
				    		 
				    		 String[] subjectArr = subject.split(",");
				    		 List<String> subjList = new ArrayList<>();
				    		 subjList = Arrays.asList(subjectArr);
				    		 
				    		 if(!CollectionUtils.isEmpty(subjList)) {
				    			 for(String subj : subjList) {
				    				 logger.debug(message.subject+"....sub..."+subj);
				    				 if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
				    					 isSubjectAllowed = false;
				    				 }
				    			 }
				    		 }
				    	 }
				    	}
				    	 
				    	 boolean isMailAllowed = true;
				    	  
				    	 if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
				    		 if(!isFromAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
				    		 if(!isToAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else{
					    		 isMailAllowed = true;
					    	 }
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed && !isToAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
				    		 if(!isSubjectAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
						 
				    	 if(!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
				    		 logger.debug(message.subject+"...fromto condition...."+isToAllowed+".."+isFromAllowed);
				    		 if(!isToAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
				    	 
				    	 if(!isMailAllowed) {
				    		 
				    		 logger.debug(isFromAllowed+".."+isToAllowed+".."+isSubjectAllowed+"...subject.."+message.subject);
				    		 continue;
				    	 }
				    
				    
				 	boolean mailAllow = true;
					if (!isFullSyncReq) {
						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id, deviceDestCollection, deviceUUID);
						if (backUpImageold != null) {
							if ((oneDriveBackupPolicy.isCreateMailLinkEnabled() && !backUpImageold.isMailLinkGenerated())) {
								mailAllow = true;
							} else {mailAllow = false;}
						} else {mailAllow = true;}
					}
				    
				    boolean isDeleted = false;
				    
				    JsonElement jsonElement = (JsonElement) message.additionalDataManager().get("@removed");
					    if(jsonElement != null){
							isDeleted = true;
						}
				    	if(!mailAllow && !isDeleted) {
				    	continue;
				    	}
				    	
				    	if(isDeleted){		    		
							deletedMessageSet.add(message.id);
						}else{
							messageSet.add(message.id);
						}
				    }//for
				    
				    int currentFiles = processMessageList(messageSet, deletedMessageSet, 
							deviceUUID, userName, cloudId, oneDriveBackupPolicy, 
							isFullSyncReq, batchId, folderMap, i, pathmr, userPrincId,
							deviceDestCollection,eventHubId,isNewDevice);
				   
				   noOfFiles = noOfFiles + currentFiles;
				 messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
				 
                //store the next request url as delta for this path and user for next back up 
				 if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null
						 && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
					 msUtilDao.updateDeltaForPathAndUser
					 (entry.getValue(), userName, iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
				 }
				 
				if(iMessageDeltaCollectionPage.getNextPage() == null) {
					 msUtilDao.updateDeltaForPathAndUser
						 (entry.getValue(), userName, messDeltaLink);
					break;
				}
				
				iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
				
				if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
					nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
				}
				
				j=j+1;
				if(currentPage2.size()<=0){
					if(messDeltaLink==null)
					messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
					 msUtilDao.updateDeltaForPathAndUser
					 (entry.getValue(), userName, messDeltaLink);
					break;
				}
				
				logger.debug(fol.displayName+".... "+j+"..."+noOfFiles+"/"+totalCount);
				
				isNextPageExistsv = true;
				}catch(GraphServiceException e){
					
					if(e.getResponseCode() == 401){
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					
					logger.debug("...token waited ..."+nextRequestUrl);
					byId = getMailFolders(cloudId, userName, entry.getKey(),
							getGraphClient());
					
					if(StringUtils.isEmpty(nextRequestUrl))
					iMessageDeltaCollectionPage =  byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();	
					else {
						byId = null;
						logger.debug("... old delta1... ..."+messDeltaLink);
					}
					logger.debug("...token waited11 ..."+nextRequestUrl);
				}catch (Exception eee) {
					logger.error("..broken.... "+eee.getMessage());
				}
				
			}while(isNextPageExistsv); //while
				
		    }//end of for loop of folders
			
		    if(cloud.getMailRecoverableItemsEnabled() == 1) {
		    MailFolder delfolder = getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions")
						.buildRequest().get();
		    handleDeletedMails(deviceUUID, userName, emailId, cloudId, 
		    		deviceDestCollection, mailFolders, delfolder);
		    }
			 com.microsoft.graph.models.User userFound;
			 List<Option> requestOptions = new ArrayList<>();
			 requestOptions.add(new QueryOption("$filter", "mail eq '"+StringUtils.replace(emailId, "'", "''")+"'"));
			 UserCollectionPage iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
			 userFound = null;
			 
			 for(com.microsoft.graph.models.User user1 : iUserCollectionPage.getCurrentPage())
				{
				 logger.debug(user1.userPrincipalName+"... vals..."+user1.givenName);
				 if(emailId.equalsIgnoreCase(user1.mail) && emailId.equalsIgnoreCase(user1.userPrincipalName)) {
					 userFound = user1;
					 break;
				 }
			 }
			 
			 if(userFound==null) {
				 for(com.microsoft.graph.models.User user1 : iUserCollectionPage.getCurrentPage())
					{
					 if(emailId.equalsIgnoreCase(user1.mail)) {
						 userFound = user1;
						 break;
					 }
				 }
			 }
			 
			
			 if(userFound==null) {
				 logger.error(".... user not found ..."+userName);
					return "";
			 }
			 
			 logger.debug(".....is contacts enabled in office policy .... "+oneDriveBackupPolicy.isContactsEnabled());
			 
			 if(oneDriveBackupPolicy.isContactsEnabled()) {
			 noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullSyncReq, noOfFiles, batchId, 
					 userFound, deviceDestCollection,eventHubId);
			 }
			 
			 logger.debug(".....is tasks enabled in office policy .... "+oneDriveBackupPolicy.isTasksEnabled());
			 
			 if(oneDriveBackupPolicy.isTasksEnabled()) {
				 noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullSyncReq, noOfFiles, batchId,
						 userFound, deviceDestCollection,eventHubId);
			 }			
			 
			 logger.debug(userName+"...userNameval....inplacearchive flag.... "+oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
				
				if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
					
					UserRequestBuilder users = getGraphClient().users(userFound.id);
					noOfFiles = handleEWSInPlaceMailArchive(userName, emailId,
							 cloudId, users, archivelistFolderItems,
							noOfFiles, deviceUUID,  batchId,  userFound.id,
						 eventHubId,  deviceDestCollection, oneDriveBackupPolicy,isFullSyncReq);
				}
			
			
			if(oneDriveBackupPolicy.isCalendarEnabled()){
					logger.debug("...start of calendars....");
					noOfFiles = findEWSCalendar(deviceUUID, userName, cloudId, isFullSyncReq,
							noOfFiles, batchId, userFound, deviceDestCollection,eventHubId);
					logger.debug("...end of calendars....");
			}
			
			
		 folderMap.forEach((path,itemId)->{ 
			 FolderFileInfo folderFileInfo = new FolderFileInfo(); 
			 folderFileInfo.setItemId(itemId);
			 folderFileInfo.setItemPath(path);
			 folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			 msUtilDao.saveFolderItem(folderFileInfo); 
		 });
		  
		  if(diffBlukrypt) {
				logger.debug("....diff blukrypt...."+eventHubId);
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				logger.debug(oneDriveBackupPolicy.getMsAppBluKrypt()+"....diff blukrypt...."+eventHubId);
				msUtilDao.saveBatch(cloudId,batchId,orgPolicyName,oneDriveBackupPolicy.getPolicyName(),eventHubId,oneDriveBackupPolicy.getMsAppBluKrypt());
			}else {
				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				backupBatch.setNoOfFiles(noOfFiles);
				backupBatch.setTotalNoOfFiles(""+noOfFiles);
				backupBatch.setBatchStartTimestamp(batchStartTime);
				logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
				msUtilDao.updateBatchDetails(cloudId, backupBatch,
					oneDriveBackupPolicy.getPolicyName(),batchStartTime);
			}
		 
		   logger.debug(folder
				+ ".....folder + file......." + noOfFiles);
		
		logger.debug(".....nooffiles....." + noOfFiles);
		return deltaToken;
	}
}
