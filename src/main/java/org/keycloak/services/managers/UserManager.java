package org.keycloak.services.managers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.keycloak.credential.hash.Pbkdf2PasswordHashProvider;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserRoleMappingEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Users of a realm: their creation, password and roles.
 */
public class UserManager {

    public static final String PASSWORD = "password";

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
