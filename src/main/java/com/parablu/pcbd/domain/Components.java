/*
 * Named component with a string-to-string property map, stored in the components collection;
 * cloudId is persisted but has no getter.
 */
package com.parablu.pcbd.domain;

import java.util.Map;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Components {

	@Id
	private ObjectId id;
	private int cloudId;
	private String componentName;
	private Map<String,String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public Map<String,String> getComponentsProperties() {
		return componentsProperties;
	}
}
