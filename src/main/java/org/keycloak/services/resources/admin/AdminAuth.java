package org.keycloak.services.resources.admin;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;

/**
 * The caller of the admin API: the realm, user and token it authenticated with, and whether it holds master's
 * {@code admin} role (every realm) or its realm's {@code realm-management} role {@code realm-admin} (that realm).
 */
public record AdminAuth(RealmEntity realm, UserEntity user, JwtClaims token, boolean masterAdmin, boolean realmAdmin) {

    public boolean hasAdmin(String realmId) {
        return masterAdmin || realmAdmin && realm.getId().equals(realmId);
    }
}
