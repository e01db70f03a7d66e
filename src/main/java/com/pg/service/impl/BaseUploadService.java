/*
 * Receives uploaded file data into per-device temporary folders, checks it, and keeps
 * deduplication reference counts for stored chunks. The upload entry points check the device UUID
 * and batch id as single path segments and build the target folder from configured roots. They
 * confirm that the resolved file stays inside that folder, then hand off to a helper that creates
 * the folder and streams the data to disk. The streaming step checks the client's MD5 for
 * non-portal uploads and can copy the result to an index path, while the portal path splits a file
 * that was already saved. Two methods raise or lower a chunk record's reference count through the
 * DAO and read the record again after an optimistic locking failure; smaller helpers create
 * working folders, send a backup record as JSON, and convert paths, times and sizes.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.pg.domain.BackupFile;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.util.PathConversionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * All state is held per call apart from the logger; each method works only on its arguments and
 * the configured roots returned by PCHelperConstant.
 */
public abstract class BaseUploadService {

    private Logger logger = LogManager.getLogger(BaseUploadService.class);

    /**
     * Message fragments shared by the logs and exceptions below; CHUNK is also the name of the
     * sub-folder that sync uploads write into and that createFoldersForUpload creates.
     */
    private static final String CHUNK = "chunk";
    private static final String FOLDER_NOT_CREATED = " folder  Folder Not Created";
    private static final String TEMP_PATH = "  TEMPORARY PATH ............... ";
    private static final String TRANSFER_FILE_FROM_STREAM = "  tranferFileFromStream ................ ";
    private static final String IO_EXCEPTION_WHILE_CREATING_TEMPFILE = "IO Exception while creating tempFile";
    private static final String IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT = "IO Exception while transfering from client";

