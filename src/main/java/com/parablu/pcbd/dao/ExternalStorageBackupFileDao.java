/*
 * Declares how chunk records are found by MD5 for upload or restore, under a dedup type and server
 * or client dedup flags, and how one chunk record is saved.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import com.parablu.pcbd.domain.ChunkDetail;

public interface ExternalStorageBackupFileDao {

	List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedupType, String userName,
			boolean isServerDedup, boolean isClientDedup);

	List<ChunkDetail> getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupType, String userName,
			boolean isServerDedup, boolean isClientDedup);

	void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);
}
