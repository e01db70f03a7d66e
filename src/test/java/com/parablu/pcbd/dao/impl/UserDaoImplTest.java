/*
 * Checks how the user DAO and the MS util DAO look up office backup policies, using a small
 * catalogue that is rebuilt before each test. The catalogue holds four policies of three types and
 * four users. Each user names policies through different fields. The assertions show that the
 * product type passed in decides which user field is compared. They also show that a missing field
 * or an unknown user gives null rather than a fallback policy.
 */
package com.parablu.pcbd.dao.impl;

import static com.pg.TestCatalogue.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.TestCatalogue;

class UserDaoImplTest {

	private UserDao dao;

	/**
	 * The database is dropped first, so each test sees only the documents inserted here and none
	 * from other tests in the same JVM.
	 */
	@BeforeEach
	void setUp() {
		TestCatalogue.clear();
		dao = TestCatalogue.bean("userDao", UserDao.class);
		// There is one ODB policy, two EXCHANGE policies and one Sharepoint policy, which gives
		// the counts of 1 and 2 asserted in the first test.
		insert("officeBackupPolicy", "{policyName: 'OD', policyType: 'ODB'}", "{policyName: 'Mail', policyType: 'EXCHANGE'}",
				"{policyName: 'Sites', policyType: 'Sharepoint'}", "{policyName: 'Mail2', policyType: 'EXCHANGE'}");
		// carol carries policyName 'Sites' but no site flag, so only site1 comes back from the
		// site lookup.
		insert("user", "{userName: 'alice', oneDrivePolicyName: 'OD', exchangePolicyName: 'Mail'}",
				"{userName: 'bob', oneDrivePolicyName: 'OD', exchangePolicyName: 'Mail2'}",
				"{userName: 'site1', site: true, siteId: 's1', policyName: 'Sites'}",
				"{userName: 'carol', policyName: 'Sites'}");
	}

	/**
	 * Sorting makes the comparison with List.of independent of the order in which the query
	 * returns users.
	 */
	private static List<String> names(List<User> users) {
		return users.stream().map(User::getUserName).sorted().collect(Collectors.toList());
	}

	@Test
	void policiesAreFoundByTheTypeTheJobsPass() {
		MSUtilDao msUtilDao = TestCatalogue.bean("msUtilDao", MSUtilDao.class);
		assertEquals(1, msUtilDao.getAllOfficeBackupPolicies(1, "ODB").size());
		assertEquals(2, msUtilDao.getAllOfficeBackupPolicies(1, OfficeBackupPolicy.TYPE.EXCHANGE.toString()).size());
		// Both the literal "Sharepoint" and the enum's string find 'Sites', so the type lookup
		// accepts either spelling.
		assertEquals("Sites", msUtilDao.getAllOfficeBackupPolicies(1, "Sharepoint").get(0).getPolicyName());
		assertEquals("Sites", msUtilDao.getAllOfficeBackupPolicies(1, OfficeBackupPolicy.TYPE.SHAREPOINT.toString())
				.get(0).getPolicyName());
	}

	@Test
	void usersBelongToThePolicyOfEachProduct() {
		assertEquals(List.of("alice", "bob"), names(dao.getAllUsersForOfficeBackupPolicy(1, "OD", "ODB")));
		// alice uses 'Mail' rather than 'Mail2', so only bob is returned.
		assertEquals(List.of("bob"), names(dao.getAllUsersForOfficeBackupPolicy(1, "Mail2", "EXCHANGE")));
		assertEquals(List.of("site1"), names(dao.getAllSitesForOfficeBackupPolicy(1, "Sites")));

		// The EXCHANGE type resolves through exchangePolicyName, while ODB resolves through
		// oneDrivePolicyName.
		assertEquals("Mail", dao.getOfficeBackupPolicyForUserName(1, "alice", "EXCHANGE").getPolicyName());
		assertEquals("Mail2", dao.getOfficeBackupPolicyForUserName(1, "bob", "EXCHANGE").getPolicyName());
		assertEquals("OD", dao.getOfficeBackupPolicyForUserName(1, "bob", "ODB").getPolicyName());
		assertEquals("Sites", dao.getOfficeBackupPolicyForUserName(1, "site1", "SHAREPOINT").getPolicyName());
		// alice has no policyName field, so the Sharepoint lookup gives null instead of falling
		// back to one of her other policies.
		assertNull(dao.getOfficeBackupPolicyForUserName(1, "alice", "Sharepoint"));
		assertNull(dao.getOfficeBackupPolicyForUserName(1, "nobody", "ODB"));
	}
}
