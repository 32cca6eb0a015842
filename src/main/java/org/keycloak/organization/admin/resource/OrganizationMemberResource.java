/*
 * REST resource for the members of one organization; its only state is the OrganizationResource
 * that created it. Each endpoint passes a job to organization.run, which runs it in a transaction
 * on a freshly loaded organization entity and records an admin event when an operation is named.
 * The static user helper resolves an id within the organization's realm. Both invite endpoints
 * build and mail the action-token link through invite. Lookups by member id go through member,
 * which adds the membership check; delete calls it first, so a non-member fails with 404 before
 * the DELETE event.
 */
package org.keycloak.organization.admin.resource;

import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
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
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.MemberRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.OrganizationRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.managers.EmailManager;
import org.keycloak.services.managers.OrganizationManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;

/** The members of an organization: added, invited by mail, listed and removed. */
public class OrganizationMemberResource {

    private final OrganizationResource organization;

    public OrganizationMemberResource(OrganizationResource organization) {
        this.organization = organization;
    }

    /**
     * A null id, an unknown id and a user of another realm are all treated the same and give 404,
     * so users of other realms can't be reached through this organization.
     */
    private static UserEntity user(Session session, OrganizationEntity entity, String id) {
        UserEntity user = id == null ? null : session.find(UserEntity.class, id);
        if (user == null || !user.getRealmId().equals(entity.getRealmId())) {
            throw new NotFoundException("User does not exist");
        }
        return user;
    }

    /** Adds an existing user (its id, a JSON string) as an unmanaged member: 201; 409 for a member. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addMember(String id) {
        // Strips every quote and the surrounding whitespace from the JSON string body; for
        // example, "abc" becomes abc.
        String userId = id.replace("\"", "").trim();
        return organization.run("CREATE", "/members/" + userId, null, (session, entity) -> {
            // user() throws 404 for an unknown user or one from another realm, so addMember only
            // receives a user of this realm.
            new OrganizationManager(session).addMember(entity, user(session, entity, userId), MembershipType.UNMANAGED);
            return Response.status(Response.Status.CREATED).build();
        });
    }

    /** Mails an invitation to join: an existing user of the email joins by its link, a new one after registering. */
    @POST
    @Path("invite-user")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response inviteUser(@FormParam("email") String email, @FormParam("firstName") String firstName,
            @FormParam("lastName") String lastName) {
        // The email is looked up in the organization's realm; when no user has it, invite receives
        // null and mails a link meant for a new user.
        return organization.run("ACTION", "/members/invite-user", null, (session, entity) -> invite(session, entity,
                new UserManager(session).getUserByEmail(entity.getRealmId(), email), email));
    }

    @POST
    @Path("invite-existing-user")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response inviteExistingUser(@FormParam("id") String id) {
        // An unknown id gives 404 here; the invitation goes to the user's own stored email, so a
        // user without an email gets 400 from invite.
        return organization.run("ACTION", "/members/invite-existing-user", null, (session, entity) -> {
            UserEntity user = user(session, entity, id);
            return invite(session, entity, user, user.getEmail());
        });
    }

    /**
     * The checks run in order. A missing or blank email gives 400, then a user who is already a
     * member gives 409. Only after both does it create a token and send mail. The user may be null
     * for an invitee who has no account yet.
     */
    private static Response invite(Session session, OrganizationEntity entity, UserEntity user, String email) {
        if (email == null || email.isBlank()) {
            return ErrorResponseException.error("To invite a member you need to provide an email", Response.Status.BAD_REQUEST);
        }
        if (user != null && new OrganizationManager(session).getMembers(entity).contains(user)) {
            return ErrorResponseException.error("User already a member of the organization", Response.Status.CONFLICT);
        }
        RealmEntity realm = session.find(RealmEntity.class, entity.getRealmId());
        RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
        // The realm's admin action-token lifespan, in seconds, bounds both the link's validity and
        // the expiry shown in the mail.
        int lifespan = settings.actionTokenGeneratedByAdminLifespan;
        // The action token carries org_id and email as extra data alongside the user, for the
        // account-console client.
        String link = new TokenManager(session, realm, settings).createActionTokenLink(OrganizationManager.INVITATION, user, "account-console",
                lifespan, Map.of("org_id", entity.getId(), "email", email));
        // linkExpiration is given in minutes by integer division; for example, 43200 seconds gives
        // 720 and 90 seconds gives 1.
        EmailManager.send(settings, email, "org-invite.ftl", "orgInviteSubject", Map.of("link", link, "organization", entity.getName(),
                "linkExpiration", lifespan / 60));
        return Response.noContent().build();
    }

