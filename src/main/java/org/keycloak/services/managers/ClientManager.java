/*
 * Keeps clients and client scopes as entities whose representation settings are flattened into
 * attribute rows by KeycloakModelUtils.toSettings and setRows, and read back by fromSettings with
 * defaults for settings that have no row. createClient persists the entity, then stores the
 * settings through updateClient, adds mappers and attaches scopes. updateNode and
 * createRegistrationAccessToken reuse updateClient with representations that carry only the field
 * they change. Removal deletes dependent rows by fixed table lists, children before parents, then
 * detaches the entity. Static helpers sign and post admin actions to a client and generate
 * secrets.
 */
package org.keycloak.services.managers;

import static java.util.Map.entry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientAttributeEntity;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeAttributeEntity;
import org.keycloak.models.jpa.entities.ClientScopeClientMappingEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.DefaultClientScopeRealmMappingEntity;
import org.keycloak.models.jpa.entities.ProtocolMapperEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.adapters.action.GlobalRequestResult;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.representations.idm.ProtocolMapperRepresentation;
import org.keycloak.services.HttpRequests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Clients, client scopes and their protocol mappers. A client's and a scope's settings are stored as attribute rows
 * named as the representation's fields, beside the representation's own attributes.
 */
public class ClientManager {

    /**
     * The protocol assumed when a client, scope or mapper names none.
     */
    public static final String OIDC = "openid-connect";
    /**
     * Serves both as the token's typ claim and as the name of the attribute that holds the newest
     * token's id.
     */
    public static final String REGISTRATION_ACCESS_TOKEN = "RegistrationAccessToken";

    /**
     * Values fromSettings uses for client settings with no stored row.
     */
    public static final Map<String, Object> DEFAULTS = Map.ofEntries(entry("enabled", true), entry("protocol", OIDC),
            entry("clientAuthenticatorType", "client-secret"), entry("publicClient", false), entry("bearerOnly", false),
            entry("consentRequired", false), entry("alwaysDisplayInConsole", false), entry("standardFlowEnabled", true),
            entry("implicitFlowEnabled", false), entry("directAccessGrantsEnabled", false), entry("serviceAccountsEnabled", false),
            entry("frontchannelLogout", true), entry("fullScopeAllowed", true), entry("notBefore", 0), entry("redirectUris", List.of()),
            entry("webOrigins", List.of()));

    /**
     * Representation fields that toSettings skips, because they live in columns, in separate
     * attribute rows, or in mapper and scope tables.
     */
    private static final Set<String> CLIENT_STRUCTURE = Set.of("id", "clientId", "attributes", "protocolMappers",
            "defaultClientScopes", "optionalClientScopes");
    private static final Set<String> SCOPE_STRUCTURE = Set.of("id", "name", "attributes", "protocolMappers");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Subquery fragment selecting the ids of the client's own roles.
     */
    private static final String ROLES = " in (select ID from KEYCLOAK_ROLE where CLIENT = :client)";
    /**
     * Order matters: mapper config before mappers, rows that reference the client's roles before
     * KEYCLOAK_ROLE, consent scopes before consents, and the CLIENT row last.
     */
    private static final List<String> CLIENT_DELETES = List.of(
            "PROTOCOL_MAPPER_CONFIG where PROTOCOL_MAPPER_ID in (select ID from PROTOCOL_MAPPER where CLIENT_ID = :client)",
            "PROTOCOL_MAPPER where CLIENT_ID = :client", "CLIENT_ATTRIBUTES where CLIENT_ID = :client",
            "CLIENT_SCOPE_CLIENT where CLIENT_ID = :client", "SCOPE_MAPPING where CLIENT_ID = :client or ROLE_ID" + ROLES, "COMPOSITE_ROLE where COMPOSITE" + ROLES + " or CHILD_ROLE" + ROLES,
            "ROLE_ATTRIBUTE where ROLE_ID" + ROLES, "USER_ROLE_MAPPING where ROLE_ID" + ROLES, "GROUP_ROLE_MAPPING where ROLE_ID" + ROLES,
            "CLIENT_SCOPE_ROLE_MAPPING where ROLE_ID" + ROLES, "KEYCLOAK_ROLE where CLIENT = :client",
            "USER_CONSENT_CLIENT_SCOPE where USER_CONSENT_ID in (select ID from USER_CONSENT where CLIENT_ID = :client)",
            "USER_CONSENT where CLIENT_ID = :client", "CLIENT where ID = :client");
    /**
     * The same child-before-parent order for a scope, ending with its CLIENT_SCOPE row.
     */
    private static final List<String> SCOPE_DELETES = List.of(
            "PROTOCOL_MAPPER_CONFIG where PROTOCOL_MAPPER_ID in (select ID from PROTOCOL_MAPPER where CLIENT_SCOPE_ID = :scope)",
            "PROTOCOL_MAPPER where CLIENT_SCOPE_ID = :scope", "CLIENT_SCOPE_ATTRIBUTES where SCOPE_ID = :scope",
            "CLIENT_SCOPE_CLIENT where SCOPE_ID = :scope", "DEFAULT_CLIENT_SCOPE where SCOPE_ID = :scope",
            "CLIENT_SCOPE_ROLE_MAPPING where SCOPE_ID = :scope", "USER_CONSENT_CLIENT_SCOPE where SCOPE_ID = :scope",
            "CLIENT_SCOPE where ID = :scope");

