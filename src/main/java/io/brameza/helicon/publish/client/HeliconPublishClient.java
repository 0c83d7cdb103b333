/*
 * Sends JSON payloads to a stream over gRPC, with either a blocking call that yields a Boolean or
 * an asynchronous call that yields a future. Each constructor builds one channel, wraps it with an
 * authorization token interceptor, and creates both stubs from that wrapped channel, so every call
 * from either method passes through the interceptor. Both write methods first check that the
 * payload is valid JSON, then build the same request from the stored client id, the stream name
 * and the payload's UTF-8 bytes. The blocking method turns every failure into false, while the
 * async method reports every failure through the returned future.
 */
package io.brameza.helicon.publish.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.UninitializedMessageException;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.brameza.helicon.client.interceptor.AuthorizationServerTokenInterceptor;
import io.brameza.helicon.rpc.inputApi.WriteInputGrpc;
import io.brameza.helicon.rpc.inputApi.WriteInputOuterClass;
import io.brameza.helicon.rpc.inputApi.WriteInputOuterClass.WriteInputRequest;
import io.brameza.helicon.rpc.inputApi.WriteInputOuterClass.WriteInputResponse;
import io.brameza.helicon.utils.AuthorizationURL;
import io.brameza.helicon.utils.JSONUtils;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines an Helicon client, with support to grpc methods.
 */
public final class HeliconPublishClient {

    private static final Logger logger = LoggerFactory.getLogger(HeliconPublishClient.class);

    /**
     * Sent as the request's ClientID on every write, so one instance always writes under a single
     * client identity.
     */
    private final String clientId;

    /**
     * Used by write; it shares the intercepted channel with stub, so both kinds of call carry the
     * same authorization handling.
     */
    private final WriteInputGrpc.WriteInputBlockingStub blockingStub;

    /**
     * Asynchronous stub used by writeAsync; results arrive through a StreamObserver callback, not
     * a return value.
     */
    private final WriteInputGrpc.WriteInputStub stub;

    public HeliconPublishClient(String host, int port, String clientId, String clientSecret, String tenantName) {
        // The authorization URL uses the default protocol and the same host as the gRPC endpoint;
        // port applies only to the gRPC channel.
        String authorizationServiceUrl = AuthorizationURL.composeAuthURL(AuthorizationURL.DEFAULT_PROTOCOL,host);
        ManagedChannel channel = ManagedChannelBuilder.forAddress(host, port).build();
        ClientInterceptor tokenInterceptor = new AuthorizationServerTokenInterceptor(authorizationServiceUrl, tenantName, clientId, clientSecret);
        // Stubs must be created from this wrapped channel, since stubs built on the raw channel
        // would skip the token interceptor.
        Channel finalChannel = ClientInterceptors.intercept(channel, tokenInterceptor);
        blockingStub = WriteInputGrpc.newBlockingStub(finalChannel);
        stub = WriteInputGrpc.newStub(finalChannel);
        this.clientId = clientId;
    }

    /**
     * @param protocol insert protocol "http" or "https"
     */
    public HeliconPublishClient(String host, int port, String clientId, String clientSecret, String tenantName, String protocol) {
        // Same setup as the other constructor, except that the caller chooses the protocol for the
        // authorization URL.
        String authorizationServiceUrl = AuthorizationURL.composeAuthURL(protocol,host);
        ManagedChannel channel = ManagedChannelBuilder.forAddress(host, port).build();
        ClientInterceptor tokenInterceptor = new AuthorizationServerTokenInterceptor(authorizationServiceUrl, tenantName, clientId, clientSecret);
        Channel finalChannel = ClientInterceptors.intercept(channel, tokenInterceptor);
        blockingStub = WriteInputGrpc.newBlockingStub(finalChannel);
        stub = WriteInputGrpc.newStub(finalChannel);
        this.clientId = clientId;
    }

