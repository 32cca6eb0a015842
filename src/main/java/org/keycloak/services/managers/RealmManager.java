/*
 * Creates, reads, updates and deletes realms and the roles, groups, components and authentication
 * flows inside them, using the Hibernate session for entities and raw SQL for bulk deletes.
 * createRealm merges the caller's representation with a template read from
 * META-INF/realm-template.json, matching items by name. It then builds scopes, roles, clients,
 * groups, flows, components and users in dependency order and finally adds an RSA key through
 * KeyManager. Realm settings are stored as RealmAttributeEntity rows: updateRealm turns
 * representation fields into rows, and toRepresentation reads them back together with DEFAULTS.
 * Removing a realm, role or group runs ordered SQL delete lists through
 * KeycloakModelUtils.deleteRows and then removes or detaches the entity.
 */
package org.keycloak.services.managers;

import static java.util.Map.entry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.ws.rs.NotFoundException;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.AuthenticationExecutionEntity;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ComponentConfigEntity;
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.GroupAttributeEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.GroupRoleMappingEntity;
import org.keycloak.models.jpa.entities.RealmAttributeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RequiredActionProviderEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.AuthenticationFlowRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.representations.idm.ComponentRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.RequiredActionProviderRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.RolesRepresentation;
import org.keycloak.util.JsonSerialization;

/**
 * Realms: their creation with what a new realm holds ({@code META-INF/realm-template.json} and a key), their settings
 * and their roles. A realm's settings are stored as realm attributes named as the representation's fields.
 */
public class RealmManager {

    /**
     * Defaults keyed by representation field name, passed to fromSettings by toRepresentation
     * together with the stored attribute rows.
     */
    public static final Map<String, Object> DEFAULTS = Map.ofEntries(entry("enabled", true), entry("sslRequired", "external"),
            entry("notBefore", 0), entry("accessTokenLifespan", 300), entry("accessTokenLifespanForImplicitFlow", 900),
            entry("ssoSessionIdleTimeout", 1800), entry("ssoSessionMaxLifespan", 36000), entry("ssoSessionIdleTimeoutRememberMe", 0),
            entry("ssoSessionMaxLifespanRememberMe", 0), entry("offlineSessionIdleTimeout", 2592000), entry("accessCodeLifespan", 60),
            entry("accessCodeLifespanUserAction", 300), entry("accessCodeLifespanLogin", 1800),
            entry("actionTokenGeneratedByAdminLifespan", 43200), entry("actionTokenGeneratedByUserLifespan", 300),
            entry("registrationAllowed", false), entry("registrationEmailAsUsername", false), entry("rememberMe", false),
            entry("verifyEmail", false), entry("loginWithEmailAllowed", true), entry("duplicateEmailsAllowed", false),
            entry("resetPasswordAllowed", false), entry("editUsernameAllowed", false), entry("bruteForceProtected", false),
            entry("permanentLockout", false), entry("maxFailureWaitSeconds", 900), entry("minimumQuickLoginWaitSeconds", 60),
            entry("waitIncrementSeconds", 60), entry("quickLoginCheckMilliSeconds", 1000L), entry("maxDeltaTimeSeconds", 43200),
            entry("failureFactor", 30), entry("eventsEnabled", false), entry("eventsListeners", List.of("jboss-logging")),
            entry("enabledEventTypes", List.of()), entry("adminEventsEnabled", false), entry("adminEventsDetailsEnabled", false),
            entry("smtpServer", Map.of()), entry("internationalizationEnabled", false), entry("supportedLocales", List.of()),
            entry("otpPolicyType", "totp"), entry("otpPolicyAlgorithm", "HmacSHA1"), entry("otpPolicyDigits", 6),
            entry("otpPolicyLookAheadWindow", 1), entry("otpPolicyPeriod", 30), entry("otpPolicyInitialCounter", 0),
            entry("browserFlow", "browser"), entry("registrationFlow", "registration"), entry("directGrantFlow", "direct grant"),
            entry("resetCredentialsFlow", "reset credentials"), entry("clientAuthenticationFlow", "clients"),
            entry("dockerAuthenticationFlow", "docker auth"), entry("firstBrokerLoginFlow", "first broker login"),
            entry("organizationsEnabled", false));

