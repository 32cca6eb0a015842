/*
 * Addresses a role of the realm, realm-level or client-level, by its id and hands each operation
 * to the inherited Roles methods. Every endpoint builds its role locator with byId and passes it
 * on, together with the representations or container id the operation needs.
 */
package org.keycloak.services.resources.admin;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.representations.idm.RoleRepresentation;

/**
 * The realm's roles, realm and client ones, by id.
 */
public class RoleByIdResource extends Roles {

    public RoleByIdResource(AdminAuth auth, RealmEntity realm) {
        super(auth, realm);
    }

    private static Function<Session, RoleEntity> byId(String id) {
        // Looks the role up by primary key in whatever session the inherited method supplies;
        // Session.find gives null for an unknown id.
        return session -> session.find(RoleEntity.class, id);
    }

    @GET
    @Path("{role-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public RoleRepresentation getRole(final @PathParam("role-id") String id) {
        return get(byId(id));
    }

    @DELETE
    @Path("{role-id}")
    public void deleteRole(final @PathParam("role-id") String id) {
        delete(byId(id));
    }

    @PUT
    @Path("{role-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateRole(final @PathParam("role-id") String id, final RoleRepresentation rep) {
        update(byId(id), rep);
    }

    @POST
    @Path("{role-id}/composites")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addComposites(final @PathParam("role-id") String id, List<RoleRepresentation> roles) {
        // The boolean chooses the direction: true adds the listed composites here, and false in
        // deleteComposites removes them.
        composites(byId(id), roles, true);
    }

    /** The role's composites, whose names contain the search, paged. */
    @GET
    @Path("{role-id}/composites")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRoleComposites(final @PathParam("role-id") String id, @QueryParam("search") String search,
            @QueryParam("first") Integer first, @QueryParam("max") Integer max) {
        // Search and paging are applied in memory after all composites are fetched, and the search
        // is a case-sensitive substring test. Example: 10 matching composites with first 2 and max
        // 3 give the 3rd to 5th.
        return composites(byId(id), null).filter(role -> search == null || role.name.contains(search)).skip(first == null ? 0 : first)
                .limit(max == null ? Long.MAX_VALUE : max);
    }

    @GET
    @Path("{role-id}/composites/realm")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRealmRoleComposites(final @PathParam("role-id") String id) {
        // Passes the realm's id as the container argument, where getRoleComposites passes null and
        // getClientRoleComposites a client's id.
        return composites(byId(id), realm.getId());
    }

    @GET
    @Path("{role-id}/composites/clients/{clientUuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getClientRoleComposites(final @PathParam("role-id") String id,
            final @PathParam("clientUuid") String clientUuid) {
        return composites(byId(id), clientUuid);
    }

    @DELETE
    @Path("{role-id}/composites")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteComposites(final @PathParam("role-id") String id, List<RoleRepresentation> roles) {
        composites(byId(id), roles, false);
    }
}
