package org.keycloak.services.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import jakarta.ws.rs.NotFoundException;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.ClientScopeRoleMappingEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.GroupRoleMappingEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.MappingsRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;

/**
 * The roles mapped to an owner: the roles of a user or group, or the scope of a client or client scope.
 */
public class RoleMappingManager {

    /** The owners of role mappings, with the mapping entity and its owner field (a client keeps its scope as role ids). */
    public enum Owner {
        USER("UserRoleMappingEntity", "user"), GROUP("GroupRoleMappingEntity", "group"), CLIENT(null, null),
        CLIENT_SCOPE("ClientScopeRoleMappingEntity", "clientScope");

        private final String entity;
        private final String field;

        Owner(String entity, String field) {
            this.entity = entity;
            this.field = field;
        }
    }

    private final Session session;
    private final Owner owner;
    private final String ownerId;

    public RoleMappingManager(Session session, Owner owner, String ownerId) {
        this.session = session;
        this.owner = owner;
        this.ownerId = ownerId;
    }

    public List<RoleEntity> getMapped() {
        if (owner == Owner.CLIENT) {
            return session.find(ClientEntity.class, ownerId).getScopeMappingIds().stream().map(id -> session.find(RoleEntity.class, id))
                    .filter(Objects::nonNull).toList();
        }
        return session.createQuery("select r from " + owner.entity + " m, RoleEntity r where m." + owner.field + ".id = :owner"
                + " and r.id = m.roleId", RoleEntity.class).setParameter("owner", ownerId).list();
    }

    /** The roles the owner has: those mapped (for a user, its groups' too) with all the roles they hold. */
    public Set<RoleEntity> getEffective() {
        return owner == Owner.USER ? new UserManager(session).getEffectiveRoles(session.find(UserEntity.class, ownerId))
                : UserManager.expandComposites(getMapped());
    }

    /**
     * The roles of a container (the realm, or a client, by id) that are mapped to the owner ({@code direct}), that it has
     * ({@code composite}), or that it does not have ({@code available}).
     */
    public List<RoleRepresentation> list(String containerId, String view) {
        Set<RoleEntity> effective = getEffective();
        List<RoleEntity> roles = switch (view) {
            case "direct" -> getMapped();
            case "composite" -> List.copyOf(effective);
            default -> session.createQuery("from RoleEntity where clientRealmConstraint = :container", RoleEntity.class)
                    .setParameter("container", containerId).getResultStream().filter(role -> !effective.contains(role)).toList();
        };
        RealmManager realms = new RealmManager(session);
        return roles.stream().filter(role -> role.getClientRealmConstraint().equals(containerId))
                .sorted(Comparator.comparing(RoleEntity::getName)).map(realms::toRepresentation).toList();
    }

    /** All the owner's mappings: realm roles, and client roles by client id. */
    public MappingsRepresentation getAll(String realmId) {
        MappingsRepresentation mappings = new MappingsRepresentation();
        RealmManager realms = new RealmManager(session);
        mappings.realmMappings = list(realmId, "direct");
        mappings.clientMappings = new LinkedHashMap<>();
        getMapped().stream().filter(RoleEntity::isClientRole).forEach(role -> {
            ClientEntity client = session.find(ClientEntity.class, role.getClientId());
            MappingsRepresentation.ClientMappingsRepresentation forClient = mappings.clientMappings.computeIfAbsent(client.getClientId(),
                    key -> new MappingsRepresentation.ClientMappingsRepresentation());
            forClient.id = client.getId();
            forClient.client = client.getClientId();
            forClient.mappings = forClient.mappings == null ? new ArrayList<>() : forClient.mappings;
            forClient.mappings.add(realms.toRepresentation(role));
        });
        return mappings;
    }

    /** Maps (or unmaps) roles of a container, named by id or by name; 404 for a role the container does not have. */
    public void update(String containerId, List<RoleRepresentation> roles, boolean add) {
        for (RoleRepresentation rep : roles) {
            RoleEntity role = rep.id != null ? session.find(RoleEntity.class, rep.id) : session.createQuery(
                    "from RoleEntity where clientRealmConstraint = :container and name = :name", RoleEntity.class)
                    .setParameter("container", containerId).setParameter("name", rep.name).uniqueResult();
            if (role == null || !role.getClientRealmConstraint().equals(containerId)) {
                throw new NotFoundException("Role not found");
            }
            if (add && !getMapped().contains(role)) {
                add(role);
            } else if (!add) {
                remove(role);
            }
        }
    }

    private void add(RoleEntity role) {
        switch (owner) {
            case USER -> new UserManager(session).grantRole(session.find(UserEntity.class, ownerId), role.getId());
            case CLIENT -> session.find(ClientEntity.class, ownerId).getScopeMappingIds().add(role.getId());
            case GROUP -> {
                GroupRoleMappingEntity mapping = new GroupRoleMappingEntity();
                mapping.setGroup(session.find(GroupEntity.class, ownerId));
                mapping.setRoleId(role.getId());
                session.persist(mapping);
            }
            case CLIENT_SCOPE -> {
                ClientScopeRoleMappingEntity mapping = new ClientScopeRoleMappingEntity();
                mapping.setClientScope(session.find(ClientScopeEntity.class, ownerId));
                mapping.setRoleId(role.getId());
                session.persist(mapping);
            }
        }
    }

    private void remove(RoleEntity role) {
        if (owner == Owner.CLIENT) {
            session.find(ClientEntity.class, ownerId).getScopeMappingIds().remove(role.getId());
        } else {
            session.createMutationQuery("delete from " + owner.entity + " where " + owner.field + ".id = :owner and roleId = :role")
                    .setParameter("owner", ownerId).setParameter("role", role.getId()).executeUpdate();
        }
    }
}
