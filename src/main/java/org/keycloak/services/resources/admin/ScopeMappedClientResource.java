/*
 * Serves the scope mappings of one client's roles for an owning client or client scope: each
 * endpoint passes the stored clientId as container id to the RoleMappings helpers, with direct,
 * available and composite views for reads and update for changes, each in its own transaction.
 * When that id differs from the realm's id, update records events of kind CLIENT_ROLE_MAPPING or
 * CLIENT_SCOPE_MAPPING, the latter for owners other than users and groups.
 */
package org.keycloak.services.resources.admin;

import java.util.List;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.services.managers.RoleMappingManager.Owner;

/**
 * The roles of one client in the scope of a client or client scope.
 */
public class ScopeMappedClientResource extends RoleMappings {

    private final String clientId;

    public ScopeMappedClientResource(AdminAuth auth, RealmEntity realm, Owner owner, String ownerId, String path, String clientId) {
        super(auth, realm, owner, ownerId, path);
        this.clientId = clientId;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getClientScopeMappings() {
        return list(clientId, "direct");
    }

    @GET
    @Path("available")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getAvailableClientScopeMappings() {
        return list(clientId, "available");
    }

    @GET
    @Path("composite")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getCompositeClientScopeMappings(@DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        return list(clientId, "composite");
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void addClientScopeMapping(List<RoleRepresentation> roles) {
        // Takes the same list shape as the DELETE below; true adds the mappings and records a
        // CREATE event.
        update(clientId, roles, true);
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteClientScopeMapping(List<RoleRepresentation> roles) {
        update(clientId, roles, false);
    }
}
