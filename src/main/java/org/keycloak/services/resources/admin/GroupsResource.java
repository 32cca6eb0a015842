package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.services.managers.RealmManager;

/**
 * The realm's groups: the top-level ones, search, count, and each group by id.
 */
public class GroupsResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public GroupsResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /**
     * The top-level groups; with a search (in names, exact or not) or attributes ({@code q=key:value}), those that hold a
     * match, with the subgroups that lead to the matches.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> getGroups(@QueryParam("search") String search, @QueryParam("q") String searchQuery,
            @DefaultValue("false") @QueryParam("exact") Boolean exact, @QueryParam("first") Integer firstResult,
            @QueryParam("max") Integer maxResults, @DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation,
            @DefaultValue("true") @QueryParam("populateHierarchy") boolean populateHierarchy) {
        Predicate<GroupRepresentation> matches = group -> (search == null || (exact ? group.name.equals(search)
                : group.name.toLowerCase().contains(search.toLowerCase()))) && (searchQuery == null || Stream.of(searchQuery.trim()
                        .split("\\s+")).allMatch(pair -> group.attributes.getOrDefault(pair.split(":", 2)[0], List.of())
                                .contains(pair.split(":", 2)[1])));
        return runJobInTransaction(session -> children(session, realm.getId(), null).map(group -> search == null && searchQuery == null
                ? new RealmManager(session).toRepresentation(group) : tree(session, group, matches))
                .filter(Objects::nonNull).skip(firstResult == null ? 0 : firstResult)
                .limit(maxResults == null ? Long.MAX_VALUE : maxResults).toList()).stream();
    }

    /** The groups of a realm under a parent (null: at the top), by name. */
    static Stream<GroupEntity> children(Session session, String realmId, String parentId) {
        return session.createQuery("from GroupEntity where realm = :realm and type = 0 order by name", GroupEntity.class)
                .setParameter("realm", realmId).getResultStream().filter(group -> Objects.equals(group.getParentId(), parentId));
    }

    /** A group with the subgroups that lead to matches; null when nothing in it matches. */
    private GroupRepresentation tree(Session session, GroupEntity group, Predicate<GroupRepresentation> matches) {
        GroupRepresentation rep = new RealmManager(session).toRepresentation(group);
        rep.subGroups = children(session, realm.getId(), group.getId()).map(child -> tree(session, child, matches))
                .filter(Objects::nonNull).toList();
        return matches.test(rep) || !rep.subGroups.isEmpty() ? rep : null;
    }

    @GET
    @Path("count")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getGroupCount(@QueryParam("search") String search, @DefaultValue("false") @QueryParam("top") boolean onlyTopGroups) {
        return Map.of("count", runJobInTransaction(session -> session.createQuery("from GroupEntity where realm = :realm and type = 0",
                GroupEntity.class).setParameter("realm", realm.getId()).getResultStream().filter(group -> (!onlyTopGroups || group.getParentId() == null)
                        && (search == null || group.getName().toLowerCase().contains(search.toLowerCase()))).count()));
    }

    /** Creates a top-level group, or moves the group of the given id to the top; 409 for a top-level group of that name. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addTopLevelGroup(GroupRepresentation rep) {
        return GroupResource.addChild(auth, realm, null, rep);
    }

    @Path("{group-id}")
    public GroupResource getGroupById(@PathParam("group-id") String id) {
        GroupEntity group = runJobInTransaction(session -> session.find(GroupEntity.class, id));
        if (group == null || !group.getRealm().equals(realm.getId())) {
            throw new NotFoundException("Could not find group by id");
        }
        return new GroupResource(auth, realm, group);
    }
}