    /**
     * Representation fields handed to toSettings alongside the representation. createRealm builds
     * most of them as entities of their own, while id and realm are set on the entity and
     * attributes are added separately in updateRealm.
     */
    private static final Set<String> STRUCTURE = Set.of("id", "realm", "attributes", "roles", "defaultRole", "clientScopes",
            "defaultDefaultClientScopes", "defaultOptionalClientScopes", "clients", "groups", "defaultGroups", "users",
            "identityProviders", "components", "authenticationFlows", "requiredActions");

    /**
     * Subquery suffixes that select a realm's users, clients, scopes, roles and groups by the
     * :realm parameter that deleteRows binds under the name realm.
     */
    private static final String USERS = " in (select ID from USER_ENTITY where REALM_ID = :realm)";
    private static final String CLIENTS = " in (select ID from CLIENT where REALM_ID = :realm)";
    private static final String SCOPES = " in (select ID from CLIENT_SCOPE where REALM_ID = :realm)";
    private static final String ROLES = " in (select ID from KEYCLOAK_ROLE where REALM_ID = :realm)";
    private static final String GROUPS = " in (select ID from KEYCLOAK_GROUP where REALM_ID = :realm)";
    private static final String REALM = " = :realm";

    /** The rows of a realm, in an order that leaves no reference dangling. */
    private static final List<String> REALM_DELETES = List.of("CREDENTIAL where USER_ID" + USERS, "USER_ATTRIBUTE where USER_ID" + USERS,
            "USER_ROLE_MAPPING where USER_ID" + USERS, "USER_GROUP_MEMBERSHIP where USER_ID" + USERS,
            "USER_REQUIRED_ACTION where USER_ID" + USERS, "FEDERATED_IDENTITY where USER_ID" + USERS,
            "USER_CONSENT_CLIENT_SCOPE where USER_CONSENT_ID in (select ID from USER_CONSENT where USER_ID" + USERS + ")",
            "USER_CONSENT where USER_ID" + USERS, "USER_ENTITY where REALM_ID" + REALM,
            "PROTOCOL_MAPPER_CONFIG where PROTOCOL_MAPPER_ID in (select ID from PROTOCOL_MAPPER where CLIENT_ID" + CLIENTS
                    + " or CLIENT_SCOPE_ID" + SCOPES + ")",
            "PROTOCOL_MAPPER where CLIENT_ID" + CLIENTS + " or CLIENT_SCOPE_ID" + SCOPES, "CLIENT_ATTRIBUTES where CLIENT_ID" + CLIENTS,
            "CLIENT_SCOPE_CLIENT where CLIENT_ID" + CLIENTS, "SCOPE_MAPPING where CLIENT_ID" + CLIENTS, "CLIENT_SCOPE_ATTRIBUTES where SCOPE_ID" + SCOPES,
            "CLIENT_SCOPE_ROLE_MAPPING where SCOPE_ID" + SCOPES, "DEFAULT_CLIENT_SCOPE where REALM_ID" + REALM,
            "GROUP_ATTRIBUTE where GROUP_ID" + GROUPS, "GROUP_ROLE_MAPPING where GROUP_ID" + GROUPS, "KEYCLOAK_GROUP where REALM_ID" + REALM,
            "COMPOSITE_ROLE where COMPOSITE" + ROLES + " or CHILD_ROLE" + ROLES, "ROLE_ATTRIBUTE where ROLE_ID" + ROLES,
            "KEYCLOAK_ROLE where REALM_ID" + REALM, "CLIENT where REALM_ID" + REALM, "CLIENT_SCOPE where REALM_ID" + REALM,
            "COMPONENT_CONFIG where COMPONENT_ID in (select ID from COMPONENT where REALM_ID = :realm)", "COMPONENT where REALM_ID" + REALM,
            "IDP_MAPPER_CONFIG where IDP_MAPPER_ID in (select ID from IDENTITY_PROVIDER_MAPPER where REALM_ID = :realm)",
            "IDENTITY_PROVIDER_MAPPER where REALM_ID" + REALM,
            "IDENTITY_PROVIDER_CONFIG where IDENTITY_PROVIDER_ID in (select ID from IDENTITY_PROVIDER where REALM_ID = :realm)",
            "IDENTITY_PROVIDER where REALM_ID" + REALM,
            "AUTHENTICATOR_CONFIG_ENTRY where AUTHENTICATOR_ID in (select ID from AUTHENTICATOR_CONFIG where REALM_ID = :realm)",
            "AUTHENTICATOR_CONFIG where REALM_ID" + REALM,
            "AUTHENTICATION_EXECUTION where FLOW_ID in (select ID from AUTHENTICATION_FLOW where REALM_ID = :realm)",
            "AUTHENTICATION_FLOW where REALM_ID" + REALM, "REQUIRED_ACTION_PROVIDER where REALM_ID" + REALM,
            "REALM_ATTRIBUTE where REALM_ID" + REALM, "REALM_DEFAULT_GROUPS where REALM_ID" + REALM,
            "REALM_LOCALIZATION_TEXT where REALM_ID" + REALM, "REALM_LOCALIZATIONS where REALM_ID" + REALM,
            "EVENT_ENTITY where REALM_ID" + REALM, "ADMIN_EVENT_ENTITY where REALM_ID" + REALM,
            "OFFLINE_CLIENT_SESSION where USER_SESSION_ID in (select USER_SESSION_ID from OFFLINE_USER_SESSION where REALM_ID = :realm)",
            "OFFLINE_USER_SESSION where REALM_ID" + REALM);

