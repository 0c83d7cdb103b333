// Publishes two JSON payloads to the stream "orders" and prints them as a subscriber reads them back.
// Run it against the stand-ins of stubs/ as the README says.
import io.brameza.helicon.publish.client.HeliconPublishClient;
import io.brameza.helicon.subscribe.client.HeliconSubscribeClient;

/**
 * subscribeJson blocks this thread and returns only when the stream ends or throws, so exiting the
 * process is what ends the example after the second order.
 */
public class Example {
    public static void main(String[] args) {
        HeliconPublishClient publisher = new HeliconPublishClient("localhost", 50051, "backend", "secret", "helicon");
        publisher.write("orders", "{\"id\": 1, \"item\": \"book\"}");
        publisher.write("orders", "{\"id\": 2, \"item\": \"lamp\"}");

        HeliconSubscribeClient subscriber = new HeliconSubscribeClient("localhost", 50051, "backend", "secret", "helicon");
        subscriber.subscribeJson("orders", order -> {
            System.out.println("Received " + order);
            if (order.getInt("id") == 2) {
                System.exit(0);
            }
        });
    }
}
