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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.ws.rs.NotFoundException;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmAttributeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.RolesRepresentation;
import org.keycloak.util.JsonSerialization;

/**
 * Realms: their creation with what a new realm holds ({@code META-INF/realm-template.json} and a key), their settings
 * and their roles. A realm's settings are stored as realm attributes named as the representation's fields.
 */
public class RealmManager {

    public static final Map<String, Object> DEFAULTS = Map.ofEntries(entry("enabled", true), entry("notBefore", 0),
            entry("accessTokenLifespan", 300), entry("ssoSessionIdleTimeout", 1800), entry("ssoSessionMaxLifespan", 36000),
            entry("offlineSessionIdleTimeout", 2592000), entry("accessCodeLifespan", 60), entry("loginWithEmailAllowed", true),
            entry("eventsEnabled", false));

    private static final Set<String> STRUCTURE = Set.of("id", "realm", "attributes", "roles", "defaultRole", "clientScopes",
            "defaultDefaultClientScopes", "defaultOptionalClientScopes", "clients");

    private final Session session;

    public RealmManager(Session session) {
        this.session = session;
    }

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
        RealmRepresentation template = template(rep.realm);
        RealmEntity realm = new RealmEntity();
        realm.setId(rep.id == null ? KeycloakModelUtils.generateId() : rep.id);
        realm.setName(rep.realm);
        session.persist(realm);
        updateRealm(realm, rep);
        ClientManager clients = new ClientManager(session);
        for (ClientScopeRepresentation scope : merge(rep.clientScopes, template.clientScopes, scope -> scope.name)) {
            clients.createClientScope(realm, scope);
        }
        for (boolean defaultScope : new boolean[] { true, false }) {
            List<String> named = defaultScope ? rep.defaultDefaultClientScopes : rep.defaultOptionalClientScopes;
            for (String name : named != null ? named
                    : defaultScope ? template.defaultDefaultClientScopes : template.defaultOptionalClientScopes) {
                clients.addRealmDefaultClientScope(realm, clients.getClientScopeByName(realm.getId(), name), defaultScope);
            }
        }
        for (ClientRepresentation client : merge(rep.clients, template.clients, client -> client.clientId)) {
            clients.createClient(realm, client);
        }
        RolesRepresentation roles = rep.roles == null ? new RolesRepresentation() : rep.roles;
        Map<RoleRepresentation, RoleEntity> created = new LinkedHashMap<>();
        merge(roles.realm, template.roles.realm, role -> role.name).forEach(role -> created.put(role, createRole(realm, null, role)));
        Map<String, List<RoleRepresentation>> clientRoles = new LinkedHashMap<>(template.roles.client);
        if (roles.client != null) {
            roles.client.forEach((clientId, own) -> clientRoles.put(clientId, merge(own, clientRoles.get(clientId), role -> role.name)));
        }
        clientRoles.forEach((clientId, list) -> {
            ClientEntity client = clients.getClientByClientId(realm.getId(), clientId);
            list.forEach(role -> created.put(role, createRole(realm, client, role)));
        });
        RoleRepresentation defaultRole = rep.defaultRole == null ? template.defaultRole : rep.defaultRole;
        RoleEntity defaultRoleEntity = getRole(realm.getId(), null, defaultRole.name);
        if (defaultRoleEntity == null) {
            created.put(defaultRole, defaultRoleEntity = createRole(realm, null, defaultRole));
        }
        realm.setDefaultRoleId(defaultRoleEntity.getId());
        created.forEach((role, entity) -> addComposites(realm.getId(), entity, role.composites));
        new KeyManager(session).generateRsaKey(realm, "rsa-generated", 100);
        return realm;
    }

    private static RealmRepresentation template(String realmName) {
        try (InputStream template = RealmManager.class.getResourceAsStream("/META-INF/realm-template.json")) {
            return JsonSerialization.readValue(new String(template.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${realm}", realmName), RealmRepresentation.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The items of a representation, then those of the template that it has none of the same name of. */
    private static <T> List<T> merge(List<T> own, List<T> template, Function<T, String> name) {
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
        Map<String, String> rows = KeycloakModelUtils.toSettings(rep, STRUCTURE);
        if (rep.attributes != null) {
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
        role.setClientRealmConstraint(client == null ? realm.getId() : client.getId());
        session.persist(role);
        return role;
    }

    /** A realm role (client null) or a client role, by name; null when there is none. */
    public RoleEntity getRole(String realmId, ClientEntity client, String name) {
        return session.createQuery("from RoleEntity where clientRealmConstraint = :container and name = :name", RoleEntity.class)
                .setParameter("container", client == null ? realmId : client.getId()).setParameter("name", name).uniqueResult();
    }

    /** Adds to a role the realm and client roles that the composites name. */
    public void addComposites(String realmId, RoleEntity role, RoleRepresentation.Composites composites) {
        if (composites == null) {
            return;
        }
        if (composites.realm != null) {
            composites.realm.forEach(name -> role.getCompositeRoles().add(getRole(realmId, null, name)));
        }
        if (composites.client != null) {
            ClientManager clients = new ClientManager(session);
            composites.client.forEach((clientId, names) -> {
                ClientEntity client = clients.getClientByClientId(realmId, clientId);
                names.forEach(name -> role.getCompositeRoles().add(getRole(realmId, client, name)));
            });
        }
    }
}
