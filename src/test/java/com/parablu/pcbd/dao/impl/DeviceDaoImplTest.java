/*
 * Tests the device DAO against a test catalogue, inserting raw documents and reading them back
 * through the DAO. Lookups pick a user's device by product type and skip deleted ones. Folder
 * lookups split records by device and by the exclusion flag.
 */
package com.parablu.pcbd.dao.impl;

import static com.pg.TestCatalogue.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.DeviceDao;
import com.pg.TestCatalogue;

class DeviceDaoImplTest {

	private DeviceDao dao;

	@BeforeEach
	void setUp() {
		// The catalogue is cleared before each test, so rows left by another test cannot satisfy
		// these lookups.
		TestCatalogue.clear();
		dao = TestCatalogue.bean("deviceDao", DeviceDao.class);
	}

	@Test
	void aUserHasOneDevicePerProduct() {
		// alice has two ODB devices, one of them deleted, so only 'od' should come back. The
		// single MAIL device answers both the mail and the Outlook lookups.
		insert("device", "{deviceUUID: 'old', userName: 'alice', productType: 'ODB', deleted: true}",
				"{deviceUUID: 'od', userName: 'alice', productType: 'ODB', deleted: false}",
				"{deviceUUID: 'mail', userName: 'alice', productType: 'MAIL'}",
				"{deviceUUID: 'sp', userName: 'site1', productType: 'SHAREPOINT'}");
		assertEquals("od", dao.getODDeviceForUserName(1, "alice").getDeviceUUID());
		assertEquals("mail", dao.getMailDeviceForUserName(1, "alice").getDeviceUUID());
		assertEquals("mail", dao.getOutlookDeviceForUserName(1, "alice").getDeviceUUID());
		assertEquals("sp", dao.getSharePointDeviceForUserName(1, "site1").getDeviceUUID());
		// The product type must match as well as the user: alice has no SHAREPOINT device, so the
		// result is null.
		assertNull(dao.getSharePointDeviceForUserName(1, "alice"));

		// Only the device with UUID 'od' receives the token, and the mail device's token stays
		// null.
		dao.updateDeviceDeltaToken(1, "od", "token2", "");
		assertEquals("token2", dao.getODDeviceForUserName(1, "alice").getDeltaToken());
		assertNull(dao.getMailDeviceForUserName(1, "alice").getDeltaToken());
	}

	@Test
	void userDefinedFoldersAreInclusionsOrExclusions() {
		insert("userDefinedFolders", "{deviceUUID: 'od', userName: 'alice', folderPath: '/Docs'}",
				"{deviceUUID: 'od', userName: 'alice', folderPath: '/Tmp', exclusion: true}",
				"{deviceUUID: 'other', userName: 'alice', folderPath: '/Other'}");
		assertEquals("/Docs", dao.getAllUserDefinedInclusionFolders(1, "od", "alice").get(0).getFolderPath());
		// The exclusion row and the row for device 'other' are both left out, so exactly one
		// inclusion remains.
		assertEquals(1, dao.getAllUserDefinedInclusionFolders(1, "od", "alice").size());
		assertEquals("/Tmp", dao.getAllUserDefinedExclusionFolders(1, "od", "alice").get(0).getFolderPath());
	}
}
