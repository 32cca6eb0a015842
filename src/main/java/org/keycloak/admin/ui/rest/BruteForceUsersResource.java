/*
 * Lists users for the admin console's brute-force view. The search runs first through the core
 * UsersResource with the same parameters and paging. Each user it returns is then copied into a
 * BruteUser and given the protector's status, inside a single transaction job.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.stream.Stream;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.BruteUser;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.services.managers.BruteForceProtector;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.services.resources.admin.UsersResource;
import org.keycloak.util.JsonSerialization;

/**
 * The realm's users as the user search finds them, each with its brute-force status.
 */
public class BruteForceUsersResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public BruteForceUsersResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public final Stream<BruteUser> searchUser(@QueryParam("search") String search, @QueryParam("lastName") String last,
            @QueryParam("firstName") String first, @QueryParam("email") String email, @QueryParam("username") String username,
            @QueryParam("emailVerified") Boolean emailVerified, @QueryParam("idpAlias") String idpAlias,
            @QueryParam("idpUserId") String idpUserId, @QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults,
            @QueryParam("enabled") Boolean enabled, @QueryParam("briefRepresentation") Boolean briefRepresentation,
            @QueryParam("exact") Boolean exact, @QueryParam("q") String searchQuery) {
        // toList() ends the search before the transaction below opens, so paging is set entirely
        // by first and max here.
        var users = new UsersResource(auth, realm).getUsers(search, last, first, email, username, emailVerified, idpAlias, idpUserId,
                firstResult, maxResults, enabled, briefRepresentation, exact, searchQuery).toList();
        return runJobInTransaction(session -> {
            // A single protector, built from the realm's current representation, serves every user
            // in the page.
            BruteForceProtector protector = new BruteForceProtector(new RealmManager(session).toRepresentation(realm));
            return users.stream().map(user -> {
                // convertValue copies the representation's JSON fields into the subclass, so all
                // the user's fields are kept.
                BruteUser brute = JsonSerialization.mapper.convertValue(user, BruteUser.class);
                // The status is looked up from the user entity found by id in this job's session.
                brute.bruteForceStatus = protector.getStatus(session.find(UserEntity.class, user.id));
                return brute;
            }).toList();
        }).stream();
    }
}
