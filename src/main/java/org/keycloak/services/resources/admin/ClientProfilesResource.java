/*
 * Reads and replaces a realm's client profiles through ClientPolicyManager, each call in its own
 * transaction. Reads never return a null profiles list, and they add the global profiles only when
 * asked. Writes drop globalProfiles and hand the manager a flat list of every executor from every
 * profile, next to the whole representation. The UPDATE admin event is recorded only after set
 * returns.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientProfilesRepresentation;
import org.keycloak.services.managers.ClientPolicyManager;

/**
 * The realm's client profiles, and the global ones.
 */
public class ClientProfilesResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientProfilesResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ClientProfilesRepresentation getProfiles(@QueryParam("include-global-profiles") boolean includeGlobalProfiles) {
        return runJobInTransaction(session -> {
            ClientProfilesRepresentation rep = new ClientPolicyManager(session).getProfiles(realm);
            // A realm with no stored profiles gets an empty list instead of null.
            rep.profiles = rep.profiles == null ? List.of() : rep.profiles;
            // Global profiles come from ClientPolicyManager.global() when include-global-profiles
            // is true, and are null otherwise.
            rep.globalProfiles = includeGlobalProfiles ? ClientPolicyManager.global().globalProfiles : null;
            return rep;
        });
    }

    /** Replaces the realm's profiles; 400 for one that names an unknown executor. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateProfiles(final ClientProfilesRepresentation clientProfiles) {
        return runJobInTransaction(session -> {
            // Global profiles are never stored through a realm, so any sent are cleared before
            // saving and before they reach the event.
            clientProfiles.globalProfiles = null;
            // Flattens the executors of all profiles, and a null profile list or null executors
            // add nothing. For example, profiles with 1 and 3 executors yield 4 maps.
            var parts = clientProfiles.profiles == null ? Stream.<Map<String, Object>>empty()
                    : clientProfiles.profiles.stream()
                            .flatMap(profile -> profile.executors == null ? Stream.empty() : profile.executors.stream());
            // Stored on the realm entity found in this session, with the label executor and the
            // EXECUTORS kind going alongside the flattened list.
            new ClientPolicyManager(session).set(session.find(RealmEntity.class, realm.getId()), ClientPolicyManager.PROFILES, clientProfiles,
                    parts.toList(), "executor", ClientPolicyManager.EXECUTORS);
            auth.adminEvent(session, realm, "UPDATE", "REALM", "client-policies/profiles", clientProfiles);
            // Success answers 204 with no body.
            return Response.noContent().build();
        });
    }
}
