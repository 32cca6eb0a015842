/*
 * REST resource for a realm's organizations: it creates them, searches them, resolves one by id
 * and lists a user's organizations. The constructor rejects the whole resource with 404 unless the
 * realm settings have organizations enabled, so every endpoint depends on that check. Each
 * endpoint works through runJobInTransaction and collects its results into a list before the
 * transaction ends, streaming them afterwards. get checks that an id belongs to the realm and
 * hands off to OrganizationResource. organizationsOf is shared with OrganizationMemberResource.
 */
package org.keycloak.organization.admin.resource;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.List;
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

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.OrganizationRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.OrganizationManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.admin.AdminAuth;

/** The realm's organizations ({@code /admin/realms/{realm}/organizations}), where the realm has them on. */
public class OrganizationsResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public OrganizationsResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
        // Boolean.TRUE.equals treats a null organizationsEnabled as off, so only an explicit true
        // lets the resource be built.
        if (!Boolean.TRUE.equals(runJobInTransaction(session -> new RealmManager(session).toRepresentation(session.find(RealmEntity.class,
                realm.getId())).organizationsEnabled))) {
            throw new NotFoundException("Organizations not enabled for this realm.");
        }
    }

    /** Creates an organization: 201, 409 for a taken name or domain. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response create(OrganizationRepresentation organization) {
        return runJobInTransaction(session -> {
            // The realm is reloaded by id in this transaction's session before create is called.
            OrganizationEntity created = new OrganizationManager(session).create(session.find(RealmEntity.class, realm.getId()), organization);
            // The event is recorded only after create returns; if create throws, nothing is
            // recorded.
            auth.adminEvent(session, realm, "CREATE", "ORGANIZATION", "organizations/" + created.getId(), organization);
            // The Location header is the request's base URL, plus the realm's admin organizations
            // path, plus the new id.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/organizations/"
                    + created.getId())).build();
        });
    }

    /** The organizations by a search of name or domain ({@code exact} or not), or by attributes ({@code q}, as {@code key:value}). */
    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<OrganizationRepresentation> search(@QueryParam("search") String search, @QueryParam("q") String searchQuery,
            @QueryParam("exact") Boolean exact, @QueryParam("first") @DefaultValue("0") Integer first,
            @QueryParam("max") @DefaultValue("10") Integer max, @QueryParam("briefRepresentation") @DefaultValue("true") boolean briefRepresentation) {
        return runJobInTransaction(session -> {
            OrganizationManager organizations = new OrganizationManager(session);
            // Every organization of the realm is loaded and filtered in memory. The order is
            // search, then q, then skip and limit, then attributes are dropped for brief output.
            return organizations.getOrganizations(realm.getId()).stream().map(organization -> organizations.toRepresentation(organization,
                    false)).filter(rep -> search == null || Stream.concat(Stream.of(rep.name), rep.domains.stream().map(domain -> domain.name))
                            .anyMatch(name -> Boolean.TRUE.equals(exact) ? name.equals(search) : name.toLowerCase().contains(search.toLowerCase())))
                    .filter(rep -> searchQuery == null || Stream.of(searchQuery.split(" ")).map(pair -> pair.split(":", 2))
                            .allMatch(pair -> rep.attributes.getOrDefault(pair[0], List.of()).contains(pair.length > 1 ? pair[1] : "")))
                    .skip(first).limit(max).peek(rep -> rep.attributes = briefRepresentation ? null : rep.attributes).toList();
        }).stream();
    }

    @Path("{org-id}")
    public OrganizationResource get(@PathParam("org-id") String orgId) {
        // find runs in its own short transaction; the entity then outlives it in
        // OrganizationResource, which uses only its id.
        OrganizationEntity organization = runJobInTransaction(session -> session.find(OrganizationEntity.class, orgId));
        // An organization from another realm is reported as not found, the same as an unknown id.
        if (organization == null || !organization.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("Organization not found.");
        }
        return new OrganizationResource(auth, realm, organization);
    }

    @GET
    @Path("members/{member-id}/organizations")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<OrganizationRepresentation> getOrganizations(@PathParam("member-id") String memberId) {
        return organizationsOf(realm, memberId);
    }

    /** The organizations of a user of the realm. */
    static Stream<OrganizationRepresentation> organizationsOf(RealmEntity realm, String userId) {
        // A missing user, or one from another realm, gives 404. The user's organizations are
        // mapped with toRepresentation(…, true) and collected into a list before the transaction
        // ends.
        return runJobInTransaction(session -> {
            UserEntity user = session.find(UserEntity.class, userId);
            if (user == null || !user.getRealmId().equals(realm.getId())) {
                throw new NotFoundException("User not found");
            }
            OrganizationManager organizations = new OrganizationManager(session);
            return organizations.getByMember(user).stream().map(organization -> organizations.toRepresentation(organization, true)).toList();
        }).stream();
    }
}
