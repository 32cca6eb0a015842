/*
 * Serves the admin console's effective client-role views. Each endpoint sends its owner kind and
 * id to a single AvailableRoleMappingResource built with false, asking from index 0 for up to
 * Integer.MAX_VALUE entries with an empty search. In effect this requests everything at once
 * instead of a page.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.ClientRole;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.RoleMappingManager.Owner;

/**
 * The client roles that a user, group, client or client scope has, directly or through composites and groups.
 */
public class EffectiveRoleMappingResource {

    private final RealmEntity realm;
    private final AvailableRoleMappingResource roles;

    public EffectiveRoleMappingResource(RealmEntity realm) {
        this.realm = realm;
        // Built once per resource and shared by all five endpoints; the false flag is the
        // difference from the instance that AdminExtResource creates for available-roles.
        this.roles = new AvailableRoleMappingResource(realm, false);
    }

    @GET
    @Path("/clientScopes/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listCompositeClientScopeRoleMappings(@PathParam("id") String id) {
        // 0, Integer.MAX_VALUE and "" ask for every match with no filter.
        return roles.list(Owner.CLIENT_SCOPE, id, 0, Integer.MAX_VALUE, "");
    }

    @GET
    @Path("/groups/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listCompositeGroupsRoleMappings(@PathParam("id") String id) {
        return roles.list(Owner.GROUP, id, 0, Integer.MAX_VALUE, "");
    }

    @GET
    @Path("/users/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listCompositeUsersRoleMappings(@PathParam("id") String id) {
        return roles.list(Owner.USER, id, 0, Integer.MAX_VALUE, "");
    }

    @GET
    @Path("/clients/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listCompositeClientsRoleMappings(@PathParam("id") String id) {
        return roles.list(Owner.CLIENT, id, 0, Integer.MAX_VALUE, "");
    }

    /** The client roles of the realm's default role. */
    @GET
    @Path("/roles")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listCompositeRealmRoleMappings() {
        // Passes no owner kind and uses the realm's default role id as the id. That id is read in
        // its own short job before list runs.
        return roles.list(null, runJobInTransaction(session -> session.find(RealmEntity.class, realm.getId()).getDefaultRoleId()), 0,
                Integer.MAX_VALUE, "");
    }
}
