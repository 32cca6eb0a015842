/*
 * Serves the admin REST API of one realm. It reads, updates and deletes the realm and routes to
 * the sub-resources for users, clients, groups, roles and the rest. It also handles events,
 * sessions, revocation, SMTP tests, partial export and import, and default groups and client
 * scopes. Endpoints that touch storage run their work through runJobInTransaction and find the
 * realm entity again by id when they change it. Most writes record an admin event through auth in
 * the same transaction, after the change. The event queries share find and date, and the import's
 * per-type logic lives in the PartialImport record.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.hibernate.Session;
import org.keycloak.admin.ui.rest.AdminExtResource;
import org.keycloak.events.jpa.AdminEventEntity;
import org.keycloak.events.jpa.EventEntity;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.organization.admin.resource.OrganizationsResource;
import org.keycloak.protocol.saml.EntityDescriptorDescriptionConverter;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.adapters.action.GlobalRequestResult;
import org.keycloak.representations.idm.AdminEventRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.representations.idm.EventRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.PartialImportRepresentation;
import org.keycloak.representations.idm.RealmEventsConfigRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.RolesRepresentation;
import org.keycloak.representations.oidc.OIDCClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.clientregistration.oidc.DescriptionConverter;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.EmailManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.util.JsonSerialization;

/**
 * The admin API of one realm, for a caller that may administer it.
 */
public class RealmAdminResource {

    /**
     * The caller's admin context: it records admin events, gives the logged-in user, and is passed
     * on to the sub-resources.
     */
    private final AdminAuth auth;
    /**
     * The realm as handed in. Methods that change it first find the entity by this realm's id in
     * their own session.
     */
    private final RealmEntity realm;

    public RealmAdminResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RealmRepresentation getRealm() {
        // Read in a transaction of its own; other endpoints here call this method to get the
        // current settings.
        return runJobInTransaction(session -> new RealmManager(session).toRepresentation(realm));
    }

    /** Updates the settings the representation carries; a new name must be free. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRealm(final RealmRepresentation rep) {
        return runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            // A rename is checked only when the name differs. The conflict is returned before
            // anything is changed, so a taken name leaves the realm as it was.
            if (rep.realm != null && !rep.realm.equals(entity.getName())) {
                if (realms.getRealmByName(rep.realm) != null) {
                    return ErrorResponseException.error("Realm with same name exists", Status.CONFLICT);
                }
                entity.setName(rep.realm);
            }
            // Runs after the rename; events/config sends a representation carrying only the event
            // settings through this same path.
            realms.updateRealm(entity, rep);
            // The event carries the representation as it was sent.
            auth.adminEvent(session, realm, "UPDATE", "REALM", "", rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    public void deleteRealm() {
        // Removes the realm with no admin event; the entity is loaded by id so the removal happens
        // in this session.
        runJobInTransaction(session -> {
            new RealmManager(session).removeRealm(session.find(RealmEntity.class, realm.getId()));
            return null;
        });
    }

    @Path("users")
    public UsersResource users() {
        return new UsersResource(auth, realm);
    }

    @Path("clients")
    public ClientsResource getClients() {
        return new ClientsResource(auth, realm);
    }

    @Path("client-scopes")
    public ClientScopesResource getClientScopes() {
        return new ClientScopesResource(auth, realm);
    }

    /**
     * A second path that serves the same client-scope resource.
     */
    @Path("client-templates")
    public ClientScopesResource getClientTemplates() {
        return getClientScopes();
    }

    @Path("clients-initial-access")
    public ClientInitialAccessResource getClientInitialAccess() {
        return new ClientInitialAccessResource(auth, realm);
    }

    @Path("client-registration-policy")
    public ClientRegistrationPolicyResource getClientRegistrationPolicy() {
        return new ClientRegistrationPolicyResource();
    }

    @Path("client-policies/policies")
    public ClientPoliciesResource getClientPoliciesResource() {
        return new ClientPoliciesResource(auth, realm);
    }

    @Path("client-policies/profiles")
    public ClientProfilesResource getClientProfilesResource() {
        return new ClientProfilesResource(auth, realm);
    }

    @Path("client-types")
    public ClientTypesResource getClientTypesResource() {
        return new ClientTypesResource(auth, realm);
    }

