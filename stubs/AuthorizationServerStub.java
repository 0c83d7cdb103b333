// Stand-in for the tenant's authorization (sign-in) server, not a rebuild of it: the OAuth2
// client-credentials token endpoint under /sso/auth on localhost, over HTTPS (443) and HTTP (80).
// It grants a fresh random token to the one tenant, client id and secret it was started with.

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class AuthorizationServerStub {

    /**
     * Starts the token endpoint; the tokens it grants are added to issuedTokens as "Bearer token".
     */
    static void start(String tenant, String clientId, String clientSecret, SSLContext tls, Set<String> issuedTokens) throws IOException {
        final Map<String, String> accepted = Map.of("grant_type", "client_credentials", "client_id", clientId, "client_secret", clientSecret);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {https, HttpServer.create(new InetSocketAddress(80), 0)}) {
            server.createContext("/sso/auth/realms/" + tenant + "/protocol/openid-connect/token", exchange -> {
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                final Map<String, String> form = Arrays.stream(body.split("&"))
                        .map(field -> field.split("=", 2))
                        .filter(pair -> pair.length == 2)
                        .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8), (a, b) -> b));
                if (!form.equals(accepted)) {
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                final String token = UUID.randomUUID().toString();
                issuedTokens.add("Bearer " + token);
                final byte[] answer = new JSONObject().put("access_token", token).put("token_type", "Bearer").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }
    }
}
