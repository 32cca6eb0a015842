/*
 * Handles the admin endpoints for a realm's users: creating one after profile validation and
 * conflict checks, resolving one by id for UserResource, and listing or counting users. Listing
 * and counting share query, which builds a single JPQL query from the filters plus one subquery
 * per attribute pair. The list pages the result and maps each entity to a representation, while
 * the count selects count(u) under the same base conditions. Each endpoint does its database work
 * inside its own runJobInTransaction job.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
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
import org.hibernate.query.Query;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserProfileManager;

/**
 * The realm's users: creation, search and count. Service accounts are left out of searches.
 */
public class UsersResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public UsersResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /** Creates a user, as the user profile allows: 201 with its location, 409 for a taken username or email. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createUser(final UserRepresentation rep) {
        return runJobInTransaction(session -> {
            // Validation and creation get the realm entity found in this job's session; the checks
            // below use only the id of the realm field.
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            new UserProfileManager(session).validate(entity, rep, null, UserProfileManager.ADMIN);
            UserManager users = new UserManager(session);
            // The username is checked first, so a request that clashes on both username and email
            // gets only the username error.
            if (users.getUserByUsername(realm.getId(), rep.username) != null) {
                return ErrorResponseException.error("User exists with same username", Response.Status.CONFLICT);
            }
            // The email check is skipped when the request has no email or the realm allows
            // duplicate emails, a setting read from the realm's full representation.
            if (rep.email != null && !new RealmManager(session).toRepresentation(realm).duplicateEmailsAllowed
                    && users.getUserByEmail(realm.getId(), rep.email) != null) {
                return ErrorResponseException.error("User exists with same email", Response.Status.CONFLICT);
            }
            UserEntity user = users.createUser(entity, rep);
            // The event carries the request representation and the id of the created user.
            auth.adminEvent(session, realm, "CREATE", "USER", "users/" + user.getId(), rep);
            // The location is the base URL, realm name and new id, e.g.
            // {base}/admin/realms/demo/users/{id}.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/users/" + user.getId()))
                    .build();
        });
    }

    @Path("{user-id}")
    public UserResource user(final @PathParam("user-id") String id) {
        // The user is loaded in a short job of its own; the UserResource is built with that entity
        // after the job has returned.
        UserEntity user = runJobInTransaction(session -> session.find(UserEntity.class, id));
        // A user of another realm gets the same 404 as an unknown id.
        if (user == null || !user.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("User not found");
        }
        return new UserResource(auth, realm, user);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserRepresentation> getUsers(@QueryParam("search") String search, @QueryParam("lastName") String last,
            @QueryParam("firstName") String first, @QueryParam("email") String email, @QueryParam("username") String username,
            @QueryParam("emailVerified") Boolean emailVerified, @QueryParam("idpAlias") String idpAlias,
            @QueryParam("idpUserId") String idpUserId, @QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults,
            @QueryParam("enabled") Boolean enabled, @QueryParam("briefRepresentation") Boolean briefRepresentation,
            @QueryParam("exact") Boolean exact, @QueryParam("q") String searchQuery) {
        return runJobInTransaction(session -> {
            UserManager users = new UserManager(session);
            // Paging defaults to first 0 and max 100; the results are mapped and collected to a
            // list inside the job, and only that list is streamed to the caller.
            return query(session, UserEntity.class, "select u", search, last, first, email, username, emailVerified, idpAlias,
                    idpUserId, enabled, exact, searchQuery).setFirstResult(firstResult == null ? 0 : firstResult)
                    .setMaxResults(maxResults == null ? 100 : maxResults).getResultStream().map(users::toRepresentation).toList();
        }).stream();
    }

    @GET
    @Path("count")
    @Produces(MediaType.APPLICATION_JSON)
    public Integer getUsersCount(@QueryParam("search") String search, @QueryParam("lastName") String last,
            @QueryParam("firstName") String first, @QueryParam("email") String email, @QueryParam("emailVerified") Boolean emailVerified,
            @QueryParam("username") String username, @QueryParam("enabled") Boolean enabled, @QueryParam("q") String searchQuery) {
        // The count is built from the same conditions but passes null for idpAlias, idpUserId and
        // exact, so with those filters it can differ from the list; the result is narrowed from
        // Long to Integer.
        return runJobInTransaction(session -> query(session, Long.class, "select count(u)", search, last, first, email, username,
                emailVerified, null, null, enabled, null, searchQuery).getSingleResult().intValue());
    }

    @Path("profile")
    public UserProfileResource userProfile() {
        return new UserProfileResource(auth, realm);
    }

    /**
     * The realm's users that match: {@code search} in username, email or names ({@code *} as a wildcard, exact in
     * quotes), each of username, email and names (infix unless {@code exact}), flags, a linked identity provider and
     * attributes ({@code q=key:value key2:value2}).
     */
    private <T> Query<T> query(Session session, Class<T> type, String select, String search, String last, String first,
            String email, String username, Boolean emailVerified, String idpAlias, String idpUserId, Boolean enabled, Boolean exact,
            String searchQuery) {
        // A quoted search drops the quotes and keeps any * inside; otherwise every * is removed,
        // e.g. An*n gives Ann. A lone quote, length 1, takes the second branch.
        String term = search == null ? null : search.startsWith("\"") && search.endsWith("\"") && search.length() > 1
                ? search.substring(1, search.length() - 1) : search.replace("*", "");
        // With exact=true, username, email and names are compared with =; otherwise with like.
        String operator = Boolean.TRUE.equals(exact) ? " = :" : " like :";
        // Entries come in pairs, a JPQL fragment and the value for the named parameter it uses;
        // the values are lowercased to match the lower(...) applied to the columns, which makes
        // these matches case-insensitive.
        Object[] conditions = { "u.realmId = :realm", realm.getId(), "u.serviceAccountClientLink is null", realm.getId(),
            "(lower(u.username) like :search or lower(u.email) like :search or lower(u.firstName) like :search"
                    + " or lower(u.lastName) like :search)", term == null ? null : term.toLowerCase(),
            "lower(u.username)" + operator + "username", lower(username), "lower(u.email)" + operator + "email", lower(email),
            "lower(u.firstName)" + operator + "first", lower(first), "lower(u.lastName)" + operator + "last", lower(last),
            "u.emailVerified = :verified", emailVerified, "u.enabled = :enabled", enabled,
            "u.id in (select f.user.id from FederatedIdentityEntity f where f.identityProvider = :idp)", idpAlias,
            "u.id in (select f.user.id from FederatedIdentityEntity f where f.federatedUserId = :idpUser)", idpUserId };
        StringBuilder attributes = new StringBuilder();
        // q is trimmed and split on runs of whitespace; each key:value piece adds one subquery,
        // e.g. q=dept:ops team:a yields n0/v0 and n1/v1, and a user must have both attributes.
        String[] pairs = searchQuery == null ? new String[0] : searchQuery.trim().split("\\s+");
        for (int i = 0; i < pairs.length; i++) {
            // Indexed parameter names keep each pair's name and value apart within one query.
            attributes.append(" and u.id in (select a.user.id from UserAttributeEntity a where a.name = :n").append(i)
                    .append(" and a.value = :v").append(i).append(")");
        }
        // The fixed where true lets each attribute clause begin with and; only the list query
        // passes u.username to the helper, the count query passes null.
        Query<T> query = KeycloakModelUtils.query(session, type, select + " from UserEntity u where true" + attributes,
                type == UserEntity.class ? "u.username" : null, conditions);
        for (int i = 0; i < pairs.length; i++) {
            query.setParameter("n" + i, pairs[i].split(":", 2)[0]).setParameter("v" + i, pairs[i].split(":", 2)[1]);
        }
        return query;
    }

    /**
     * Lowercases while keeping null, so an absent filter stays absent.
     */
    private static String lower(String value) {
        return value == null ? null : value.toLowerCase();
    }
}