    @Path("roles")
    public RoleContainerResource getRoleContainerResource() {
        return new RoleContainerResource(auth, realm, null);
    }

    @Path("roles-by-id")
    public RoleByIdResource rolesById() {
        return new RoleByIdResource(auth, realm);
    }

    @Path("groups")
    public GroupsResource getGroups() {
        return new GroupsResource(auth, realm);
    }

    @GET
    @Path("group-by-path/{path: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public GroupRepresentation getGroupByPath(@PathParam("path") String path) {
        return runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            GroupEntity group = realms.getGroupByPath(realm.getId(), path);
            if (group == null) {
                throw new NotFoundException("Group path does not exist");
            }
            return realms.toRepresentation(group);
        });
    }

    @Path("authentication")
    public AuthenticationManagementResource flows() {
        return new AuthenticationManagementResource(auth, realm);
    }

    @Path("identity-provider")
    public IdentityProvidersResource getIdentityProviderResource() {
        return new IdentityProvidersResource(auth, realm);
    }

    @Path("organizations")
    public OrganizationsResource organizations() {
        return new OrganizationsResource(auth, realm);
    }

    @Path("components")
    public ComponentResource getComponents() {
        return new ComponentResource(auth, realm);
    }

    @Path("keys")
    public KeyResource keys() {
        return new KeyResource(realm);
    }

    @Path("attack-detection")
    public AttackDetectionResource getAttackDetection() {
        return new AttackDetectionResource(auth, realm);
    }

    @Path("localization")
    public RealmLocalizationResource getLocalization() {
        return new RealmLocalizationResource(auth, realm);
    }

    /** The realm resources that extensions add: the cache-clearing ones, and the admin console's ({@code ui-ext}). */
    @Path("{extension}")
    public Object extension(@PathParam("extension") String extension) {
        // A segment that no literal path of this class matches comes here, since JAX-RS prefers
        // literal paths over templates; any name not listed gives 404.
        return switch (extension) {
            case "clear-realm-cache" -> new ClearRealmCacheResource();
            case "clear-user-cache" -> new ClearUserCacheResource();
            case "clear-keys-cache" -> new ClearKeysCacheResource();
            case "clear-crl-cache" -> new ClearCrlCacheResource();
            case "ui-ext" -> new AdminExtResource(auth, realm);
            case "user-storage" -> new UserStorageProviderResource(auth, realm);
            case "testLDAPConnection" -> new TestLdapConnectionResource(realm);
            case "ldap-server-capabilities" -> new LdapServerCapabilitiesResource(realm);
            default -> throw new NotFoundException();
        };
    }

    @GET
    @Path("events/config")
    @Produces(MediaType.APPLICATION_JSON)
    public RealmEventsConfigRepresentation getRealmEventsConfig() {
        // Converts the whole realm representation with the JSON mapper, so the events fields are
        // filled from the realm fields of the same name.
        return JsonSerialization.mapper.convertValue(getRealm(), RealmEventsConfigRepresentation.class);
    }

    @PUT
    @Path("events/config")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateRealmEventsConfig(final RealmEventsConfigRepresentation rep) {
        // The event settings become a realm representation whose other fields stay unset.
        // updateRealm applies only what it carries, and with no realm name it renames nothing.
        updateRealm(JsonSerialization.mapper.convertValue(rep, RealmRepresentation.class));
    }

    /** The realm's user events, newest first (or oldest, with direction {@code asc}), filtered and paged. */
    @GET
    @Path("events")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<EventRepresentation> getEvents(@QueryParam("type") List<String> types, @QueryParam("client") String client,
            @QueryParam("user") String user, @QueryParam("dateFrom") String dateFrom, @QueryParam("dateTo") String dateTo,
            @QueryParam("ipAddress") String ipAddress, @QueryParam("first") Integer firstResult,
            @QueryParam("max") Integer maxResults, @QueryParam("direction") String direction) {
        // Conditions are clause and value pairs, and a null value drops its clause, so an empty
        // types list, turned into null, filters nothing. dateTo is moved on by one day so that the
        // end day is included: a dateTo of 1000 milliseconds bounds the query below 86401000.
        return runJobInTransaction(session -> find(session, EventEntity.class, "eventTime", direction, firstResult, maxResults,
                "type in :types", types == null || types.isEmpty() ? null : types, "clientId = :client", client, "userId = :user", user,
                "eventTime >= :from", date(dateFrom, 0), "eventTime < :to", date(dateTo, 1), "ipAddress = :ip", ipAddress)
                .stream().map(event -> {
                    EventRepresentation rep = new EventRepresentation();
                    rep.time = event.getEventTime();
                    rep.type = event.getType();
                    rep.realmId = event.getRealmId();
                    rep.clientId = event.getClientId();
                    rep.userId = event.getUserId();
                    rep.sessionId = event.getSessionId();
                    rep.ipAddress = event.getIpAddress();
                    rep.error = event.getError();
                    // The details are stored as JSON text and read back into a map.
                    rep.details = JsonSerialization.readValue(event.getDetailsJson(), Map.class);
                    return rep;
                }).toList()).stream();
    }

    /** The realm's admin events, newest first (or oldest, with direction {@code asc}), filtered and paged. */
    @GET
    @Path("admin-events")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<AdminEventRepresentation> getEvents(@QueryParam("operationTypes") List<String> operationTypes,
            @QueryParam("authRealm") String authRealm, @QueryParam("authClient") String authClient,
            @QueryParam("authUser") String authUser, @QueryParam("authIpAddress") String authIpAddress,
            @QueryParam("resourcePath") String resourcePath, @QueryParam("dateFrom") String dateFrom,
            @QueryParam("dateTo") String dateTo, @QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults,
            @QueryParam("resourceTypes") List<String> resourceTypes, @QueryParam("direction") String direction) {
        // Same pairing as for user events; asterisks are removed from resourcePath before it is
        // bound to the like clause.
        return runJobInTransaction(session -> find(session, AdminEventEntity.class, "adminEventTime", direction, firstResult,
                maxResults, "operationType in :operations", operationTypes == null || operationTypes.isEmpty() ? null : operationTypes,
                "authRealmId = :authRealm", authRealm, "authClientId = :authClient", authClient, "authUserId = :authUser", authUser,
                "authIpAddress = :ip", authIpAddress, "resourcePath like :path", resourcePath == null ? null : resourcePath.replace("*", ""),
                "adminEventTime >= :from", date(dateFrom, 0), "adminEventTime < :to", date(dateTo, 1),
                "resourceType in :resourceTypes", resourceTypes == null || resourceTypes.isEmpty() ? null : resourceTypes)
                .stream().map(event -> {
                    AdminEventRepresentation rep = new AdminEventRepresentation();
                    rep.time = event.getAdminEventTime();
                    rep.realmId = event.getRealmId();
                    rep.authDetails = new AdminEventRepresentation.AuthDetails();
                    rep.authDetails.realmId = event.getAuthRealmId();
                    rep.authDetails.clientId = event.getAuthClientId();
                    rep.authDetails.userId = event.getAuthUserId();
                    rep.authDetails.ipAddress = event.getAuthIpAddress();
                    rep.operationType = event.getOperationType();
                    rep.resourceType = event.getResourceType();
                    rep.resourcePath = event.getResourcePath();
                    rep.representation = event.getRepresentation();
                    return rep;
                }).toList()).stream();
    }

    @DELETE
    @Path("events")
    public void clearEvents() {
        // Deletes all the realm's user events in one bulk statement and records no admin event.
        runJobInTransaction(session -> session.createMutationQuery("delete from EventEntity where realmId = :realm")
                .setParameter("realm", realm.getId()).executeUpdate());
    }

    @DELETE
    @Path("admin-events")
    public void clearAdminEvents() {
        // As above for admin events; the deletion itself is not recorded as one.
        runJobInTransaction(session -> session.createMutationQuery("delete from AdminEventEntity where realmId = :realm")
                .setParameter("realm", realm.getId()).executeUpdate());
    }

    /** A page of the realm's events of an entity, with the conditions (clause, value pairs) whose value is set. */
    private <T> List<T> find(Session session, Class<T> type, String time, String direction, Integer first, Integer max,
            Object... conditions) {
        // The realm condition is put first, so every query is limited to this realm whatever the
        // caller passes.
        Object[] all = Stream.concat(Stream.of("realmId = :realm", realm.getId()), Stream.of(conditions)).toArray();
        // Any direction but asc, in any letter case, and none at all, sorts newest first. Paging
        // defaults to the first 100 rows.
        return KeycloakModelUtils.query(session, type, "from " + type.getSimpleName() + " where true",
                time + ("asc".equalsIgnoreCase(direction) ? " asc" : " desc"), all)
                .setFirstResult(first == null ? 0 : first).setMaxResults(max == null ? 100 : max).list();
    }

    /** A date (yyyy-MM-dd, or milliseconds) as milliseconds, moved on by days. */
    private static Long date(String date, int days) {
        // A missing date means no bound, and find drops its clause.
        if (date == null) {
            return null;
        }
        // Digits are read as epoch milliseconds and moved by whole days of 86400000 ms. Anything
        // else must be an ISO date, taken as midnight UTC; LocalDate.parse throws on other text.
        // The product is computed as a long, so large day counts do not overflow int.
        return date.matches("\\d+") ? Long.parseLong(date) + days * 86400000L
                : LocalDate.parse(date).plusDays(days).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** Ends all the realm's user sessions. */
    @POST
    @Path("logout-all")
    @Produces(MediaType.APPLICATION_JSON)
    public GlobalRequestResult logoutAll() {
        return runJobInTransaction(session -> {
            // Removes the realm's user sessions in one call, then records an ACTION event.
            new UserSessionManager(session).removeUserSessions(realm.getId(), null);
            auth.adminEvent(session, realm, "ACTION", "REALM", "logout-all", null);
            return new GlobalRequestResult();
        });
    }

    @DELETE
    @Path("sessions/{session}")
    public void deleteSession(@PathParam("session") String sessionId, @DefaultValue("false") @QueryParam("isOffline") boolean offline) {
        runJobInTransaction(session -> {
            UserSessionManager sessions = new UserSessionManager(session);
            // offline set to true picks the offline session store; the lookup is scoped to this
            // realm.
            UserSessionEntity userSession = sessions.getUserSession(realm.getId(), new RealmManager(session).toRepresentation(realm),
                    sessionId, offline);
            // A missing session gives 404 before anything is removed or recorded.
            if (userSession == null) {
                throw new NotFoundException("Sesssion not found");
            }
            // Removed first, so the DELETE event is written only after a successful removal.
            sessions.removeUserSession(userSession);
            auth.adminEvent(session, realm, "DELETE", "USER_SESSION", "sessions/" + sessionId, null);
            return null;
        });
    }

    /** The number of online and offline sessions of each client that has some. */
    @GET
    @Path("client-session-stats")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, String>> getClientSessionStats() {
        Map<String, Map<String, String>> stats = new LinkedHashMap<>();
        // Both session caches are read directly, outside any transaction, and only sessions whose
        // realm id matches are kept.
        for (String cache : List.of(CacheManagerFactory.SESSIONS, CacheManagerFactory.OFFLINE_SESSIONS)) {
            String key = cache.equals(CacheManagerFactory.SESSIONS) ? "active" : "offline";
            CacheManagerFactory.<String, UserSessionEntity>getCache(cache).values().stream()
                    .filter(userSession -> userSession.realmId.equals(realm.getId()))
                    .flatMap(userSession -> userSession.clientSessions.keySet().stream()).forEach(clientId -> {
                        Map<String, String> client = stats.computeIfAbsent(clientId, id -> new LinkedHashMap<>(
                                Map.of("id", id, "active", "0", "offline", "0")));
                        client.put(key, String.valueOf(Long.parseLong(client.get(key)) + 1));
                    });
        }
        return runJobInTransaction(session -> {
            // Only here, inside a transaction, does each entry get the client's clientId, found
            // through the entity id used as its key.
            stats.forEach((id, client) -> client.put("clientId", session.find(ClientEntity.class, id).getClientId()));
            return stats.values().stream().toList();
        }).stream();
    }

    /**
     * Sets the realm's not-before time to now, which invalidates the tokens issued before, and posts it to the admin URL
     * of each client that has one.
     */
    @POST
    @Path("push-revocation")
    @Produces(MediaType.APPLICATION_JSON)
    public GlobalRequestResult pushRevocation() {
        return runJobInTransaction(session -> {
            RealmRepresentation settings = new RealmRepresentation();
            // A representation carrying only notBefore, so that updateRealm changes that one
            // setting.
            settings.notBefore = UserSessionManager.currentTime();
            new RealmManager(session).updateRealm(session.find(RealmEntity.class, realm.getId()), settings);
            // Built after the update, from the realm representation read at this point, and passed
            // to postAdminAction for each client.
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            ClientManager clients = new ClientManager(session);
            GlobalRequestResult result = new GlobalRequestResult();
            // Every client of the realm is read and turned into a representation before it is
            // posted.
            session.createQuery("from ClientEntity where realmId = :realm", ClientEntity.class).setParameter("realm", realm.getId())
                    .getResultStream().map(clients::toRepresentation).forEach(client -> {
                        // Each client's representation carries the realm's new not-before time,
                        // and the outcomes are collected into result.
                        client.notBefore = settings.notBefore;
                        ClientManager.postAdminAction(tokens, client, "PUSH_NOT_BEFORE", "/k_push_not_before", null, result);
                    });
            auth.adminEvent(session, realm, "ACTION", "REALM", "push-revocation", null);
            return result;
        });
    }

    @Deprecated
    @POST
    @Path("testSMTPConnection")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response testSMTPConnection(@FormParam("config") String config) throws Exception {
        // The form field holds the settings as a JSON string, which is read into a map and handled
        // by the JSON variant.
        return testSMTPConnection(JsonSerialization.readValue(config, Map.class));
    }

    /** Sends a test mail through the given SMTP settings to the caller's address: 204, or 500 with the error. */
    @POST
    @Path("testSMTPConnection")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testSMTPConnection(Map<String, String> settings) throws Exception {
        // The test mail goes to the logged-in admin, loaded by the user id from auth.
        UserEntity user = runJobInTransaction(session -> session.find(UserEntity.class, auth.user().getId()));
        if (user.getEmail() == null) {
            return ErrorResponseException.error("Logged in user does not have an e-mail.", Status.INTERNAL_SERVER_ERROR);
        }
        // Copied so the masked password can be replaced without changing the caller's map.
        Map<String, String> smtp = new HashMap<>(settings);
        // Settings sent back with the mask in place of the password use the realm's stored SMTP
        // password, read through getRealm in its own transaction.
        if (ComponentResource.MASK.equals(smtp.get("password"))) {
            smtp.put("password", getRealm().smtpServer.get("password"));
        }
        try {
            EmailManager.send(smtp, user.getEmail(), "[KEYCLOAK] - SMTP test message",
                    "This is a test message", null);
            return Response.noContent().build();
        } catch (Exception e) {
            return ErrorResponseException.error("Failed to send email: " + e.getMessage(), Status.INTERNAL_SERVER_ERROR);
        }
    }

    /** The realm's settings, with its groups and roles and its clients where asked; client secrets masked. */
    @POST
    @Path("partial-export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response partialExport(@QueryParam("exportGroupsAndRoles") Boolean exportGroupsAndRoles,
            @QueryParam("exportClients") Boolean exportClients) {
        return Response.ok(runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            ClientManager clients = new ClientManager(session);
            RealmRepresentation rep = realms.toRepresentation(realm);
            // The realm's clients are read once, sorted by clientId, and used both for the client
            // roles and for the clients list.
            List<ClientEntity> entities = session.createQuery("from ClientEntity where realmId = :realm order by clientId",
                    ClientEntity.class).setParameter("realm", realm.getId()).list();
            if (Boolean.TRUE.equals(exportGroupsAndRoles)) {
                // Only top-level groups are queried here; export adds each group's subgroups.
                rep.groups = session.createQuery("from GroupEntity where realm = :realm and parentId is null order by name",
                        GroupEntity.class).setParameter("realm", realm.getId()).getResultStream().map(group -> export(session, group)).toList();
                rep.roles = new RolesRepresentation();
                rep.roles.realm = roles(session, realm.getId());
                rep.roles.client = new LinkedHashMap<>();
                entities.forEach(client -> rep.roles.client.put(client.getClientId(), roles(session, client.getId())));
            }
            if (Boolean.TRUE.equals(exportClients)) {
                // Only a secret that is set is masked; a client without one keeps null.
                rep.clients = entities.stream().map(clients::toRepresentation).peek(client -> client.secret = client.secret == null
                        ? null : ComponentResource.MASK).toList();
            }
            return rep;
        }), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Builds a group together with all its subgroups, recursively and sorted by name, with one
     * query per group.
     */
    private GroupRepresentation export(Session session, GroupEntity group) {
        GroupRepresentation rep = GroupResource.toRepresentation(session, realm, group);
        rep.subGroups = session.createQuery("from GroupEntity where parentId = :id order by name", GroupEntity.class)
                .setParameter("id", group.getId()).getResultStream().map(sub -> export(session, sub)).toList();
        return rep;
    }

    /** The roles of a container (the realm, or a client), each with its composites' names. */
    private static List<RoleRepresentation> roles(Session session, String containerId) {
        RealmManager realms = new RealmManager(session);
        // Realm roles are stored with the realm id as their container and client roles with the
        // client's entity id, so one query serves both.
        return session.createQuery("from RoleEntity where clientRealmConstraint = :container order by name", RoleEntity.class)
                .setParameter("container", containerId).getResultStream().map(role -> {
                    RoleRepresentation rep = realms.toRepresentation(role);
                    if (rep.composite) {
                        rep.composites = new RoleRepresentation.Composites();
                        // Composites are split by kind. A role composed of realm role a and of
                        // roles x and y of client app gives realm [a] and client {app: [x, y]};
                        // the client key is the clientId looked up from the child's client id.
                        rep.composites.realm = role.getCompositeRoles().stream().filter(child -> !child.isClientRole())
                                .map(RoleEntity::getName).toList();
                        rep.composites.client = new LinkedHashMap<>();
                        role.getCompositeRoles().stream().filter(RoleEntity::isClientRole).forEach(child -> rep.composites.client
                                .computeIfAbsent(session.find(ClientEntity.class, child.getClientId()).getClientId(), id -> new ArrayList<>())
                                .add(child.getName()));
                    }
                    return rep;
                }).toList();
    }

    /**
     * Adds users, clients, groups and roles to the realm. Where one of the same name exists, FAIL refuses the whole import
     * (409), SKIP leaves it, and OVERWRITE updates it.
     */
    @POST
    @Path("partialImport")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response partialImport(InputStream requestBody) {
        PartialImportRepresentation rep;
        try {
            // Read from the stream here, so malformed JSON becomes a 400 before any transaction
            // starts.
            rep = JsonSerialization.mapper.readValue(requestBody, PartialImportRepresentation.class);
        } catch (IOException e) {
            throw new BadRequestException("Invalid JSON");
        }
        return Response.ok(runJobInTransaction(session -> {
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            RealmManager realms = new RealmManager(session);
            UserManager users = new UserManager(session);
            ClientManager clients = new ClientManager(session);
            // Counts start at 0, and results also holds the list of per-item outcomes.
            Map<String, Object> results = new LinkedHashMap<>(Map.of("overwritten", 0, "added", 0, "skipped", 0));
            List<Map<String, String>> items = new ArrayList<>();
            results.put("results", items);
            PartialImport imports = new PartialImport(rep.ifResourceExists, results, items);
            // Types run in this order, with clients before client roles, so roles of a client
            // added in the same request can find that client by clientId.
            imports.run(rep.users, "USER", user -> user.username, user -> users.getUserByUsername(entity.getId(), user.username),
                    (user, existing) -> users.updateUser((UserEntity) existing, user), user -> users.createUser(entity, user).getId());
            imports.run(rep.groups, "GROUP", group -> group.name, group -> realms.getGroupByPath(entity.getId(), group.name),
                    (group, existing) -> realms.updateGroup((GroupEntity) existing, group),
                    group -> realms.createGroup(entity.getId(), null, group).getId());
            imports.run(rep.clients, "CLIENT", client -> client.clientId, client -> clients.getClientByClientId(entity.getId(),
                    client.clientId), (client, existing) -> clients.updateClient((ClientEntity) existing, client),
                    client -> clients.createClient(entity, client).getId());
            // For realm roles and client roles alike, overwriting an existing role sets only its
            // description.
            if (rep.roles != null && rep.roles.realm != null) {
                imports.run(rep.roles.realm, "REALM_ROLE", role -> role.name, role -> realms.getRole(entity.getId(), null, role.name),
                        (role, existing) -> ((RoleEntity) existing).setDescription(role.description),
                        role -> realms.createRole(entity, null, role).getId());
            }
            if (rep.roles != null && rep.roles.client != null) {
                rep.roles.client.forEach((clientId, roles) -> {
                    // The client is looked up by clientId for each entry, after the clients above
                    // have been imported.
                    ClientEntity client = clients.getClientByClientId(entity.getId(), clientId);
                    imports.run(roles, "CLIENT_ROLE", role -> role.name, role -> realms.getRole(entity.getId(), client, role.name),
                            (role, existing) -> ((RoleEntity) existing).setDescription(role.description),
                            role -> realms.createRole(entity, client, role).getId());
                });
            }
            // One event for the whole import, reached only if no item was refused.
            auth.adminEvent(session, realm, "CREATE", "REALM", "partialImport", null);
            return results;
        }), MediaType.APPLICATION_JSON).build();
    }

    /** One partial import: its policy for existing resources, and its counts and results. */
    private record PartialImport(PartialImportRepresentation.Policy policy, Map<String, Object> results, List<Map<String, String>> items) {

        <T> void run(List<T> reps, String type, Function<T, String> name, Function<T, Object> existing, BiConsumer<T, Object> overwrite,
                Function<T, String> create) {
            // A null list is treated as empty.
            for (T rep : reps == null ? List.<T>of() : reps) {
                Object found = existing.apply(rep);
                // An item not found is ADDED. A found item is SKIPPED under SKIP and OVERWRITTEN
                // otherwise, FAIL included, but FAIL is refused just below, before anything is
                // written.
                String action = found == null ? "ADDED" : policy == PartialImportRepresentation.Policy.SKIP ? "SKIPPED" : "OVERWRITTEN";
                if (found != null && policy == PartialImportRepresentation.Policy.FAIL) {
                    // Thrown rather than returned, so it leaves both the loop and the job,
                    // carrying the 409 response inside the exception.
                    throw new WebApplicationException(ErrorResponseException.error(type + " '" + name.apply(rep) + "' already exists",
                            Status.CONFLICT));
                }
                if (found == null) {
                    create.apply(rep);
                } else if (action.equals("OVERWRITTEN")) {
                    overwrite.accept(rep, found);
                }
                // Three users with one already present under SKIP give added 2, skipped 1 and
                // three items.
                String count = action.equals("ADDED") ? "added" : action.equals("SKIPPED") ? "skipped" : "overwritten";
                // Counts are Integer values in a map of Objects, hence the cast.
                results.put(count, (Integer) results.get(count) + 1);
                items.add(Map.of("action", action, "resourceType", type, "resourceName", name.apply(rep)));
            }
        }
    }

    /** A client registration (OpenID Connect JSON) or a SAML entity descriptor (XML), as a client representation. */
    @POST
    @Path("client-description-converter")
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces(MediaType.APPLICATION_JSON)
    public ClientRepresentation convertClientDescription(String description) {
        // After trimming, a leading < marks a SAML entity descriptor. Anything else must parse as
        // OIDC registration JSON, or the caller gets 400.
        String trimmed = description.trim();
        if (trimmed.startsWith("<")) {
            return EntityDescriptorDescriptionConverter.toClient(trimmed);
        }
        try {
            return DescriptionConverter.toInternal(JsonSerialization.mapper.readValue(trimmed, OIDCClientRepresentation.class));
        } catch (IOException e) {
            throw new BadRequestException("Unsupported format");
        }
    }

    @GET
    @Path("default-groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<GroupRepresentation> getDefaultGroups() {
        // Groups come in the order the realm stores their ids, each loaded by its id.
        return runJobInTransaction(session -> session.find(RealmEntity.class, realm.getId()).getDefaultGroupIds().stream()
                .map(id -> new RealmManager(session).toRepresentation(session.find(GroupEntity.class, id))).toList()).stream();
    }

    @PUT
    @Path("default-groups/{groupId}")
    public void addDefaultGroup(@PathParam("groupId") String groupId) {
        updateDefaultGroups(groupId, true);
    }

    @DELETE
    @Path("default-groups/{groupId}")
    public void removeDefaultGroup(@PathParam("groupId") String groupId) {
        updateDefaultGroups(groupId, false);
    }

    private void updateDefaultGroups(String groupId, boolean add) {
        runJobInTransaction(session -> {
            GroupEntity group = session.find(GroupEntity.class, groupId);
            // A group of another realm gets the same 404 as an unknown id.
            if (group == null || !group.getRealm().equals(realm.getId())) {
                throw new NotFoundException("Group not found");
            }
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            if (add) {
                // Changes the id collection of the realm entity this session manages, inside the
                // transaction.
                entity.getDefaultGroupIds().add(groupId);
            } else {
                entity.getDefaultGroupIds().remove(groupId);
            }
            auth.adminEvent(session, realm, add ? "CREATE" : "DELETE", "REALM", "default-groups/" + groupId, null);
            return null;
        });
    }

    @GET
    @Path("default-default-client-scopes")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientScopeRepresentation> getDefaultDefaultClientScopes() {
        return getDefaultClientScopes(true);
    }

    @PUT
    @Path("default-default-client-scopes/{clientScopeId}")
    public void addDefaultDefaultClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateDefaultClientScopes(clientScopeId, true, true);
    }

    @DELETE
    @Path("default-default-client-scopes/{clientScopeId}")
    public void removeDefaultDefaultClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateDefaultClientScopes(clientScopeId, true, false);
    }

    @GET
    @Path("default-optional-client-scopes")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientScopeRepresentation> getDefaultOptionalClientScopes() {
        return getDefaultClientScopes(false);
    }

    @PUT
    @Path("default-optional-client-scopes/{clientScopeId}")
    public void addDefaultOptionalClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateDefaultClientScopes(clientScopeId, false, true);
    }

    @DELETE
    @Path("default-optional-client-scopes/{clientScopeId}")
    public void removeDefaultOptionalClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateDefaultClientScopes(clientScopeId, false, false);
    }

    private Stream<ClientScopeRepresentation> getDefaultClientScopes(boolean defaultScope) {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            // Only id and name are filled in.
            return clients.getRealmDefaultClientScopes(realm.getId(), defaultScope).stream().map(scope -> {
                ClientScopeRepresentation rep = new ClientScopeRepresentation();
                rep.id = scope.getId();
                rep.name = scope.getName();
                return rep;
            }).toList();
        }).stream();
    }

    /** Makes a client scope a realm default (or optional) one, or one no more; a scope is either, not both. */
    private void updateDefaultClientScopes(String clientScopeId, boolean defaultScope, boolean add) {
        runJobInTransaction(session -> {
            ClientScopeEntity scope = session.find(ClientScopeEntity.class, clientScopeId);
            // A scope of another realm gets the same 404 as an unknown id.
            if (scope == null || !scope.getRealmId().equals(realm.getId())) {
                throw new NotFoundException("Client scope not found");
            }
            // Any existing mapping of the scope is deleted first, whichever kind it is. Adding
            // therefore moves a default scope to optional or back. Removing through either path
            // ends both kinds, so deleting from default-optional also ends a default mapping.
            session.createMutationQuery("delete from DefaultClientScopeRealmMappingEntity where realm.id = :realm and clientScopeId = :scope")
                    .setParameter("realm", realm.getId()).setParameter("scope", clientScopeId).executeUpdate();
            if (add) {
                new ClientManager(session).addRealmDefaultClientScope(session.find(RealmEntity.class, realm.getId()), scope, defaultScope);
            }
            // The event path names the list the call came through.
            auth.adminEvent(session, realm, add ? "CREATE" : "DELETE", "REALM_SCOPE_MAPPING",
                    (defaultScope ? "default-default-client-scopes/" : "default-optional-client-scopes/") + clientScopeId, null);
            return null;
        });
    }

    /** The required actions by which a user can set up a credential. */
    @GET
    @Path("credential-registrators")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<String> getCredentialRegistrators() {
        // A fixed list of two actions.
        return Stream.of("CONFIGURE_TOTP", UserManager.UPDATE_PASSWORD);
    }
}
