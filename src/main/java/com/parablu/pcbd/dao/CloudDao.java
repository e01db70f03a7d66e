/*
 * Gives read access to cloud records: every Cloud, and the CloudProperties of one cloud looked up
 * by its id.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;

public interface CloudDao {

	List<Cloud> getAllClouds();

	CloudProperties getCloudProperties(int cloudId);
}
