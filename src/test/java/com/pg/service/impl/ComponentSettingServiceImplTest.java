/*
 * Reads the example catalogue back through the settings service, msService and the DAOs, starting
 * from an empty database. Before the load, the cloud properties lookup gives null. After the load,
 * the test checks component, app and cloud property values, the cloud, alice's OneDrive policy and
 * device, and the single pending start-backup event.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.pg.TestCatalogue;
import com.pg.service.ComponentSettingService;
import com.pg.service.MSService;

class ComponentSettingServiceImplTest {

	@Test
	void theShippedCatalogueIsReadBack() throws Exception {
		TestCatalogue.clear();
		ComponentSettingService settings = TestCatalogue.bean("componentSettingService", ComponentSettingService.class);
		// On an empty database the lookup returns null rather than throwing.
		assertNull(settings.getCloudPropertyElement(1));

		TestCatalogue.load(Paths.get("stubs/catalogue"));
		assertEquals("2", settings.getComponents("pg-m365-1", 1).getComponentsProperties().get("noOfThreads"));
		// Components are keyed by both name and cloud id, and cloud 2 has no entry.
		assertNull(settings.getComponents("pg-m365-1", 2));
		assertEquals("graph-app", settings.getMSAppSettingsDetails(1).getClientId());
		CloudPropertyElement properties = settings.getCloudPropertyElement(1);
		assertEquals("/mnt/", properties.getMntParacloudPath());
		assertEquals("DELTA", properties.getOneDriveBackupType());

		MSService msService = TestCatalogue.bean("msService", MSService.class);
		assertEquals("contoso", msService.getCloud(1).getCloudName());
		// The example cloud is stored with a status other than ACTIVE.
		assertFalse(TestCatalogue.bean("cloudDao", CloudDao.class).getAllClouds().get(0).getStatusCode().equals("ACTIVE"));
		assertEquals("OneDrive", msService.getOfficeBackupPolicyForUserName(1, "alice@contoso.test", "ODB").getPolicyName());
		assertEquals("od-alice", TestCatalogue.bean("deviceDao", DeviceDao.class).getODDeviceForUserName(1, "alice@contoso.test").getDeviceUUID());
		// The example catalogue carries exactly one start-backup event, which the job tests below
		// take as index 0.
		assertEquals(1, msService.getStartBackupEventHubList(1).size());
	}
}
