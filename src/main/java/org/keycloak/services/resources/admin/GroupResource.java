/*
 * Handles one group of the realm: reading it with its role mappings, renaming and updating it,
 * deleting it, listing and adding subgroups, listing members, and its role-mapping subresource.
 * Each method finds the group again by id inside its own transaction instead of using the held
 * entity. The static addChild creates or moves a group under a parent, and toRepresentation adds
 * role names to a group. Both are shared with GroupsResource, which calls addChild with a null
 * parent for the top level. Sibling names are compared exactly, among the groups that share a
 * parent id.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.TreeMap;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.RoleMappingManager;
import org.keycloak.services.managers.UserManager;

/**
 * One group of the realm: its settings, subgroups, members and role mappings.
 */
public class GroupResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    /**
     * This is the group found when the resource was created. The methods use only its id.
     */
    private final GroupEntity group;

    public GroupResource(AdminAuth auth, RealmEntity realm, GroupEntity group) {
        this.auth = auth;
        this.realm = realm;
        this.group = group;
    }

    /** The group, with its attributes and the names of the roles mapped to it. */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public GroupRepresentation getGroup() {
        return runJobInTransaction(session -> toRepresentation(session, realm, session.find(GroupEntity.class, group.getId())));
    }

    /**
     * Realm roles are the mapped roles that are not client roles. Client roles are grouped by
     * client id in a TreeMap, so their keys come out sorted. Two separate RoleMappingManager
     * instances are used for the two lists.
     */
    static GroupRepresentation toRepresentation(Session session, RealmEntity realm, GroupEntity group) {
        GroupRepresentation rep = new RealmManager(session).toRepresentation(group);
        var mapped = new RoleMappingManager(session, RoleMappingManager.Owner.GROUP, group.getId()).getMapped();
        rep.realmRoles = mapped.stream().filter(role -> !role.isClientRole()).map(RoleEntity::getName).toList();
        rep.clientRoles = new TreeMap<>();
        new RoleMappingManager(session, RoleMappingManager.Owner.GROUP, group.getId()).getAll(realm.getId()).clientMappings
                .forEach((clientId, roles) -> rep.clientRoles.put(clientId, roles.mappings.stream().map(role -> role.name).toList()));
        return rep;
    }

    /** Renames the group and sets its attributes; 409 for a sibling of the new name. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateGroup(GroupRepresentation rep) {
        return runJobInTransaction(session -> {
            GroupEntity entity = session.find(GroupEntity.class, group.getId());
            // The conflict check runs only when a non-null name differs from the current one.
            // Siblings are the groups with the same parent id. For example, renaming "a" to "b"
            // under a parent that already holds "b" gives 409.
            if (rep.name != null && !rep.name.equals(entity.getName()) && GroupsResource.children(session, realm.getId(),
                    entity.getParentId()).anyMatch(sibling -> rep.name.equals(sibling.getName()))) {
                return ErrorResponseException.error("Sibling group named '" + rep.name + "' already exists.", Response.Status.CONFLICT);
            }
            new RealmManager(session).updateGroup(entity, rep);
            auth.adminEvent(session, realm, "UPDATE", "GROUP", "groups/" + group.getId(), rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    public void deleteGroup() {
        runJobInTransaction(session -> {
            // Deletion is left to RealmManager.removeGroup, and the admin event follows in the
            // same transaction.
            new RealmManager(session).removeGroup(session.find(GroupEntity.class, group.getId()));
            auth.adminEvent(session, realm, "DELETE", "GROUP", "groups/" + group.getId(), null);
            // The lambda must return a value, so this void operation returns null.
            return null;
        });
    }

    @GET
    @Path("children")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> getSubGroups(@QueryParam("search") String search, @QueryParam("exact") Boolean exact,
            @DefaultValue("0") @QueryParam("first") Integer first, @DefaultValue("10") @QueryParam("max") Integer max,
            @DefaultValue("false") @QueryParam("briefRepresentation") Boolean briefRepresentation) {
        // With exact=true, names are compared case-sensitively. Otherwise the match is a
        // case-insensitive contains. Skip and limit apply after the name filter, with defaults of
        // 0 and 10.
        return runJobInTransaction(session -> GroupsResource.children(session, realm.getId(), group.getId()).filter(child -> search == null
                || (Boolean.TRUE.equals(exact) ? child.getName().equals(search) : child.getName().toLowerCase().contains(search.toLowerCase())))
                .skip(first).limit(max).map(new RealmManager(session)::toRepresentation).toList()).stream();
    }

    /** Creates a subgroup, or moves the group of the given id here; 409 for a subgroup of that name. */
    @POST
    @Path("children")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addChild(GroupRepresentation rep) {
        // Delegates with this group's id as the parent.
        return addChild(auth, realm, group.getId(), rep);
    }

    /** Creates a group under a parent (null: at the top), or moves the group of the representation's id there. */
    static Response addChild(AdminAuth auth, RealmEntity realm, String parentId, GroupRepresentation rep) {
        return runJobInTransaction(session -> {
            // When the representation has an id, this is a move of that existing group. The group
            // must be in this realm, or the result is 404.
            GroupEntity moved = rep.id == null ? null : session.find(GroupEntity.class, rep.id);
            if (rep.id != null && (moved == null || !moved.getRealm().equals(realm.getId()))) {
                throw new NotFoundException("Could not find child by id");
            }
            // A name is required for moves too, because it drives the sibling check below.
            if (rep.name == null || rep.name.isBlank()) {
                return ErrorResponseException.error("Group name is missing", Response.Status.BAD_REQUEST);
            }
            // The moved group itself is skipped, so posting a group to the parent it already has
            // does not collide with itself. This relies on the session returning the same instance
            // for the same entity.
            if (GroupsResource.children(session, realm.getId(), parentId).anyMatch(sibling -> rep.name.equals(sibling.getName())
                    && sibling != moved)) {
                return ErrorResponseException.error("Sibling group named '" + rep.name + "' already exists.", Response.Status.CONFLICT);
            }
            RealmManager realms = new RealmManager(session);
            GroupEntity child = moved;
            // Creation looks up the parent entity. A move only changes parentId here, and the
            // posted name is checked but not applied.
            if (child == null) {
                child = realms.createGroup(realm.getId(), parentId == null ? null : session.find(GroupEntity.class, parentId), rep);
            } else {
                child.setParentId(parentId);
            }
            // The event is CREATE for a new group and UPDATE for a move.
            auth.adminEvent(session, realm, moved == null ? "CREATE" : "UPDATE", "GROUP", "groups/" + child.getId(), rep);
            // A new group gets 201 with its Location, and a move gets 200. Both responses carry
            // the group's representation as the body.
            return (moved == null ? Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/groups/"
                    + child.getId())) : Response.ok()).entity(realms.toRepresentation(child)).type(MediaType.APPLICATION_JSON).build();
        });
    }

    @GET
    @Path("members")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserRepresentation> getMembers(@QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults,
            @QueryParam("briefRepresentation") Boolean briefRepresentation) {
        // Members are read through the membership join, ordered by username, with paging defaults
        // of 0 and 100.
        return runJobInTransaction(session -> session.createQuery("select u from UserGroupMembershipEntity m join m.user u"
                + " where m.groupId = :group order by u.username", UserEntity.class).setParameter("group", group.getId())
                .setFirstResult(firstResult == null ? 0 : firstResult).setMaxResults(maxResults == null ? 100 : maxResults)
                .getResultStream().map(new UserManager(session)::toRepresentation).toList()).stream();
    }

    @Path("role-mappings")
    public RoleMapperResource getRoleMappings() {
        // The role-mapping subresource is owned by this group, and the path is used for its admin
        // events.
        return new RoleMapperResource(auth, realm, RoleMappingManager.Owner.GROUP, group.getId(), "groups/" + group.getId() + "/role-mappings");
    }
}
