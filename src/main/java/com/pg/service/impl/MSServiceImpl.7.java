package com.pg.service.impl;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	
	private MSUtilDao msUtilDao;
	
	private List<String> crawlCalendar(int cloudId, String userId, String userName, boolean isFullBackup) {
		List<String> list = new ArrayList<String>();
		boolean isNextPageExists = false;
		EventDeltaCollectionPage eventResponse = null;
		String deltaLink = null;
		List<Event> currentPageVal = null;
		String deltaToken = "";
		List<Event> currentList = new ArrayList<Event>();
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions = new LinkedList<Option>();
		requestOptions.add(new QueryOption("startDateTime", "2024-01-20T01:00:00-08:00"));
		requestOptions.add(new QueryOption("endDateTime", "2024-01-20T22:00:00-08:00"));
		eventResponse = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();
		EventDeltaCollectionRequestBuilder nextPage = null;
		int i = 0;
		do {
			currentPageVal = eventResponse.getCurrentPage();
			for(Event event : currentPageVal) {
				list.add(event.id);
			}
			currentList.addAll(currentPageVal);
			i++;
			logger.debug("..."+i);
			deltaLink = eventResponse.deltaLink();
			nextPage = eventResponse.getNextPage();
			if(deltaLink == null) {
				String serviceRoot =
						" https://graph.microsoft.com";
						deltaLink = eventResponse.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
			}				
				logger.debug("...delta link...."+deltaLink);			
				deltaToken = getDeltaToken(deltaLink);
				logger.debug("...token...val..."+deltaToken);
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
			try {				
				eventResponse = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();				
			} catch (GraphServiceException e) {
				logger.debug("...graph response code...."+e.getResponseCode()); 
			}catch(ClientException e) {}
			if (currentPageVal.size() > 0 && nextPage != null) {
				isNextPageExists = true;
			} else {
				isNextPageExists = false;
			}
			
		} while (isNextPageExists);

		logger.debug("...total calendars ... "+list.size());
		
		return list;
	}	

	/**
	 * Returns false if any recipient address contains one of the comma-separated filter values.
	 * @param message the message to check
	 * @param toVal comma-separated filter values, '*' is ignored
	 * @return whether the message passes the recipient filter
	 */
	private boolean toFilterCheck(Message message, String toVal) {
		boolean isToAllowed = true;
		List<String> toList = new ArrayList<String>();
		List<Recipient> toRecipients = message.toRecipients;
		if (!CollectionUtils.isEmpty(toRecipients)) {
			String torecArr[] = toVal.split(",");
			if (torecArr != null) {
				toList = Arrays.asList(torecArr);
			}
			for (Recipient torec : toRecipients) {
				if (!CollectionUtils.isEmpty(toList)) {
					for (String to : toList) {
						to = to.replace("*", "");

						try {
							if (torec.emailAddress.address.contains(to)) {
								isToAllowed = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return isToAllowed;
	}

	/**
	 * Returns false if the sender address contains one of the comma-separated filter values.
	 * @param message the message to check
	 * @param fromVal comma-separated filter values, '*' is ignored
	 * @return whether the message passes the sender filter
	 */
	private boolean fromFilterCheck(Message message, String fromVal) {
		boolean isFromAllowed = true;
		String fromValArr[] = fromVal.split(",");
		List<String> fromList = new ArrayList<String>();
		if (fromValArr != null) {
			fromList = Arrays.asList(fromValArr);
			if (!CollectionUtils.isEmpty(fromList)) {
				for (String from : fromList) {
					from = from.replace("*", "");
					try {
						if (message.from.emailAddress.address.contains(from)) {
							isFromAllowed = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isFromAllowed;
	}
	
	private  int findEWSCalendar(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,
			String batchId, com.microsoft.graph.models.User userFound, String deviceDestinationCollection,String eventHubTimestamp) {
		String graphUserId = userFound.id;
		List<String> calendarsList = crawlEWSCalendar(cloudId,graphUserId, userName, isFullBackup);
		List<DriveFileInfo> driveList = new ArrayList<DriveFileInfo>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<CrawlDeltaFileInfo>();
		
		List<CrawlDeltaFileInfo> oldList = msUtilDao.getExistingTasksList(cloudId, userName);
		logger.debug("....existingids list ...");
		if(!CollectionUtils.isEmpty(oldList))
			logger.debug("....existingids list size..."+oldList.size());
		boolean alreadyExists = false;
		List<String> existingIds = new ArrayList<String>();
		for (String calendar : calendarsList) {
			alreadyExists = oldList.stream().anyMatch(item -> calendar.equals(item.getItemId()));
			if(alreadyExists) {
				existingIds.add(calendar);
				continue;

			}			
			logger.debug(alreadyExists+"... Calendar details1 ... "+calendar);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Calendar");
			driveFileInfo.setItemId(calendar);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setCalendar(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(graphUserId);
			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
			driveList.add(driveFileInfo);
			crawldriveList.add(crawlDeltaFileInfo);
			noOfFiles++;
		}
		if(!CollectionUtils.isEmpty(oldList)) {
			for (CrawlDeltaFileInfo crawlDeltaFileInfo : oldList) {
				try {
					 alreadyExists = existingIds.stream().anyMatch(item -> crawlDeltaFileInfo.getItemId().equals(item));
					 if(alreadyExists) {
						 continue;
					 }
					// mark as deleted task 
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,crawlDeltaFileInfo.getItemId(), deviceDestinationCollection,deviceUUID);
					if(backUpImageold != null) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID,backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId,deletedBkpImage, deviceDestinationCollection);
						msUtilDao.deleteCrawlInfo(cloudId,crawlDeltaFileInfo.getId());
					}
				}catch(Exception e) {
					logger.error("... unable to delete tasks ..."+e.getMessage());	
				}
			}
		}
		
		msUtilDao.saveBulkDriveItem(cloudId,driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId,eventHubTimestamp);
		return noOfFiles;
	}
	
	private List<String> crawlEWSCalendar(int cloudId,String userId, String userName, boolean isFullBackup) {
		List<String> list = new ArrayList<String>();
		String syncState ="";
		
		
		if (!isFullBackup) {
			 syncState = msUtilDao.getDeltaLinkForPathAndUser("calendar", userName);			
		}
		if(StringUtils.isEmpty(syncState)) {
			syncState = "";
		}
		logger.debug(syncState+"......ews calendar...."+userName);
		int ij = 0;
		EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
		String token = getEWSAccesToken(appSetting);
		ExchangeService service = getAuthenticatedService(token,userName);
		FolderId folderId = new FolderId(WellKnownFolderName.Calendar);		
		try {
			String emailId = userName;		
			boolean hasMoreItems = false;
			List<ItemChange> itemsList = new ArrayList<ItemChange>();
			Iterator<ItemChange> iterator = null;
			do {
				token = getEWSAccesToken(appSetting);
				service = getAuthenticatedService(token,userName);
				ChangeCollection<ItemChange> syncFolderItems = null;
				logger.debug("...ewstoken obtained....");
				try {
					syncFolderItems = service.syncFolderItems(folderId,
								PropertySet.FirstClassProperties, null, 400, SyncFolderItemsScope.NormalItems, syncState);	
					
				}catch(Exception e) {	
					e.printStackTrace();
					logger.debug("...error parsing token for folder retry after 15 sec  ");
					try {
						Thread.sleep(45000);
					
						syncFolderItems = service.syncFolderItems(folderId,
							PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
					}catch(Exception e1) {
						e1.printStackTrace();
					}
				}
				if(syncFolderItems == null) {
					int k=0;
					do {
						try {
							logger.debug("...wait for 20 sec...."+emailId);
							Thread.sleep(20000);
							token = getEWSAccesToken(appSetting);
							service = getAuthenticatedService(token,userName);
							syncFolderItems = service.syncFolderItems(folderId,
									PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
						}catch(Exception e1) {
							e1.printStackTrace();
						}
						k++;
					}while(syncFolderItems == null && k < 5);
				}
				if(syncFolderItems != null) {
					syncState = syncFolderItems.getSyncState();
					iterator = syncFolderItems.iterator();
					hasMoreItems = iterator.hasNext();			
					while (iterator.hasNext()) {
						ItemChange next = iterator.next();
						Item item = next.getItem();
						list.add(item.getId().getUniqueId());
						logger.debug(item.getSubject()+"....item state....");
						ij++;
					}
					logger.debug("....files processed...."+ij);
					if(service != null) {
						service.close();
					}
				}
			}while(hasMoreItems);
			logger.debug("........folderfilesews...."+ij);
			msUtilDao.updateDeltaForPathAndUser("calendar", userName, syncState);
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("...error processing ....."+e.getMessage());
		}

		logger.debug("...total calendars ... "+list.size());
		
		return list;
	}	
	
	
}
