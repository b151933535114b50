package com.vellenix.android;

import G1.n_2;

import K1.aa_2;
import K1.ac_2;
import K1.x_2;

import java.util.concurrent.TimeUnit;

import k1.e_2;
import k1.f_2;

import z1.k_2;

/**
 * Builds HTTP clients that add token headers. The panel server receives the API token, and /api
 * paths on other servers receive the app token.
 */
public final class NetworkClient {

    public static final NetworkClient INSTANCE = new NetworkClient();

    // Adds the app token to /api requests that do not go to the panel server
    private static final x_2 appTokenInterceptor = chain -> {
        ac_2 original = chain.b();
        ac_2.a_2 builder = original.i();

        if (!PlatformNames.INSTANCE.isSameServer(original.j().toString()) && INSTANCE.isApiPath(original)) {
            String token;
            try {
                token = PanelApi.getAppToken();
                if (n_2.u(token)) token = "YOUR_APP_TOKEN";
            } catch (Exception ignored) {
                token = "YOUR_APP_TOKEN";
            }

            // The two interceptors test isSameServer in opposite ways, so only one of them adds
            // headers for a given request.
            builder.e("X-App-Token", token);
            builder.e("Authorization", "Bearer " + token);
        }
        return chain.a(builder.b());
    };

    // Sends the API token only to the panel server and strips it elsewhere
    private static final x_2 apiTokenInterceptor = chain -> {
        ac_2 original = chain.b();
        ac_2.a_2 builder = original.i();

        PlatformNames platformNames = PlatformNames.INSTANCE;
        if (platformNames.isSameServer(original.j().toString())) {
            String apiToken = platformNames.getDeviceName();
            builder.e("X-API-Token", apiToken);
            builder.e("Authorization", "Bearer " + apiToken);
        } else {
            // Only X-API-Token is removed here. An Authorization header set by the app-token
            // interceptor is kept.
            builder.i("X-API-Token");
        }
        return chain.a(builder.b());
    };

    /**
     * Created the first time getClient() is called.
     */
    private static final e_2 clientLazy = f_2.b(DefaultHttpClientFactory.INSTANCE);

    private NetworkClient() {}

    /**
     * Matches "/api" exactly or any path under "/api/". "/apix" does not match.
     */
    private boolean isApiPath(ac_2 request) {
        String path = request.j().d();
        return k_2.a(path, "/api") || n_2.ag(path, "/api/", false, 2, null);
    }

    public final aa_2 newClient(long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec) {
        return newClientBuilder()
            .f(connectTimeoutSec, TimeUnit.SECONDS)
            .G(readTimeoutSec, TimeUnit.SECONDS)
            .I(writeTimeoutSec, TimeUnit.SECONDS)
            .c();
    }

    public final aa_2 getClient() {
        return (aa_2) clientLazy.getValue();
    }

    public final aa_2.a_2 newClientBuilder() {
        return new aa_2.a_2()
            .a(appTokenInterceptor)
            .b(apiTokenInterceptor)
            .H(true);
    }

    public final ac_2.a_2 newRequestBuilder(String url) {
        return new ac_2.a_2().k(url);
    }

    /**
     * Each set bit in mask replaces one argument with a default: 1 sets connect to 15 s, 2 sets
     * read to 20 s, 4 sets write to 20 s.
     */
    public static aa_2 newClientWithDefaults(NetworkClient instance, long connectTimeout, long readTimeout, long writeTimeout, int mask, Object obj) {
        if ((mask & 1) != 0) connectTimeout = 15L;
        if ((mask & 2) != 0) readTimeout = 20L;
        if ((mask & 4) != 0) writeTimeout = 20L;
        return instance.newClient(connectTimeout, readTimeout, writeTimeout);
    }
}
