package io.brameza.helicon.subscribe.client;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.brameza.helicon.client.interceptor.AuthorizationServerTokenInterceptor;
import io.brameza.helicon.rpc.inputApi.SubscribeToStreamGrpc;
import io.brameza.helicon.rpc.inputApi.SubscribeToStreamOuterClass;
import io.brameza.helicon.utils.AuthorizationURL;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeliconSubscribeClient {

    private static final Logger logger = LoggerFactory.getLogger(HeliconSubscribeClient.class);

    private final String clientId;

    private final SubscribeToStreamGrpc.SubscribeToStreamBlockingStub blockingStub;

    /**
     * Helicon Subscriber constructor.
     * Instantiate token interceptor from parameters.
     * Create a new channel for target (host+port).
     * Build authorization service url over https.
     *
     * @param heliconHost  , the host address of the Helicon instance
     * @param heliconPort  , the port address of the Helicon instance
     * @param clientId     , the id used for authentication
     * @param clientSecret , the secret needed for authentication
     */
    public HeliconSubscribeClient(String heliconHost,
                                  int heliconPort,
                                  String clientId,
                                  String clientSecret,
                                  String tenantName) {
        // The gRPC channel uses the builder's default TLS. The protocol only shapes the token URL.
        final String authServerUrl = AuthorizationURL.composeAuthURL(AuthorizationURL.DEFAULT_PROTOCOL, heliconHost);
        final ManagedChannel managedChannel = ManagedChannelBuilder.forAddress(heliconHost, heliconPort).build();
        final ClientInterceptor tokenInterceptor = new AuthorizationServerTokenInterceptor(authServerUrl, tenantName, clientId, clientSecret);
        final Channel finalChannel = ClientInterceptors.intercept(managedChannel, tokenInterceptor);
        this.blockingStub = SubscribeToStreamGrpc.newBlockingStub(finalChannel);
        this.clientId = clientId;
    }

    /**
     * Helicon Subscriber constructor.
     * Instantiate token interceptor from parameters.
     * Create a new channel for target (host+port).
     * Build authorization service url either for http or https.
     *
     * @param heliconHost  , the host address of the Helicon instance
     * @param heliconPort  , the port address of the Helicon instance
     * @param clientId     , the id used for authentication
     * @param clientSecret , the secret needed for authentication
     * @param protocol     , the chosen protocol for establishing connection either http or https
     */
    public HeliconSubscribeClient(String heliconHost,
                                  int heliconPort,
                                  String clientId,
                                  String clientSecret,
                                  String tenantName,
                                  String protocol) {

        // The protocol affects only the authorization server URL, not the gRPC channel.
        final String authServerUrl = AuthorizationURL.composeAuthURL(protocol, heliconHost);
        final ManagedChannel managedChannel = ManagedChannelBuilder.forAddress(heliconHost, heliconPort).build();
        final ClientInterceptor tokenInterceptor = new AuthorizationServerTokenInterceptor(authServerUrl, tenantName, clientId, clientSecret);
        final Channel finalChannel = ClientInterceptors.intercept(managedChannel, tokenInterceptor);
        this.blockingStub = SubscribeToStreamGrpc.newBlockingStub(finalChannel);
        this.clientId = clientId;
    }

    /**
     * Method used to subscribe to a given stream.
     *
     * @param streamName
     * @return Object of type Iterator<SubscribeToStreamResponse>
     */
    public Iterator<SubscribeToStreamOuterClass.SubscribeToStreamResponse> subscribe(String streamName) {
        // The blocking server-streaming call returns a lazy iterator. Errors such as
        // UNAUTHENTICATED from the token fetch surface on hasNext or next, outside this try, so
        // they are not logged here.
        try {
            final SubscribeToStreamOuterClass.SubscribeToStreamRequest request = SubscribeToStreamOuterClass.SubscribeToStreamRequest.newBuilder()
                    .setClientID(clientId)
                    .setDisplayName(streamName)
                    .build();
            return blockingStub.subscribe(request);
        } catch (Exception e) {
            logger.error("An error occurred while subscribing to stream {} and clientId {}: {}", streamName, clientId, e.getMessage());
            throw e;
        }
    }

    /**
     * Main method used to read the payload, convert and execute callback.
     *
     * @param streamName
     * @param conversionFun
     * @param callback
     * @param <T>
     */
    private <T> void genericSubscribe(String streamName, Function<SubscribeToStreamOuterClass.SubscribeToStreamResponse, T> conversionFun,
                                      Consumer<T> callback) {
        // Blocks the calling thread until the stream ends. The callback runs on this thread, one
        // message at a time, in arrival order. Any exception from conversion or callback ends the
        // subscription and is logged and rethrown.
        try {
            final SubscribeToStreamOuterClass.SubscribeToStreamRequest request = SubscribeToStreamOuterClass.SubscribeToStreamRequest.newBuilder()
                    .setClientID(clientId)
                    .setDisplayName(streamName)
                    .build();
            final Iterator<SubscribeToStreamOuterClass.SubscribeToStreamResponse> iterator = blockingStub.subscribe(request);
            while (iterator.hasNext()) {
                // Conversion runs before the callback, so a payload that fails conversion ends the
                // loop without reaching the callback.
                callback.accept(conversionFun.apply(iterator.next()));
            }
        } catch (Exception e) {
            logger.error("An error occurred while subscribing to stream {} and clientId {}: {}", streamName, clientId, e.getMessage());
            throw e;
        }
    }

    /**
     * Convert the response to SubscribeToStreamResponse
     *
     * @param streamName
     * @param callback
     */
    public void subscribe(String streamName, Consumer<SubscribeToStreamOuterClass.SubscribeToStreamResponse> callback) {
        genericSubscribe(streamName, r -> r, callback);
    }


    /**
     * Convert the response to Binary
     *
     * @param streamName
     * @param callback
     */
    public void subscribeBinary(String streamName, Consumer<byte[]> callback) {
        // toByteArray gives the callback its own copy of the payload bytes.
        genericSubscribe(streamName, r -> r.getPayload().toByteArray(), callback);
    }

    /**
     * Convert the response to a Java String
     *
     * @param streamName
     * @param callback
     */
    public void subscribeString(String streamName, Consumer<String> callback) {
        // Bytes that are not valid UTF-8 are replaced rather than rejected.
        genericSubscribe(streamName, r -> r.getPayload().toStringUtf8(), callback);
    }

    /**
     * Convert the response to a Json object
     *
     * @param streamName
     * @param callback
     */
    public void subscribeJson(String streamName, Consumer<JSONObject> callback) {
        // A payload that is not a JSON object throws JSONException here and ends the subscription.
        // For example "[1,2]" fails, although the publisher accepts arrays.
        genericSubscribe(streamName, r -> new JSONObject(r.getPayload().toStringUtf8()), callback);
    }

}
