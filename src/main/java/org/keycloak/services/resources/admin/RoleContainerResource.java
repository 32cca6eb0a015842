/*
 * Addresses the roles of a realm, or of one client when client is set, by name. Role lookups go
 * through named, which resolves the name for this realm and client within the session the
 * inherited Roles methods pass in. Listing and creation query and write roles directly in their
 * own transactions. Creation records an admin event whose resource type tells realm roles from
 * client roles.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.RealmManager;

/**
 * The roles of the realm, or of one of its clients, by name.
 */
public class RoleContainerResource extends Roles {

    /**
     * Null for the realm's own roles; otherwise the client whose roles are served.
     */
    private final ClientEntity client;

    public RoleContainerResource(AdminAuth auth, RealmEntity realm, ClientEntity client) {
        super(auth, realm);
        this.client = client;
    }

    private String containerId() {
        // The value matched against clientRealmConstraint when listing: the realm id for realm
        // roles, the client id for client roles.
        return client == null ? realm.getId() : client.getId();
    }

    private Function<Session, RoleEntity> named(String name) {
        return session -> new RealmManager(session).getRole(realm.getId(), client, name);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRoles(@DefaultValue("") @QueryParam("search") String search, @QueryParam("first") Integer firstResult,
            @QueryParam("max") Integer maxResults, @DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        // The search is matched case-insensitively as a substring by lower-casing both sides, e.g.
        // Adm becomes %adm% and matches realm-admin; the empty default matches every role. Without
        // paging values, the first 100 roles in name order are returned.
        return runJobInTransaction(session -> session.createQuery("from RoleEntity where clientRealmConstraint = :container"
                + " and lower(name) like :search order by name", RoleEntity.class).setParameter("container", containerId())
                .setParameter("search", "%" + search.toLowerCase() + "%").setFirstResult(firstResult == null ? 0 : firstResult)
                .setMaxResults(maxResults == null ? 100 : maxResults).getResultStream().map(new RealmManager(session)::toRepresentation)
                .toList()).stream();
    }

    /** Creates a role: 201 with its location, 409 for a taken name. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRole(final RoleRepresentation rep) {
        return runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            // The name is checked inside the transaction but before any lookup, so a blank name
            // gives 400 and not a conflict.
            if (rep.name == null || rep.name.isBlank()) {
                return ErrorResponseException.error("Role name is missing", Response.Status.BAD_REQUEST);
            }
            // Same lookup as named, so a name already taken in this container gives 409.
            if (realms.getRole(realm.getId(), client, rep.name) != null) {
                return ErrorResponseException.error("Role with name " + rep.name + " already exists", Response.Status.CONFLICT);
            }
            // Realm and client are re-read through this session, so the new role refers to this
            // session's instances.
            RoleEntity role = realms.createRole(session.find(RealmEntity.class, realm.getId()),
                    client == null ? null : session.find(ClientEntity.class, client.getId()), rep);
            // The event path uses the role's id under roles-by-id, while the location below uses
            // its name.
            auth.adminEvent(session, realm, "CREATE", client == null ? "REALM_ROLE" : "CLIENT_ROLE", "roles-by-id/" + role.getId(), rep);
            // E.g. realm demo, client c1 and role viewer give
            // /admin/realms/demo/clients/c1/roles/viewer after the base URL; without a client, the
            // clients part is left out.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName()
                    + (client == null ? "" : "/clients/" + client.getId()) + "/roles/" + rep.name)).build();
        });
    }

    @GET
    @Path("{role-name}")
    @Produces(MediaType.APPLICATION_JSON)
    public RoleRepresentation getRole(final @PathParam("role-name") String roleName) {
        return get(named(roleName));
    }

    @DELETE
    @Path("{role-name}")
    public void deleteRole(final @PathParam("role-name") String roleName) {
        delete(named(roleName));
    }

    @PUT
    @Path("{role-name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRole(final @PathParam("role-name") String roleName, final RoleRepresentation rep) {
        // Returns 204 explicitly once the inherited update has finished.
        update(named(roleName), rep);
        return Response.noContent().build();
    }

    @POST
    @Path("{role-name}/composites")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addComposites(final @PathParam("role-name") String roleName, List<RoleRepresentation> roles) {
        composites(named(roleName), roles, true);
    }

    @GET
    @Path("{role-name}/composites")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRoleComposites(final @PathParam("role-name") String roleName) {
        // Passes null as the container argument, where the two methods below pass the realm's id
        // or a client's id.
        return composites(named(roleName), null);
    }

    @GET
    @Path("{role-name}/composites/realm")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getRealmRoleComposites(final @PathParam("role-name") String roleName) {
        return composites(named(roleName), realm.getId());
    }

    @GET
    @Path("{role-name}/composites/clients/{client-uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getClientRoleComposites(final @PathParam("role-name") String roleName,
            final @PathParam("client-uuid") String clientUuid) {
        return composites(named(roleName), clientUuid);
    }

    @DELETE
    @Path("{role-name}/composites")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteComposites(final @PathParam("role-name") String roleName, List<RoleRepresentation> roles) {
        composites(named(roleName), roles, false);
    }

    @GET
    @Path("{role-name}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserRepresentation> getUsersInRole(final @PathParam("role-name") String roleName,
            @QueryParam("briefRepresentation") Boolean briefRepresentation, @DefaultValue("0") @QueryParam("first") Integer firstResult,
            @DefaultValue("100") @QueryParam("max") Integer maxResults) {
        // first and max default to 0 and 100 and are passed on with the role locator.
        return users(named(roleName), firstResult, maxResults);
    }

    @GET
    @Path("{role-name}/groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> getGroupsInRole(final @PathParam("role-name") String roleName,
            @DefaultValue("0") @QueryParam("first") Integer firstResult, @DefaultValue("100") @QueryParam("max") Integer maxResults,
            @DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        return groups(named(roleName), firstResult, maxResults);
    }
}