    /**
     * Hibernate session shared with the ClientManager, UserManager and KeyManager instances this
     * class creates.
     */
    private final Session session;

    public RealmManager(Session session) {
        this.session = session;
    }

    /**
     * uniqueResult gives null for an unknown name.
     */
    public RealmEntity getRealmByName(String name) {
        return session.createQuery("from RealmEntity where name = :name", RealmEntity.class).setParameter("name", name)
                .uniqueResult();
    }

    /** The realm of a name, read in a transaction of its own; 404 when there is none. */
    public static RealmEntity getRealmOrNotFound(String name) {
        RealmEntity realm = KeycloakModelUtils.runJobInTransaction(session -> new RealmManager(session).getRealmByName(name));
        if (realm == null) {
            throw new NotFoundException("Realm does not exist");
        }
        return realm;
    }

    /**
     * Creates a realm from a representation: its settings, client scopes, clients and roles, with those of the template
     * that it does not hold itself, and an RSA key.
     */
    public RealmEntity createRealm(RealmRepresentation rep) {
        // The template is read first, with the realm name substituted, so every merge below can
        // fall back on it.
        RealmRepresentation template = template(rep.realm);
        RealmEntity realm = new RealmEntity();
        realm.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        realm.setName(rep.realm);
        // The realm is persisted before updateRealm so that the attribute rows can refer to it.
        session.persist(realm);
        updateRealm(realm, rep);
        ClientManager clients = new ClientManager(session);
        // Scopes must exist before the default-scope lists below look them up by name. The
        // representation's scopes come first, and template scopes fill in the names it lacks.
        for (ClientScopeRepresentation scope : merge(rep.clientScopes, template.clientScopes, scope -> scope.name)) {
            clients.createClientScope(realm, scope);
        }
        for (boolean defaultScope : new boolean[] { true, false }) {
            // The loop runs twice, true for default scopes and false for optional ones. A non-null
            // list in the representation replaces the template's list entirely rather than merging
            // with it.
            List<String> named = defaultScope ? rep.defaultDefaultClientScopes : rep.defaultOptionalClientScopes;
            for (String name : named != null ? named
                    : defaultScope ? template.defaultDefaultClientScopes : template.defaultOptionalClientScopes) {
                clients.addRealmDefaultClientScope(realm, clients.getClientScopeByName(realm.getId(), name), defaultScope);
            }
        }
        RolesRepresentation roles = rep.roles == null ? new RolesRepresentation() : rep.roles;
        Map<RoleRepresentation, RoleEntity> created = new LinkedHashMap<>();
        // Created roles are remembered with their representation, so composites can be wired once
        // every role exists.
        merge(roles.realm, template.roles.realm, role -> role.name).forEach(role -> created.put(role, createRole(realm, null, role)));
        RoleRepresentation defaultRole = rep.defaultRole == null ? template.defaultRole : rep.defaultRole;
        // The default role may already be among the merged realm roles; it is created here only
        // when no realm role of that name exists, and is then remembered for its composites.
        RoleEntity defaultRoleEntity = getRole(realm.getId(), null, defaultRole.name);
        if (defaultRoleEntity == null) {
            created.put(defaultRole, defaultRoleEntity = createRole(realm, null, defaultRole));
        }
        realm.setDefaultRoleId(defaultRoleEntity.getId());
        // Clients are created before their roles, which look the client up by clientId.
        for (ClientRepresentation client : merge(rep.clients, template.clients, client -> client.clientId)) {
            clients.createClient(realm, client);
        }
        // Client roles start from the template's map. For a clientId the representation names, its
        // own roles come first and template roles with other names follow, so own [a] and template
        // [a, b] give [a, b]. A clientId only the representation names is added as is.
        Map<String, List<RoleRepresentation>> clientRoles = new LinkedHashMap<>(template.roles.client);
        if (roles.client != null) {
            roles.client.forEach((clientId, own) -> clientRoles.put(clientId, merge(own, clientRoles.get(clientId), role -> role.name)));
        }
        clientRoles.forEach((clientId, list) -> {
            ClientEntity client = clients.getClientByClientId(realm.getId(), clientId);
            list.forEach(role -> created.put(role, createRole(realm, client, role)));
        });
        // Composites come last, so a role can name one created after it.
        created.forEach((role, entity) -> addComposites(realm.getId(), entity, role.composites));
        if (rep.groups != null) {
            // Groups come after roles because createGroup maps roles by name.
            rep.groups.forEach(group -> createGroup(realm.getId(), null, group));
        }
        if (rep.defaultGroups != null) {
            // Default groups are given as paths and resolved only after all groups exist.
            rep.defaultGroups.forEach(path -> realm.getDefaultGroupIds().add(getGroupByPath(realm.getId(), path).getId()));
        }
        if (rep.identityProviders != null) {
            rep.identityProviders.forEach(provider -> new IdentityProviderManager(session).create(realm.getId(), provider));
        }
        Map<String, AuthenticationFlowEntity> flows = new LinkedHashMap<>();
        // Flows are made in one pass and executions in a second, so an execution can name a
        // subflow by alias whatever order the flows are listed in.
        List<AuthenticationFlowRepresentation> flowReps = merge(rep.authenticationFlows, template.authenticationFlows, flow -> flow.alias);
        flowReps.forEach(flow -> flows.put(flow.alias, createFlow(realm, flow)));
        flowReps.forEach(flow -> flow.authenticationExecutions.forEach(execution -> addExecution(flows.get(flow.alias), execution,
                execution.flowAlias == null ? null : flows.get(execution.flowAlias).getId())));
        for (RequiredActionProviderRepresentation action : merge(rep.requiredActions, template.requiredActions, action -> action.alias)) {
            RequiredActionProviderEntity entity = new RequiredActionProviderEntity();
            entity.setId(KeycloakModelUtils.generateId());
            entity.setRealm(realm);
            entity.setAlias(action.alias);
            entity.setName(action.name);
            entity.setProviderId(action.providerId);
            // Enabled and default flags are false unless explicitly true, and priority defaults to
            // 0.
            entity.setEnabled(Boolean.TRUE.equals(action.enabled));
            entity.setDefaultAction(Boolean.TRUE.equals(action.defaultAction));
            entity.setPriority(action.priority == null ? 0 : action.priority);
            session.persist(entity);
        }
        // Components are grouped by provider type. A type the representation lists replaces the
        // template's list for that type wholesale, without merging by name.
        Map<String, List<ComponentRepresentation>> components = new LinkedHashMap<>(template.components);
        if (rep.components != null) {
            components.putAll(rep.components);
        }
        components.forEach((type, list) -> list.forEach(component -> {
            // The map key is the provider type and is copied onto each component before it is
            // created.
            component.providerType = type;
            createComponent(realm.getId(), component);
        }));
        // Users are created once roles, groups and clients are in place.
        if (rep.users != null) {
            UserManager users = new UserManager(session);
            rep.users.forEach(user -> users.createUser(realm, user));
        }
        // Every new realm gets a generated RSA key named rsa-generated with priority 100.
        new KeyManager(session).generateRsaKey(realm, "rsa-generated", 100);
        return realm;
    }

