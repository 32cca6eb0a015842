/*
 * Returns user-info claims for a bearer token. GET takes the token from the Authorization header,
 * POST from the header or else the access_token form field. issueUserInfo verifies the token and
 * follows it to its user session, user and client, answering 401 if any link is missing.
 */
package org.keycloak.protocol.oidc.endpoints;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;

/**
 * The user-info endpoint: the claims of the scopes an access token carries, for a live session.
 */
public class UserInfoEndpoint {

    private final RealmEntity realm;

    public UserInfoEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response issueUserInfoGet() {
        return issueUserInfo(HttpRequests.bearerToken());
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response issueUserInfoPost() {
        String token = HttpRequests.bearerToken();
        // The header wins when both are sent.
        return issueUserInfo(token != null ? token : HttpRequests.formParam("access_token"));
    }

    @OPTIONS
    public Response issueUserInfoPreflight() {
        return Cors.preflight("GET", "POST", "OPTIONS");
    }

    private Response issueUserInfo(String token) {
        return KeycloakModelUtils.runJobInTransaction(session -> {
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            JwtClaims claims = tokens.verifyToken(token);
            // Only typ bearer tokens go on; any other type stops here with a null session.
            UserSessionEntity userSession = claims == null || !TokenManager.BEARER.equals(claims.getClaimValue("typ")) ? null
                    : tokens.getUserSession(claims);
            UserEntity user = userSession == null ? null : session.find(UserEntity.class, userSession.userId);
            // The client is the token's azp, looked up in this realm.
            ClientEntity client = user == null ? null
                    : new ClientManager(session).getClientByClientId(realm.getId(), (String) claims.getClaimValue("azp"));
            // Every failure leads here, so a bad token, lost session, unknown client or disabled
            // user all get the same 401 with a WWW-Authenticate header naming the realm.
            if (client == null || !user.isEnabled()) {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .header("WWW-Authenticate", "Bearer realm=\"" + realm.getName() + "\", error=\"invalid_token\"").build();
            }
            // The claims are chosen by the token's own scope claim, not by anything in the
            // request.
            return Response.ok(tokens.getUserInfo(client, user, userSession, (String) claims.getClaimValue("scope")),
                    MediaType.APPLICATION_JSON).build();
        });
    }
}
