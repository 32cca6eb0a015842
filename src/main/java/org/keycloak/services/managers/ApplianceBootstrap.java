package org.keycloak.services.managers;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;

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
        return new RealmManager(session).getRealmByName(MASTER_REALM);
    }

    /** Creates the master realm, as every new realm is made, with the admin role, unless it exists. */
    public boolean createMasterRealm() {
        if (getMasterRealm() != null) {
            return false;
        }
        RealmRepresentation rep = new RealmRepresentation();
        rep.realm = MASTER_REALM;
        rep.displayName = "Keycloak";
        rep.enabled = true;
        RealmManager realms = new RealmManager(session);
        RealmEntity realm = realms.createRealm(rep);
        RoleRepresentation admin = new RoleRepresentation();
        admin.name = ADMIN_ROLE;
        admin.description = "${role_admin}";
        realms.createRole(realm, null, admin);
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
        UserManager users = new UserManager(session);
        UserEntity user = users.addUser(getMasterRealm().getId(), username);
        grantAdmin(user);
        users.setPassword(user, password);
        return user;
    }

    /** Creates, unless it exists, a confidential master client whose service account has the admin role. */
    public boolean createMasterRealmAdminService(String clientId, String secret) {
        RealmEntity master = getMasterRealm();
        ClientManager clients = new ClientManager(session);
        if (clients.getClientByClientId(master.getId(), clientId) != null) {
            return false;
        }
        ClientRepresentation rep = new ClientRepresentation();
        rep.clientId = clientId;
        rep.secret = secret;
        rep.publicClient = false;
        rep.standardFlowEnabled = false;
        rep.serviceAccountsEnabled = true;
        ClientEntity client = clients.createClient(master, rep);
        grantAdmin(clients.getServiceAccount(client));
        return true;
    }

    private void grantAdmin(UserEntity user) {
        new UserManager(session).grantRole(user, new RealmManager(session).getRole(user.getRealmId(), null, ADMIN_ROLE).getId());
    }
}
