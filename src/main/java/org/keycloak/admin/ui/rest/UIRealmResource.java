/*
 * Saves realm settings from the admin console and reports realm facts the console needs.
 * updateRealm first applies the settings through the core RealmAdminResource, and only then, in a
 * separate job, stores the user profile configuration sent in the same body. getInfo reports
 * whether the realm has any user storage providers.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.admin.ui.rest.model.UIRealmInfo;
import org.keycloak.admin.ui.rest.model.UIRealmRepresentation;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.UserProfileManager;
import org.keycloak.services.managers.UserStorageManager;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.services.resources.admin.RealmAdminResource;

/**
 * The realm as the admin console saves it: settings and user profile at once.
 */
public class UIRealmResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public UIRealmResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRealm(UIRealmRepresentation rep) {
        Response response = new RealmAdminResource(auth, realm).updateRealm(rep);
        // The profile is stored only when one was sent and the update returned a status below 300.
        // For example, a 204 leads to saving while a 400 skips it. The caller gets the update's
        // response either way.
        if (rep.upConfig != null && response.getStatus() < 300) {
            runJobInTransaction(session -> {
                // The realm is reloaded in this job's session so that the profile is set on a
                // managed entity.
                new UserProfileManager(session).setConfiguration(session.find(RealmEntity.class, realm.getId()), rep.upConfig);
                return null;
            });
        }
        return response;
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    public UIRealmInfo getInfo() {
        UIRealmInfo info = new UIRealmInfo();
        // True whenever at least one user storage provider is configured for the realm.
        info.userProfileProvidersEnabled = runJobInTransaction(session -> !new UserStorageManager(session).getProviders(realm.getId())
                .isEmpty());
        return info;
    }
}
