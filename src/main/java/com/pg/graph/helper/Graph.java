/*
 * Builds authenticated Microsoft Graph clients that use app-only client-secret credentials. The
 * client id, secret and tenant are read from static getters on PCHelperConstant, so those values
 * must be set (InitiateSettings sets them) before either method is called. Both methods pick a
 * proxied or a direct setup: the proxy is used when the proxy host is non-empty and the proxy port
 * is non-zero. getGraphClient wraps an OkHttp client in a GraphServiceClient, while
 * getOkHttpClient returns the bare OkHttp client with the same token auth plus proxy basic
 * authentication. Every call builds new credential and HTTP objects; only the Graph instance
 * itself is shared.
 */
package com.pg.graph.helper;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class Graph {

    private static Logger logger = LogManager.getLogger(Graph.class);
    /**
     * Holds the one shared instance; volatile so a thread that reads it sees a fully constructed
     * object.
     */
    private static volatile Graph singleInst;

    /**
     * Implemented as a singleton.
     */

    private Graph() {
    }

    /**
     * Synchronized, so two threads making the first call cannot each create an instance; every
     * later call returns the same object.
     */
    public static synchronized Graph getInstance() {

        if (singleInst == null) {
            singleInst = new Graph();
        }

        return singleInst;
    }

    /**
     * Get GraphService Client with actual app only permissions and settings
     */
    public GraphServiceClient<Request> getGraphClient() {
        // Token requests from both credential builders go to this authority host.
        final String authorityHost = "https://login.microsoftonline.com";
        logger.debug("...helper constant ...."+PCHelperConstant.getMSClientId());
        GraphServiceClient<Request> graphClient = null;
        // Both conditions must hold to use the proxy; for example, a host that is set with a port
        // of 0 falls through to the direct branch below.
        if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost())
                && PCHelperConstant.getProxyPort() != 0) {
            logger.debug("....using proxy latest......");
            // This address feeds the OkHttp Proxy built further down. A second, equal address is
            // built for ProxyOptions because the credential fetches tokens through its own Azure
            // HTTP pipeline, not through OkHttp.
            InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
                    PCHelperConstant.getProxyPort());
            logger.debug(
                    "....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost() + "..pwd..."
                            + PCHelperConstant.getProxyPort());

            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
                    new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
            HttpClientOptions clientOptions = new HttpClientOptions();
            clientOptions.setProxyOptions(proxyOptions);

            logger.debug("....using proxy latest before createDefault 2a with host latest");
            // Passing proxyOptions here routes token acquisition through the proxy as well, not
            // just the Graph calls.
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .proxyOptions(proxyOptions)
                    .authorityHost(authorityHost)
                    .build();

            List<String> scopes = new ArrayList<String>();
            // The ".default" scope requests whatever application permissions have been granted to
            // the app registration, as app-only flows require.
            scopes.add("https://graph.microsoft.com/.default");
            // The same provider serves both as the auth interceptor inside the OkHttp client and
            // as the Graph client's authentication provider.
            final TokenCredentialAuthProvider tokenCredAuthProvider =
                    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            OkHttpClient httpClient = null;
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
            logger.debug("....using proxy latest before createDefault 3a");
            // newBuilder copies the client from createDefault, which already holds the Graph
            // middleware, and adds the proxy. No timeouts or retry flag are set here, so
            // createDefault's settings stay in effect, unlike in the direct branch.
            httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy).build();
            logger.debug("....using proxy latest before createDefault 4");
            // The Graph client sends its requests through this proxied OkHttp client.
            graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
                    .httpClient(httpClient).buildClient();
            logger.debug("....using proxy latest before createDefault 5");
        } else {
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .authorityHost(authorityHost)
                    .build();
            List<String> scopes = new ArrayList<String>();
            scopes.add("https://graph.microsoft.com/.default");
            final TokenCredentialAuthProvider tokenCredAuthProvider =
                    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            // All three timeouts use the same configured minutes; for example, a value of 5 caps
            // connecting, each read and the whole call at 5 minutes each. retryOnConnectionFailure
            // lets OkHttp retry a request after a connection-level failure.
            OkHttpClient okhttpClient =
                    HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
                            .connectTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
                            .readTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
                            .callTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
                            .retryOnConnectionFailure(true)
                            .build();
            graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
                    .httpClient(okhttpClient).buildClient();
        }

        // Each branch assigns graphClient, so the null initial value is never returned unless a
        // builder throws first.
        return graphClient;
    }
    
    /**
     * Get GraphService OKHTTP Client with actual app only permissions and settings
     */
    public OkHttpClient getOkHttpClient() {
    	
    	// Returns the raw OkHttp client that carries Graph token auth. Callers use it for HTTP
    	// calls made outside GraphServiceClient, with the same proxy rule as getGraphClient.
    	final String authorityHost = "https://login.microsoftonline.com";
        OkHttpClient httpClient = null;
        
        if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

        	// OkHttp calls this when the proxy answers with a challenge. The user name and
        	// password are read from PCHelperConstant at that moment, so later changes to them
        	// take effect without rebuilding the client.
        	Authenticator proxyAuthenticator = new Authenticator() {

				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
							PCHelperConstant.getProxyPassword());
					// The original request is rebuilt with a Basic Proxy-Authorization header and
					// returned, which makes OkHttp resend it.
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			};

        	// Used only by the credential below, so token requests also go through the proxy host.
        	ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
                    new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
           
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .proxyOptions(proxyOptions)
                    .authorityHost(authorityHost)
                    .build();
			
			List<String> scopes = new ArrayList<String>();
            scopes.add("https://graph.microsoft.com/.default");
            final TokenCredentialAuthProvider tokenCredAuthProvider =
                    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            
        	// Combines the proxy address with the authenticator above, so requests through a proxy
        	// that demands credentials can be answered.
        	httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
        			.proxy(new Proxy(Proxy.Type.HTTP, 
        					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
        			.proxyAuthenticator(proxyAuthenticator)
            		.build();


        	} else {
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .authorityHost(authorityHost)
                    .build();
            List<String> scopes = new ArrayList<String>();
            scopes.add("https://graph.microsoft.com/.default");
            final TokenCredentialAuthProvider tokenCredAuthProvider =
                    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
           
            // Direct branch: the createDefault configuration is used unchanged, with no extra
            // timeouts.
            httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();
           

        }

        
        // Each branch assigns httpClient, so the method returns null only if a builder throws
        // first.
        return httpClient;
    }

}
