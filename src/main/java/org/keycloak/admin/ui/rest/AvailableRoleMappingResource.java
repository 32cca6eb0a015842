/*
 * Lists client roles of one realm relative to an owner: a client scope, group, user, client or
 * composite role. The five GET endpoints differ only in the owner kind they pass to list, which
 * runs in one transaction. It compares every client role of the realm with the owner's effective
 * roles, keeps those missing or present as the available flag asks, then filters, sorts and pages
 * the result.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.ClientRole;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.services.managers.RoleMappingManager;
import org.keycloak.services.managers.RoleMappingManager.Owner;
import org.keycloak.services.managers.UserManager;

/**
 * The client roles that a user, group, client, client scope or composite role does not have yet, to pick from.
 */
public class AvailableRoleMappingResource {

    /**
     * Only client roles whose realm id equals this realm's id are considered.
     */
    private final RealmEntity realm;
    /**
     * When true, list keeps roles the owner lacks; when false, it keeps roles it already has.
     */
    private final boolean available;

    public AvailableRoleMappingResource(RealmEntity realm, boolean available) {
        this.realm = realm;
        this.available = available;
    }

    @GET
    @Path("/clientScopes/{id}/clients")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listAvailableClientScopeRoleMappings(@PathParam("id") String id, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        return list(Owner.CLIENT_SCOPE, id, first, max, search);
    }

    @GET
    @Path("/groups/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listAvailableGroupRoleMappings(@PathParam("id") String id, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        return list(Owner.GROUP, id, first, max, search);
    }

    @GET
    @Path("/users/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listAvailableUserRoleMappings(@PathParam("id") String id, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        return list(Owner.USER, id, first, max, search);
    }

    @GET
    @Path("/roles/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listAvailableRoleMappings(@PathParam("id") String id, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        // A null owner tells list that id is a composite role.
        return list(null, id, first, max, search);
    }

    @GET
    @Path("/clients/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<ClientRole> listAvailableClientRoleMappings(@PathParam("id") String id, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        return list(Owner.CLIENT, id, first, max, search);
    }

    /**
     * The client roles an owner has (or, when listing available ones, does not have), whose role or client id contains the
     * search, paged; an owner of no kind is a composite role.
     */
    protected List<ClientRole> list(Owner owner, String id, int first, int max, String search) {
        // All lookups, including each role's client, run in one transaction started by
        // runJobInTransaction.
        return runJobInTransaction(session -> {
            // For a composite role, the effective set is its composite roles expanded by
            // UserManager. For any other owner, it is what RoleMappingManager reports as
            // effective.
            Set<RoleEntity> effective = owner == null ? UserManager.expandComposites(session.find(RoleEntity.class, id).getCompositeRoles())
                    : new RoleMappingManager(session, owner, id).getEffective();
            // Every client role of the realm is loaded, and filtering and paging happen in memory.
            // contains(role) != available keeps roles outside the effective set when available is
            // true, and roles inside it otherwise.
            return session.createQuery("from RoleEntity where realmId = :realm and clientRole = true", RoleEntity.class)
                    .setParameter("realm", realm.getId()).getResultStream().filter(role -> effective.contains(role) != available)
                    .map(role -> {
                        ClientRole rep = new ClientRole();
                        rep.id = role.getId();
                        rep.role = role.getName();
                        rep.description = role.getDescription();
                        rep.clientId = role.getClientId();
                        // The role's client is looked up by id for each role to get the client id
                        // text that is shown and searched.
                        rep.client = session.find(ClientEntity.class, role.getClientId()).getClientId();
                        // The search is a case-sensitive substring test on the client id and role
                        // name joined by a space. Sorting by client, then role, keeps pages
                        // stable. With first 10 and max 10, entries 11 to 20 are returned, and a
                        // negative first or max makes skip or limit throw.
                        return rep;
                    }).filter(role -> (role.client + " " + role.role).contains(search))
                    .sorted(Comparator.comparing((ClientRole role) -> role.client).thenComparing(role -> role.role))
                    .skip(first).limit(max).toList();
        });
    }
}