    public AuthenticationFlowEntity createFlow(RealmEntity realm, AuthenticationFlowRepresentation rep) {
        AuthenticationFlowEntity flow = new AuthenticationFlowEntity();
        // A given id is kept, otherwise one is generated. The provider defaults to basic-flow, and
        // topLevel and builtIn are false unless explicitly true.
        flow.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        flow.setRealm(realm);
        flow.setAlias(rep.alias);
        flow.setDescription(rep.description);
        flow.setProviderId(rep.providerId == null ? "basic-flow" : rep.providerId);
        flow.setTopLevel(Boolean.TRUE.equals(rep.topLevel));
        flow.setBuiltIn(Boolean.TRUE.equals(rep.builtIn));
        session.persist(flow);
        return flow;
    }

    /** An execution of a flow: an authenticator, or the subflow of the given id. */
    public AuthenticationExecutionEntity addExecution(AuthenticationFlowEntity flow,
            AuthenticationFlowRepresentation.AuthenticationExecutionExportRepresentation rep, String subflowId) {
        AuthenticationExecutionEntity execution = new AuthenticationExecutionEntity();
        execution.setId(KeycloakModelUtils.generateId());
        execution.setFlow(flow);
        execution.setAuthenticator(rep.authenticator);
        // An execution is a subflow exactly when a subflow id is given; the authenticator is
        // stored as given either way.
        execution.setAuthenticatorFlow(subflowId != null);
        execution.setFlowId(subflowId);
        execution.setRequirement(rep.requirement);
        execution.setPriority(rep.priority == null ? 0 : rep.priority);
        execution.setAuthenticatorConfig(rep.authenticatorConfig);
        session.persist(execution);
        // The execution is also added to the flow's collection, so the in-session flow lists it
        // without a reload.
        flow.getExecutions().add(execution);
        return execution;
    }

