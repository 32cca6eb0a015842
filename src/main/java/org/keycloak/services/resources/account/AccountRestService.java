/*
 * Implements the account REST API for a signed-in user. Every endpoint goes through run, which
 * reads the bearer token and verifies it in a new transaction. run then resolves the token's user
 * session and user, checks the account client roles the endpoint names, and hands a Caller to the
 * endpoint's job. The sessions, credentials, linked-accounts and organizations sub-resources are
 * given this service, so they use the same check. Endpoints read and change users, groups, client
 * sessions and consents through the manager classes and record events with Caller.event, all
 * inside the one transaction that run opens.
 */
package org.keycloak.services.resources.account;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserConsentClientScopeEntity;
import org.keycloak.models.jpa.entities.UserConsentEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.representations.account.ClientRepresentation;
import org.keycloak.representations.account.ConsentRepresentation;
import org.keycloak.representations.account.ConsentScopeRepresentation;
import org.keycloak.representations.account.UserRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.EventManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserProfileManager;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.services.resources.account.resources.ResourcesService;

/**
 * The user's own account ({@code /realms/{realm}/account}), for a bearer token of the realm's user that holds the
 * {@code account} client roles each call asks.
 */
public class AccountRestService {

    /** The caller of a request: the user and session of its token, in the request's transaction. */
    public record Caller(Session session, RealmEntity realm, RealmRepresentation settings, UserEntity user, UserSessionEntity userSession) {

        public void event(String type, String clientId, Map<String, String> details) {
            // The event carries the caller's user id and user session id, and the realm settings
            // select how EventManager records it.
            new EventManager(session, settings).event(type, clientId, user.getId(), userSession.id, null, details);
        }
    }

    /**
     * The realm as it was when this service was created; run loads it again by id in each
     * transaction.
     */
    private final RealmEntity realm;

    public AccountRestService(RealmEntity realm) {
        this.realm = realm;
    }

    /** Runs a job for the token's user, in a transaction: 401 without a valid token, 403 without one of the roles. */
    <T> T run(Function<Caller, T> job, String... roles) {
        // A request with no bearer token gets 401 before any database work.
        String bearer = HttpRequests.bearerToken();
        if (bearer == null) {
            throw new NotAuthorizedException("Bearer");
        }
        return runJobInTransaction(session -> {
            RealmEntity current = session.find(RealmEntity.class, realm.getId());
            RealmRepresentation settings = new RealmManager(session).toRepresentation(current);
            TokenManager tokens = new TokenManager(session, current, settings);
            // A null from verifyToken leaves userSession and user null, so a null claims object
            // never reaches the typ check below.
            JwtClaims claims = tokens.verifyToken(bearer);
            UserSessionEntity userSession = claims == null ? null : tokens.getUserSession(claims);
            UserEntity user = userSession == null ? null : session.find(UserEntity.class, userSession.userId);
            // A missing user session or user, a disabled user, or a typ claim other than bearer
            // all give the same 401.
            if (user == null || !user.isEnabled() || !TokenManager.BEARER.equals(claims.getClaimValue("typ"))) {
                throw new NotAuthorizedException("Bearer");
            }
            // Roles come from resource_access.account.roles; a missing resource_access or account
            // entry leaves the held list empty, which fails every role check.
            Map<?, ?> access = (Map<?, ?>) ((Map<?, ?>) Objects.requireNonNullElse(claims.getClaimValue("resource_access"), Map.of())).get("account");
            List<?> held = access == null ? List.of() : (List<?>) access.get("roles");
            // Holding any one of the listed roles is enough. With no roles listed, noneMatch is
            // true and the call gets 403.
            if (Arrays.stream(roles).noneMatch(held::contains)) {
                throw new ForbiddenException();
            }
            // The job runs inside the same transaction, so its reads and writes happen with the
            // token check in one unit.
            return job.apply(new Caller(session, current, settings, user, userSession));
        });
    }

