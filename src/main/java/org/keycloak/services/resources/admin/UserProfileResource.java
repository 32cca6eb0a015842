/*
 * Reads and replaces the realm's user profile configuration through UserProfileManager, each
 * request in its own transaction; metadata is asked for in the ADMIN context, and a replacement is
 * recorded as an UPDATE admin event on users/profile.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.UserProfileMetadata;
import org.keycloak.representations.userprofile.config.UPConfig;
import org.keycloak.services.managers.UserProfileManager;

/**
 * The realm's user profile configuration, and its metadata as administrators' forms show it.
 */
public class UserProfileResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public UserProfileResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UPConfig getConfiguration() {
        return runJobInTransaction(session -> new UserProfileManager(session).getConfiguration(realm));
    }

    @GET
    @Path("/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public UserProfileMetadata getMetadata() {
        return runJobInTransaction(session -> new UserProfileManager(session).getMetadata(realm, UserProfileManager.ADMIN));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(UPConfig config) {
        return runJobInTransaction(session -> {
            // The realm is looked up again in this session so the new configuration is set on the
            // entity of this transaction, not on the one held by this resource.
            new UserProfileManager(session).setConfiguration(session.find(RealmEntity.class, realm.getId()), config);
            auth.adminEvent(session, realm, "UPDATE", "USER_PROFILE", "users/profile", config);
            // The response body is the configuration as received, with status 200.
            return Response.ok(config, MediaType.APPLICATION_JSON).build();
        });
    }
}
