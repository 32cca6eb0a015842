package org.keycloak.services.managers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.keycloak.credential.hash.Pbkdf2PasswordHashProvider;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserGroupMembershipEntity;
import org.keycloak.models.jpa.entities.UserRequiredActionEntity;
import org.keycloak.models.jpa.entities.UserRoleMappingEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.UserRepresentation;

/**
 * Users of a realm: their creation, password and roles.
 */
public class UserManager {

    public static final String PASSWORD = "password";
    public static final String UPDATE_PASSWORD = "UPDATE_PASSWORD";

    private final Session session;

    public UserManager(Session session) {
        this.session = session;
    }

    /** Adds an enabled user with the realm's default roles; usernames are kept in lower case. */
    public UserEntity addUser(String realmId, String username) {
        UserEntity user = new UserEntity();
        user.setId(KeycloakModelUtils.generateId());
        user.setUsername(username.toLowerCase());
        user.setRealmId(realmId);
        user.setEnabled(true);
        user.setCreatedTimestamp(System.currentTimeMillis());
        session.persist(user);
        grantRole(user, session.find(RealmEntity.class, realmId).getDefaultRoleId());
        return user;
    }

    /**
     * Creates a user from a representation: its profile, attributes and required actions, its credentials, roles and
     * groups, and the realm's default groups.
     */
    public UserEntity createUser(RealmEntity realm, UserRepresentation rep) {
        UserEntity user = addUser(realm.getId(), rep.username);
        if (rep.createdTimestamp != null) {
            user.setCreatedTimestamp(rep.createdTimestamp);
        }
        updateUser(user, rep);
        for (CredentialRepresentation credential : rep.credentials == null ? List.<CredentialRepresentation>of() : rep.credentials) {
            if (credential.value != null) {
                setPassword(user, credential.value);
                if (Boolean.TRUE.equals(credential.temporary)) {
                    addRequiredAction(user, UPDATE_PASSWORD);
                }
            } else {
                CredentialEntity stored = new CredentialEntity();
                stored.setId(KeycloakModelUtils.generateId());
                stored.setUser(user);
                stored.setType(credential.type);
                stored.setSecretData(credential.secretData);
                stored.setCredentialData(credential.credentialData);
                stored.setCreatedDate(credential.createdDate);
                session.persist(stored);
            }
        }
        RealmManager realms = new RealmManager(session);
        realms.getRoles(realm.getId(), rep.realmRoles, rep.clientRoles).forEach(role -> grantRole(user, role.getId()));
        if (rep.groups != null) {
            rep.groups.forEach(path -> joinGroup(user, realms.getGroupByPath(realm.getId(), path).getId()));
        }
        realm.getDefaultGroupIds().forEach(groupId -> joinGroup(user, groupId));
        return user;
    }

    /** Sets what the representation carries of the user's profile, attributes and required actions. */
    public void updateUser(UserEntity user, UserRepresentation rep) {
        if (rep.username != null) {
            user.setUsername(rep.username.toLowerCase());
        }
        if (rep.email != null) {
            user.setEmail(rep.email.isEmpty() ? null : rep.email.toLowerCase());
        }
        if (rep.firstName != null) {
            user.setFirstName(rep.firstName);
        }
        if (rep.lastName != null) {
            user.setLastName(rep.lastName);
        }
        if (rep.enabled != null) {
            user.setEnabled(rep.enabled);
        }
        if (rep.emailVerified != null) {
            user.setEmailVerified(rep.emailVerified);
        }
        if (rep.attributes != null) {
            session.createMutationQuery("delete from UserAttributeEntity where user = :user").setParameter("user", user).executeUpdate();
            user.getAttributes().clear();
            rep.attributes.forEach((name, values) -> values.forEach(value -> {
                UserAttributeEntity attribute = new UserAttributeEntity();
                attribute.setId(KeycloakModelUtils.generateId());
                attribute.setUser(user);
                attribute.setName(name);
                attribute.setValue(value);
                session.persist(attribute);
                user.getAttributes().add(attribute);
            }));
        }
        if (rep.requiredActions != null) {
            session.createMutationQuery("delete from UserRequiredActionEntity where user = :user").setParameter("user", user)
                    .executeUpdate();
            rep.requiredActions.forEach(action -> addRequiredAction(user, action));
        }
    }