    private final Session session;

    public ClientManager(Session session) {
        this.session = session;
    }

    public ClientEntity getClientByClientId(String realmId, String clientId) {
        return session.createQuery("from ClientEntity where realmId = :realm and clientId = :clientId", ClientEntity.class)
                .setParameter("realm", realmId).setParameter("clientId", clientId).uniqueResult();
    }

    /**
     * Creates a client: a confidential one without a secret gets a generated one; without scopes named, it gets the
     * realm's default and optional client scopes of its protocol; with service accounts on, its service-account user.
     */
    public ClientEntity createClient(RealmEntity realm, ClientRepresentation rep) {
        // The client type policy may change the representation before anything is stored.
        new ClientPolicyManager(session).applyClientType(realm, rep);
        ClientEntity client = new ClientEntity();
        client.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        client.setClientId(rep.clientId);
        client.setRealmId(realm.getId());
        // Persisted first, so the attribute rows, mappers and scope mappings below point to a
        // stored client.
        session.persist(client);
        // A null publicClient counts as confidential. The generated secret is written into the
        // caller's representation, so updateClient stores it and the caller can read it.
        if (rep.secret == null && !Boolean.TRUE.equals(rep.publicClient)) {
            rep.secret = generateSecret();
        }
        updateClient(client, rep);
        if (rep.protocolMappers != null) {
            rep.protocolMappers.forEach(mapper -> addProtocolMapper(client, null, mapper));
        }
        String protocol = rep.protocol == null ? OIDC : rep.protocol;
        for (boolean defaultScope : new boolean[] { true, false }) {
            List<String> named = defaultScope ? rep.defaultClientScopes : rep.optionalClientScopes;
            // No list named means the realm's defaults of that kind. Names that do not resolve to
            // a scope are dropped without error.
            List<ClientScopeEntity> scopes = named == null ? getRealmDefaultClientScopes(realm.getId(), defaultScope)
                    : named.stream().map(name -> getClientScopeByName(realm.getId(), name)).filter(scope -> scope != null).toList();
            // Only scopes of the client's protocol are attached; for example, a saml client skips
            // a realm default scope whose protocol is openid-connect.
            scopes.stream().filter(scope -> protocol.equals(toRepresentation(scope).protocol))
                    .forEach(scope -> addClientScope(client, scope, defaultScope));
        }
        return client;
    }

    /** Stores the settings and attributes the representation carries; turning service accounts on adds the account's user. */
    public void updateClient(ClientEntity client, ClientRepresentation rep) {
        if (rep.clientId != null) {
            client.setClientId(rep.clientId);
        }
        // Explicit attributes are merged after the flattened settings, so an attribute with a
        // setting's name overrides that setting.
        Map<String, String> rows = KeycloakModelUtils.toSettings(rep, CLIENT_STRUCTURE);
        if (rep.attributes != null) {
            rows.putAll(rep.attributes);
        }
        KeycloakModelUtils.setRows(session, client.getAttributes(), rows, ClientAttributeEntity::getName,
                ClientAttributeEntity::setValue, name -> {
                    ClientAttributeEntity attribute = new ClientAttributeEntity();
                    attribute.setClient(client);
                    attribute.setName(name);
                    return attribute;
                });
        // The service-account user, named service-account- plus the clientId (service-account-app
        // for app), is created only when none exists; turning the flag off removes nothing here.
        if (Boolean.TRUE.equals(rep.serviceAccountsEnabled) && getServiceAccount(client) == null) {
            UserEntity user = new UserManager(session).addUser(client.getRealmId(), "service-account-" + client.getClientId());
            user.setServiceAccountClientLink(client.getId());
        }
    }