    @GET
    @NoCache
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public UserRepresentation account(@QueryParam("userProfileMetadata") Boolean userProfileMetadata) {
        return run(caller -> {
            org.keycloak.representations.idm.UserRepresentation user = new UserManager(caller.session()).toRepresentation(caller.user());
            UserRepresentation rep = new UserRepresentation();
            rep.id = user.id;
            rep.username = user.username;
            rep.firstName = user.firstName;
            rep.lastName = user.lastName;
            rep.email = user.email;
            rep.emailVerified = user.emailVerified;
            // An empty attribute map is sent as null.
            rep.attributes = user.attributes.isEmpty() ? null : user.attributes;
            // Profile metadata is added only when userProfileMetadata=true; a missing or false
            // value leaves it out.
            if (Boolean.TRUE.equals(userProfileMetadata)) {
                rep.userProfileMetadata = new UserProfileManager(caller.session()).getMetadata(caller.realm(), UserProfileManager.USER);
            }
            return rep;
        }, "view-profile", "manage-account");
    }

    /** Updates the profile as the user profile allows; a changed email is unverified where the realm verifies email. */
    @POST
    @NoCache
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAccount(UserRepresentation rep) {
        return run(caller -> {
            org.keycloak.representations.idm.UserRepresentation user = new org.keycloak.representations.idm.UserRepresentation();
            user.username = rep.username;
            user.firstName = rep.firstName;
            user.lastName = rep.lastName;
            user.email = rep.email;
            user.attributes = rep.attributes;
            // Validation runs first, on a copy holding only the editable fields, before the
            // username and email checks.
            new UserProfileManager(caller.session()).validate(caller.realm(), user, caller.user(), UserProfileManager.USER);
            UserManager users = new UserManager(caller.session());
            // Renames are detected case-insensitively, so changing only letter case, for example
            // alice to Alice, is not a rename and skips the read-only and username checks.
            boolean renamed = rep.username != null && !rep.username.equalsIgnoreCase(caller.user().getUsername());
            if (renamed && !caller.settings().editUsernameAllowed) {
                return ErrorResponseException.error("error-user-attribute-read-only", Response.Status.BAD_REQUEST);
            }
            // The username lookup comes first; the email is looked up only when no other user
            // holds the new name and the realm forbids duplicate emails.
            UserEntity other = renamed ? users.getUserByUsername(realm.getId(), rep.username) : null;
            if (other == null && rep.email != null && !caller.settings().duplicateEmailsAllowed) {
                other = users.getUserByEmail(realm.getId(), rep.email);
            }
            // One session returns the same instance for the same row, so the reference comparison
            // tells another user apart from the caller; finding the caller's own email is not a
            // conflict.
            if (other != null && other != caller.user()) {
                return ErrorResponseException.error("User exists with same username or email", Response.Status.CONFLICT);
            }
            // The email comparison is case-sensitive. Only a changed email in a realm that
            // verifies email sets emailVerified to false; otherwise that field stays unset in the
            // update.
            if (rep.email != null && !rep.email.equals(caller.user().getEmail()) && caller.settings().verifyEmail) {
                user.emailVerified = false;
            }
            users.updateUser(caller.user(), user);
            caller.event("UPDATE_PROFILE", "account", Map.of());
            return Response.noContent().build();
        }, "manage-account");
    }

    /**
     * Each sub-resource is built per request and given this service, so its calls go through the
     * same run check.
     */
    @Path("/sessions")
    public SessionResource sessions() {
        return new SessionResource(this);
    }

    @Path("/credentials")
    public AccountCredentialResource credentials() {
        return new AccountCredentialResource(this);
    }

    @GET
    @Path("/supportedLocales")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> supportedLocales() {
        // A realm with no supported locales gets a list holding only en.
        return run(caller -> Objects.requireNonNullElse(caller.settings().supportedLocales, List.of("en")), "view-profile", "manage-account");
    }

    @Path("/linked-accounts")
    public LinkedAccountsResource linkedAccounts() {
        return new LinkedAccountsResource(this);
    }

    @GET
    @NoCache
    @Path("/groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> groupMemberships(@QueryParam("briefRepresentation") @DefaultValue("true") boolean briefRepresentation) {
        // The user's groups are found through their membership rows, and the result is collected
        // inside the job before it is streamed.
        return run(caller -> caller.session().createQuery("select g from GroupEntity g, UserGroupMembershipEntity m where m.user = :user and g.id = m.groupId",
                GroupEntity.class).setParameter("user", caller.user()).getResultStream().map(group -> {
                    GroupRepresentation rep = new RealmManager(caller.session()).toRepresentation(group);
                    // The brief form drops attributes and realm and client role mappings.
                    if (briefRepresentation) {
                        rep.attributes = null;
                        rep.realmRoles = null;
                        rep.clientRoles = null;
                    }
                    return rep;
                }).toList(), "view-groups").stream();
    }

