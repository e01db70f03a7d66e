package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.graph.helper.Graph;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
  
  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
 
  private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service, String emailId){
    Map<String, String> folderPathMapLatest = new HashMap<>();
    logger.debug("...user..."+emailId);
    List<String> inplaceFolderPaths = new ArrayList<>();
    try{
      Mailbox userMailbox = null;
      userMailbox = new Mailbox(emailId);
      FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
      Map<String, String> folderPathMap = new HashMap<>();
      FindFoldersResults inPlaceFolders = null;
      inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
      LinkedList<String> inputIdsList = new LinkedList<String>();
      for (Folder folder : inPlaceFolders.getFolders()) {
        if(!StringUtils.isEmpty(folder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
            && !"Tasks".equalsIgnoreCase(folder.getDisplayName()) && !"Calendar".equalsIgnoreCase(folder.getDisplayName())){
          inputIdsList.add(folder.getId().getUniqueId());
          folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
          logger.debug("foldersunderInplace..."+folder.getDisplayName());
          findAllSubFolders(service, folder.getId(), folder.getDisplayName(), folderPathMap);
        }
      }
      for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
        String path = "In-Place Archive/"+entry.getKey();
        folderPathMapLatest.put(path, entry.getValue());
        inplaceFolderPaths.add(path);
        logger.debug("......"+path+"...."+entry.getValue());
      }
    } catch (Exception e) {
      logger.debug("....error trying to get inplace archive folders ...." + e.getMessage());
    }
    return folderPathMapLatest;
  }
  
  public static synchronized String getEWSAccesToken(String clientId, String secret, String tenantId) {
    String accessToken = "";
    try{
      final long initTime = System.currentTimeMillis();
      ExecutorService es = Executors.newFixedThreadPool(2);

      AuthenticationContext context = new AuthenticationContext("https://login.microsoftonline.com/"+tenantId, false, es);

      AuthenticationCallback callback = new AuthenticationCallback() {
        public void onSuccess(Object result) {
          logger.debug("received token");
        }

        public void onFailure(Throwable exc) {
          throw new RuntimeException(exc);
        }
      };
      logger.debug(tenantId+".... requesting token ...."+clientId);
      Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",  
          new ClientCredential(clientId, secret), callback);
      AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
      accessToken = result.getAccessToken();

      logger.debug("...ews clientid and secret ....received access token");
    }catch (Exception e) {
      logger.error("...error trying ...." + e.getMessage());
    }
    return accessToken;
  }

  private UserDao userDao;

  private DeviceDao deviceDao;

  private CloudDao cloudDao;
  
  private MSUtilDao msUtilDao;
  
  @Override
  public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
    msUtilDao.updateOverViewStatus(cloudId, actionToDeviceUUID, errorCode);

  }

  @Override
  public List<User> getAllUsers(int cloudId) {
    return userDao.getAllUsers(cloudId, "");
  }

  @Override
  public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
    return deviceDao.getAllOfficeOverViews(cloudId, userName);
  }
  
  @Override
  public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
    return msUtilDao.getLastBackupOnly(cloudId, userName, deviceUUID);
  }
  
  private void getAllSubSiteIds(String siteId) {
    List<String> siteIds = new ArrayList<>();
    SiteCollectionPage siteCollectionPage = getGraphClient().sites(siteId).sites().buildRequest().get();
    List<Site> currentPageVal = null;
    SiteCollectionRequestBuilder nextPage = null;
    do {
      currentPageVal = siteCollectionPage.getCurrentPage();
      for (Site site : siteCollectionPage.getCurrentPage()) {
        siteId = "";
        logger.debug(site.name + "....insidennn..." + site.webUrl);
        siteIds.add(site.id);
      }
      nextPage = siteCollectionPage.getNextPage();
      if (nextPage != null) {
        siteCollectionPage = nextPage.buildRequest().get();
      }
      if (currentPageVal.size() <= 0 || nextPage == null) {
        logger.debug("..going to break...."+siteId);
        break;
      }
    } while (siteCollectionPage != null && nextPage != null);
  }
  
  @Override
  public UserPolicy getUserPolicy(String userName, String policyType) {
    return msUtilDao.getUserPolicy(userName, policyType);
  }

  @Override
  public void saveUserPolicy(UserPolicy userPolicy) {
    msUtilDao.saveUserPolicy(userPolicy);
  }
  
  @Override
  public void deleteUserPolicy(String userName, String policyType) {
    msUtilDao.deleteUserPolicy(userName, policyType);
  }
  
  @Override
  public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
    msUtilDao.deleteUserAfterBackup(usersWOBackup);
  }
  
  @Override
  public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
    msUtilDao.saveUserBeforeBackup(usersWOBackup);
  }
  
  public String getRootFolderId(String userId){
    String rootFolderId = "";
    String siteUrl = "https://graph.microsoft.com/v1.0/users/"+userId+"/mailFolders/msgfolderroot";
    logger.debug("...siteurl...."+siteUrl);
    try{
      Request request1 = new Request.Builder().url(siteUrl).build();
      OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
      Call call1 = okHttpClient.newCall(request1);
      Response response1 = call1.execute();
      int responseCode1 = response1.code();
      logger.debug("...response code..." + responseCode1);
      String bodyStr = response1.body().string();
      logger.debug("...."+bodyStr);
      JSONObject jsonObject = new JSONObject(bodyStr);
      rootFolderId = (String) jsonObject.get("id");
    } catch (GraphServiceException e) {
      // throttled: wait and retry until the request is no longer throttled
      if (e.getResponseCode() == 429) {
        logger.error(" ...inside GraphServiceException and 429 case... ");
        try {
          Thread.sleep(120000);
        } catch (InterruptedException e1) {
          
        }
        boolean success = true;
        do {
          try {
            Request request1 = new Request.Builder().url(siteUrl).build();
            OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
            Call call1 = okHttpClient.newCall(request1);
            Response response1 = call1.execute();
            int responseCode1 = response1.code();
            logger.debug("...response code..." + responseCode1);
            String bodyStr = response1.body().string();
            logger.debug("...."+bodyStr);
            JSONObject jsonObject = new JSONObject(bodyStr);
            rootFolderId = (String) jsonObject.get("id");
            success = false;
          } catch (GraphServiceException ew) {
            if (ew.getResponseCode() == 429) {
              success = true;
              try {
                Thread.sleep(120000);
              } catch (InterruptedException e1) {
                
              }
            }
          } catch (Exception eee) {
            logger.error("...error trying to get ee..." + eee.getMessage());
          }
        } while (success);
        logger.error("GraphServiceException....", e);
      }
    } catch (Exception e) {
      logger.error("graph exception to delete:", e.getMessage());
    } 
    return rootFolderId;
  }

  private String getAzureUserId(String emailId) {
    String userId = "";
    List<Option> requestOptions = new ArrayList<>();
    // quotes are doubled to keep the value a literal inside the OData filter
    String escapedEmailId = StringUtils.replace(emailId, "'", "''");
    try{
      requestOptions.add(new QueryOption("$filter", "mail eq '"+escapedEmailId+"'"));
      UserCollectionPage iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
      for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
        userId = userObj.id;
      }
      
      if (StringUtils.isEmpty(userId)) {
        requestOptions = new ArrayList<>();
        requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + escapedEmailId + "'"));
        iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
        for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
          logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
          userId = userObj.id;
        }
      }

      if (StringUtils.isEmpty(userId)) {
        User user = userDao.getUserDetailsForEmail(1, emailId);
        if (user != null) {
          requestOptions = new ArrayList<>();
          requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '"+StringUtils.replace(user.getUserName(), "'", "''")+"'"));
          iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
          for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
            logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
            userId = userObj.id;
          }
        }
      }
    }catch (GraphServiceException ee) {
      if (ee.getResponseCode() == 429) {
        try {
          Thread.sleep(120000);
        } catch (InterruptedException e) {
          
        }
        userId = getAzureUserId(emailId);
      }
    }
    return userId;
  }
  
  @Override
  public CloudPropertyElement getCloudPropertyElement(int cloudId) {
    CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId); 
    CloudPropertyElement cloudPropertyElement = null;
    if(cloudProperties!=null) {
      cloudPropertyElement = new CloudPropertyElement();
      BeanUtils.copyProperties(cloudProperties, cloudPropertyElement); 
    }
    return cloudPropertyElement;
  }
}
