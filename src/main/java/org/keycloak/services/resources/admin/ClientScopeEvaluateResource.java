/*
 * Previews what a client's tokens would contain for a scope parameter: the protocol mappers that
 * apply, and an example userinfo, ID token and access token for a user. Every read goes through
 * evaluate. It opens a transaction, resolves the optional user within the realm, re-loads the
 * client and hands a new TokenManager to a job lambda. The userinfo and token jobs also need a
 * short-lived user session from session(), which answers 404 when no userId was given. Role scope
 * mappings are passed to ClientScopeEvaluateScopeMappingsResource, which gets this realm, client,
 * container id and scope parameter.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * What a client's tokens would hold for a scope parameter: the mappers and roles that apply, and example tokens of a
 * user, made by the code that issues real ones.
 */
public class ClientScopeEvaluateResource {

    private final RealmEntity realm;
    /**
     * Only its id is read; evaluate re-finds the client in each request's own session.
     */
    private final ClientEntity client;

    public ClientScopeEvaluateResource(RealmEntity realm, ClientEntity client) {
        this.realm = realm;
        this.client = client;
    }

    /** A protocol mapper that applies, with the client or client scope that has it. */
    public static class ProtocolMapperEvaluationRepresentation {

        public String mapperId;
        public String mapperName;
        public String containerId;
        public String containerName;
        /**
         * Either "client" or "client-scope", set by getGrantedProtocolMappers according to where
         * the mapper was found.
         */
        public String containerType;
        public String protocolMapper;
    }

    @Path("scope-mappings/{roleContainerId}")
    public ClientScopeEvaluateScopeMappingsResource scopeMappings(@QueryParam("scope") String scopeParam,
            @PathParam("roleContainerId") String roleContainerId) {
        return new ClientScopeEvaluateScopeMappingsResource(realm, client, roleContainerId, scopeParam);
    }

    @GET
    @Path("protocol-mappers")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ProtocolMapperEvaluationRepresentation> getGrantedProtocolMappers(@QueryParam("scope") String scopeParam) {
        // A null userId skips the user lookup, so mappers can be listed without any user. The list
        // is filled inside the transaction and only streamed after the transaction returns.
        return evaluate(null, (tokens, entity, user) -> {
            List<ProtocolMapperEvaluationRepresentation> mappers = new ArrayList<>();
            entity.getProtocolMappers().forEach(mapper -> mappers.add(mapper(mapper.getId(), mapper.getName(), mapper.getProtocolMapper(),
                    entity.getId(), entity.getClientId(), "client")));
            // Mappers of the granted client scopes are appended after the client's own, so the
            // client's mappers always come first in the result.
            for (ClientScopeEntity scope : tokens.getGrantedScopes(entity, scopeParam)) {
                scope.getProtocolMappers().forEach(mapper -> mappers.add(mapper(mapper.getId(), mapper.getName(),
                        mapper.getProtocolMapper(), scope.getId(), scope.getName(), "client-scope")));
            }
            return mappers;
        }).stream();
    }

    private static ProtocolMapperEvaluationRepresentation mapper(String id, String name, String type, String containerId,
            String containerName, String containerType) {
        ProtocolMapperEvaluationRepresentation rep = new ProtocolMapperEvaluationRepresentation();
        rep.mapperId = id;
        rep.mapperName = name;
        rep.protocolMapper = type;
        rep.containerId = containerId;
        rep.containerName = containerName;
        rep.containerType = containerType;
        return rep;
    }

    @GET
    @Path("generate-example-userinfo")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> generateExampleUserinfo(@QueryParam("scope") String scopeParam, @QueryParam("userId") String userId) {
        // With no userId, evaluate passes a null user, and session(userId) then throws the 404
        // from inside the job.
        return evaluate(userId, (tokens, entity, user) -> tokens.getUserInfo(entity, user, session(userId), scopeParam));
    }

    @GET
    @Path("generate-example-id-token")
    @Produces(MediaType.APPLICATION_JSON)
    public IDToken generateExampleIdToken(@QueryParam("scope") String scopeParam, @QueryParam("userId") String userId,
            @QueryParam("audience") String audience) {
        // Both token endpoints share example() and differ only in the token object and the type
        // passed to createClaims.
        return example(new IDToken(), TokenManager.ID, scopeParam, userId);
    }

    @GET
    @Path("generate-example-access-token")
    @Produces(MediaType.APPLICATION_JSON)
    public AccessToken generateExampleAccessToken(@QueryParam("scope") String scopeParam, @QueryParam("userId") String userId,
            @QueryParam("audience") String audience) {
        return example(new AccessToken(), TokenManager.BEARER, scopeParam, userId);
    }

    private <T extends IDToken> T example(T token, String type, String scopeParam, String userId) {
        return evaluate(userId, (tokens, entity, user) -> {
            // Claims are computed for the given token type against the temporary session built for
            // this request.
            JwtClaims claims = tokens.createClaims(type, entity, user, session(userId), scopeParam);
            // Every claim goes into otherClaims, so the values appear in the claim map rather than
            // in the token's typed fields.
            token.getOtherClaims().putAll(claims.getClaimsMap());
            return token;
        });
    }

    /** Evaluates in a transaction, for the client and, where an id is given, a user of the realm (404 for another). */
    private <T> T evaluate(String userId, Evaluation<T> job) {
        return runJobInTransaction(session -> {
            // The user is looked up in this transaction's session only when an id is given.
            UserEntity user = userId == null ? null : session.find(UserEntity.class, userId);
            // A user of another realm is treated exactly like a missing one, so both cases give
            // the same 404.
            if (userId != null && (user == null || !user.getRealmId().equals(realm.getId()))) {
                throw new NotFoundException("No user found");
            }
            // The client is re-found by id so the job works with an entity of the current session.
            // The TokenManager gets the realm and a representation of it built in that same
            // session.
            return job.apply(new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm)),
                    session.find(ClientEntity.class, client.getId()), user);
        });
    }

    /**
     * Job run by evaluate with the token manager, the session-bound client and the user, which is
     * null when no userId was given.
     */
    private interface Evaluation<T> {
        T apply(TokenManager tokens, ClientEntity client, UserEntity user);
    }

    /** A session of the user that lives only for the example. */
    private UserSessionEntity session(String userId) {
        // Only the userinfo and token examples call this, so a missing userId fails those
        // endpoints but not the mapper listing.
        if (userId == null) {
            throw new NotFoundException("No userId provided");
        }
        UserSessionEntity userSession = new UserSessionEntity();
        userSession.id = KeycloakModelUtils.generateId();
        userSession.realmId = realm.getId();
        userSession.userId = userId;
        // Start and last refresh share one timestamp, and the AUTH_TIME note holds that same value
        // as a decimal string, so the session appears freshly authenticated.
        userSession.started = userSession.lastSessionRefresh = UserSessionManager.currentTime();
        userSession.notes.put("AUTH_TIME", String.valueOf(userSession.started));
        return userSession;
    }
}
