/*
 * Serves one user's admin endpoints. Almost every endpoint goes through run, which reloads the
 * user by id in a new transaction, hands that entity to a job, and records an admin event on
 * users/{id} plus a sub-path when an operation name is given; reads pass none. Credential
 * endpoints share credentials() and credential(), group endpoints share groups() and group(), and
 * the two mail endpoints share sendActionEmail. Role mappings are handed to a RoleMapperResource
 * owned by this user.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.FederatedIdentityEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.FederatedIdentityRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.representations.idm.UserSessionRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.BruteForceProtector;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.EmailManager;
import org.keycloak.services.managers.EventManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.RoleMappingManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserProfileManager;
import org.keycloak.services.managers.UserSessionManager;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

/**
 * One user of the realm: its profile, credentials, mails with action links, sessions, consents, linked identities and
 * groups.
 */
public class UserResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    /**
     * Read only for its id; jobs work on the entity that run reloads.
     */
    private final UserEntity user;

    public UserResource(AdminAuth auth, RealmEntity realm, UserEntity user) {
        this.auth = auth;
        this.realm = realm;
        this.user = user;
    }

    /** Runs a job on the user, in a transaction; with an operation given, the change is recorded as an admin event. */
    private <T> T run(String operation, String path, Object rep, BiFunction<Session, UserEntity, T> job) {
        return runJobInTransaction(session -> {
            // The job gets the user as found in this transaction's session, so its changes are
            // made there rather than on the field above.
            T result = job.apply(session, session.find(UserEntity.class, user.getId()));
            if (operation != null) {
                // The event is written after the job returns; for example, removing credential c1
                // of user u1 gives the path users/u1/credentials/c1.
                auth.adminEvent(session, realm, operation, "USER", "users/" + user.getId() + path, rep);
            }
            return result;
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UserRepresentation getUser(@QueryParam("userProfileMetadata") boolean userProfileMetadata) {
        return run(null, "", null, (session, entity) -> {
            UserRepresentation rep = new UserManager(session).toRepresentation(entity);
            // When the query parameter is absent it is false, and no metadata is added.
            if (userProfileMetadata) {
                rep.userProfileMetadata = new UserProfileManager(session).getMetadata(realm, UserProfileManager.ADMIN);
            }
            return rep;
        });
    }

    /** Updates what the representation carries, as the user profile allows; 409 for a taken username or email. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateUser(final UserRepresentation rep) {
        return run("UPDATE", "", rep, (session, entity) -> {
            // Profile validation runs first, against the realm as read in this session, before any
            // uniqueness check.
            new UserProfileManager(session).validate(session.find(RealmEntity.class, realm.getId()), rep, entity, UserProfileManager.ADMIN);
            UserManager users = new UserManager(session);
            // A username held by another user is a conflict. The email is checked only when the
            // username is free or the user's own, the email is given, and the realm disallows
            // duplicate emails. Example: username U is this user's, email E belongs to another
            // user, and duplicates are not allowed, so other becomes that user and the result is
            // 409.
            UserEntity other = rep.username == null ? null : users.getUserByUsername(realm.getId(), rep.username);
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            if ((other == null || other == entity) && rep.email != null && !settings.duplicateEmailsAllowed) {
                other = users.getUserByEmail(realm.getId(), rep.email);
            }
            if (other != null && other != entity) {
                return ErrorResponseException.error("User exists with same username or email", Status.CONFLICT);
            }
            // Brute-force state is cleared only on a change from disabled to enabled, and
            // isEnabled must be read here, before updateUser overwrites it.
            if (Boolean.TRUE.equals(rep.enabled) && !entity.isEnabled()) {
                new BruteForceProtector(settings).clear(entity);
            }
            users.updateUser(entity, rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    public Response deleteUser() {
        return run("DELETE", "", null, (session, entity) -> {
            new UserManager(session).removeUser(entity);
            return Response.noContent().build();
        });
    }

    @GET
    @Path("unmanagedAttributes")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, List<String>> getUnmanagedAttributes() {
        return run(null, "", null, (session, entity) -> new UserProfileManager(session)
                .getUnmanagedAttributes(session.find(RealmEntity.class, realm.getId()), entity));
    }

    /** The user's credentials in their order; their secrets are not shown. */
    @GET
    @Path("credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<CredentialRepresentation> credentials() {
        // The list is built inside the transaction and only then streamed.
        return run(null, "", null, (session, entity) -> credentials(session, entity).stream().map(UserManager::toRepresentation)
                .toList()).stream();
    }

    private static List<CredentialEntity> credentials(Session session, UserEntity user) {
        // Entries of the PASSWORD_HISTORY type are left out, so the list, lookup, move and removal
        // endpoints here work only on the other credentials; order is by priority, then creation
        // date.
        return session.createQuery("from CredentialEntity where user = :user and type <> :history order by priority, createdDate",
                CredentialEntity.class).setParameter("user", user).setParameter("history", UserManager.PASSWORD_HISTORY).list();
    }

    private static CredentialEntity credential(Session session, UserEntity user, String credentialId) {
        // Searching only this user's list makes a credential of another user, or a history entry,
        // a 404.
        return credentials(session, user).stream().filter(credential -> credential.getId().equals(credentialId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Credential not found"));
    }

    @DELETE
    @Path("credentials/{credentialId}")
    public void removeCredential(@PathParam("credentialId") String credentialId) {
        run("ACTION", "/credentials/" + credentialId, null, (session, entity) -> {
            // credential() throws 404 before anything is removed; the event path carries the
            // requested id.
            session.remove(credential(session, entity, credentialId));
            return null;
        });
    }

    @PUT
    @Path("credentials/{credentialId}/userLabel")
    @Consumes(MediaType.TEXT_PLAIN)
    public void setCredentialUserLabel(@PathParam("credentialId") String credentialId, String userLabel) {
        run("ACTION", "/credentials/" + credentialId, null, (session, entity) -> {
            credential(session, entity, credentialId).setUserLabel(userLabel);
            return null;
        });
    }

    @POST
    @Path("credentials/{credentialId}/moveToFirst")
    public void moveCredentialToFirst(@PathParam("credentialId") String credentialId) {
        // A null previous id means insertion at index 0.
        moveCredentialAfter(credentialId, null);
    }

    /** Moves a credential to just after another one, or first (no other one given). */
    @POST
    @Path("credentials/{credentialId}/moveAfter/{newPreviousCredentialId}")
    public void moveCredentialAfter(@PathParam("credentialId") String credentialId,
            @PathParam("newPreviousCredentialId") String newPreviousCredentialId) {
        run("ACTION", "/credentials/" + credentialId, null, (session, entity) -> {
            // Copied into an ArrayList so it can be reordered in place.
            List<CredentialEntity> ordered = new ArrayList<>(credentials(session, entity));
            CredentialEntity moved = credential(session, entity, credentialId);
            ordered.remove(moved);
            // The index is taken after the removal, so it is the new previous credential's place
            // in the shortened list plus one. Example: for order A,B,C,D and moving A after C,
            // removing A leaves B,C,D, C is at 1, and A goes to 2, giving B,C,A,D.
            ordered.add(newPreviousCredentialId == null ? 0 : ordered.indexOf(credential(session, entity, newPreviousCredentialId)) + 1,
                    moved);
            for (int i = 0; i < ordered.size(); i++) {
                // All priorities are rewritten as 0, 10, 20 and so on, here B 0, C 10, A 20, D 30,
                // which the priority ordering of credentials() then returns.
                ordered.get(i).setPriority(i * 10);
            }
            return null;
        });
    }

    @PUT
    @Path("disable-credential-types")
    @Consumes(MediaType.APPLICATION_JSON)
    public void disableCredentialType(List<String> credentialTypes) {
        run("ACTION", "/disable-credential-types", credentialTypes, (session, entity) -> {
            // Types are matched by exact string; an empty list removes nothing.
            credentials(session, entity).stream().filter(credential -> credentialTypes.contains(credential.getType()))
                    .forEach(session::remove);
            return null;
        });
    }

    @GET
    @Path("configured-user-storage-credential-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<String> getConfiguredUserStorageCredentialTypes() {
        // Returns no types, whatever the user has.
        return Stream.of();
    }

    /** Sets a password, as the realm's password policy allows (400 naming the broken rule); a temporary one must be changed. */
    @PUT
    @Path("reset-password")
    @Consumes(MediaType.APPLICATION_JSON)
    public void resetPassword(CredentialRepresentation cred) {
        // An empty or missing password is rejected before any transaction starts, so no admin
        // event is recorded for it.
        if (cred == null || cred.value == null || cred.value.isEmpty()) {
            throw new BadRequestException(ErrorResponseException.error("Password cannot be empty", Status.BAD_REQUEST));
        }
        run("ACTION", "/reset-password", null, (session, entity) -> {
            UserManager users = new UserManager(session);
            // A non-null result is a failed policy rule; its first two entries go into the 400
            // error.
            String[] broken = users.checkPasswordPolicy(entity, cred.value);
            if (broken != null) {
                throw new BadRequestException(ErrorResponseException.error(broken[0], broken[1], Status.BAD_REQUEST));
            }
            users.setPassword(entity, cred.value);
            // A missing or false temporary flag counts as permanent and removes the
            // update-password action.
            if (Boolean.TRUE.equals(cred.temporary)) {
                users.addRequiredAction(entity, UserManager.UPDATE_PASSWORD);
            } else {
                users.removeRequiredAction(entity, UserManager.UPDATE_PASSWORD);
            }
            return null;
        });
    }

    /** Mails the user a link that leads through the given required actions. */
    @PUT
    @Path("execute-actions-email")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response executeActionsEmail(@QueryParam("redirect_uri") String redirectUri, @QueryParam("client_id") String clientId,
            @QueryParam("lifespan") Integer lifespan, List<String> actions) {
        // The actions go into the token's rqac claim and, joined with commas, into the mail.
        return sendActionEmail("execute-actions", redirectUri, clientId, lifespan, actions, "executeActions.ftl", "executeActionsSubject");
    }

    @Deprecated
    @PUT
    @Path("reset-password-email")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response resetPasswordEmail(@QueryParam("redirect_uri") String redirectUri, @QueryParam("client_id") String clientId) {
        // Mails a link leading through the update-password action only, with the default lifespan.
        return executeActionsEmail(redirectUri, clientId, null, List.of(UserManager.UPDATE_PASSWORD));
    }

    @PUT
    @Path("send-verify-email")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sendVerifyEmail(@QueryParam("redirect_uri") String redirectUri, @QueryParam("client_id") String clientId,
            @QueryParam("lifespan") Integer lifespan) {
        // With no actions, sendActionEmail puts the user's email in the eml claim and leaves the
        // mail's requiredActions text empty.
        return sendActionEmail("verify-email", redirectUri, clientId, lifespan, null, "email-verification.ftl", "emailVerificationSubject");
    }

    private Response sendActionEmail(String type, String redirectUri, String clientId, Integer lifespan, List<String> actions,
            String template, String subject) {
        return run("ACTION", "/" + type + "-email", actions, (session, entity) -> {
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            // Without client_id, the account client is used.
            String client = clientId == null ? "account" : clientId;
            if (!entity.isEnabled() || new ClientManager(session).getClientByClientId(realm.getId(), client) == null) {
                // Both failures return a 400 response rather than throw; when the user is disabled
                // that message wins, whether or not the client exists.
                return ErrorResponseException.error(entity.isEnabled() ? "Client doesn't exist" : "User is disabled", Status.BAD_REQUEST);
            }
            // The realm's admin action token lifespan applies when none is given; linkExpiration
            // in the mail is life / 60 in integer division, so 43200 gives 720 and 90 gives 1.
            int life = lifespan == null ? settings.actionTokenGeneratedByAdminLifespan : lifespan;
            Map<String, Object> claims = new HashMap<>();
            // Exactly one of the two claims is set, chosen by whether actions were given.
            claims.put(actions == null ? "eml" : "rqac", actions == null ? entity.getEmail() : actions);
            if (redirectUri != null) {
                claims.put("reduri", redirectUri);
            }
            // The link is built from the type, the user, the client and the claims, then sent with
            // the template and subject key passed in.
            String link = new TokenManager(session, realm, settings).createActionTokenLink(type, entity, client, life, claims);
            EmailManager.send(settings, entity, template, subject, Map.of("link", link, "linkExpiration", life / 60,
                    "requiredActions", actions == null ? "" : String.join(", ", actions)));
            return Response.noContent().build();
        });
    }

    @GET
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserSessionRepresentation> getSessions() {
        // Online sessions of the user across all clients.
        return sessions(false, null);
    }

    @GET
    @Path("offline-sessions/{clientUuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserSessionRepresentation> getOfflineSessions(@PathParam("clientUuid") String clientUuid) {
        // Offline sessions of the user that include a client session keyed by the given client
        // UUID.
        return sessions(true, clientUuid);
    }

    private Stream<UserSessionRepresentation> sessions(boolean offline, String clientId) {
        return run(null, "", null, (session, entity) -> {
            UserSessionManager sessions = new UserSessionManager(session);
            // Loads the realm's sessions of the given kind, then keeps in memory those whose
            // userId is this user's and, when a client id is given, whose clientSessions map has
            // it as a key.
            return sessions.getUserSessions(realm.getId(), offline).stream().filter(userSession -> userSession.userId.equals(user.getId())
                    && (clientId == null || userSession.clientSessions.containsKey(clientId))).map(sessions::toRepresentation).toList();
        }).stream();
    }

    /** Ends all the user's sessions. */
    @POST
    @Path("logout")
    public void logout() {
        run("ACTION", "/logout", null, (session, entity) -> {
            // Removes the sessions by realm and user id; the admin event is recorded under the
            // logout path.
            new UserSessionManager(session).removeUserSessions(realm.getId(), entity.getId());
            return null;
        });
    }

    /** Gives the admin a session as the user: its SSO cookies, and the user's account console to go to. */
    @POST
    @Path("impersonation")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> impersonate() {
        return run("ACTION", "/impersonation", null, (session, entity) -> {
            UserSessionEntity userSession = new UserSessionManager(session).createUserSession(entity, entity.getUsername(),
                    HttpRequests.remoteAddress(), "impersonate", false);
            // The note ties the new session to the admin who asked for it.
            userSession.notes.put("IMPERSONATOR_ID", auth.user().getId());
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            // Cookies are added as Set-Cookie headers straight onto the Vert.x response of the
            // current request, since the method's return value is only the JSON body.
            HttpServerResponse response = CurrentRequestManager.get().unwrap(RoutingContext.class).response();
            AuthenticationProcessor.identityCookies(session, realm, settings, userSession)
                    .forEach(cookie -> response.headers().add(HttpHeaders.SET_COOKIE, cookie.toString()));
            // Besides the admin event that run records, an IMPERSONATE event naming the admin's
            // username is written for the user and the new session.
            new EventManager(session, settings).event("IMPERSONATE", null, entity.getId(), userSession.id, null,
                    Map.of("impersonator", auth.user().getUsername()));
            // sameRealm is true when the admin's realm is the realm of the impersonated user.
            return Map.of("redirect", HttpRequests.baseUrl() + "/realms/" + realm.getName() + "/account",
                    "sameRealm", auth.realm().getId().equals(realm.getId()));
        });
    }

    @GET
    @Path("consents")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, Object>> getConsents() {
        return run(null, "", null, (session, entity) -> new UserManager(session).getConsents(entity)).stream();
    }

    @DELETE
    @Path("consents/{client}")
    public void revokeConsent(@PathParam("client") String clientId) {
        run("ACTION", "/consents/" + clientId, null, (session, entity) -> {
            ClientEntity client = new ClientManager(session).getClientByClientId(realm.getId(), clientId);
            // An unknown client and a false result from revokeConsent give the same 404.
            if (client == null || !new UserManager(session).revokeConsent(entity, client)) {
                throw new NotFoundException("Consent nor offline token not found");
            }
            return null;
        });
    }

    @GET
    @Path("federated-identity")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<FederatedIdentityRepresentation> getFederatedIdentity() {
        return run(null, "", null, (session, entity) -> {
            UserManager users = new UserManager(session);
            return users.getFederatedIdentities(entity).stream().map(users::toRepresentation).toList();
        }).stream();
    }

    /** Links the user to an identity of one of the realm's identity providers: 404 for an unknown provider, 409 when linked. */
    @POST
    @Path("federated-identity/{provider}")
    public Response addFederatedIdentity(@PathParam("provider") String provider, FederatedIdentityRepresentation rep) {
        return run("CREATE", "/federated-identity/" + provider, rep, (session, entity) -> {
            UserManager users = new UserManager(session);
            // The provider must be an identity provider alias of this realm; a count of zero
            // returns 404.
            if (session.createQuery("select count(i) from IdentityProviderEntity i where realmId = :realm and alias = :alias", Long.class)
                    .setParameter("realm", realm.getId()).setParameter("alias", provider).getSingleResult() == 0) {
                return ErrorResponseException.error("Could not find identity provider", Status.NOT_FOUND);
            }
            // An existing link to the same provider returns 409.
            if (users.getFederatedIdentities(entity).stream().anyMatch(identity -> identity.getIdentityProvider().equals(provider))) {
                return ErrorResponseException.error("User is already linked with provider", Status.CONFLICT);
            }
            // The provider from the path overrides any provider in the body.
            rep.identityProvider = provider;
            users.addFederatedIdentity(entity, rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    @Path("federated-identity/{provider}")
    public void removeFederatedIdentity(@PathParam("provider") String provider) {
        run("DELETE", "/federated-identity/" + provider, null, (session, entity) -> {
            // The first link to the provider is removed; no link gives 404.
            FederatedIdentityEntity identity = new UserManager(session).getFederatedIdentities(entity).stream()
                    .filter(linked -> linked.getIdentityProvider().equals(provider)).findFirst()
                    .orElseThrow(() -> new NotFoundException("Link not found"));
            session.remove(identity);
            return null;
        });
    }

    @Path("role-mappings")
    public RoleMapperResource getRoleMappings() {
        // The role mapping path becomes the event path of changes made through it.
        return new RoleMapperResource(auth, realm, RoleMappingManager.Owner.USER, user.getId(), "users/" + user.getId() + "/role-mappings");
    }

    @GET
    @Path("groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> groupMembership(@QueryParam("search") String search, @QueryParam("first") Integer firstResults,
            @QueryParam("max") Integer maxResults, @DefaultValue("true") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        // Paging runs in memory over the full filtered list: skip first (default 0), then keep max
        // (default 100).
        return run(null, "", null, (session, entity) -> groups(session, entity, search).stream()
                .skip(firstResults == null ? 0 : firstResults).limit(maxResults == null ? 100 : maxResults)
                .map(new RealmManager(session)::toRepresentation).toList()).stream();
    }

    @GET
    @Path("groups/count")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getGroupMembershipCount(@QueryParam("search") String search) {
        // Counts with the same search filter, ignoring paging.
        return run(null, "", null, (session, entity) -> Map.of("count", (long) groups(session, entity, search).size()));
    }

    private static List<GroupEntity> groups(Session session, UserEntity user, String search) {
        // The search is lowercased and wrapped in %, so null matches every name and, for example,
        // Dev becomes %dev%, matching any name containing dev in any case.
        return session.createQuery("select g from UserGroupMembershipEntity m, GroupEntity g where m.user = :user and g.id = m.groupId"
                + " and g.type = 0 and lower(g.name) like :search order by g.name", GroupEntity.class).setParameter("user", user)
                .setParameter("search", "%" + (search == null ? "" : search.toLowerCase()) + "%").list();
    }

    @PUT
    @Path("groups/{groupId}")
    public void joinGroup(@PathParam("groupId") String groupId) {
        run("CREATE", "/groups/" + groupId, null, (session, entity) -> {
            // A group already in the user's list as groups() returns it is left alone and no
            // membership is added; the event is recorded either way.
            if (groups(session, entity, null).stream().noneMatch(group -> group.getId().equals(groupId))) {
                new UserManager(session).joinGroup(entity, group(session, groupId).getId());
            }
            return null;
        });
    }

    @DELETE
    @Path("groups/{groupId}")
    public void removeMembership(@PathParam("groupId") String groupId) {
        // group() gives 404 for an unknown or foreign group before the delete; a group the user is
        // not in deletes zero rows without error.
        run("DELETE", "/groups/" + groupId, null, (session, entity) -> session.createMutationQuery(
                "delete from UserGroupMembershipEntity where user = :user and groupId = :group").setParameter("user", entity)
                .setParameter("group", group(session, groupId).getId()).executeUpdate());
    }

    private GroupEntity group(Session session, String groupId) {
        GroupEntity group = session.find(GroupEntity.class, groupId);
        // A group of another realm is reported as not found.
        if (group == null || !group.getRealm().equals(realm.getId())) {
            throw new NotFoundException("Group not found");
        }
        return group;
    }
}
