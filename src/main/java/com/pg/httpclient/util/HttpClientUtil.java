package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	/** An HTTPS client that trusts what the JVM's trust store (javax.net.ssl.*) trusts. */
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
