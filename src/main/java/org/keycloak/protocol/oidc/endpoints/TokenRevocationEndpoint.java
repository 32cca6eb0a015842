/*
 * Revokes a token for the client it was issued to. After client authentication the token is
 * verified. A typ bearer token is stored as revoked by jti with its expiry, and any other verified
 * token removes this client's client session from the token's user session.
 */
package org.keycloak.protocol.oidc.endpoints;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RevokedTokenEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * Token revocation (RFC 7009): a refresh token ends its client's session (an offline one, its stored session); an
 * access token is refused until it expires.
 */
public class TokenRevocationEndpoint {

    private final RealmEntity realm;

    public TokenRevocationEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response revoke() {
        return KeycloakModelUtils.runJobInTransaction(session -> {
            ClientEntity client = new AuthenticationManager(session).authenticateClient(realm);
            String token = HttpRequests.formParam("token");
            if (token == null) {
                return ErrorResponseException.error("invalid_request", "Token not provided", Response.Status.BAD_REQUEST);
            }
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            JwtClaims claims = tokens.verifyToken(token);
            if (claims == null) {
                // A token that fails verification still gets 200, the same answer as a revoked
                // one.
                return Response.ok().build();
            }
            // A verified token of another client is refused with 400 rather than ignored.
            if (!client.getClientId().equals(claims.getClaimValue("azp"))) {
                return ErrorResponseException.error("invalid_token", "Unmatching clients", Response.Status.BAD_REQUEST);
            }
            // Any typ other than bearer, refresh or offline alike, goes to the session branch.
            if (TokenManager.BEARER.equals(claims.getClaimValue("typ"))) {
                RevokedTokenEntity revoked = new RevokedTokenEntity();
                revoked.setId((String) claims.getClaimValue("jti"));
                // exp arrives as a JSON number of no fixed Java type, so it is read through
                // Number.
                revoked.setExpire(((Number) claims.getClaimValue("exp")).longValue());
                session.persist(revoked);
            } else {
                UserSessionEntity userSession = tokens.getUserSession(claims);
                // With no user session left there is nothing to remove, and the answer is still
                // 200.
                if (userSession != null) {
                    new UserSessionManager(session).removeClientSession(userSession, client.getId());
                }
            }
            return Response.ok().build();
        });
    }

    @OPTIONS
    public Response preflight() {
        return Cors.preflight("POST", "OPTIONS");
    }
}
