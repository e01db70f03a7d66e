/*
 * Declares lookups of users and SharePoint sites by policy, name or email, the policy a user holds
 * for a given type, and a flag update for failed mailboxes.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;

public interface UserDao {

	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType);

	List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName);

	List<User> getAllUsers(int cloudId, String userName);

	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);

	/**
	 * UserDaoImpl uses emailId only when userName is null or empty.
	 */
	User getUserInfoByName(int cloudId, String emailId, String userName);

	User getUserByName(int cloudId, String userName);

	User getUserDetailsForEmail(int cloudId, String emailId);

	void updateFailedMailBox(int cloudId, String userName);
}