    /**
     * Stages a chunk at <mount temp chunk root><deviceUUID>/<batchId>/<fileName>. Both id parts
     * must be single path segments. The file name is not checked segment by segment, but
     * resolveInsideFolder refuses any name that canonically leaves the folder. No index path is
     * passed, so nothing is copied for search.
     */
    protected void uploadFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String batchId) throws IOException, NoSuchAlgorithmException {
        validatePathSegment(fileElement.getDeviceUUID());
        validatePathSegment(batchId);
        String intermediateUploadFolder = PCHelperConstant.getMntTempChunkPath() + fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
        String fileName = fileElement.getFileName();
        String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);

        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream, isPortalUpload, null);
    }

    /**
     * Sync-upload variant: the folder is <sync upload root for cloudName><deviceUUID>/chunk. When
     * indexPath is non-empty, it receives a copy of the stored file once the transfer succeeds.
     */
    protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String indexPath) throws IOException, NoSuchAlgorithmException {
        validatePathSegment(fileElement.getDeviceUUID());
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID();
        String fileName = fileElement.getFileName();
        String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
        String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
        File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);
        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream, isPortalUpload, indexPath);
    }

    protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String indexPath, String batchId)
            throws IOException, NoSuchAlgorithmException {
        validatePathSegment(fileElement.getDeviceUUID());
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID();
        // A null or empty batchId keeps the same layout as the five-argument overload. Otherwise
        // the batch folder is inserted between the device folder and the chunk folder, for example
        // root/dev1/b7/chunk/name.
        if (!StringUtils.isEmpty(batchId)) {
            validatePathSegment(batchId);
            deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
        }
        String fileName = fileElement.getFileName();
        String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
        String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
        File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);
        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream, isPortalUpload, indexPath);
    }

    /**
     * Portal variant: computes the same chunk folder as the sync uploads but returns the map from
     * the portal transfer. That transfer reads its data from fileTmpPath and writes the split
     * pieces next to intermediateFile.
     */
    protected Map<String, String> uploadSyncFileForPortal(int[] chunkDetails, String cloudName, InputStream inputStream, ChunkFileElement fileElement, String indexPath,
                                                          final String userName, final String fileTmpPath)
            throws IOException, NoSuchAlgorithmException {
        validatePathSegment(fileElement.getDeviceUUID());
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID();
        String fileName = fileElement.getFileName();
        String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
        String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
        File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);

        Map<String, String> chunkFilesCheckSum = readFileItemAndUploadToTempPathForPortal(chunkDetails, intermediateUploadFolder, intermediateFile,
                fileElement.getMd5checksum(), inputStream, indexPath, userName, fileTmpPath);
        return chunkFilesCheckSum;
    }

    /**
     * Deletes a partly received sync chunk. Every failure, including a refused path, is logged and
     * reported as false rather than thrown. A file that does not exist still counts as success.
     */
    protected boolean cancelUploadSyncFile(String cloudName, ChunkFileElement fileElement, String indexPath) throws IOException, NoSuchAlgorithmException {
        boolean success = true;
        try {
            validatePathSegment(fileElement.getDeviceUUID());
            String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID();
            String fileName = fileElement.getFileName();
            String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
            String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
            logger.debug(intermediateUploadFolder + "  TEMPORARY PATH inside CANCEL SYNC FILE ............... " + pathname);
            File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);
            if (intermediateFile.exists())
                intermediateFile.delete();
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Canceling Upload of Sync File :" + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Same sync chunk folder as the overloads above, with no index copy and no batch folder.
     */
    protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload) throws IOException, NoSuchAlgorithmException {
        validatePathSegment(fileElement.getDeviceUUID());
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID();
        String fileName = fileElement.getFileName();
        String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
        String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
        File intermediateFile = resolveInsideFolder(intermediateUploadFolder, pathname);

        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream, isPortalUpload, null);
    }

    /**
     * Refuses a value that would add more than one path level. new File(segment).getName() keeps
     * only the last name, so "dev/../x" yields "x", differs from the input, and fails with 400.
     * ".." needs its own test because its name is itself. Null passes through unchecked.
     */
    private void validatePathSegment(String segment) {
        if (segment != null && (!segment.equals(new File(segment).getName()) || "..".equals(segment))) {
            throw new ParacloudBackupException("Invalid path segment " + segment, 400);
        }
    }

    /**
     * Canonicalises both paths, which resolves ".." and symbolic links, and requires the target to
     * start with the folder path plus a separator. The added separator stops a sibling with a
     * shared prefix from passing: folder /t/dev1 becomes "/t/dev1/", so /t/dev10/a is refused. The
     * File returned is the one built from pathname, not its canonical form.
     */
    private File resolveInsideFolder(String folder, String pathname) throws IOException {
        File target = new File(pathname);
        String folderPath = new File(folder).getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(folderPath)) {
            throw new ParacloudBackupException("Invalid file path " + pathname, 400);
        }
        return target;
    }

    /**
     * osType must be non-null. Only the exact, case-sensitive value "Android" selects the Android
     * conversion.
     */
    protected String convertToServerPath(String fileCompletePath, String osType) {
        boolean isAndroid = osType.equals("Android") ? true : false;
        return PathConversionHelper.getServerCompatiblePath(fileCompletePath, isAndroid);
    }

    /**
     * Creates the folder chain when it is missing and fails with 500 if that does not succeed,
     * then streams into the file. The existence test comes first because mkdirs returns false for
     * a folder that already exists.
     */
    protected void readFileItemAndUploadToTempPath(String intermediateUploadCompleteFolderPath, File intermediateFile, String md5checksum, InputStream inputStream, boolean isPortalUpload, String indexPath)
            throws IOException, NoSuchAlgorithmException {
        File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
        if (!intermediateFolder.exists() && !intermediateFolder.mkdirs()) {
            throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED, 500);
        }
        tranferFileFromStream(inputStream, intermediateFile, md5checksum, isPortalUpload, indexPath);
    }

    /**
     * Same folder rule as readFileItemAndUploadToTempPath, then returns the portal transfer's map
     * unchanged.
     */
    protected Map<String, String> readFileItemAndUploadToTempPathForPortal(int[] chunkDetails , String intermediateUploadCompleteFolderPath, File intermediateFile,
                                                                           String md5checksum, InputStream inputStream, String indexPath, final String userName, final String fileTmpPath)
            throws IOException, NoSuchAlgorithmException {
        File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
        if (!intermediateFolder.exists() && !intermediateFolder.mkdirs()) {
            throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED, 500);
        }
        return tranferFileFromStreamForPortal(chunkDetails, inputStream, intermediateFile, md5checksum, indexPath, userName, fileTmpPath);
    }

    /**
     * Copies the stream to the file in 4096-byte blocks and closes the input stream in finally,
     * whether or not the copy fails. Any failure during the copy deletes the partial file and is
     * rethrown as a 500 ParacloudBackupException. The FileNotFoundException handler must stay
     * ahead of the IOException one because it is a subclass.
     */
    protected void tranferFileFromStream(InputStream inputStream, File intermediateFile, String md5Checksum, boolean isPortalUpload, String indexPath)
            throws NoSuchAlgorithmException, IOException {
        byte[] buffer = new byte[4096];
        MessageDigest md = MessageDigest.getInstance("MD5");
        logger.debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM + intermediateFile.getPath());
        // createNewFile sits outside the try, so an IOException it raises propagates unwrapped and
        // skips the cleanup below.
        intermediateFile.createNewFile();
        try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
            int buff = -1;
            while ((buff = inputStream.read(buffer)) != -1) {
                outstream.write(buffer, 0, buff);
                md.update(buffer, 0, buff);
            }
            logger.debug(intermediateFile.getAbsolutePath() + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ " + getSizeinMb(intermediateFile.length()));
        } catch (FileNotFoundException e) {
            logger.debug("Exception", e);
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e, 500);
        } catch (IOException e) {
            logger.debug("Exception", e);
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e, 500);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Transfering File From Stream :" + e.getMessage());
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e, 500);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        // Non-portal uploads are checked by rehashing the written file with MD5Generator and
        // comparing that string exactly to the client's checksum, so both must use the same
        // encoding and letter case. A mismatch deletes the file, so no corrupt chunk stays in the
        // folder.
        if (!isPortalUpload) {
            String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(intermediateFile);
            if (!uploadedFileMd5Checksum.equals(md5Checksum)) {
                intermediateFile.delete();
                logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... " + md5Checksum);
                throw new ParacloudBackupException("File Upload Not Successful,due to MD5 mismatch", 500);
            }
        }

        // The index copy is best effort: errors are only logged and the upload still counts as
        // successful. The destination's parent folders are created here first.
        if (!StringUtils.isEmpty(indexPath)) {
            try {
                File indexFile = new File(indexPath);
                File indexFolder = indexFile.getParentFile();
                if (!indexFolder.exists()) {
                    indexFolder.mkdirs();
                }
                logger.debug(" move file to search path" + indexPath);
                FileUtils.copyFile(intermediateFile, indexFile);
                logger.debug(" end of move file to search path");
            } catch (Exception e) {
                logger.trace("" + e);
                logger.error(" Error trying to create index file ....... " + e.getMessage());
            }
        }
    }

    /**
     * Portal uploads are already saved at fileTmpPath, and that file, not the stream, is the
     * source. destinationPath is the folder of the checked sourceFile, so the pieces land in the
     * device's chunk folder.
     */
    protected Map<String, String> tranferFileFromStreamForPortal(int[] chunkDetails, InputStream inputStream, File sourceFile, String md5Checksum, String indexPath, final String userName, final String fileTmpPath)
            throws NoSuchAlgorithmException, IOException {
        File intermediateFile = sourceFile;
        String destinationPath = intermediateFile.getParent();
        intermediateFile = new File(fileTmpPath);
        logger.debug(" Before call split and write ... " + intermediateFile.length());
        // Only files under 100,000,000 bytes are copied to the index path. A 150,000,000-byte file
        // is split without an index copy. Copy errors are logged, not thrown.
        if (!StringUtils.isEmpty(indexPath) && intermediateFile.length() < 100000000L) {
            try {
                File indexFile = new File(indexPath);
                File indexFolder = indexFile.getParentFile();
                if (!indexFolder.exists()) {
                    indexFolder.mkdirs();
                }
                logger.debug(" move file to search path");
                FileUtils.copyFile(intermediateFile, indexFile);
                logger.debug(" end of move file to search path");
            } catch (Exception e) {
                logger.trace("" + e);
                logger.error(" Error trying to create index file ....... " + e.getMessage());
            }
        }

        // getParent() returns the folder without a trailing separator, so "/" is appended before
        // the path is passed on. The map from splitAndWrite is returned to the caller unchanged.
        return com.pg.util.FileUtils.splitAndWrite(chunkDetails, intermediateFile.getPath(), destinationPath + "/", userName);
    }

    /**
     * Variant without the index step. It always rehashes the written file, but only non-portal
     * uploads compare the hash with md5Checksum and delete the file on a mismatch.
     */
    protected void tranferFileFromStream(InputStream inputStream, File intermediateFile, String md5Checksum, boolean isPortalUpload)
            throws NoSuchAlgorithmException, IOException {
        byte[] buffer = new byte[4096];
        MessageDigest md = MessageDigest.getInstance("MD5");
        logger.debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM + intermediateFile.getPath());
        intermediateFile.createNewFile();
        try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
            int buff = -1;
            while ((buff = inputStream.read(buffer)) != -1) {
                outstream.write(buffer, 0, buff);
                md.update(buffer, 0, buff);
            }
            logger.debug(intermediateFile.getAbsolutePath() + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ " + getSizeinMb(intermediateFile.length()));
        } catch (FileNotFoundException e) {
            logger.debug("Exception", e);
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e, 500);
        } catch (IOException e) {
            logger.debug("Exception", e);
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e, 500);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Transfering File From Stream :" + e.getMessage());
            intermediateFile.delete();
            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e, 500);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(intermediateFile);
        if (!isPortalUpload && !uploadedFileMd5Checksum.equals(md5Checksum)) {
            intermediateFile.delete();
            logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... " + md5Checksum);
            throw new ParacloudBackupException("File Upload Not Successful,due to MD5 mismatch", 500);

        }
    }

    /**
     * Uses mkdir rather than mkdirs, so pathname must already exist. Otherwise neither sub-folder
     * is created and nothing reports it.
     */
    public void createFoldersForUpload(String pathname) {
        File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "encrypted");
        if (!encryptedDir.exists()) {
            encryptedDir.mkdir();
        }

        File chunkDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK);
        if (!chunkDir.exists()) {
            chunkDir.mkdir();
        }
    }

    /**
     * Same single-level mkdir rule. The sub-folder names are joined with a literal "/" instead of
     * the path separator constant.
     */
    public void createFoldersForDownload(String pathname) {
        File decryptedDir = new File(pathname + "/decrypted");
        if (!decryptedDir.exists()) {
            decryptedDir.mkdir();
        }
        File mergeDir = new File(pathname + "/merge");
        if (!mergeDir.exists()) {
            mergeDir.mkdir();
        }
    }

    /**
     * Sends the backup file record to the configured paracloud service as a JSON PUT.
     * BeanUtils.copyProperties fills the element from properties with matching names, and backupId
     * is set separately as a string, so getBackupId() must be non-null. Errors from the PUT reach
     * the caller; only a failure while shutting down the request factory is caught and logged.
     */
    public void saveSyncFileInfoInMainDB(BackupFile backupFile, String cloudName, String gatewayName) {
        HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        // Only the Jackson converter is registered, so the request body is always serialised as
        // JSON.
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        BluKryptBackupFileElement element = new BluKryptBackupFileElement();
        BeanUtils.copyProperties(backupFile, element);
        element.setBackupId(backupFile.getBackupId().toString());
        HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<BluKryptBackupFileElement>(element, headers);
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName + "/save/syncfile/user/userName/";
        restTemplate.put(url, entity);
        try {
            reqFactory.destroy();
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Saving Sync File Info In Main DB :" + e.getMessage());
        }
    }

    /**
     * Parses an "HH:mm" clock time in GMT. With no date part, the result counts from the epoch
     * day, so it equals milliseconds since midnight: "01:30" gives 5,400,000. Text that cannot be
     * parsed is logged and yields null, which callers must handle.
     */
    public Long getmillisecondsForTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            logger.trace("" + e);
            logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
            return null;
        }
        return date.getTime();
    }

    /**
     * Decodes Base64 and reads the bytes as UTF-8. The encoded input comes back unchanged only if
     * the UTF-8 charset is reported as unsupported.
     */
    protected String decodeBase64UTFString(String encodedString) {
        String decodedString = encodedString;
        try {
            decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }

    /**
     * Adds one reference to a stored chunk identified by its MD5. Incremental backups look up
     * existing records for the user and take the first with a positive reference count. Full
     * backups skip the lookup and always create a new record with count 1. An existing record is
     * incremented and saved unless isRebackupFile is set, in which case nothing is written.
     */
    protected void updateRefChunks(ChunkFile chunkFile, String backupId, ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String dedupType,
                                   String userName, boolean isFullBackup, boolean isRebackupFile, String deviceUUID) {
        logger.debug(" update chunk refs ............" + chunkFile.getMd5());
        ChunkDetail chunkDetail = null;
        if (!isFullBackup) {
            // The first query passes false as its last flag. Only an empty result triggers a
            // second query with true, which the log line describes as a case-insensitive user name
            // match.
            List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, false);
            if (CollectionUtils.isEmpty(chunkDetailList)) {
                logger.debug("................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
                chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, true);
            }
            if (!CollectionUtils.isEmpty(chunkDetailList)) {
                for (ChunkDetail detailFromDB : chunkDetailList) {
                    // Records whose count has dropped to zero are passed over, so a chunk with no
                    // references left gets a new record rather than being revived.
                    if (detailFromDB.getRefCount() > 0) {
                        chunkDetail = detailFromDB;
                        break;
                    }
                }
            }
        }
        String cloudChunkName = chunkFile.getFileName();
        if (chunkDetail == null) {
            chunkDetail = new ChunkDetail();
            chunkDetail.setCloudChunkName(cloudChunkName);
            if (!StringUtils.isEmpty(containerName))
                chunkDetail.setContainerName(containerName);
            chunkDetail.setMd5(chunkFile.getMd5());
            chunkDetail.setRefCount(1);
            chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
            chunkDetail.setProductType(chunkFile.getProductType());
            chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
            chunkDetail.setUserName(userName);
            chunkDetail.setDeviceUUID(deviceUUID);
            externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
            logger.debug(" Chunk save succcessfully  .........." + cloudChunkName);
        } else {
            try {
                logger.debug(chunkDetail.getRefCount() + " Chunk updated   .........." + cloudChunkName);
                // Example: an existing count of 3 is saved as 4. For a rebackup it stays 3 and no
                // save is made.
                if (!isRebackupFile) {
                    int refCount = chunkDetail.getRefCount();
                    refCount = refCount + 1;
                    chunkDetail.setRefCount(refCount);
                    chunkDetail.setDeviceUUID(deviceUUID);
                    externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
                    logger.debug(refCount + " Chunk updated succcessfully  .........." + cloudChunkName);
                } else {
                    logger.debug(cloudChunkName + " is a rebackup file so skip updating refcount");
                }
            } catch (OptimisticLockingFailureException e) {
                logger.trace("" + e);
                logger.error("Exception while updating ref chunks :" + e);
                int count = 0;
                try {
                    logger.debug(" retry chunk update ..............." + chunkFile.getMd5());

                    ChunkDetail chunkDetailObj = null;
                    List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, false);
                    if (CollectionUtils.isEmpty(chunkDetailList)) {
                        logger.debug("................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
                        chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, true);
                    }

                    if (!CollectionUtils.isEmpty(chunkDetailList)) {
                        for (ChunkDetail detailFromDB : chunkDetailList) {
                            if (detailFromDB.getRefCount() > 0 || detailFromDB.getClientDedupRefCount() > 0) {
                                chunkDetailObj = detailFromDB;
                                break;
                            }
                        }
                    }

                    // No live record is found after reading again, so a new one with count 1 is
                    // created; this path also stamps the gateway name from the component name.
                    if (chunkDetailObj == null) {
                        chunkDetailObj = new ChunkDetail();
                        chunkDetailObj.setCloudChunkName(cloudChunkName);

                        chunkDetailObj.setMd5(chunkFile.getMd5());
                        chunkDetailObj.setDeviceUUID(deviceUUID);
                        chunkDetailObj.setGatewayName(PCHelperConstant.getComponentName());

                        if (!StringUtils.isEmpty(containerName)) {
                            chunkDetailObj.setContainerName(containerName);
                        }

                        chunkDetailObj.setRefCount(1);
                        chunkDetailObj.setCloudStoragePath(chunkFile.getCloudStoragePath());
                        chunkDetailObj.setProductType(chunkFile.getProductType());
                        chunkDetailObj.setChunkCreatedTime(System.currentTimeMillis());
                        chunkDetailObj.setUserName(userName);
                        externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
                    } else {
                        // isRebackupFile is not checked here because this handler can only be
                        // reached from the branch that saves an increment.
                        int refCount = chunkDetailObj.getRefCount();
                        refCount = refCount + 1;
                        chunkDetailObj.setRefCount(refCount);
                        logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
                        externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
                    }
                } catch (Exception ex) {
                    logger.trace("" + ex);
                    logger.error(" ex ..." + ex.getMessage());
                    throw new ParacloudBackupException("Chunk reference not updated for " + chunkFile.getMd5() + " : " + ex, 500);
                }
            }
        }
    }

    /**
     * Rounds the bytes up to whole KB, divides by 1024 and keeps two decimals: 1,500,000 bytes is
     * 1464.84 KB, rounded up to 1465, giving 1.4306... and then 1.43. Locale.ROOT keeps the
     * decimal point as '.', so parseDouble can read the formatted text back.
     */
    public static double getSizeinMb(long fileSizeInBytes) {
        // Calculate the filesize in KB..
        long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);

        // Calculate the filesize in Mb
        double sizeInMb = (filesizeInKB / 1024.0);
        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(dec.format(sizeInMb));
    }

    /**
     * Removes one reference from a chunk whose upload failed, using the restore lookup with the
     * same fallback from the exact user name to the flagged query. The loop has no break, so the
     * last record with a positive count is the one decremented. When no such record exists,
     * nothing changes.
     */
    protected void updateChunksRefForFailedChunks(ChunkFile chunkFile, ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String dedupType,
                                                  String userName, boolean isFullBackup, boolean isRebackupFile, String deviceUUID) {
        logger.debug(" update chunk refs for failed files............" + chunkFile.getMd5());
        ChunkDetail chunkDetail = null;
        List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupType, userName, true,
                false);
        if (CollectionUtils.isEmpty(chunkDetailList)) {
            logger.debug("................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
            chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupType, userName, true, true);
        }
        if (!CollectionUtils.isEmpty(chunkDetailList)) {
            for (ChunkDetail detailFromDB : chunkDetailList) {
                if (detailFromDB.getRefCount() > 0) {
                    chunkDetail = detailFromDB;
                }
            }
        }
        try {
            if (chunkFile != null && chunkDetail != null) {
                String cloudChunkName = chunkFile.getFileName();
                logger.debug(chunkDetail.getRefCount() + " Chunk updated for failed files .........." + cloudChunkName);
                int refCount = chunkDetail.getRefCount();
                // Example: a count of 2 is saved as 1, and a count of 1 is saved as 0, which later
                // lookups pass over.
                refCount = refCount - 1;
                chunkDetail.setRefCount(refCount);
                externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
                logger.debug(refCount + " Chunk updated succcessfully for failed files .........." + cloudChunkName);
            }
        } catch (OptimisticLockingFailureException e) {
            logger.trace("" + e);
            logger.error("Exception while updating ref chunks :" + e);
            int count = 0;
            int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
            while (true) {
                try {
                    logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
                    ChunkDetail chunkDetailObj = null;
                    chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupType, userName, true, false);
                    if (CollectionUtils.isEmpty(chunkDetailList)) {
                        logger.debug("................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
                        chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupType, userName, true, true);
                    }
                    if (!CollectionUtils.isEmpty(chunkDetailList)) {
                        for (ChunkDetail detailFromDB : chunkDetailList) {
                            if (detailFromDB.getRefCount() > 0) {
                                chunkDetailObj = detailFromDB;
                            }
                        }
                    }
                    if (chunkDetailObj != null) {
                        int refCount = chunkDetailObj.getRefCount();
                        refCount = refCount - 1;
                        chunkDetailObj.setRefCount(refCount);
                        externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
                    }
                    // A pass that finds no live record also ends the loop, since nothing is left
                    // to decrement.
                    break;
                } catch (Exception ex) {
                    logger.trace("" + ex);
                    logger.error(" ex ..." + ex.getMessage());
                    count++;
                    if (count >= maxTries) {
                        break;
                    }
                }
            }
        }
    }
}
