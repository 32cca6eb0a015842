/*
 * Routes the admin console's realm-level requests to the sub-resources below. Each method has only
 * a JAX-RS @Path and no HTTP method annotation, so JAX-RS matches the rest of the URL against the
 * object the method returns. Every request builds a fresh sub-resource carrying this resource's
 * auth and realm.
 */
package org.keycloak.admin.ui.rest;

import jakarta.ws.rs.Path;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.resources.admin.AdminAuth;

/**
 * The admin console's own endpoints of a realm ({@code ui-ext}).
 */
public class AdminExtResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public AdminExtResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @Path("/available-roles")
    public AvailableRoleMappingResource availableRoles() {
        // The true flag is what sets this apart from the instance EffectiveRoleMappingResource
        // builds with false.
        return new AvailableRoleMappingResource(realm, true);
    }

    @Path("/effective-roles")
    public EffectiveRoleMappingResource effectiveRoles() {
        return new EffectiveRoleMappingResource(realm);
    }

    @Path("/realm")
    public UIRealmResource realm() {
        return new UIRealmResource(auth, realm);
    }

    @Path("/realms")
    public UIRealmsResource realms() {
        // The realm list spans every realm, so only auth goes along and each realm is checked
        // against it.
        return new UIRealmsResource(auth);
    }

    @Path("/sessions")
    public SessionsResource sessions() {
        return new SessionsResource(realm);
    }

    @Path("/brute-force-user")
    public BruteForceUsersResource bruteForceUsers() {
        return new BruteForceUsersResource(auth, realm);
    }

    @Path("/authentication-management")
    public AuthenticationManagementResource authenticationManagement() {
        return new AuthenticationManagementResource(auth, realm);
    }

    @Path("/available-event-listeners")
    public AvailableEventListenersResource availableEventListeners() {
        // The listener list is fixed and needs neither auth nor realm.
        return new AvailableEventListenersResource();
    }
}