    /** The members, by a search of username, email and names ({@code exact} or not), and membership type. */
    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<MemberRepresentation> search(@QueryParam("search") String search, @QueryParam("exact") Boolean exact,
            @QueryParam("first") @DefaultValue("0") Integer first, @QueryParam("max") @DefaultValue("10") Integer max,
            @QueryParam("membershipType") String membershipType) {
        // All members are loaded and then filtered and paged in memory: the type filter first,
        // then the text search, then skip first and limit max. For example, first=10 and max=10
        // gives the second page of matches.
        return organization.run(null, "", null, (session, entity) -> {
            OrganizationManager organizations = new OrganizationManager(session);
            // membershipType is compared case-insensitively with the enum name. When exact is
            // true, a field must equal search exactly; otherwise any field containing it, ignoring
            // case, matches. Null fields never match.
            return organizations.getMembers(entity).stream().map(user -> organizations.toRepresentation(entity, user))
                    .filter(member -> membershipType == null || member.membershipType.name().equalsIgnoreCase(membershipType))
                    .filter(member -> search == null || Stream.of(member.username, member.email, member.firstName, member.lastName)
                            .anyMatch(value -> value != null && (Boolean.TRUE.equals(exact) ? value.equals(search)
                                    : value.toLowerCase().contains(search.toLowerCase()))))
                    .skip(first).limit(max).toList();
        }).stream();
    }

    /**
     * Resolves the user and checks membership in one transaction, so a realm user who isn't a
     * member gets the same 404 as an unknown id.
     */
    private MemberRepresentation member(String memberId) {
        return organization.run(null, "", null, (session, entity) -> {
            UserEntity user = user(session, entity, memberId);
            if (!new OrganizationManager(session).getMembers(entity).contains(user)) {
                throw new NotFoundException("Not a member of the organization");
            }
            return new OrganizationManager(session).toRepresentation(entity, user);
        });
    }

    @GET
    @Path("{member-id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public MemberRepresentation get(@PathParam("member-id") String memberId) {
        return member(memberId);
    }

    @DELETE
    @Path("{member-id}")
    public Response delete(@PathParam("member-id") String memberId) {
        // Called only for its check: it throws 404 for a non-member before the DELETE transaction
        // opens, so no event is recorded for that case.
        member(memberId);
        return organization.run("DELETE", "/members/" + memberId, null, (session, entity) -> {
            // member returns only a representation, so the user entity is resolved again in this
            // transaction's session.
            new OrganizationManager(session).removeMember(entity, user(session, entity, memberId));
            return Response.noContent().build();
        });
    }

    @GET
    @Path("{member-id}/organizations")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<OrganizationRepresentation> getOrganizations(@PathParam("member-id") String memberId) {
        // Delegates to the realm-wide lookup, so it lists all of the user's organizations in the
        // realm, whether or not the user belongs to this one.
        return OrganizationsResource.organizationsOf(organization.realm, memberId);
    }

    @GET
    @Path("count")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Long count() {
        // Counts members of every type by loading the full member collection and widening its size
        // to long.
        return organization.run(null, "", null, (session, entity) -> (long) new OrganizationManager(session).getMembers(entity).size());
    }
}
