// Stand-in for the Helicon server, not a rebuild of it: gRPC over TLS serving WriteInput.Write and
// SubscribeToStream.Subscribe from memory, refusing (UNAUTHENTICATED) every call whose token the
// sign-in stand-in (AuthorizationServerStub) did not grant. Its main starts both stand-ins with the
// key pair that the build makes; arguments: [gRPC port] [tenant] [client id] [client secret].

import com.google.protobuf.ByteString;

import io.brameza.helicon.rpc.inputApi.SubscribeToStreamGrpc;
import io.brameza.helicon.rpc.inputApi.SubscribeToStreamOuterClass.SubscribeToStreamRequest;
import io.brameza.helicon.rpc.inputApi.SubscribeToStreamOuterClass.SubscribeToStreamResponse;
import io.brameza.helicon.rpc.inputApi.WriteInputGrpc;
import io.brameza.helicon.rpc.inputApi.WriteInputOuterClass.WriteInputRequest;
import io.brameza.helicon.rpc.inputApi.WriteInputOuterClass.WriteInputResponse;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class HeliconServerStub {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final Map<String, List<SubscribeToStreamResponse>> written = new HashMap<>();

    private final Map<String, List<StreamObserver<SubscribeToStreamResponse>>> subscribers = new HashMap<>();

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 50051;
        final String tenant = args.length > 1 ? args[1] : "helicon";
        final String clientId = args.length > 2 ? args[2] : "backend";
        final String clientSecret = args.length > 3 ? args[3] : "secret";
        final Server server = start(port, tenant, clientId, clientSecret);
        System.out.printf("Helicon stand-in: localhost:%d over TLS; sign-in stand-in: https://localhost and http://localhost"
                + " for tenant %s, client %s%n", port, tenant, clientId);
        server.awaitTermination();
    }

    /**
     * Starts the sign-in stand-in and the Helicon stand-in on the given gRPC port.
     */
    static Server start(int port, String tenant, String clientId, String clientSecret) throws Exception {
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("target/localhost.p12"), KEYSTORE_PASSWORD), KEYSTORE_PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<>());
        AuthorizationServerStub.start(tenant, clientId, clientSecret, tls, issuedTokens);

        final HeliconServerStub streams = new HeliconServerStub();
        return Grpc.newServerBuilderForPort(port, TlsServerCredentials.newBuilder().keyManager(keys.getKeyManagers()).build())
                .addService(new WriteInputGrpc.WriteInputImplBase() {
                    @Override
                    public void write(WriteInputRequest request, StreamObserver<WriteInputResponse> responseObserver) {
                        final WriteInputResponse.Builder response = WriteInputResponse.newBuilder();
                        if (request.getDisplayName().isBlank()) {
                            response.setErrors("The stream name is blank");
                        } else {
                            streams.append(request.getDisplayName(), request.getPayload());
                            response.setCompletedSuccessfully(true);
                        }
                        responseObserver.onNext(response.build());
                        responseObserver.onCompleted();
                    }
                })
                .addService(new SubscribeToStreamGrpc.SubscribeToStreamImplBase() {
                    @Override
                    public void subscribe(SubscribeToStreamRequest request, StreamObserver<SubscribeToStreamResponse> responseObserver) {
                        streams.follow(request.getDisplayName(), (ServerCallStreamObserver<SubscribeToStreamResponse>) responseObserver);
                    }
                })
                .intercept(new ServerInterceptor() {
                    @Override
                    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                                 ServerCallHandler<ReqT, RespT> next) {
                        if (issuedTokens.contains(headers.get(AUTHORIZATION))) {
                            return next.startCall(call, headers);
                        }
                        call.close(Status.UNAUTHENTICATED.withDescription("No token granted by the authorization server"), new Metadata());
                        return new ServerCall.Listener<>() {};
                    }
                })
                .build()
                .start();
    }

    private synchronized void append(String stream, ByteString payload) {
        final SubscribeToStreamResponse response = SubscribeToStreamResponse.newBuilder().setPayload(payload).build();
        written.computeIfAbsent(stream, name -> new ArrayList<>()).add(response);
        subscribers.getOrDefault(stream, List.of()).forEach(subscriber -> subscriber.onNext(response));
    }

    /**
     * Sends the stream's payloads so far, then each new one, until the subscriber goes away.
     */
    private synchronized void follow(String stream, ServerCallStreamObserver<SubscribeToStreamResponse> subscriber) {
        subscriber.setOnCancelHandler(() -> {
            synchronized (this) {
                subscribers.get(stream).remove(subscriber);
            }
        });
        written.getOrDefault(stream, List.of()).forEach(subscriber::onNext);
        subscribers.computeIfAbsent(stream, name -> new ArrayList<>()).add(subscriber);
    }
}
