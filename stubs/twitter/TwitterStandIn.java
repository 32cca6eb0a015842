/*
 * A stand-in for Twitter's OAuth 1.0a sign-in, which this project does not rebuild: a small HTTP server that does the
 * request-token, authenticate, access-token and verify-credentials steps, checking each request's HMAC-SHA1 signature,
 * for one consumer and the one user it is given. Run it with:
 *   java stubs/twitter/TwitterStandIn.java <port> <consumer key> <consumer secret> <user id> <screen name> <email>
 * and set the identity provider's config "baseUrl" to http://localhost:<port>.
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TwitterStandIn {

    /** Token secrets by token; for request tokens, also the callback and verifier. */
    static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String consumerKey = args[1];
        String consumerSecret = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                // This redirects to the callback at once. Twitter instead shows the user a page to
                // sign in and approve the app first.
                if (path.equals("/oauth/authenticate")) {
                    String[] token = TOKENS.get(query.get("oauth_token"));
                    if (token == null) {
                        send(exchange, 401, "Unknown token");
                        return;
                    }
                    exchange.getResponseHeaders().add("Location", token[1] + "&oauth_token=" + encode(query.get("oauth_token"))
                            + "&oauth_verifier=" + token[2]);
                    send(exchange, 302, "");
                    return;
                }
                Map<String, String> oauth = parse(exchange.getRequestHeaders().getFirst("Authorization").substring(6).replace("\"", "")
                        .replace(", ", "&"));
                String[] token = oauth.containsKey("oauth_token") ? TOKENS.get(oauth.get("oauth_token")) : new String[] { "" };
                // This checks only the consumer key, the token and the HMAC-SHA1 signature;
                // oauth_timestamp and oauth_nonce are never checked. Twitter rejects requests
                // whose timestamp is too far from its own clock.
                if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || token == null
                        || !signature(exchange, oauth, query, consumerSecret, token[0]).equals(oauth.get("oauth_signature"))) {
                    send(exchange, 401, "Bad signature");
                    return;
                }
                String newToken = UUID.randomUUID().toString();
                String newSecret = UUID.randomUUID().toString();
                switch (path) {
                    case "/oauth/request_token" -> {
                        TOKENS.put(newToken, new String[] { newSecret, oauth.get("oauth_callback"), UUID.randomUUID().toString() });
                        send(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&oauth_callback_confirmed=true");
                    }
                    case "/oauth/access_token" -> {
                        if (token.length < 3 || !token[2].equals(oauth.get("oauth_verifier"))) {
                            send(exchange, 401, "Bad verifier");
                            return;
                        }
                        TOKENS.remove(oauth.get("oauth_token"));
                        TOKENS.put(newToken, new String[] { newSecret });
                        send(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&user_id=" + args[3]
                                + "&screen_name=" + args[4]);
                    }
                    // This always answers with the one user given at start, email included, for
                    // any token that signs correctly. Twitter returns the email only when
                    // include_email=true is asked for and the app is allowed to see it.
                    case "/1.1/account/verify_credentials.json" -> send(exchange, 200, "{\"id_str\": \"" + args[3] + "\", \"screen_name\": \""
                            + args[4] + "\", \"name\": \"" + args[4] + "\", \"email\": \"" + args[5] + "\"}");
                    default -> send(exchange, 404, "Not found");
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
    }

    static String signature(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query, String consumerSecret,
            String tokenSecret) throws Exception {
        Map<String, String> parameters = new TreeMap<>(query);
        parameters.putAll(oauth);
        parameters.remove("oauth_signature");
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(parameters.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue())).collect(Collectors.joining("&")));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> parameters = new TreeMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1
                        ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
