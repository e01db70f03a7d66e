/*
 * Carries a single name, which is exposed only through a getter.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}
}
