package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.stream.Stream;

import jakarta.ws.rs.NotFoundException;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.MappingsRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.services.managers.RoleMappingManager;
import org.keycloak.services.managers.RoleMappingManager.Owner;

/**
 * What the role mapping resources of users and groups, and the scope mapping resources of clients and client scopes,
 * share: the roles of a container mapped to their owner, read and changed in a transaction, changes recorded.
 */
abstract class RoleMappings {

    protected final AdminAuth auth;
    protected final RealmEntity realm;
    protected final Owner owner;
    protected final String ownerId;
    protected final String path;

    RoleMappings(AdminAuth auth, RealmEntity realm, Owner owner, String ownerId, String path) {
        this.auth = auth;
        this.realm = realm;
        this.owner = owner;
        this.ownerId = ownerId;
        this.path = path;
    }

    protected Stream<RoleRepresentation> list(String containerId, String view) {
        return runJobInTransaction(session -> new RoleMappingManager(session, owner, ownerId).list(containerId, view)).stream();
    }

    protected MappingsRepresentation all() {
        return runJobInTransaction(session -> new RoleMappingManager(session, owner, ownerId).getAll(realm.getId()));
    }

    protected void update(String containerId, List<RoleRepresentation> roles, boolean add) {
        runJobInTransaction(session -> {
            new RoleMappingManager(session, owner, ownerId).update(containerId, roles, add);
            String kind = (containerId.equals(realm.getId()) ? "REALM" : "CLIENT")
                    + (owner == Owner.USER || owner == Owner.GROUP ? "_ROLE_MAPPING" : "_SCOPE_MAPPING");
            auth.adminEvent(session, realm, add ? "CREATE" : "DELETE", kind, path, roles);
            return null;
        });
    }

    /** A client of the realm, by its id; 404 for another. */
    protected ClientEntity client(String id) {
        ClientEntity client = runJobInTransaction(session -> session.find(ClientEntity.class, id));
        if (client == null || !client.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("Client not found");
        }
        return client;
    }
}
