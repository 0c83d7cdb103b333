/*
 * Attaches to each outgoing gRPC call a bearer token obtained through an OAuth2 client-credentials
 * grant. The constructor builds one form-encoded POST request. interceptCall wraps each call so
 * that its start first fetches a token over HTTP, blocking, and writes it into the authorization
 * header before forwarding. A failed fetch is thrown from start as an UNAUTHENTICATED
 * StatusRuntimeException.
 */
package io.brameza.helicon.client.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Adds to every call the access token that the tenant's authorization server
 * grants to the client credentials.
 */
public final class AuthorizationServerTokenInterceptor implements ClientInterceptor {

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final HttpClient httpClient = HttpClient.newHttpClient();

    private final HttpRequest tokenRequest;

    /**
     * @param authServerUrl the authorization URL, see AuthorizationURL.composeAuthURL
     */
    public AuthorizationServerTokenInterceptor(String authServerUrl, String tenantName, String clientId, String clientSecret) {
        // Encoding keeps an '&' or '=' in the id or secret from splitting the form: "a&b" is sent
        // as "a%26b".
        final String form = "grant_type=client_credentials"
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
        // The request is built once and reused for every fetch, so each fetch posts the same body;
        // the tenant goes into the path after /realms/ without encoding.
        this.tokenRequest = HttpRequest.newBuilder(URI.create(authServerUrl + "/realms/" + tenantName + "/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // No token is cached, so every call makes one blocking round trip to the
                // authorization server before the gRPC call starts.
                headers.put(AUTHORIZATION, "Bearer " + fetchToken());
                super.start(responseListener, headers);
            }
        };
    }

    private String fetchToken() {
        try {
            final HttpResponse<String> response = httpClient.send(tokenRequest, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as a grant; any other status becomes the IOException caught below.
            if (response.statusCode() != 200) {
                throw new IOException("authorization server answered " + response.statusCode());
            }
            return new JSONObject(response.body()).getString("access_token");
        } catch (Exception e) {
            // A parse error, a body without access_token, a network failure and the status error
            // above all end here, with the original kept as the cause.
            throw Status.UNAUTHENTICATED.withDescription("No access token: " + e.getMessage()).withCause(e).asRuntimeException();
        }
    }
}
