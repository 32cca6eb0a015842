/*
 * Brokers logins from an OpenID Connect provider. verify checks the provider's signed tokens,
 * identity turns a token response's ID token into a BrokeredIdentity, and OIDCEndpoint adds the
 * return from a logout at the provider. Signing keys come from the provider's JWKS URL and are
 * kept in a shared cache.
 */
package org.keycloak.broker.oidc;

import java.net.URI;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.BrokerManager.BrokeredIdentity;
import org.keycloak.util.JsonSerialization;

/**
 * An OpenID Connect provider: its ID token is checked (signature by its JWKS, issuer, audience, expiry and nonce),
 * and its claims make the identity.
 */
public class OIDCIdentityProvider extends AbstractOAuth2IdentityProvider {

    public OIDCIdentityProvider(RealmEntity realm, IdentityProviderRepresentation provider) {
        super(realm, provider);
    }

    /**
     * The claims of a token the provider signed: an ID token (for this client, with an expiry), or a logout token or
     * action; it throws where the token does not check.
     */
    public JwtClaims verify(String token, boolean idToken) throws Exception {
        // Clocks may differ by up to 30 seconds. The first argument of setExpectedAudience
        // requires an audience claim only for ID tokens, and when an audience is present it must
        // include the client id.
        JwtConsumerBuilder consumer = new JwtConsumerBuilder().setAllowedClockSkewInSeconds(30).setExpectedAudience(idToken,
                config("clientId"));
        if (idToken) {
            consumer.setRequireExpirationTime();
        }
        // The issuer is checked only when one is configured.
        if (config("issuer") != null) {
            consumer.setExpectedIssuer(config("issuer"));
        }
        if ("true".equals(config("validateSignature"))) {
            // Keys are downloaded once per provider, under "idp:" plus its internal id, and the
            // cached list is reused on later calls. A failed download is rethrown, and the caller
            // then treats the verification as failed.
            List<JsonWebKey> keys = CacheManagerFactory.<String, List<JsonWebKey>>getCache(CacheManagerFactory.KEYS).computeIfAbsent(
                    "idp:" + provider.internalId, key -> {
                        try {
                            return new HttpsJwks(config("jwksUrl")).getJsonWebKeys();
                        } catch (Exception e) {
                            throw new IllegalStateException("Cannot read the provider's keys", e);
                        }
                    });
            consumer.setVerificationKeyResolver(new JwksVerificationKeyResolver(keys));
        } else {
            // Signatures are checked only when validateSignature is exactly "true"; otherwise any
            // signature is accepted.
            consumer.setSkipSignatureVerification();
        }
        return consumer.build().processToClaims(token);
    }

    @Override
    protected BrokeredIdentity identity(Map<String, Object> tokens, String nonce) throws Exception {
        JwtClaims claims = verify((String) tokens.get("id_token"), true);
        // The nonce is compared only when the authentication session stored one, and a mismatch
        // rejects the login.
        if (nonce != null && !nonce.equals(claims.getClaimValue("nonce"))) {
            throw new IllegalStateException("Wrong nonce");
        }
        String username = claims.getStringClaimValue("preferred_username");
        // The username falls back to the subject: with no preferred_username and sub "abc", the
        // username is "abc". The whole token response is stored as JSON, and sid is passed on as
        // the provider's session id.
        return new BrokeredIdentity(claims.getSubject(), username == null ? claims.getSubject() : username,
                claims.getStringClaimValue("email"), claims.getStringClaimValue("given_name"), claims.getStringClaimValue("family_name"),
                claims.getClaimsMap(), JsonSerialization.writeValueAsString(tokens), claims.getStringClaimValue("sid"));
    }

    public static class OIDCEndpoint extends Endpoint {

        public OIDCEndpoint(OIDCIdentityProvider provider) {
            super(provider);
        }

        /** Where the provider sends the browser back after a logout there. */
        @GET
        @Path("logout_response")
        public Response logoutResponse(@QueryParam("state") String state) {
            // The state parameter is ignored; the browser is always sent to the realm's
            // detached-info page under the server's base URL.
            return Response.status(Response.Status.FOUND).location(URI.create(HttpRequests.baseUrl() + "/realms/"
                    + provider.realm.getName() + "/login-actions/detached-info")).build();
        }
    }
}
