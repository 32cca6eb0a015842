/*
 * Lists, for one role container, the roles that a client's tokens would carry under a scope
 * parameter and the roles they would not. Both endpoints call roles(). In one transaction it
 * computes the scope roles from the granted client scopes and loads every role of the container
 * ordered by name. It then keeps the roles whose membership in that scope matches the requested
 * flag.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Set;
import java.util.stream.Stream;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;

/**
 * The roles of a container (the realm, or a client by id) that a client's tokens may carry for a scope parameter, and
 * those they may not.
 */
public class ClientScopeEvaluateScopeMappingsResource {

    private final RealmEntity realm;
    private final ClientEntity client;
    /**
     * Either the realm's name, which selects realm roles, or another value used as-is as the role
     * constraint.
     */
    private final String roleContainerId;
    /**
     * Passed unchanged to getGrantedScopes and may be null when the query parameter is absent.
     */
    private final String scopeParam;

    public ClientScopeEvaluateScopeMappingsResource(RealmEntity realm, ClientEntity client, String roleContainerId, String scopeParam) {
        this.realm = realm;
        this.client = client;
        this.roleContainerId = roleContainerId;
        this.scopeParam = scopeParam;
    }

    @GET
    @Path("granted")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getGrantedScopeMappings() {
        return roles(true);
    }

    @GET
    @Path("not-granted")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RoleRepresentation> getNotGrantedScopeMappings() {
        return roles(false);
    }

    private Stream<RoleRepresentation> roles(boolean granted) {
        return runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            TokenManager tokens = new TokenManager(session, realm, realms.toRepresentation(realm));
            ClientEntity entity = session.find(ClientEntity.class, client.getId());
            // The granted client scopes decide which roles are in scope. A null result counts as
            // every role being in scope, so granted then lists all container roles and not-granted
            // lists none.
            Set<RoleEntity> scope = tokens.getScopeRoles(entity, tokens.getGrantedScopes(entity, scopeParam));
            // The realm name is mapped to the realm id for the query; for example, container
            // "demo" in realm "demo" queries with realm.getId(). Each role is converted inside the
            // transaction and collected to a list, which is streamed again after the transaction
            // returns.
            return session.createQuery("from RoleEntity where clientRealmConstraint = :container order by name", RoleEntity.class)
                    .setParameter("container", roleContainerId.equals(realm.getName()) ? realm.getId() : roleContainerId).getResultStream()
                    .filter(role -> (scope == null || scope.contains(role)) == granted).map(realms::toRepresentation).toList();
        }).stream();
    }
}
