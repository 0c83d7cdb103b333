import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.brameza.helicon.publish.client.HeliconPublishClient;
import io.brameza.helicon.rpc.inputApi.SubscribeToStreamOuterClass.SubscribeToStreamResponse;
import io.brameza.helicon.subscribe.client.HeliconSubscribeClient;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The jobs of both clients, run as a user runs them, against the stand-ins of stubs/.
 */
@Timeout(60)
class HeliconClientsTest {

    private static final int PORT = 50061;

    private static final HeliconPublishClient publisher = new HeliconPublishClient("localhost", PORT, "client", "secret", "tenant");

    private static final HeliconSubscribeClient subscriber = new HeliconSubscribeClient("localhost", PORT, "client", "secret", "tenant");

    @BeforeAll
    static void startStandIns() throws Exception {
        HeliconServerStub.start(PORT, "tenant", "client", "secret");
    }

    /**
     * Blocks until the server sends a message; if none comes, the class timeout of 60 seconds ends
     * the test.
     */
    private static String first(Iterator<SubscribeToStreamResponse> messages) {
        return messages.next().getPayload().toStringUtf8();
    }

    @Test
    void writeIsTakenAndReadBack() {
        assertTrue(publisher.write("orders", "{\"id\":1}"));
        assertEquals("{\"id\":1}", first(subscriber.subscribe("orders")));
    }

    @Test
    void writeAsyncCompletesWithTheServersResponse() throws Exception {
        assertTrue(publisher.writeAsync("payments", "[1,2]").get(30, TimeUnit.SECONDS).getCompletedSuccessfully());
    }

    @Test
    void subscribeIteratesOverWrittenAndNewPayloadsInOrder() {
        assertTrue(publisher.write("events", "{\"n\":1}"));
        // Subscribing between the two writes makes the first payload come from the stored history
        // and the second arrive as a live push, both in write order.
        final Iterator<SubscribeToStreamResponse> messages = subscriber.subscribe("events");
        assertTrue(publisher.write("events", "{\"n\":2}"));
        assertEquals("{\"n\":1}", first(messages));
        assertEquals("{\"n\":2}", first(messages));
    }

    /** Runs a callback subscription until its first message, which the callback stops it on. */
    private static <T> T firstMessage(Consumer<Consumer<T>> subscription) {
        final List<T> received = new ArrayList<>();
        // The callback stores the message and then throws; assertThrows needs that exception to
        // come back out of the subscription call, and that is what stops the subscription after
        // one message.
        assertThrows(IllegalStateException.class, () -> subscription.accept(message -> {
            received.add(message);
            throw new IllegalStateException("received");
        }));
        return received.get(0);
    }

    @Test
    void callbacksReceiveEachConvertedMessage() {
        final String payload = "{\"n\":4}";
        assertTrue(publisher.write("callbacks", payload));
        // Each new subscription replays "callbacks" from the start, so every form gets the same
        // first payload: as a response, as UTF-8 bytes, as a String, and as a JSONObject whose n
        // is 4.
        assertEquals(payload, firstMessage((Consumer<SubscribeToStreamResponse> c) -> subscriber.subscribe("callbacks", c)).getPayload().toStringUtf8());
        assertArrayEquals(payload.getBytes(StandardCharsets.UTF_8), firstMessage((Consumer<byte[]> c) -> subscriber.subscribeBinary("callbacks", c)));
        assertEquals(payload, firstMessage((Consumer<String> c) -> subscriber.subscribeString("callbacks", c)));
        assertEquals(4, firstMessage((Consumer<JSONObject> c) -> subscriber.subscribeJson("callbacks", c)).getInt("n"));
    }

    @Test
    void signInOverHttpWithTheSixArgumentConstructors() {
        assertTrue(new HeliconPublishClient("localhost", PORT, "client", "secret", "tenant", "http").write("plain", "{}"));
        assertEquals("{}", first(new HeliconSubscribeClient("localhost", PORT, "client", "secret", "tenant", "http").subscribe("plain")));
    }

    @Test
    void payloadThatIsNotJsonIsNotSent() {
        // The two write paths report invalid JSON differently: write gives false, and writeAsync
        // fails its future with IllegalArgumentException, which get wraps in ExecutionException.
        assertFalse(publisher.write("orders", "not json"));
        final ExecutionException failure = assertThrows(ExecutionException.class, () -> publisher.writeAsync("orders", "not json").get());
        assertInstanceOf(IllegalArgumentException.class, failure.getCause());
    }

    @Test
    void writeToBlankStreamIsRefused() {
        assertFalse(publisher.write(" ", "{}"));
    }

    @Test
    void refusedCredentialsFailTheCalls() {
        assertFalse(new HeliconPublishClient("localhost", PORT, "client", "wrong", "tenant").write("orders", "{}"));
        final HeliconSubscribeClient refused = new HeliconSubscribeClient("localhost", PORT, "client", "wrong", "tenant");
        // The wrong secret gets a 401 from sign-in, which the interceptor turns into
        // UNAUTHENTICATED; the lambda covers both subscribe and the first hasNext, so the refusal
        // is caught whichever of them raises it.
        final StatusRuntimeException failure = assertThrows(StatusRuntimeException.class, () -> refused.subscribe("orders").hasNext());
        assertEquals(Status.Code.UNAUTHENTICATED, failure.getStatus().getCode());
    }
}