    @Path("/organizations")
    public OrganizationsResource organizations() {
        return new OrganizationsResource(this);
    }

    /** The clients the user has sessions with, has consented to, or that are always shown, by client id or name. */
    @GET
    @NoCache
    @Path("/applications")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientRepresentation> applications(@QueryParam("name") String name) {
        return run(caller -> {
            UserSessionManager sessions = new UserSessionManager(caller.session());
            Map<String, ClientRepresentation> applications = new LinkedHashMap<>();
            // Online sessions are read first, then offline ones. A client used in both kinds ends
            // with inUse and offlineAccess both true, because the flags are only ever or-ed in.
            for (boolean offline : new boolean[] { false, true }) {
                // All sessions of the realm of this kind are read, then kept only for the caller's
                // user id, and each session contributes every client it holds.
                sessions.getUserSessions(caller.realm().getId(), offline).stream().filter(s -> s.userId.equals(caller.user().getId()))
                        .flatMap(s -> s.clientSessions.keySet().stream()).forEach(id -> {
                            ClientRepresentation app = application(caller, applications, caller.session().find(ClientEntity.class, id));
                            app.inUse |= !offline;
                            app.offlineAccess |= offline;
                        });
            }
            // A consent attaches to the client's entry and creates the entry when the client had
            // no session.
            caller.session().createQuery("from UserConsentEntity where user = :user", UserConsentEntity.class)
                    .setParameter("user", caller.user()).getResultStream().forEach(consent -> application(caller, applications,
                            caller.session().find(ClientEntity.class, consent.getClientId())).consent = toRepresentation(caller, consent));
            // Clients marked alwaysDisplayInConsole are added last, in clientId order, after the
            // session and consent clients that are already in the map.
            caller.session().createQuery("from ClientEntity where realmId = :realm order by clientId", ClientEntity.class)
                    .setParameter("realm", caller.realm().getId()).getResultStream().forEach(client -> {
                        if (Boolean.TRUE.equals(new ClientManager(caller.session()).toRepresentation(client).alwaysDisplayInConsole)) {
                            application(caller, applications, client);
                        }
                    });
            // The name filter is a case-insensitive substring match on clientId or display name;
            // for example, name=port matches a clientId of Portal.
            return applications.values().stream().filter(app -> name == null || app.clientId.toLowerCase().contains(name.toLowerCase())
                    || app.clientName != null && app.clientName.toLowerCase().contains(name.toLowerCase())).toList();
        }, "view-applications", "manage-account").stream();
    }

    private static ClientRepresentation application(Caller caller, Map<String, ClientRepresentation> applications, ClientEntity client) {
        // Entries are keyed by the client's internal id, so each client is built once and later
        // calls change flags on the same object.
        return applications.computeIfAbsent(client.getId(), id -> {
            org.keycloak.representations.idm.ClientRepresentation rep = new ClientManager(caller.session()).toRepresentation(client);
            ClientRepresentation app = new ClientRepresentation();
            app.clientId = rep.clientId;
            app.clientName = rep.name;
            app.description = rep.description;
            app.userConsentRequired = Boolean.TRUE.equals(rep.consentRequired);
            app.rootUrl = rep.rootUrl;
            app.baseUrl = rep.baseUrl;
            // A relative base is joined to the root: rootUrl R with baseUrl /app gives R/app. A
            // base starting with http, or a missing root or base, leaves baseUrl as it is.
            app.effectiveUrl = rep.baseUrl == null || rep.rootUrl == null || rep.baseUrl.startsWith("http") ? rep.baseUrl : rep.rootUrl + rep.baseUrl;
            Map<String, String> attributes = Objects.requireNonNullElse(rep.attributes, Map.of());
            app.logoUri = attributes.get("logoUri");
            app.policyUri = attributes.get("policyUri");
            app.tosUri = attributes.get("tosUri");
            return app;
        });
    }