    /** Adds a cluster node (its host, as now) to the client's registered nodes, or removes it; false for one it does not have. */
    public boolean updateNode(ClientEntity client, String node, boolean add) {
        // A representation carrying only registeredNodes, so updateClient writes that setting
        // alone.
        ClientRepresentation rep = new ClientRepresentation();
        Map<String, Integer> nodes = toRepresentation(client).registeredNodes;
        rep.registeredNodes = new HashMap<>(nodes == null ? Map.of() : nodes);
        if (add) {
            rep.registeredNodes.put(node, UserSessionManager.currentTime());
        } else if (rep.registeredNodes.remove(node) == null) {
            return false;
        }
        updateClient(client, rep);
        return true;
    }

    public ClientRepresentation toRepresentation(ClientEntity client) {
        Map<String, String> attributes = new HashMap<>();
        // Rows that match a field fill the representation, DEFAULTS cover fields with no row, and
        // the attributes map passed in is then set as the representation's attributes. Two rows
        // with the same name make toMap throw.
        ClientRepresentation rep = KeycloakModelUtils.fromSettings(ClientRepresentation.class, DEFAULTS, client.getAttributes()
                .stream().collect(Collectors.toMap(ClientAttributeEntity::getName, ClientAttributeEntity::getValue)), attributes);
        rep.id = client.getId();
        rep.clientId = client.getClientId();
        rep.attributes = attributes;
        rep.protocolMappers = client.getProtocolMappers().stream().map(ClientManager::toRepresentation).toList();
        // Scope names come back sorted, as getClientScopes orders by name.
        rep.defaultClientScopes = getClientScopes(client, true).stream().map(ClientScopeEntity::getName).toList();
        rep.optionalClientScopes = getClientScopes(client, false).stream().map(ClientScopeEntity::getName).toList();
        return rep;
    }

    /** A client's adapter configuration ({@code keycloak.json}). */
    public static class InstallationAdapterConfig {

        public String realm;
        /**
         * Hyphenated JSON names, as the adapter file uses them.
         */
        @JsonProperty("auth-server-url")
        public String authServerUrl;
        @JsonProperty("ssl-required")
        public String sslRequired;
        public String resource;
        @JsonProperty("public-client")
        public Boolean publicClient;
        public Map<String, String> credentials;
        @JsonProperty("confidential-port")
        public int confidentialPort;
    }

    public InstallationAdapterConfig toInstallationRepresentation(RealmEntity realm, ClientEntity client) {
        ClientRepresentation rep = toRepresentation(client);
        InstallationAdapterConfig config = new InstallationAdapterConfig();
        config.realm = realm.getName();
        config.authServerUrl = HttpRequests.baseUrl() + "/";
        config.sslRequired = new RealmManager(session).toRepresentation(realm).sslRequired;
        config.resource = rep.clientId;
        // Set to true or left null, never false.
        config.publicClient = rep.publicClient ? true : null;
        // Credentials appear only for a confidential client that has a secret.
        config.credentials = rep.publicClient || rep.secret == null ? null : Map.of("secret", rep.secret);
        return config;
    }

