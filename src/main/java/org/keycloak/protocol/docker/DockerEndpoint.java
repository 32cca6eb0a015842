/*
 * Handles a token request in one transaction, in this order: it validates the service client,
 * authenticates the user through AuthenticationProcessor, then builds and signs the JWT with
 * TokenManager. Each failure stops early and returns a Docker-style errors body built by error.
 * The realm settings read at the start supply both the token's lifetime and the expires_in field.
 */
package org.keycloak.protocol.docker;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * A Docker registry's token request ({@code auth?service=<client id>&scope=repository:<name>:<actions>}): the user, checked
 * by the realm's docker flow, gets a token of the realm's key for the service, granting the requested access.
 */
public class DockerEndpoint {

    /**
     * A client counts as a valid service only if its protocol equals this value.
     */
    public static final String PROTOCOL = "docker-v2";

    private final RealmEntity realm;

    public DockerEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response build() {
        return runJobInTransaction(session -> {
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            ClientManager clients = new ClientManager(session);
            String service = HttpRequests.queryParam("service");
            // A missing service parameter yields a null client, which then fails the check below
            // with 400.
            ClientEntity client = service == null ? null : clients.getClientByClientId(realm.getId(), service);
            ClientRepresentation rep = client == null ? null : clients.toRepresentation(client);
            // Unknown, disabled and non-docker clients all get the same 400 INVALID_REQUEST,
            // naming the service exactly as given.
            if (rep == null || !rep.enabled || !PROTOCOL.equals(rep.protocol)) {
                return error("INVALID_REQUEST", "Invalid service " + service, Response.Status.BAD_REQUEST);
            }
            // A new authentication session, not stored here, carries only the realm id and the
            // client's internal id into authenticateDocker.
            AuthenticationSessionEntity authSession = new AuthenticationSessionEntity();
            authSession.realmId = realm.getId();
            authSession.clientId = client.getId();
            UserEntity user = new AuthenticationProcessor(session, realm, authSession).authenticateDocker();
            // A null user means authentication failed, which gives 401 UNAUTHORIZED with the
            // errors body.
            if (user == null) {
                return error("UNAUTHORIZED", "Invalid username or password", Response.Status.UNAUTHORIZED);
            }
            String scope = HttpRequests.queryParam("scope");
            // A scope such as repository:team/app:pull,push is split on every colon: the type is
            // the first part and the actions are the last.
            String[] parts = scope == null ? null : scope.split(":");
            TokenManager tokens = new TokenManager(session, realm, settings);
            long now = UserSessionManager.currentTime();
            JwtClaims claims = new JwtClaims();
            claims.setIssuer(tokens.issuer());
            claims.setSubject(user.getUsername());
            claims.setAudience(service);
            claims.setGeneratedJwtId();
            claims.setIssuedAt(NumericDate.fromSeconds(now));
            claims.setNotBefore(NumericDate.fromSeconds(now));
            // exp is now plus accessTokenLifespan seconds; for example, now 1000 and lifespan 300
            // gives 1300. iat and nbf are both now.
            claims.setExpirationTime(NumericDate.fromSeconds(now + settings.accessTokenLifespan));
            // The name runs from after the first colon to the last one, so colons inside it
            // survive; for example, repository:host:5000/app:pull gives the name host:5000/app and
            // the actions [pull]. A missing scope, or one with fewer than three parts, grants an
            // empty access list.
            claims.setClaim("access", parts == null || parts.length < 3 ? List.of() : List.of(Map.of("type", parts[0], "name",
                    scope.substring(parts[0].length() + 1, scope.lastIndexOf(':')), "actions", List.of(parts[parts.length - 1].split(",")))));
            String token = tokens.sign(claims);
            // The same token appears under both token and access_token; issued_at is now written
            // as an ISO-8601 instant.
            return Response.ok(Map.of("token", token, "access_token", token, "expires_in", settings.accessTokenLifespan, "issued_at",
                    Instant.ofEpochSecond(now).toString()), MediaType.APPLICATION_JSON).build();
        });
    }

    /**
     * Wraps one code and message as {errors:[{code, message}]} under the given status.
     */
    private static Response error(String code, String message, Response.Status status) {
        return Response.status(status).entity(Map.of("errors", List.of(Map.of("code", code, "message", message))))
                .type(MediaType.APPLICATION_JSON).build();
    }
}
