package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequest;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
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
	
	private UserDao userDao;
	
	private CloudDao cloudDao;
	
	private MSUtilDao msUtilDao;

	private String handleMailItems(List<Message> currentPage, String deviceUUID, String userName,String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			String delta,String eventHubId,long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0;
		graphServiceClient=getGraphClient();
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setStatus("STARTED");
		
		String orgPolicyName=oneDriveBackupPolicy.getPolicyName();
		final String batchId=msUtilDao.saveBatchDetails(cloudId,backupBatch,oneDriveBackupPolicy.getPolicyName(),batchStartTime);
		
		List<Message> folders = new ArrayList<>();
		
		Map<String, String> folderMap = new HashMap<>();
		int i = 0;
		logger.debug(userName + "......folders.... " + folders.size());
		logger.debug("... files to process... " + currentPage.size());		
		

		i = 0;
		

			DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
			boolean isNewDevice = false;
			if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
				isNewDevice = true;	
			}
			
			
			com.microsoft.graph.models.User userFound=null;
			
			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" +emailId+"'"));

			UserCollectionPage iUserCollectionPage = getGraphClient().users()
			   .buildRequest(requestOptions).top(1).get();
			
			
			for(com.microsoft.graph.models.User userObj:iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
					userFound=userObj;
					break;
				} 
			}
			// fall back to a match on the mail address alone
			if(userFound==null) {
				for(com.microsoft.graph.models.User userObj:iUserCollectionPage.getCurrentPage()) {
					if(emailId.equalsIgnoreCase(userObj.mail)) {
						userFound=userObj;
						break;
					} 
				}
			}
			
			
			if(userFound==null) {				
				logger.error(".... user not found ..."+userName);
				return "";
			}
			
			String userPrincId=userFound.id;
			UserRequestBuilder users = getGraphClient().users(userFound.id);
			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			logger.debug(mailFolders+".. mail-folders..."+userName);	
			
			boolean isNextPageExistsw = false;
			String deltaLink="";
			MailFolderDeltaCollectionPage deltaPage= null;
			if(isFullBackup) {
				delta="";
			}
			try {
				deltaPage = mailFolders.delta().buildRequest().get();
			} catch(GraphServiceException e2) {
				logger.error("...error trying to get folders..... "+e2.getResponseCode());
				return "ACCESS_DENIED";
				
			}
			List<MailFolder> mailcurrentPage = null;
			
			List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
			List<Folder> archivelistFolderItems = new ArrayList<Folder>();
			do {
				 mailcurrentPage = deltaPage.getCurrentPage();		
				 listFolderItems.addAll(mailcurrentPage);
				 deltaLink=deltaPage.deltaLink();
				 if(deltaLink==null) {
					 deltaLink=deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
				 }
				delta=getDeltaToken(deltaLink);
				
				
				if (deltaPage.getNextPage() != null) {
					deltaPage = deltaPage.getNextPage().buildRequest().get();
				} else {
					break;
				}
				i++;
				
				if(mailcurrentPage.size()>0) {
					isNextPageExistsw=true;
				} else {
					break;
				}
				
			}while(isNextPageExistsw);
			
			logger.debug(delta+"...total folders.. "+listFolderItems.size());
			
			logger.debug(userName + "...userNameval....inplacearchive flag.... "
					+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			
			
			
			List<MailFolder> sublistItems = new ArrayList<MailFolder>();	

			Map<String, String> folderPathMap = new HashMap<>();
			String rootId = getRootFolderId(userPrincId);
			listFolderItems.forEach(fol -> {			
				MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
				if (folderval.id.equalsIgnoreCase(rootId)) {
					folderPathMap.put(fol.id, fol.displayName);
				}
				if (fol.childFolderCount > 0) {
					addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
				}	
			});
			
			String userDisp = userFound.displayName;
			
			delta="";

			List<Cloud> cloudList = cloudDao.getAllClouds();
			Cloud cloud = cloudList.get(0);
			if (cloud.getMailRecoverableItemsEnabled()==1) {
				MailFolder folder1 = users.mailFolders("recoverableitemsdeletions").buildRequest().get();
				folderPathMap.put(folder1.id, "Recoverable Items");
				folder1 = users.mailFolders("RecoverableItemsPurges").buildRequest().get();
				folderPathMap.put(folder1.id, "Purged Items");
			}
			
			
			Map<String, String> inplaceFolderPathMap = new HashMap<>();
			if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
				EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
				logger.debug(".....ewsapppp......" + appSetting.getClientId());

				String token = getEWSAccesToken(appSetting.getClientId(), appSetting.getClientSecretKey(),appSetting.getTenantId());
				ExchangeService service = getAuthenticatedService(token, emailId);
				inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);

			}			
			
			Map<String,String> deltaMap = new HashMap<>();
			boolean allTokenDeleted=true;
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

				if(!isFullBackup) {
					delta = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);					
				}
				logger.debug("...all paths....."+entry.getValue()+"...."+delta);
				if(!StringUtils.isEmpty(delta)) {
					allTokenDeleted=false;
				}
				deltaMap.put(entry.getValue(), delta);
				
			}
			if(allTokenDeleted) {
				isFullBackup=true;
			}
			removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId,inplaceFolderPathMap);
			
			int totalCount = 0;
			
			int totalFolderCount=folderPathMap.size();
			int folderProcessed=0;
			boolean diffBlukrypt=false;
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {	
				folderProcessed++;
				logger.debug(entry.getValue()+"..allowedpathslatest check.. ");
						String folderId = entry.getKey();
				
						
						MailFolder fol = mailFolders.byId(folderId).buildRequest().get();

						
						
							String parentPath = entry.getValue();
							String actualPath = parentPath;
							if (entry.getValue().contains("/")) {
								String[] parentPatharr = entry.getValue().split("/");
								parentPath = parentPatharr[0];
							}
						
						
						boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy,
								deviceUUID, userName, cloudId, false);
						logger.debug(entry.getValue()+"..."+isFileAllowed);
						if (!isFileAllowed) {
							
							logger.debug("...path cannot be allowed... "+fol.displayName);
						} else {
							folderMap.put(fol.displayName, fol.id);
							totalCount=totalCount+fol.totalItemCount.intValue();

							
							
							oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
									oneDriveBackupPolicy.getPolicyType());

								if (!PCHelperConstant.getComponentName()
										.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

									logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
											+ oneDriveBackupPolicy.getMsAppBluKrypt());
									diffBlukrypt = true;
									continue;
								}
							
							String messagesDelta="";
							
							MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
							if(deltaMap.get(entry.getValue())!=null) {
							messagesDelta = deltaMap.get(entry.getValue());
							messagesDelta=getDeltaToken(messagesDelta);
							}
							
							// Mails
							
							if (isFullBackup) {
								messagesDelta = "";
							} 
								
									int j = 0;
									
									
									requestOptions = new LinkedList<Option>();								
									requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
									try {
										if (StringUtils.isEmpty(messagesDelta)) {
											
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions)
													.select("id,from,toRecipients,body,subject").get();
											
										} else {
											
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
													.select("id,from,toRecipients,body,subject").get();
											
											logger.debug("... old delta... ..." + messagesDelta);
										}
									}catch (ClientException ee) {
										logger.debug(folderId+"...fol retry..."+fol.displayName+"..."+fol.id);
										if(!StringUtils.isEmpty(ee.getMessage()) && ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid")) {
											messagesDelta="";
										}
										
										boolean crawlCompleted=false;
										do {
											try { 
												logger.error(userPrincId+"...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."+ee.getMessage());
												logger.error(folderProcessed+"/"+totalFolderCount+"...foldersprocessed ..."+ee.getMessage());
												
												
													
													requestOptions = new LinkedList<Option>();								
													requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
													
												
												try {
													Thread.sleep(60000);
												} catch (InterruptedException e) {
												}
												
												if (StringUtils.isEmpty(messagesDelta)) {
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions)
															.select("id,from,toRecipients,body,subject").get();
													crawlCompleted=true;
												} else {
													logger.debug("... old delta... ..." + messagesDelta);
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
															.select("id,from,toRecipients,body,subject").get();
													crawlCompleted=true;
												}

												
											} catch (ClientException eee) {
												crawlCompleted=false;
											}
										} while (!crawlCompleted);
										
									}
									
									logger.debug("....deltapage..." + iMessageDeltaCollectionPage);

									if (iMessageDeltaCollectionPage == null) {
										continue;
									}

									boolean isNextPageExistsv = false;

									String messDeltaLink = "";

									String nextRequestUrl = "";
									String prevRequestUrl = "";
									
						

									List<Message> currentPage2 = null;
									do {
										try {
											
											oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
													oneDriveBackupPolicy.getPolicyType());
												if (!PCHelperConstant.getComponentName()
														.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

													logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
															+ oneDriveBackupPolicy.getMsAppBluKrypt());
													diffBlukrypt = true;
													break;
												}
										currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
										
										if(currentPage2!=null) {
										logger.debug("....files for current page lat ..." + currentPage2.size());
										} else {
											logger.debug("....files for current page ..nuull...");
										}

										String path = fol.displayName;
										if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {

											path = folderPathMap.get(fol.id);
										}
										
										Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
										
										Set<String> messageSet = new HashSet<>();
										Set<String> deletedMessageSet = new HashSet<>(); 
										
										for (Message message : currentPage2) {
											
											boolean isFromAllowed=true;
											boolean isToAllowed=true;
											boolean isSubjectAllowed=true;
											String fromVal="";
											String toVal="";
											String subject="";
											if(mailFilterMap!=null && mailFilterMap.size()>0) {
												
												for(Map.Entry<String, String> entry2:mailFilterMap.entrySet()) {
													if("from".equalsIgnoreCase(entry2.getKey())) {
														fromVal=entry2.getValue();
													}
													if("to".equalsIgnoreCase(entry2.getKey())) {
														toVal=entry2.getValue();
													}
													if("subject".equalsIgnoreCase(entry2.getKey())) {
														subject=entry2.getValue();
													}
												}
												if(!StringUtils.isEmpty(fromVal)) {
												isFromAllowed=fromFilterCheck(message,fromVal);
												}
												if(!StringUtils.isEmpty(toVal)) {
												isToAllowed=toFilterCheck(message,toVal);
												}
												if(!StringUtils.isEmpty(subject)) {
													String[] subjectArr=subject.split(",");
													List<String> subjList = new ArrayList<>();
													subjList = Arrays.asList(subjectArr); 
													if(!CollectionUtils.isEmpty(subjList)) {
														for(String subj:subjList) {
															logger.debug(message.subject+"....sub..."+subj);
															if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
																isSubjectAllowed=false;
															}
															
														}
													}
												}
											}
												
												boolean isMailAllowed=true;
												if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
													if(!isFromAllowed) {
														isMailAllowed=false;
													}													
												}
												if(!StringUtils.isEmpty(toVal)&& StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
													if(!isToAllowed) {
														isMailAllowed=false;
														
													}													
												}
												if(!StringUtils.isEmpty(subject)&& StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed) {
														isMailAllowed=false;
														
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed && !isToAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
													if(!isSubjectAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												
												if(!StringUtils.isEmpty(toVal)&& !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
													logger.debug(message.subject+"...fromto condition...."+isToAllowed+".."+isFromAllowed);
													if(!isToAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												
												logger.debug(".......check for link....."+isFullBackup+"...."+oneDriveBackupPolicy.isCreateMailLinkEnabled());
												if (isMailAllowed) {
												
													boolean mailAllow=true;
												
												
												if(!isFullBackup) {
													
													BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
															message.id,deviceDestCollection,deviceUUID);

													if (backUpImageold != null) {
														if(oneDriveBackupPolicy.isCreateMailLinkEnabled()) {
															if(!backUpImageold.isMailLinkGenerated()) {
																mailAllow=true;
															} else {
																mailAllow=false;	
															}
														} else {
															mailAllow=false;
														}

													} else {
														mailAllow=true;
													}
												}
												boolean isDeleted=false;	
												
										          JsonElement jsonElement = (JsonElement) message.additionalDataManager().get("@removed");
										          if (jsonElement != null) {
										        	  isDeleted=true;
										          }
										          
											         
													
												if(mailAllow || isDeleted) {
													if(isDeleted) {
														deletedMessageSet.add(message.id);
									          } else {
														messageSet.add(message.id);
												} 
											}
												}
										}
										
										logger.debug("....after iteraion..."+messageSet.size());
											
										int currentFiles = processMessageList(messageSet,deletedMessageSet,deviceUUID, userName, cloudId,
												oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userFound.id, deviceDestCollection,eventHubId,isNewDevice);
										noOfFiles=noOfFiles+currentFiles;
											
										if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
										}
									
										if (iMessageDeltaCollectionPage.getNextPage() == null) {
											messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,messDeltaLink);
											break;
										}
										{
											
											oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
													oneDriveBackupPolicy.getPolicyType());
												if (!PCHelperConstant.getComponentName()
														.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

													logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
															+ oneDriveBackupPolicy.getMsAppBluKrypt());
													diffBlukrypt = true;
													break;
												}
											
											messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											nextRequestUrl=iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											String deltaTokenval=getDeltaToken(nextRequestUrl);
											logger.debug(folderProcessed+"/"+totalFolderCount+"....before calling next page ..."+noOfFiles+"..noofiles...."+deltaTokenval);
											if (StringUtils.isEmpty(deltaTokenval)) {
												logger.debug(".....NODELTA...." + messDeltaLink);
												logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............"
														+ userName + "............ " + j+"..."+noOfFiles+"/"+totalCount);
												break;
											}
											
											try {
											
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
														.select("id,from,toRecipients,body,subject").get();
												
											} catch (ClientException ee) {
												ee.printStackTrace();
												boolean crawlCompleted=false;
												do {
													try { 
														logger.error(userPrincId+"...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."+ee.getMessage());
														logger.error(folderProcessed+"/"+totalFolderCount+"...foldersprocessed stacktrace ..."+noOfFiles+"......"+ee.getMessage());
														
														requestOptions = new LinkedList<Option>();								
														requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
											try {
												Thread.sleep(60000);
											} catch (InterruptedException e) {
											}
											
											
											if (StringUtils.isEmpty(messagesDelta)) {
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions)
														.select("id,from,toRecipients,body,subject").get();
												crawlCompleted=true;
											} else {
												logger.debug("... old delta... ..." + messagesDelta);
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
														.select("id,from,toRecipients,body,subject").get();
												crawlCompleted=true;
											}
											
													} catch (GraphServiceException eee) {
														logger.error("...graph exception retry..."+eee.getResponseCode());
														crawlCompleted=false;
													} catch (ClientException eee) {
														logger.error("...Client  exception retry..."+eee.getMessage());
														crawlCompleted=false;
													}
												} while (!crawlCompleted);
												
												
											}

											
											logger.debug("....end of calling next page ...");
											if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
												nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											}
											if(!StringUtils.isEmpty(nextRequestUrl)) {
											prevRequestUrl=nextRequestUrl;
											}
										} 
										
									
									
										j++;

										if (currentPage2.size() > 0) {

											isNextPageExistsv = true;
										} else {
											if(messDeltaLink==null) {
												messDeltaLink=iMessageDeltaCollectionPage.deltaLink();
											}
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,messDeltaLink);
											break;
										} 

										
										logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............"
												+ userName + "............ " + j+"..."+noOfFiles+"/"+totalCount);
									
									} catch (GraphServiceException e) {
										
										if(e.getResponseCode()==401) {
											try {
												Thread.sleep(120000);
											} catch (InterruptedException e1) {
											}
											
										}
																				
										logger.debug(e.getResponseCode()+"...token waited ..." + nextRequestUrl);
										if(StringUtils.isEmpty(nextRequestUrl)) {
											nextRequestUrl=prevRequestUrl;
										}
										
										logger.debug("....trying after 401...."+emailId+"..."+userName+"...."+folderId);
										if (StringUtils.isEmpty(nextRequestUrl)) {
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions)
													.select("id,from,toRecipients,body,subject").get();
										} else {
											logger.debug("... old delta1... ..." + nextRequestUrl);
											String deltaTokenval=getDeltaToken(nextRequestUrl);
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
													.select("id,from,toRecipients,body,subject").get();
										}
										logger.debug("...token waited11 ..." + nextRequestUrl);
										
									} catch (ClientException ee) {
										ee.printStackTrace();
										boolean isDeltaquerySucess=false;
										do {
											logger.debug(folderId+"....client exception eeeee wait for 5 sec... "+ee.getMessage());
											logger.debug(nextRequestUrl+"....nextRequestUrl eeeee prevRequestUrl... "+prevRequestUrl);
											logger.debug("....messDeltaLink... "+messDeltaLink);
											
											try {
												Thread.sleep(5000);
												if(StringUtils.isEmpty(nextRequestUrl)) {
													nextRequestUrl=prevRequestUrl;
												}
												
												if (StringUtils.isEmpty(nextRequestUrl)) {
													logger.debug("...no nextRequestUrl....");
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions)
															.select("id,from,toRecipients,body,subject").get();
												} else {
													
													logger.debug("... old delta1..new. ..." );
													String deltaTokenval=getDeltaToken(nextRequestUrl);
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
															.select("id,from,toRecipients,body,subject").get();
												}
												isDeltaquerySucess=true;
											} catch (Exception e) {
												isDeltaquerySucess=false;
											}
											
										} while (!isDeltaquerySucess);
										
										logger.debug("...token waited11 ..." + nextRequestUrl);

									}  catch (Exception eee) {
										eee.printStackTrace();

										logger.error("..broken.... " + eee.getMessage());
										isNextPageExistsv = false;
									}
								} while (isNextPageExistsv);
						}
				}

			

			folderMap.forEach((path, itemId) -> {
				logger.debug("path  : " + path + " itemId : " + itemId);
				FolderFileInfo folderFileInfo = new FolderFileInfo();
				folderFileInfo.setItemId(itemId);
				folderFileInfo.setItemPath(path);
				folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
				msUtilDao.saveFolderItem(folderFileInfo);

			});
			try {
				logger.debug(".....is contacts enabled in office policy .... "+ oneDriveBackupPolicy.isContactsEnabled());
				if (!diffBlukrypt && oneDriveBackupPolicy.isContactsEnabled()) {
					
					noOfFiles=findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles,  batchId, userFound,deviceDestCollection,eventHubId);
				} 

				logger.debug(".....is tasks enabled in office policy .... "+ oneDriveBackupPolicy.isTasksEnabled());
				if (!diffBlukrypt && oneDriveBackupPolicy.isTasksEnabled()) {
					noOfFiles=findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles,  batchId, userFound,deviceDestCollection,eventHubId);
								} 
				
								logger.debug(userName + "...userNameval....inplacearchive flag.... "
										+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
								if (!diffBlukrypt && oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
									noOfFiles = handleEWSInPlaceMailArchive(userName,emailId, cloudId,users, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userFound.id, eventHubId,deviceDestCollection,oneDriveBackupPolicy,isFullBackup);
								}				
					
								if (!diffBlukrypt && oneDriveBackupPolicy.isCalendarEnabled()) {
									
									logger.debug("...start of calendars....");
									noOfFiles=findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,deviceDestCollection,eventHubId);
									logger.debug("...end of calendars....");
								}
								
							
				
			} catch (Exception e) {
				logger.error("... error trying to crawl contacts and tasks ...."+e.getMessage());
				
			}

			if(diffBlukrypt) {
				logger.debug("....diff blukrypt....");
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
						oneDriveBackupPolicy.getPolicyType());
				msUtilDao.saveBatch(cloudId,batchId,orgPolicyName,oneDriveBackupPolicy.getPolicyName(),eventHubId,oneDriveBackupPolicy.getMsAppBluKrypt());
			} else {
			
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			backupBatch.setNoOfFiles(noOfFiles);
			backupBatch.setTotalNoOfFiles(noOfFiles + "");
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId, backupBatch,oneDriveBackupPolicy.getPolicyName(),batchStartTime);

			logger.debug(folder + ".....folder + file......." + noOfFiles);
			logger.debug(".....nooffiles....." + noOfFiles);
			}
			
			return delta;
		
	}
	
	
}