    /**
     * Posts a signed admin action (such as {@code PUSH_NOT_BEFORE}) for a client to its admin URL, or to the URL of one of
     * its nodes ({@code ${application.session.host}} in the admin URL; each node when no host is given), and records whether
     * it was accepted. A client with no admin URL gets nothing.
     */
    public static void postAdminAction(TokenManager tokens, ClientRepresentation client, String action, String path, String host,
            GlobalRequestResult result) {
        if (client.adminUrl == null || client.adminUrl.isEmpty()) {
            return;
        }
        // With the host placeholder and no host given, the action is posted once per registered
        // node, each node used as the host; a client with no nodes gets no request.
        if (host == null && client.adminUrl.contains("${application.session.host}")) {
            (client.registeredNodes == null ? Map.<String, Integer>of() : client.registeredNodes).keySet()
                    .forEach(node -> postAdminAction(tokens, client, action, path, node, result));
            return;
        }
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setClaim("action", action);
        claims.setClaim("resource", client.clientId);
        claims.setClaim("notBefore", client.notBefore);
        // The action expires 30 units of UserSessionManager.currentTime after now.
        claims.setClaim("expiration", UserSessionManager.currentTime() + 30);
        String url = client.adminUrl.replace("${application.session.host}", host == null ? "" : host).replaceAll("/$", "") + path;
        try {
            // Any status below 300 counts as accepted; every other status is recorded as failed.
            int status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString(tokens.sign(claims))).build(), HttpResponse.BodyHandlers.discarding())
                    .statusCode();
            (status < 300 ? result.successRequests : result.failedRequests).add(url);
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            // A malformed URL fails in URI.create with IllegalArgumentException and is recorded as
            // failed, like a network error.
            result.failedRequests.add(url);
        }
    }

    /** A new registration access token of the client; the client keeps its id, so that only the newest one is taken. */
    public String createRegistrationAccessToken(TokenManager tokens, ClientEntity client) {
        // The token carries a new jti, issue time, the issuer as both iss and aud, the
        // RegistrationAccessToken typ, and the clientId as azp.
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setIssuer(tokens.issuer());
        claims.setAudience(tokens.issuer());
        claims.setClaim("typ", REGISTRATION_ACCESS_TOKEN);
        claims.setClaim("azp", client.getClientId());
        ClientRepresentation rep = new ClientRepresentation();
        // Storing the jti replaces the previous one, and the otherwise empty representation makes
        // updateClient write only this attribute.
        rep.attributes = Map.of(REGISTRATION_ACCESS_TOKEN, claims.getClaimValueAsString("jti"));
        updateClient(client, rep);
        return tokens.sign(claims);
    }

    /** Removes a client with its roles, mappers, scopes and service account, and ends its sessions. */
    public void removeClient(ClientEntity client) {
        // The service-account user is removed first; then the client's sessions in both online and
        // offline user sessions are ended.
        UserEntity serviceAccount = getServiceAccount(client);
        if (serviceAccount != null) {
            new UserManager(session).removeUser(serviceAccount);
        }
        UserSessionManager sessions = new UserSessionManager(session);
        for (boolean offline : new boolean[] { false, true }) {
            sessions.getUserSessions(client.getRealmId(), offline).stream().filter(userSession -> userSession.clientSessions
                    .containsKey(client.getId())).forEach(userSession -> sessions.removeClientSession(userSession, client.getId()));
        }
        // Native deletes in CLIENT_DELETES order, bound to the client's id.
        KeycloakModelUtils.deleteRows(session, "client", client.getId(), CLIENT_DELETES);
        // Detached because the rows were removed by native statements, so this session no longer
        // tracks a deleted entity.
        session.detach(client);
    }

    /** Removes a client scope with its mappers, and from the clients and realm defaults that have it. */
    public void removeClientScope(ClientScopeEntity scope) {
        KeycloakModelUtils.deleteRows(session, "scope", scope.getId(), SCOPE_DELETES);
        session.detach(scope);
    }

    public UserEntity getServiceAccount(ClientEntity client) {
        return session.createQuery("from UserEntity where serviceAccountClientLink = :client", UserEntity.class)
                .setParameter("client", client.getId()).uniqueResult();
    }

    public static String generateSecret() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, since 24 is a multiple
        // of 3 and no padding arises.
        byte[] secret = new byte[24];
        RANDOM.nextBytes(secret);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }

    public ClientScopeEntity createClientScope(RealmEntity realm, ClientScopeRepresentation rep) {
        ClientScopeEntity scope = new ClientScopeEntity();
        scope.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        scope.setName(rep.name);
        scope.setRealmId(realm.getId());
        session.persist(scope);
        // The protocol default is written into the representation before updateClientScope, so it
        // is stored as a row, unlike a client's protocol, which is filled from DEFAULTS only when
        // read.
        if (rep.protocol == null) {
            rep.protocol = OIDC;
        }
        updateClientScope(scope, rep);
        if (rep.protocolMappers != null) {
            rep.protocolMappers.forEach(mapper -> addProtocolMapper(null, scope, mapper));
        }
        return scope;
    }

    public void updateClientScope(ClientScopeEntity scope, ClientScopeRepresentation rep) {
        if (rep.name != null) {
            scope.setName(rep.name);
        }
        Map<String, String> rows = KeycloakModelUtils.toSettings(rep, SCOPE_STRUCTURE);
        if (rep.attributes != null) {
            rows.putAll(rep.attributes);
        }
        KeycloakModelUtils.setRows(session, scope.getAttributes(), rows, ClientScopeAttributeEntity::getName,
                ClientScopeAttributeEntity::setValue, name -> {
                    ClientScopeAttributeEntity attribute = new ClientScopeAttributeEntity();
                    attribute.setClientScope(scope);
                    attribute.setName(name);
                    return attribute;
                });
    }

    public ClientScopeRepresentation toRepresentation(ClientScopeEntity scope) {
        Map<String, String> attributes = new HashMap<>();
        // A scope with no protocol row reads back as openid-connect.
        ClientScopeRepresentation rep = KeycloakModelUtils.fromSettings(ClientScopeRepresentation.class, Map.of("protocol", OIDC),
                scope.getAttributes().stream().collect(Collectors.toMap(ClientScopeAttributeEntity::getName,
                        ClientScopeAttributeEntity::getValue)), attributes);
        rep.id = scope.getId();
        rep.name = scope.getName();
        rep.attributes = attributes;
        rep.protocolMappers = scope.getProtocolMappers().stream().map(ClientManager::toRepresentation).toList();
        return rep;
    }

    public ClientScopeEntity getClientScopeByName(String realmId, String name) {
        return session.createQuery("from ClientScopeEntity where realmId = :realm and name = :name", ClientScopeEntity.class)
                .setParameter("realm", realmId).setParameter("name", name).uniqueResult();
    }

    /** Adds a protocol mapper to a client, or to a client scope. */
    public ProtocolMapperEntity addProtocolMapper(ClientEntity client, ClientScopeEntity scope, ProtocolMapperRepresentation rep) {
        // Either the client or the scope is expected. When the client is given, the mapper joins
        // the client's list, and the entity's in-memory list is updated so later reads in this
        // session see the mapper.
        ProtocolMapperEntity mapper = new ProtocolMapperEntity();
        mapper.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        mapper.setName(rep.name);
        mapper.setProtocol(rep.protocol == null ? OIDC : rep.protocol);
        mapper.setProtocolMapper(rep.protocolMapper);
        // The config is copied, so later changes to the representation do not reach the entity.
        mapper.setConfig(rep.config == null ? new HashMap<>() : new HashMap<>(rep.config));
        mapper.setClient(client);
        mapper.setClientScope(scope);
        session.persist(mapper);
        (client != null ? client.getProtocolMappers() : scope.getProtocolMappers()).add(mapper);
        return mapper;
    }

    public static ProtocolMapperRepresentation toRepresentation(ProtocolMapperEntity mapper) {
        ProtocolMapperRepresentation rep = new ProtocolMapperRepresentation();
        rep.id = mapper.getId();
        rep.name = mapper.getName();
        rep.protocol = mapper.getProtocol();
        rep.protocolMapper = mapper.getProtocolMapper();
        // A copy, so editing the returned configuration leaves the entity untouched.
        rep.config = new HashMap<>(mapper.getConfig());
        return rep;
    }

    /** Makes a client scope one of the realm's defaults: given to new clients as a default scope, or as an optional one. */
    public void addRealmDefaultClientScope(RealmEntity realm, ClientScopeEntity scope, boolean defaultScope) {
        // A new mapping row is persisted on every call, with no check for an existing one.
        DefaultClientScopeRealmMappingEntity mapping = new DefaultClientScopeRealmMappingEntity();
        mapping.setRealm(realm);
        mapping.setClientScopeId(scope.getId());
        mapping.setDefaultScope(defaultScope);
        session.persist(mapping);
    }

    public List<ClientScopeEntity> getRealmDefaultClientScopes(String realmId, boolean defaultScope) {
        return session.createQuery("select s from DefaultClientScopeRealmMappingEntity m, ClientScopeEntity s where m.realm.id = :realm"
                + " and m.defaultScope = :default and s.id = m.clientScopeId order by s.name", ClientScopeEntity.class)
                .setParameter("realm", realmId).setParameter("default", defaultScope).list();
    }

    public void addClientScope(ClientEntity client, ClientScopeEntity scope, boolean defaultScope) {
        // A mapping row with no duplicate check; createClient calls this once per matching scope
        // and kind.
        ClientScopeClientMappingEntity mapping = new ClientScopeClientMappingEntity();
        mapping.setClient(client);
        mapping.setClientScopeId(scope.getId());
        mapping.setDefaultScope(defaultScope);
        session.persist(mapping);
    }

    /** The client's default scopes, or its optional ones. */
    public List<ClientScopeEntity> getClientScopes(ClientEntity client, boolean defaultScope) {
        return session.createQuery("select s from ClientScopeClientMappingEntity m, ClientScopeEntity s where m.client = :client"
                + " and m.defaultScope = :default and s.id = m.clientScopeId order by s.name", ClientScopeEntity.class)
                .setParameter("client", client).setParameter("default", defaultScope).list();
    }
}