    /** Removes a realm with all that it holds. */
    public void removeRealm(RealmEntity realm) {
        // Deletes run in REALM_DELETES order, child rows before the rows their subqueries select
        // from. For example, CREDENTIAL goes before USER_ENTITY, since deleting the users first
        // would leave the USERS subquery empty and the credentials behind.
        KeycloakModelUtils.deleteRows(session, "realm", realm.getId(), REALM_DELETES);
        new UserSessionManager(session).removeUserSessions(realm.getId(), null);
        // Evicts the realm's cached keys so they are not served for this id afterwards.
        CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove(realm.getId());
        // The realm row itself is removed through the session once its dependent rows are gone.
        session.remove(realm);
    }

    private static RealmRepresentation template(String realmName) {
        // The template is read from the classpath on every call.
        try (InputStream template = RealmManager.class.getResourceAsStream("/META-INF/realm-template.json")) {
            // Every ${realm} in the JSON text is replaced with the realm name before parsing, so
            // template values can name the realm.
            return JsonSerialization.readValue(new String(template.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${realm}", realmName), RealmRepresentation.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The items of a representation, then those of the template that it has none of the same name of. */
    private static <T> List<T> merge(List<T> own, List<T> template, Function<T, String> name) {
        // A null list counts as empty. Own items keep their order and all of them stay, even with
        // duplicate names. A template item is appended only when no item so far has its name, so
        // own [a, b] and template [b, c] give [a, b, c].
        List<T> merged = new ArrayList<>(own == null ? List.of() : own);
        for (T item : template == null ? List.<T>of() : template) {
            if (merged.stream().noneMatch(existing -> name.apply(existing).equals(name.apply(item)))) {
                merged.add(item);
            }
        }
        return merged;
    }

    /** Stores the settings and attributes that the representation carries. */
    public void updateRealm(RealmEntity realm, RealmRepresentation rep) {
        // toSettings receives the representation with the STRUCTURE names, which are built
        // elsewhere rather than stored as settings rows.
        Map<String, String> rows = KeycloakModelUtils.toSettings(rep, STRUCTURE);
        if (rep.attributes != null) {
            // Free-form attributes go in after the settings, so an attribute with a setting's name
            // overrides it.
            rows.putAll(rep.attributes);
        }
        KeycloakModelUtils.setRows(session, realm.getAttributes(), rows, RealmAttributeEntity::getName,
                RealmAttributeEntity::setValue, name -> {
                    RealmAttributeEntity attribute = new RealmAttributeEntity();
                    attribute.setRealm(realm);
                    attribute.setName(name);
                    return attribute;
                });
    }

    /** The realm's settings over their defaults, with its attributes. */
    public RealmRepresentation toRepresentation(RealmEntity realm) {
        Map<String, String> attributes = new HashMap<>();
        // The attributes map is handed to fromSettings empty and then returned as rep.attributes.
        // Collectors.toMap throws if two rows share a name.
        RealmRepresentation rep = KeycloakModelUtils.fromSettings(RealmRepresentation.class, DEFAULTS, session
                .createQuery("from RealmAttributeEntity where realm.id = :realm", RealmAttributeEntity.class)
                .setParameter("realm", realm.getId()).getResultStream()
                .collect(Collectors.toMap(RealmAttributeEntity::getName, RealmAttributeEntity::getValue)), attributes);
        rep.id = realm.getId();
        rep.realm = realm.getName();
        rep.attributes = attributes;
        return rep;
    }

    /** A role of the realm (client null) or of a client of it. */
    public RoleEntity createRole(RealmEntity realm, ClientEntity client, RoleRepresentation rep) {
        RoleEntity role = new RoleEntity();
        role.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        role.setName(rep.name);
        role.setDescription(rep.description);
        role.setRealmId(realm.getId());
        role.setClientRole(client != null);
        role.setClientId(client == null ? null : client.getId());
        // The container key is the realm id for realm roles and the client's entity id for client
        // roles. getRole looks names up within it, so a realm role and a client role can both be
        // named admin.
        role.setClientRealmConstraint(client == null ? realm.getId() : client.getId());
        session.persist(role);
        return role;
    }

    /** A component of the realm, with its configuration; its parent is the realm unless it names one. */
    public ComponentEntity createComponent(String realmId, ComponentRepresentation rep) {
        ComponentEntity component = new ComponentEntity();
        component.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        component.setRealmId(realmId);
        // The parent defaults to the realm id, as for the key components generateRsaKey creates.
        component.setParentId(rep.parentId == null ? realmId : rep.parentId);
        // The component is persisted before updateComponent, whose config rows refer to it.
        session.persist(component);
        updateComponent(component, rep);
        return component;
    }

    /** Sets the name, provider, subtype and configuration the representation carries; configuration entries are replaced. */
    public void updateComponent(ComponentEntity component, ComponentRepresentation rep) {
        // A null field in the representation keeps the stored value.
        component.setName(rep.name == null ? component.getName() : rep.name);
        component.setProviderId(rep.providerId == null ? component.getProviderId() : rep.providerId);
        component.setProviderType(rep.providerType == null ? component.getProviderType() : rep.providerType);
        component.setSubType(rep.subType == null ? component.getSubType() : rep.subType);
        if (rep.config != null) {
            // Only entries whose name the representation lists are deleted; entries under other
            // names stay. remove deletes the row and returns true, so removeIf also drops it from
            // the collection.
            component.getComponentConfigs().removeIf(entry -> rep.config.containsKey(entry.getName()) && remove(entry));
            // Each value of a list becomes its own row, so a multi-valued entry gives several rows
            // and an empty list just deletes that name.
            rep.config.forEach((name, values) -> values.forEach(value -> {
                ComponentConfigEntity entry = new ComponentConfigEntity();
                entry.setId(KeycloakModelUtils.generateId());
                entry.setComponent(component);
                entry.setName(name);
                entry.setValue(value);
                session.persist(entry);
                component.getComponentConfigs().add(entry);
            }));
        }
    }

    /**
     * Deletes an entity and returns true, so it can be used inside a removeIf predicate.
     */
    private boolean remove(Object entity) {
        session.remove(entity);
        return true;
    }

    public ComponentRepresentation toRepresentation(ComponentEntity component) {
        ComponentRepresentation rep = new ComponentRepresentation();
        rep.id = component.getId();
        rep.name = component.getName();
        rep.providerId = component.getProviderId();
        rep.providerType = component.getProviderType();
        rep.parentId = component.getParentId();
        rep.subType = component.getSubType();
        // Config rows are grouped back into lists by name, in a name-sorted map.
        rep.config = component.getComponentConfigs().stream().collect(Collectors.groupingBy(ComponentConfigEntity::getName,
                TreeMap::new, Collectors.mapping(ComponentConfigEntity::getValue, Collectors.toList())));
        return rep;
    }

    /** Removes a role from its container and from all that maps or holds it. */
    public void removeRole(RoleEntity role) {
        // Rows that refer to the role are deleted before the role row itself.
        KeycloakModelUtils.deleteRows(session, "role", role.getId(), List.of("COMPOSITE_ROLE where COMPOSITE = :role or CHILD_ROLE = :role",
                "ROLE_ATTRIBUTE where ROLE_ID = :role", "USER_ROLE_MAPPING where ROLE_ID = :role", "GROUP_ROLE_MAPPING where ROLE_ID = :role",
                "CLIENT_SCOPE_ROLE_MAPPING where ROLE_ID = :role", "SCOPE_MAPPING where ROLE_ID = :role", "KEYCLOAK_ROLE where ID = :role"));
        // The row is already gone through SQL, so the session's copy is detached rather than
        // removed.
        session.detach(role);
    }

    /** Removes a group with its subgroups, their memberships, role mappings and attributes. */
    public void removeGroup(GroupEntity group) {
        // Subgroups are removed first, depth-first, before this group's own rows.
        session.createQuery("from GroupEntity where parentId = :id", GroupEntity.class).setParameter("id", group.getId()).list()
                .forEach(this::removeGroup);
        // Default-group entries are deleted too, so no realm keeps listing the group.
        KeycloakModelUtils.deleteRows(session, "group", group.getId(), List.of("USER_GROUP_MEMBERSHIP where GROUP_ID = :group",
                "GROUP_ROLE_MAPPING where GROUP_ID = :group", "GROUP_ATTRIBUTE where GROUP_ID = :group",
                "REALM_DEFAULT_GROUPS where GROUP_ID = :group", "KEYCLOAK_GROUP where ID = :group"));
        session.detach(group);
    }

    /** A realm role (client null) or a client role, by name; null when there is none. */
    public RoleEntity getRole(String realmId, ClientEntity client, String name) {
        // Looks in one container, the realm id for realm roles or the client's entity id for
        // client roles; null when no role of that name is there.
        return session.createQuery("from RoleEntity where clientRealmConstraint = :container and name = :name", RoleEntity.class)
                .setParameter("container", client == null ? realmId : client.getId()).setParameter("name", name).uniqueResult();
    }

    /** Adds to a role the realm and client roles that the composites name. */
    public void addComposites(String realmId, RoleEntity role, RoleRepresentation.Composites composites) {
        if (composites == null) {
            return;
        }
        if (composites.realm != null) {
            // Realm composites are resolved by name through getRole, so the named roles must
            // already exist.
            composites.realm.forEach(name -> role.getCompositeRoles().add(getRole(realmId, null, name)));
        }
        if (composites.client != null) {
            ClientManager clients = new ClientManager(session);
            composites.client.forEach((clientId, names) -> {
                // Client composites name clients by clientId, which is resolved to the entity
                // before its roles are looked up.
                ClientEntity client = clients.getClientByClientId(realmId, clientId);
                names.forEach(name -> role.getCompositeRoles().add(getRole(realmId, client, name)));
            });
        }
    }

    /** The realm roles and client roles (by client id) of the given names. */
    public List<RoleEntity> getRoles(String realmId, List<String> realmRoles, Map<String, List<String>> clientRoles) {
        // Realm roles come first, then client roles, each in the order given.
        List<RoleEntity> roles = new ArrayList<>();
        if (realmRoles != null) {
            realmRoles.forEach(name -> roles.add(getRole(realmId, null, name)));
        }
        if (clientRoles != null) {
            ClientManager clients = new ClientManager(session);
            clientRoles.forEach((clientId, names) -> {
                ClientEntity client = clients.getClientByClientId(realmId, clientId);
                names.forEach(name -> roles.add(getRole(realmId, client, name)));
            });
        }
        return roles;
    }

    public RoleRepresentation toRepresentation(RoleEntity role) {
        RoleRepresentation rep = new RoleRepresentation();
        rep.id = role.getId();
        rep.name = role.getName();
        rep.description = role.getDescription();
        // composite is true whenever the role holds at least one other role.
        rep.composite = !role.getCompositeRoles().isEmpty();
        rep.clientRole = role.isClientRole();
        // containerId is the realm id for realm roles and the client entity id for client roles.
        rep.containerId = role.getClientRealmConstraint();
        return rep;
    }

    /** A group with its attributes, role mappings and subgroups, at the top (parent null) or under a parent. */
    public GroupEntity createGroup(String realmId, GroupEntity parent, GroupRepresentation rep) {
        GroupEntity group = new GroupEntity();
        group.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        group.setName(rep.name);
        group.setParentId(parent == null ? null : parent.getId());
        group.setRealm(realmId);
        // The group is persisted before updateGroup writes attribute rows that refer to it.
        session.persist(group);
        updateGroup(group, rep);
        // Role names are resolved within the realm, so the roles must already exist; one mapping
        // row is written per role.
        getRoles(realmId, rep.realmRoles, rep.clientRoles).forEach(role -> {
            GroupRoleMappingEntity mapping = new GroupRoleMappingEntity();
            mapping.setGroup(group);
            mapping.setRoleId(role.getId());
            session.persist(mapping);
        });
        if (rep.subGroups != null) {
            // Subgroups are created recursively with this group as their parent.
            rep.subGroups.forEach(sub -> createGroup(realmId, group, sub));
        }
        return group;
    }

    /** Sets the name and attributes the representation carries. */
    public void updateGroup(GroupEntity group, GroupRepresentation rep) {
        // A null name leaves the name unchanged.
        if (rep.name != null) {
            group.setName(rep.name);
        }
        // Attributes are replaced wholesale when given: an empty map removes all of them, and a
        // null map leaves them as they are.
        if (rep.attributes != null) {
            group.getAttributes().forEach(session::remove);
            group.getAttributes().clear();
            rep.attributes.forEach((name, values) -> values.forEach(value -> {
                GroupAttributeEntity attribute = new GroupAttributeEntity();
                attribute.setId(KeycloakModelUtils.generateId());
                attribute.setGroup(group);
                attribute.setName(name);
                attribute.setValue(value);
                session.persist(attribute);
                group.getAttributes().add(attribute);
            }));
        }
    }

    /** The group of a path such as {@code /parent/child}; null when there is none. */
    public GroupEntity getGroupByPath(String realmId, String path) {
        GroupEntity group = null;
        // Empty segments are skipped, so /parent/child, parent/child and //parent/child resolve
        // alike; a path made only of slashes returns null.
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                String parentId = group == null ? null : group.getId();
                // Each level loads the groups of that name in the realm and keeps the one whose
                // parent is the group found so far, with null meaning top level.
                group = session.createQuery("from GroupEntity where realm = :realm and name = :name", GroupEntity.class)
                        .setParameter("realm", realmId).setParameter("name", name).getResultStream()
                        .filter(child -> Objects.equals(child.getParentId(), parentId)).findFirst().orElse(null);
                if (group == null) {
                    return null;
                }
            }
        }
        return group;
    }

    public GroupRepresentation toRepresentation(GroupEntity group) {
        GroupRepresentation rep = new GroupRepresentation();
        rep.id = group.getId();
        rep.name = group.getName();
        rep.parentId = group.getParentId();
        rep.path = "";
        // Walks up through parent ids, prepending each name, so a group child under parent gives
        // /parent/child.
        for (GroupEntity node = group; node != null; node = node.getParentId() == null ? null : session.find(GroupEntity.class, node.getParentId())) {
            rep.path = "/" + node.getName() + rep.path;
        }
        // Attribute values are grouped by name in a name-sorted map.
        rep.attributes = group.getAttributes().stream().collect(Collectors.groupingBy(GroupAttributeEntity::getName, TreeMap::new,
                Collectors.mapping(GroupAttributeEntity::getValue, Collectors.toList())));
        // Counts direct subgroups only.
        rep.subGroupCount = session.createQuery("select count(g) from GroupEntity g where parentId = :id", Long.class)
                .setParameter("id", group.getId()).getSingleResult();
        return rep;
    }
}
