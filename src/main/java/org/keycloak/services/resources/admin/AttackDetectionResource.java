/*
 * Serves the admin endpoints that read or clear brute-force login-failure state for the users of
 * one realm. Each request runs in its own transaction through runJobInTransaction. The per-user
 * endpoints go through withUser, which loads the user, checks that it belongs to this realm, and
 * passes a BruteForceProtector and the user to a job. Clearing every user's state also records an
 * admin event in the same transaction.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Map;
import java.util.function.BiFunction;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.services.managers.BruteForceProtector;
import org.keycloak.services.managers.RealmManager;

/**
 * The brute-force status of the realm's users, and its clearing.
 */
public class AttackDetectionResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public AttackDetectionResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Path("brute-force/users/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> bruteForceUserStatus(@PathParam("userId") String userId) {
        return withUser(userId, BruteForceProtector::getStatus);
    }

    @DELETE
    @Path("brute-force/users/{userId}")
    public void clearBruteForceForUser(@PathParam("userId") String userId) {
        // The lambda returns null only because withUser needs a value from its BiFunction.
        withUser(userId, (protector, user) -> {
            protector.clear(user);
            return null;
        });
    }

    @DELETE
    @Path("brute-force/users")
    public void clearAllBruteForce() {
        runJobInTransaction(session -> {
            // The protector is built from this session's representation of the realm on each call.
            new BruteForceProtector(new RealmManager(session).toRepresentation(realm)).clearAll();
            // The event is recorded only after clearAll returns, so a failed clear records no
            // event.
            auth.adminEvent(session, realm, "DELETE", "USER_LOGIN_FAILURE", "attack-detection/brute-force/users", null);
            return null;
        });
    }

    /**
     * A user id from another realm gets the same 404 as an unknown id, so the job only ever sees
     * users of this realm.
     */
    private <T> T withUser(String userId, BiFunction<BruteForceProtector, UserEntity, T> job) {
        return runJobInTransaction(session -> {
            UserEntity user = session.find(UserEntity.class, userId);
            if (user == null || !user.getRealmId().equals(realm.getId())) {
                throw new NotFoundException("User not found");
            }
            return job.apply(new BruteForceProtector(new RealmManager(session).toRepresentation(realm)), user);
        });
    }
}