    public UserRepresentation toRepresentation(UserEntity user) {
        UserRepresentation rep = new UserRepresentation();
        rep.id = user.getId();
        rep.createdTimestamp = user.getCreatedTimestamp();
        rep.username = user.getUsername();
        rep.enabled = user.isEnabled();
        rep.emailVerified = user.isEmailVerified();
        rep.firstName = user.getFirstName();
        rep.lastName = user.getLastName();
        rep.email = user.getEmail();
        rep.attributes = user.getAttributes().stream().collect(Collectors.groupingBy(UserAttributeEntity::getName, TreeMap::new,
                Collectors.mapping(UserAttributeEntity::getValue, Collectors.toList())));
        rep.requiredActions = getRequiredActions(user);
        return rep;
    }

    public List<String> getRequiredActions(UserEntity user) {
        return session.createQuery("select action from UserRequiredActionEntity where user = :user", String.class)
                .setParameter("user", user).list();
    }

    public void addRequiredAction(UserEntity user, String action) {
        if (!getRequiredActions(user).contains(action)) {
            UserRequiredActionEntity required = new UserRequiredActionEntity();
            required.setUser(user);
            required.setAction(action);
            session.persist(required);
        }
    }

    public void joinGroup(UserEntity user, String groupId) {
        UserGroupMembershipEntity membership = new UserGroupMembershipEntity();
        membership.setUser(user);
        membership.setGroupId(groupId);
        membership.setMembershipType(MembershipType.UNMANAGED);
        session.persist(membership);
    }

    public UserEntity getUserByUsername(String realmId, String username) {
        return session.createQuery("from UserEntity where realmId = :realm and username = :username", UserEntity.class)
                .setParameter("realm", realmId).setParameter("username", username.toLowerCase()).uniqueResult();
    }

    public UserEntity getUserByEmail(String realmId, String email) {
        List<UserEntity> users = session.createQuery("from UserEntity where realmId = :realm and lower(email) = :email", UserEntity.class)
                .setParameter("realm", realmId).setParameter("email", email.toLowerCase()).list();
        return users.size() == 1 ? users.get(0) : null;
    }

    public void grantRole(UserEntity user, String roleId) {
        UserRoleMappingEntity mapping = new UserRoleMappingEntity();
        mapping.setUser(user);
        mapping.setRoleId(roleId);
        session.persist(mapping);
    }

    /** Replaces the user's password by a new hash of it. */
    public void setPassword(UserEntity user, String password) {
        session.createMutationQuery("delete from CredentialEntity where user = :user and type = :type")
                .setParameter("user", user).setParameter("type", PASSWORD).executeUpdate();
        CredentialEntity credential = new CredentialEntity();
        credential.setId(KeycloakModelUtils.generateId());
        credential.setUser(user);
        credential.setType(PASSWORD);
        credential.setCreatedDate(System.currentTimeMillis());
        new Pbkdf2PasswordHashProvider().encode(password, credential);
        session.persist(credential);
    }

    public boolean validatePassword(UserEntity user, String password) {
        Pbkdf2PasswordHashProvider hashes = new Pbkdf2PasswordHashProvider();
        return password != null && session.createQuery("from CredentialEntity where user = :user and type = :type", CredentialEntity.class)
                .setParameter("user", user).setParameter("type", PASSWORD).getResultStream()
                .anyMatch(credential -> hashes.verify(password, credential));
    }

    /** The user's roles: those mapped to it or to its groups and their parents, with all the roles composites hold. */
    public Set<RoleEntity> getEffectiveRoles(UserEntity user) {
        Deque<RoleEntity> pending = new ArrayDeque<>(session.createQuery("select r from UserRoleMappingEntity m, RoleEntity r"
                + " where m.user = :user and r.id = m.roleId", RoleEntity.class).setParameter("user", user).list());
        for (String groupId : session.createQuery("select groupId from UserGroupMembershipEntity where user = :user", String.class)
                .setParameter("user", user).list()) {
            for (GroupEntity group = session.find(GroupEntity.class, groupId); group != null;
                    group = group.getParentId() == null ? null : session.find(GroupEntity.class, group.getParentId())) {
                pending.addAll(session.createQuery("select r from GroupRoleMappingEntity m, RoleEntity r where m.group = :group"
                        + " and r.id = m.roleId", RoleEntity.class).setParameter("group", group).list());
            }
        }
        Set<RoleEntity> roles = new HashSet<>();
        while (!pending.isEmpty()) {
            RoleEntity role = pending.pop();
            if (roles.add(role)) {
                pending.addAll(role.getCompositeRoles());
            }
        }
        return roles;
    }
}