    private static ConsentRepresentation toRepresentation(Caller caller, UserConsentEntity consent) {
        ConsentRepresentation rep = new ConsentRepresentation();
        rep.createdDate = consent.getCreatedDate();
        rep.lastUpdatedDate = consent.getLastUpdatedDate();
        // Each granted scope is looked up by id; its display text is the consent.screen.text
        // attribute, or the scope name when that attribute is missing.
        rep.grantedScopes = consent.getGrantedClientScopes().stream().map(UserConsentClientScopeEntity::getScopeId).map(id -> {
            ClientScopeEntity scope = caller.session().find(ClientScopeEntity.class, id);
            ConsentScopeRepresentation granted = new ConsentScopeRepresentation();
            granted.id = id;
            granted.name = scope.getName();
            granted.displayText = Objects.requireNonNullElse(new ClientManager(caller.session()).toRepresentation(scope).attributes,
                    Map.<String, String>of()).getOrDefault("consent.screen.text", scope.getName());
            return granted;
        }).toList();
        return rep;
    }

    private static ClientEntity client(Caller caller, String clientId) {
        // An unknown clientId in this realm gives 404.
        ClientEntity client = new ClientManager(caller.session()).getClientByClientId(caller.realm().getId(), clientId);
        if (client == null) {
            throw new NotFoundException("No client with clientId: " + clientId + " found.");
        }
        return client;
    }

    @GET
    @NoCache
    @Path("/applications/{clientId}/consent")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConsent(@PathParam("clientId") String clientId) {
        return run(caller -> {
            // uniqueResult expects at most one consent per user and client; no consent gives 204
            // with no body.
            UserConsentEntity consent = caller.session().createQuery("from UserConsentEntity where user = :user and clientId = :client",
                    UserConsentEntity.class).setParameter("user", caller.user()).setParameter("client", client(caller, clientId).getId())
                    .uniqueResult();
            return consent == null ? Response.noContent().build() : Response.ok(toRepresentation(caller, consent)).build();
        }, "view-consent", "manage-consent", "manage-account");
    }

    @DELETE
    @NoCache
    @Path("/applications/{clientId}/consent")
    @Produces(MediaType.APPLICATION_JSON)
    public Response revokeConsent(@PathParam("clientId") String clientId) {
        return run(caller -> {
            new UserManager(caller.session()).revokeConsent(caller.user(), client(caller, clientId));
            // The event uses the public clientId as its client.
            caller.event("REVOKE_GRANT", clientId, Map.of());
            return Response.noContent().build();
        }, "manage-consent", "manage-account");
    }

    @POST
    @NoCache
    @Path("/applications/{clientId}/consent")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response grantConsent(@PathParam("clientId") String clientId, ConsentRepresentation consent) {
        // Grant and update share upsertConsent and differ only in the event type they record.
        return upsertConsent(clientId, consent, "GRANT_CONSENT");
    }

    @PUT
    @NoCache
    @Path("/applications/{clientId}/consent")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateConsent(@PathParam("clientId") String clientId, ConsentRepresentation consent) {
        return upsertConsent(clientId, consent, "UPDATE_CONSENT");
    }

    /** Sets the user's consent to a client to the scopes given, which must be the client's. */
    private Response upsertConsent(String clientId, ConsentRepresentation consent, String event) {
        return run(caller -> {
            ClientEntity client = client(caller, clientId);
            ClientManager clients = new ClientManager(caller.session());
            // The allowed scopes are the client's scopes from both calls, with the flag true and
            // false.
            List<ClientScopeEntity> allowed = Stream.concat(clients.getClientScopes(client, true).stream(),
                    clients.getClientScopes(client, false).stream()).toList();
            // Every requested scope id must match one of the allowed scopes; the first unknown id
            // gives 404 before grantConsent is called.
            List<ClientScopeEntity> scopes = consent.grantedScopes.stream().map(scope -> allowed.stream()
                    .filter(candidate -> candidate.getId().equals(scope.id)).findFirst().orElseThrow(() -> new NotFoundException(
                            "Scope id " + scope.id + " not found for client " + clientId))).toList();
            UserConsentEntity granted = new UserManager(caller.session()).grantConsent(caller.user(), client, scopes, true);
            caller.event(event, clientId, Map.of());
            // The response shows the consent as stored, with each scope's name and display text
            // resolved.
            return Response.ok(toRepresentation(caller, granted)).build();
        }, "manage-consent", "manage-account");
    }

    @Path("/resources")
    public ResourcesService resources() {
        // Every request under /resources gets 404.
        throw new NotFoundException();
    }
}
