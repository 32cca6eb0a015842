/*
 * Logs users in through an external OAuth 2.0 provider using the authorization code flow. login
 * redirects the browser to the provider with the configured client id and scope.
 * Endpoint.authResponse receives the callback, finds the authentication session by state,
 * exchanges the code through exchange, lets a subclass's identity build the BrokeredIdentity, and
 * hands that to BrokerManager to finish the login. Every setting is read from the provider
 * representation's config map.
 */
package org.keycloak.broker.oidc;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.BrokerManager;
import org.keycloak.services.managers.BrokerManager.BrokeredIdentity;

/**
 * A provider that logs users in by the OAuth 2.0 authorization code flow: the authorization request, and the code
 * exchanged at its token URL (the client authenticated by its secret, in the form or by HTTP basic).
 */
public abstract class AbstractOAuth2IdentityProvider {

    protected final RealmEntity realm;
    protected final IdentityProviderRepresentation provider;

    protected AbstractOAuth2IdentityProvider(RealmEntity realm, IdentityProviderRepresentation provider) {
        this.realm = realm;
        this.provider = provider;
    }

    protected String config(String name) {
        // Returns whatever the config map holds under name, which may be null.
        return provider.config.get(name);
    }

    public Response login(String redirectUri, String state, String nonce, String loginHint) {
        // The scope falls back to "openid" when defaultScope is not configured. state and nonce
        // are sent so that the callback can find the session and the ID token can be checked.
        UriBuilder url = UriBuilder.fromUri(config("authorizationUrl")).queryParam("client_id", config("clientId"))
                .queryParam("redirect_uri", redirectUri).queryParam("response_type", "code").queryParam("state", state)
                .queryParam("scope", provider.config.getOrDefault("defaultScope", "openid")).queryParam("nonce", nonce);
        // login_hint is sent only when a hint is given and the loginHint config is exactly "true".
        if (loginHint != null && "true".equals(config("loginHint"))) {
            url.queryParam("login_hint", loginHint);
        }
        return Response.status(Response.Status.FOUND).location(url.build()).build();
    }

    /** The token response of a code. */
    protected Map<String, Object> exchange(String code, String redirectUri) {
        // Only the config value client_secret_basic chooses HTTP basic; any other value, or none,
        // puts the credentials in the form.
        boolean basic = "client_secret_basic".equals(config("clientAuthMethod"));
        // Map.of rejects null values, so in form mode the code, redirectUri, clientId and
        // clientSecret must all be set. In basic mode the credentials are left out of the form.
        Map<String, String> form = basic ? Map.of("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri)
                : Map.of("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri, "client_id", config("clientId"),
                        "client_secret", config("clientSecret"));
        // In basic mode the header is "Basic " followed by the Base64 of the UTF-8 bytes of
        // clientId, a colon and clientSecret. In form mode no header is passed.
        return BrokerManager.post(config("tokenUrl"), form, basic ? "Basic " + Base64.getEncoder().encodeToString((config("clientId")
                + ":" + config("clientSecret")).getBytes(StandardCharsets.UTF_8)) : null);
    }

    /** The identity of a token response; it throws where the response does not check. */
    protected abstract BrokeredIdentity identity(Map<String, Object> tokens, String nonce) throws Exception;

    /** The provider's callback ({@code /realms/{realm}/broker/{alias}/endpoint}). */
    public static class Endpoint {

        protected final AbstractOAuth2IdentityProvider provider;

        public Endpoint(AbstractOAuth2IdentityProvider provider) {
            this.provider = provider;
        }

        /** The answer to the authorization request: its code is exchanged, and the identity it gives logs in. */
        @GET
        public Response authResponse(@QueryParam("state") String state, @QueryParam("code") String authorizationCode,
                @QueryParam("error") String error, @QueryParam("error_description") String errorDescription) {
            return runJobInTransaction(session -> {
                // A missing state, or a state no longer in the authentication session cache, means
                // the login cannot be continued.
                AuthenticationSessionEntity authSession = state == null ? null : AuthenticationProcessor.cache().get(state);
                if (authSession == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("Login timeout").build();
                }
                AuthenticationProcessor processor = new AuthenticationProcessor(session, provider.realm, authSession);
                // An error from the provider, or a callback without a code, ends the flow with a
                // failure form before any token request is made.
                if (error != null || authorizationCode == null) {
                    return processor.forms().error("identityProviderAuthenticationFailedMessage");
                }
                BrokeredIdentity identity;
                try {
                    // OAuth 2.0 requires the redirect_uri sent when exchanging the code to match
                    // the one in the authorization request, which is why this broker endpoint is
                    // sent. The nonce comes from the authentication session's notes.
                    identity = provider.identity(provider.exchange(authorizationCode, BrokerManager.endpoint(provider.realm,
                            provider.provider.alias)), authSession.notes.get(BrokerManager.NONCE));
                } catch (Exception e) {
                    // Any failure in the exchange or in identity checks, including a bad token or
                    // wrong nonce, gives the same unexpected-error form.
                    return processor.forms().error("identityProviderUnexpectedErrorMessage");
                }
                return new BrokerManager(session, provider.realm).authenticated(authSession, provider.provider, identity);
            });
        }
    }
}
