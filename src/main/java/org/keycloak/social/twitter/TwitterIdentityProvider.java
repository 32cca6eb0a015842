/*
 * Signs a user in through Twitter's OAuth 1.0a flow in two legs. login gets a request token, keeps
 * its secret in the authentication session's notes and redirects the browser. The nested Endpoint
 * receives the callback, finds the session by state, trades the request token and verifier for an
 * access token, and loads the account. It then passes the brokered identity to BrokerManager.
 * Every call to Twitter is signed by authorization with the consumer key and secret from the
 * provider config and the token secret of the current leg.
 */
package org.keycloak.social.twitter;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.BrokerManager;
import org.keycloak.services.managers.BrokerManager.BrokeredIdentity;
import org.keycloak.util.JsonSerialization;

/**
 * Twitter, by OAuth 1.0a (HMAC-SHA1 signed requests): a request token, the user's approval at the provider, the
 * access token and the verified credentials. The provider's {@code baseUrl} config names its API.
 */
public class TwitterIdentityProvider {

    /**
     * Note key that carries the request token secret from login to the callback, where it signs
     * the access token request.
     */
    private static final String TOKEN_SECRET = "twitter_token_secret";

    private final RealmEntity realm;
    private final IdentityProviderRepresentation provider;

    public TwitterIdentityProvider(RealmEntity realm, IdentityProviderRepresentation provider) {
        this.realm = realm;
        this.provider = provider;
    }

    private String baseUrl() {
        return provider.config.getOrDefault("baseUrl", "https://api.twitter.com");
    }

    /**
     * URLEncoder writes a space as + and leaves * alone, so both are replaced to get
     * percent-encoding, e.g. a b* becomes a%20b%2A.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    }

    /** The Authorization header of a request signed with the consumer secret and a token secret (OAuth 1.0a, HMAC-SHA1). */
    private String authorization(String method, String url, Map<String, String> parameters, String tokenSecret) {
        // The TreeMap keeps the parameters sorted by name, the order the signature base string
        // needs.
        Map<String, String> oauth = new TreeMap<>(parameters);
        oauth.put("oauth_consumer_key", provider.config.get("clientId"));
        oauth.put("oauth_nonce", KeycloakModelUtils.generateId());
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // OAuth timestamps are in seconds, hence the division of the millisecond clock.
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        // The base string is the method, the encoded URL and the encoded, &-joined name=value
        // list, so each pair is encoded once and the joined list again.
        String base = method + "&" + encode(url) + "&" + encode(oauth.entrySet().stream().map(entry -> encode(entry.getKey()) + "="
                + encode(entry.getValue())).collect(Collectors.joining("&")));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The HMAC key is the encoded consumer secret, an ampersand, then the encoded token
            // secret of the current leg.
            mac.init(new SecretKeySpec((encode(provider.config.get("clientSecret")) + "&" + encode(tokenSecret)).getBytes(
                    StandardCharsets.UTF_8), "HmacSHA1"));
            // The signature is added only after signing, so it is not part of its own base string.
            oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only oauth_ parameters go in the header; others, such as include_email, must also be
        // sent in the request itself.
        return "OAuth " + oauth.entrySet().stream().filter(entry -> entry.getKey().startsWith("oauth_")).map(entry -> entry.getKey()
                + "=\"" + encode(entry.getValue()) + "\"").collect(Collectors.joining(", "));
    }

    /** Gets a request token for the callback and sends the browser to the provider to approve it. */
    public Response login(String endpoint, AuthenticationSessionEntity authSession) {
        // state carries the authentication session key so the callback can find the session again.
        String callback = endpoint + "?state=" + encode(authSession.key());
        String url = baseUrl() + "/oauth/request_token";
        Map<String, Object> token = BrokerManager.post(url, Map.of(), authorization("POST", url, Map.of("oauth_callback", callback), ""));
        // The request token secret is needed to sign the second leg, so it is kept with the
        // session until the callback.
        authSession.notes.put(TOKEN_SECRET, (String) token.get("oauth_token_secret"));
        return Response.status(Response.Status.FOUND).location(URI.create(baseUrl() + "/oauth/authenticate?oauth_token="
                + encode((String) token.get("oauth_token")))).build();
    }

    /**
     * Performs the second leg: the request token, verifier and request secret sign the access
     * token request, and the returned token and secret sign the account lookup.
     */
    private BrokeredIdentity identity(String requestToken, String verifier, String requestSecret) {
        String url = baseUrl() + "/oauth/access_token";
        Map<String, Object> access = BrokerManager.post(url, Map.of(), authorization("POST", url, Map.of(
                "oauth_token", requestToken, "oauth_verifier", verifier), requestSecret));
        String token = (String) access.get("oauth_token");
        String secret = (String) access.get("oauth_token_secret");
        // The signed URL has no query; include_email is signed as a parameter and added to the
        // request URL separately, and the two must agree.
        url = baseUrl() + "/1.1/account/verify_credentials.json";
        Map<String, Object> user = BrokerManager.get(url + "?include_email=true", authorization("GET", url, Map.of("include_email", "true",
                "oauth_token", token), secret));
        // The name is split at its first space: Ada King Lovelace gives first name Ada and last
        // name King Lovelace, a name without a space is all first name with a null last name.
        String name = (String) user.getOrDefault("name", "");
        // The whole access token response is stored as JSON with the identity.
        return new BrokeredIdentity((String) user.get("id_str"), (String) user.get("screen_name"), (String) user.get("email"),
                name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name, name.contains(" ") ? name.substring(name.indexOf(' ') + 1)
                        : null, user, JsonSerialization.writeValueAsString(access), null);
    }

    /** The provider's callback ({@code /realms/{realm}/broker/{alias}/endpoint}). */
    public static class Endpoint {

        private final TwitterIdentityProvider provider;

        public Endpoint(TwitterIdentityProvider provider) {
            this.provider = provider;
        }

        @GET
        public Response authResponse(@QueryParam("state") String state, @QueryParam("denied") String denied,
                @QueryParam("oauth_verifier") String verifier) {
            // The session key in state must be found in the authentication cache before anything
            // else; a missing or unknown key gives a plain 400.
            return runJobInTransaction(session -> {
                AuthenticationSessionEntity authSession = state == null ? null : AuthenticationProcessor.cache().get(state);
                if (authSession == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("Login timeout").build();
                }
                AuthenticationProcessor processor = new AuthenticationProcessor(session, provider.realm, authSession);
                // A denied approval or a callback without a verifier ends on the login error form.
                if (denied != null || verifier == null) {
                    return processor.forms().error("identityProviderAuthenticationFailedMessage");
                }
                BrokeredIdentity identity;
                try {
                    // The request token is read from the raw query string; its secret is the note
                    // stored by login.
                    identity = provider.identity(HttpRequests.queryParam("oauth_token"), verifier, authSession.notes.get(TOKEN_SECRET));
                } catch (RuntimeException e) {
                    // Any runtime failure of either call to Twitter, such as a failed cast of a
                    // response field, shows the unexpected-error form instead of a server error.
                    return processor.forms().error("identityProviderUnexpectedErrorMessage");
                }
                return new BrokerManager(session, provider.realm).authenticated(authSession, provider.provider, identity);
            });
        }
    }
}
