/*
 * Serves the role mappings of one client for a user or group owner by passing each request to the
 * inherited list and update methods with that client's id. Reads ask list for the "direct",
 * "available" or "composite" view. POST hands the body's roles to update with true, and DELETE
 * hands them over with false.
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
 * The roles of one client mapped to a user or a group.
 */
public class ClientRoleMappingsResource extends RoleMappings {

    /**
     * Id of the client whose roles this resource covers, passed as the first argument to every
     * list and update call below.
     */
    private final String clientId;

    public ClientRoleMappingsResource(AdminAuth auth, RealmEntity realm, Owner owner, String ownerId, String path, String clientId) {
        super(auth, realm, owner, ownerId, path);
        this.clientId = clientId;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getClientRoleMappings() {
        // The "direct" view key; the other reads differ only in passing "available" or "composite"
        // to the same inherited list method.
        return list(clientId, "direct");
    }

    @GET
    @Path("available")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getAvailableClientRoleMappings() {
        return list(clientId, "available");
    }

    @GET
    @Path("composite")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getCompositeClientRoleMappings(@DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        return list(clientId, "composite");
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void addClientRoleMapping(List<RoleRepresentation> roles) {
        // The true flag marks an add; deleteClientRoleMapping sends the same list shape with
        // false.
        update(clientId, roles, true);
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteClientRoleMapping(List<RoleRepresentation> roles) {
        update(clientId, roles, false);
    }
}
