package org.keycloak.services.resources.admin;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.services.managers.EventManager;
import org.keycloak.services.managers.RealmManager;

/**
 * The caller of the admin API: the realm, user and token it authenticated with, and whether it holds master's
 * {@code admin} role (every realm) or its realm's {@code realm-management} role {@code realm-admin} (that realm).
 */
public record AdminAuth(RealmEntity realm, UserEntity user, JwtClaims token, boolean masterAdmin, boolean realmAdmin) {

    public boolean hasAdmin(String realmId) {
        return masterAdmin || realmAdmin && realm.getId().equals(realmId);
    }

    /** Records a change this caller made to a realm, where the realm has admin events on. */
    public void adminEvent(Session session, RealmEntity target, String operation, String resourceType, String resourcePath,
            Object representation) {
        new EventManager(session, new RealmManager(session).toRepresentation(target))
                .adminEvent(this, operation, resourceType, resourcePath, representation);
    }
}
