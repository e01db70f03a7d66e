/*
 * Contract for reading settings by cloud id: a component record by name, the cloud's property
 * element and its MS app setting.
 */
package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;

public interface ComponentSettingService {

	Components getComponents(String componentName, int cloudId);

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	MSAppSetting getMSAppSettingsDetails(int cloudId);
}
