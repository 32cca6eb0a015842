/*
 * Serves the role mappings of one owner, a user or group as the Owner and ownerId given say, over
 * JAX-RS. Realm-level reads and changes pass the realm's own id as container id to the list, all
 * and update helpers of RoleMappings, each of which opens its own transaction, while client-level
 * requests go to a sub-resource built per client.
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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.MappingsRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.services.managers.RoleMappingManager.Owner;

/**
 * The roles mapped to a user or a group: realm roles here, client roles per client.
 */
public class RoleMapperResource extends RoleMappings {

    public RoleMapperResource(AdminAuth auth, RealmEntity realm, Owner owner, String ownerId, String path) {
        super(auth, realm, owner, ownerId, path);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public MappingsRepresentation getRoleMappings() {
        return all();
    }

    @GET
    @Path("realm")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRealmRoleMappings() {
        // The view string selects which set the manager returns: direct mappings here, composite
        // and available mappings in the next two endpoints.
        return list(realm.getId(), "direct");
    }

    @GET
    @Path("realm/composite")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getCompositeRealmRoleMappings(@DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        return list(realm.getId(), "composite");
    }

    @GET
    @Path("realm/available")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getAvailableRealmRoleMappings() {
        return list(realm.getId(), "available");
    }

    @POST
    @Path("realm")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addRealmRoleMappings(List<RoleRepresentation> roles) {
        // Because the container id equals the realm id, the recorded admin event kind starts with
        // REALM; add true makes the event CREATE, and false in the next method makes it DELETE.
        update(realm.getId(), roles, true);
    }

    @DELETE
    @Path("realm")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteRealmRoleMappings(List<RoleRepresentation> roles) {
        update(realm.getId(), roles, false);
    }

    @Path("clients/{client-id}")
    public ClientRoleMappingsResource getUserClientRoleMappingsResource(@PathParam("client-id") String client) {
        // client() throws 404 before the sub-resource is built if the id is unknown or belongs to
        // another realm; the extended path becomes the event path of changes made below it.
        return new ClientRoleMappingsResource(auth, realm, owner, ownerId, path + "/clients/" + client, client(client).getId());
    }
}