    /**
     * @return response indicate result
     */
    public Boolean write(String streamName, String payload) {

        // Invalid JSON is rejected before any request is built, so no RPC is made and false is
        // returned.
        if(JSONUtils.isJSONValid(payload)){
            try{
                // Protobuf builder setters throw NullPointerException on null values, so a null
                // streamName ends up in the NullPointerException handler below.
                WriteInputRequest request = WriteInputRequest.newBuilder().setClientID(clientId)
                        .setDisplayName(streamName)
                        .setPayload(ByteString.copyFromUtf8(payload))
                        .build();

                // Blocks until the server answers; transport or status failures throw and are
                // caught by the generic Exception handler, which returns false.
                WriteInputResponse response = blockingStub.write(request);

                if(response.getCompletedSuccessfully() == false) {
                    logger.warn("An error occur writing payload {} with message: {}",payload, response.getErrors());
                }
                else{
                    logger.info("Payload {} for stream {} sent to server", payload, streamName);
                }
                // The result is the server's own success flag, so a delivered request can still
                // yield false when the server reports errors.
                return response.getCompletedSuccessfully();

            }
            catch(UninitializedMessageException e){
                // Failures while building or sending the request are logged and turned into false
                // rather than thrown to the caller.
                logger.error("An error occur when creating request by payload {} with message: {}",payload, e.getMessage());
                return false;
            }
            catch (NullPointerException e){
                logger.error("A null pointer exception occur when creating request by payload {} with message: {}",payload, e.getMessage());
                return false;
            }

            catch(Exception e){
                logger.error("An error occur writing payload {} with message: {}",payload, e.getMessage());
                return false;
            }
        }
        else{
            logger.warn("An error occur writing payload {} because it is not a valid Json",payload);
            return false;
        }
    }

    /**
     * @return response indicate result received async
     */
    public CompletableFuture <WriteInputOuterClass.WriteInputResponse> writeAsync (String streamName, String payload){
        // Created before validation so that every path, including rejection, returns this same
        // future instead of throwing.
        CompletableFuture <WriteInputOuterClass.WriteInputResponse> asyncWriteResponse = new CompletableFuture<>();

        if(JSONUtils.isJSONValid(payload)){
            try{
                WriteInputRequest request = WriteInputRequest.newBuilder().setClientID(clientId)
                        .setDisplayName(streamName)
                        .setPayload(ByteString.copyFromUtf8(payload))
                        .build();
                // Returns at once; the future is completed later on a gRPC callback thread.
                stub.write(request, new StreamObserver<WriteInputOuterClass.WriteInputResponse>() {
                    @Override
                    public void onNext(WriteInputOuterClass.WriteInputResponse writeInputResponse) {
                        logger.info("Payload {} for stream {} sent to server", payload, streamName);
                        // A unary call delivers a single response here. The future completes
                        // normally even when the response reports failure, so callers must check
                        // getCompletedSuccessfully themselves.
                        asyncWriteResponse.complete(writeInputResponse);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.warn("An error occur writing payload {} with message: {}",payload, throwable.getMessage());
                        // RPC failures complete the future exceptionally with the gRPC throwable,
                        // which callers see when they call join or get.
                        asyncWriteResponse.completeExceptionally(throwable);
                    }

                    // Nothing to do here, since the future was already completed in onNext or
                    // onError.
                    @Override
                    public void onCompleted() {

                    }
                });
                return asyncWriteResponse;
            }
            catch(UninitializedMessageException e){
                logger.error("An error occur when creating request by payload {} with message: {}",payload, e.getMessage());
                // Build failures are not thrown from this method; they reach the caller only
                // through the already-failed future.
                asyncWriteResponse.completeExceptionally(e);
                return asyncWriteResponse;
            }
            catch (NullPointerException e){
                logger.error("A null pointer exception occur when creating request by payload {} with message: {}",payload, e.getMessage());
                asyncWriteResponse.completeExceptionally(e);
                return asyncWriteResponse;
            }

            catch(Exception e){
                logger.error("An error occur writing payload {} with message: {}",payload, e.getMessage());
                asyncWriteResponse.completeExceptionally(e);
                return asyncWriteResponse;
            }
        }
        else{
            logger.warn("An error occur writing payload {} because it is not a valid Json",payload);
            // Invalid JSON yields an already-failed future holding IllegalArgumentException, and
            // no RPC is made.
            asyncWriteResponse.completeExceptionally(new IllegalArgumentException("Payload is not a valid Json"));
            return asyncWriteResponse;
        }

    }
}
