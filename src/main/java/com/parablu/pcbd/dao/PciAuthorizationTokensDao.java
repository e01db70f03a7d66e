/*
 * Supplies an access token for ODB backup, looked up by cloud id.
 */
package com.parablu.pcbd.dao;

public interface PciAuthorizationTokensDao {

	String getAccessTokenForODBBackup(int cloudId);
}
