/*
 * Carries a single gateway name, which is exposed only through a getter.
 */
package com.parablu.pcbd.domain;

public class PrivacyGateway {

	private String gatewayName;

	public String getGatewayName() {
		return gatewayName;
	}
}
