/*
 * Creates, lists and deletes a realm's client-registration initial access records, each call in
 * its own transaction. create persists a record with its count and remaining count, then returns a
 * JWT signed through TokenManager. The token's jti is the record id, its issuer and audience are
 * the realm's issuer, and its typ claim is INITIAL_ACCESS_TOKEN. list and delete work on the
 * stored records only, and both writes record admin events.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.keycloak.models.jpa.entities.ClientInitialAccessEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.ClientInitialAccessCreatePresentation;
import org.keycloak.representations.idm.ClientInitialAccessPresentation;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * Initial access tokens of client registration: each lets a number of clients be registered until it expires.
 */
public class ClientInitialAccessResource {

    /**
     * Value of the typ claim that marks a signed token as an initial access token.
     */
    public static final String INITIAL_ACCESS_TOKEN = "InitialAccessToken";

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientInitialAccessResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /** Creates one, with its count (default 1) and expiration in seconds (0: none); the token is shown this once. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Object create(ClientInitialAccessCreatePresentation config) {
        return runJobInTransaction(session -> {
            ClientInitialAccessEntity access = new ClientInitialAccessEntity();
            access.setId(KeycloakModelUtils.generateId());
            access.setRealm(session.find(RealmEntity.class, realm.getId()));
            // Taken as seconds, because below it is added to the expiration and passed to
            // NumericDate.fromSeconds.
            access.setTimestamp(UserSessionManager.currentTime());
            access.setExpiration(config.expiration == null ? 0 : config.expiration);
            access.setCount(config.count == null ? 1 : config.count);
            // The remaining count starts equal to the count; nothing in this class lowers it.
            access.setRemainingCount(access.getCount());
            session.persist(access);
            // Built from the realm's representation, and used for both the issuer and the
            // signature of the claims.
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            JwtClaims claims = new JwtClaims();
            claims.setJwtId(access.getId());
            claims.setIssuedAtToNow();
            claims.setIssuer(tokens.issuer());
            claims.setAudience(tokens.issuer());
            claims.setClaim("typ", INITIAL_ACCESS_TOKEN);
            // Only a positive expiration adds an exp claim. For example, timestamp 1000 and
            // expiration 3600 give exp 4600, while 0 gives a token with no exp.
            if (access.getExpiration() > 0) {
                claims.setExpirationTime(NumericDate.fromSeconds(access.getTimestamp() + access.getExpiration()));
            }
            ClientInitialAccessPresentation rep = toRepresentation(access);
            // token is set only on this create response; toRepresentation leaves it null, so list
            // never returns it.
            rep.token = tokens.sign(claims);
            auth.adminEvent(session, realm, "CREATE", "CLIENT_INITIAL_ACCESS_MODEL", "clients-initial-access/" + access.getId(), null);
            return rep;
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientInitialAccessPresentation> list() {
        // The query result is collected into a list inside the transaction and streamed again
        // afterwards, so the returned stream does not read from the session.
        return runJobInTransaction(session -> session.createQuery("from ClientInitialAccessEntity where realm.id = :realm",
                ClientInitialAccessEntity.class).setParameter("realm", realm.getId()).getResultStream()
                .map(ClientInitialAccessResource::toRepresentation).toList()).stream();
    }

    @DELETE
    @Path("{id}")
    public void delete(final @PathParam("id") String id) {
        runJobInTransaction(session -> {
            ClientInitialAccessEntity access = session.find(ClientInitialAccessEntity.class, id);
            // A record of another realm answers 404, just like a missing id, so it cannot be
            // deleted through this realm's path.
            if (access == null || !access.getRealm().getId().equals(realm.getId())) {
                throw new NotFoundException();
            }
            session.remove(access);
            auth.adminEvent(session, realm, "DELETE", "CLIENT_INITIAL_ACCESS_MODEL", "clients-initial-access/" + id, null);
            return null;
        });
    }

    private static ClientInitialAccessPresentation toRepresentation(ClientInitialAccessEntity access) {
        ClientInitialAccessPresentation rep = new ClientInitialAccessPresentation();
        rep.id = access.getId();
        rep.timestamp = access.getTimestamp();
        rep.expiration = access.getExpiration();
        rep.count = access.getCount();
        rep.remainingCount = access.getRemainingCount();
        return rep;
    }
}
