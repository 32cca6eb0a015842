/*
 * Answers introspection requests from authenticated, non-public clients. The token is verified and
 * tied to a live user session. Only then, and for an enabled user, are its claims returned with a
 * few fields added, and active tells the outcome.
 */
package org.keycloak.protocol.oidc.endpoints;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;

/**
 * Token introspection (RFC 7662) for confidential clients: whether a token of the realm is active, and its claims.
 */
public class TokenIntrospectionEndpoint {

    private final RealmEntity realm;

    public TokenIntrospectionEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response introspect() {
        return KeycloakModelUtils.runJobInTransaction(session -> {
            ClientEntity client = new AuthenticationManager(session).authenticateClient(realm);
            // Authentication comes first, so a public client gets 403 only once it is known.
            if (new ClientManager(session).toRepresentation(client).publicClient) {
                return ErrorResponseException.error("invalid_request", "Client not allowed.", Response.Status.FORBIDDEN);
            }
            String token = HttpRequests.formParam("token");
            if (token == null) {
                return ErrorResponseException.error("invalid_request", "Token not provided.", Response.Status.BAD_REQUEST);
            }
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            JwtClaims claims = tokens.verifyToken(token);
            // The user is looked up by the sub claim only when the token verifies and its user
            // session is found; either failure leaves user null.
            UserEntity user = claims == null || tokens.getUserSession(claims) == null ? null
                    : session.find(UserEntity.class, claims.getClaimValue("sub"));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (user != null && user.isEnabled()) {
                // All claims go in first, then client_id from azp, username, and token_type from
                // typ, so these three override claims of the same name.
                answer.putAll(claims.getClaimsMap());
                answer.put("client_id", claims.getClaimValue("azp"));
                answer.put("username", user.getUsername());
                answer.put("token_type", claims.getClaimValue("typ"));
            }
            // An inactive token answers just active false; the LinkedHashMap keeps the claim order
            // and puts active last.
            answer.put("active", user != null && user.isEnabled());
            return Response.ok(answer, MediaType.APPLICATION_JSON).build();
        });
    }
}
