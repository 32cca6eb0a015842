package org.keycloak.services.managers;

import java.util.List;

import org.hibernate.Session;
import org.keycloak.credential.hash.Pbkdf2PasswordHashProvider;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserRoleMappingEntity;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * The master realm, created on the first start, and its first administrator.
 */
public class ApplianceBootstrap {

    public static final String MASTER_REALM = "master";
    public static final String ADMIN_ROLE = "admin";

    private final Session session;

    public ApplianceBootstrap(Session session) {
        this.session = session;
    }

    public RealmEntity getMasterRealm() {
        return session.createQuery("from RealmEntity where name = :name", RealmEntity.class)
                .setParameter("name", MASTER_REALM).uniqueResultOptional().orElse(null);
    }

    /** Creates the master realm with its default roles, the admin role and the admin clients, unless it exists. */
    public boolean createMasterRealm() {
        if (getMasterRealm() != null) {
            return false;
        }
        RealmEntity realm = new RealmEntity();
        realm.setId(KeycloakModelUtils.generateId());
        realm.setName(MASTER_REALM);
        session.persist(realm);
        RoleEntity defaultRole = createRole(realm, "default-roles-" + MASTER_REALM);
        defaultRole.getCompositeRoles().add(createRole(realm, "offline_access"));
        defaultRole.getCompositeRoles().add(createRole(realm, "uma_authorization"));
        realm.setDefaultRoleId(defaultRole.getId());
        createRole(realm, ADMIN_ROLE);
        for (String clientId : List.of("admin-cli", "security-admin-console")) {
            ClientEntity client = new ClientEntity();
            client.setId(KeycloakModelUtils.generateId());
            client.setClientId(clientId);
            client.setRealmId(realm.getId());
            session.persist(client);
        }
        return true;
    }

    /** Whether a user of the master realm has the admin role. */
    public boolean isAdminCreated() {
        return session.createQuery("select count(m) from UserRoleMappingEntity m, RoleEntity r where m.roleId = r.id"
                + " and r.name = :admin and r.realmId = :realm and r.clientRole = false", Long.class)
                .setParameter("admin", ADMIN_ROLE).setParameter("realm", getMasterRealm().getId())
                .getSingleResult() > 0;
    }

    /** Creates a user of the master realm with the default roles, the admin role and the password, hashed. */
    public UserEntity createMasterRealmAdmin(String username, String password) {
        RealmEntity realm = getMasterRealm();
        UserEntity user = new UserEntity();
        user.setId(KeycloakModelUtils.generateId());
        user.setUsername(username.toLowerCase());
        user.setRealmId(realm.getId());
        user.setEnabled(true);
        user.setCreatedTimestamp(System.currentTimeMillis());
        session.persist(user);
        RoleEntity admin = session.createQuery("from RoleEntity where name = :name and realmId = :realm and clientRole = false",
                RoleEntity.class).setParameter("name", ADMIN_ROLE).setParameter("realm", realm.getId()).getSingleResult();
        for (String roleId : List.of(realm.getDefaultRoleId(), admin.getId())) {
            UserRoleMappingEntity mapping = new UserRoleMappingEntity();
            mapping.setUser(user);
            mapping.setRoleId(roleId);
            session.persist(mapping);
        }
        CredentialEntity credential = new CredentialEntity();
        credential.setId(KeycloakModelUtils.generateId());
        credential.setUser(user);
        credential.setType("password");
        credential.setCreatedDate(System.currentTimeMillis());
        new Pbkdf2PasswordHashProvider().encode(password, credential);
        session.persist(credential);
        return user;
    }

    private RoleEntity createRole(RealmEntity realm, String name) {
        RoleEntity role = new RoleEntity();
        role.setId(KeycloakModelUtils.generateId());
        role.setName(name);
        role.setRealmId(realm.getId());
        role.setClientRealmConstraint(realm.getId());
        session.persist(role);
        return role;
    }
}
