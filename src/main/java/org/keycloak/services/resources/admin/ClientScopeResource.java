/*
 * Reads, updates and deletes one client scope of the realm, and routes to its scope mappings and
 * protocol mappers. Each handler opens its own transaction, re-finds the scope by the id of the
 * entity it was built with and works through ClientManager. Update and delete then log an admin
 * event on path client-scopes/<id> within the same transaction.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RoleMappingManager;

/**
 * One client scope of the realm.
 */
public class ClientScopeResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    /**
     * Loaded in another transaction by ClientScopesResource; only its id is read here, to re-find
     * the scope in each request's session.
     */
    private final ClientScopeEntity scope;

    public ClientScopeResource(AdminAuth auth, RealmEntity realm, ClientScopeEntity scope) {
        this.auth = auth;
        this.realm = realm;
        this.scope = scope;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ClientScopeRepresentation getClientScope() {
        // The scope is re-loaded so the representation is built from an entity of this session.
        return runJobInTransaction(session -> new ClientManager(session).toRepresentation(session.find(ClientScopeEntity.class, scope.getId())));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(final ClientScopeRepresentation rep) {
        return runJobInTransaction(session -> {
            new ClientManager(session).updateClientScope(session.find(ClientScopeEntity.class, scope.getId()), rep);
            // The event is logged after the change inside the same job, so it belongs to the same
            // transaction as the update.
            auth.adminEvent(session, realm, "UPDATE", "CLIENT_SCOPE", "client-scopes/" + scope.getId(), rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    public Response deleteClientScope() {
        return runJobInTransaction(session -> {
            new ClientManager(session).removeClientScope(session.find(ClientScopeEntity.class, scope.getId()));
            // A delete event carries no representation, unlike create and update.
            auth.adminEvent(session, realm, "DELETE", "CLIENT_SCOPE", "client-scopes/" + scope.getId(), null);
            return Response.noContent().build();
        });
    }

    @Path("scope-mappings")
    public ScopeMappedResource getScopeMappedResource() {
        // Scope mappings are owned by this client scope, and their event path is nested under the
        // scope's own path.
        return new ScopeMappedResource(auth, realm, RoleMappingManager.Owner.CLIENT_SCOPE, scope.getId(),
                "client-scopes/" + scope.getId() + "/scope-mappings");
    }

    @Path("protocol-mappers")
    public ProtocolMappersResource getProtocolMappers() {
        // No client is given, so the protocol mappers handled are those of this scope.
        return new ProtocolMappersResource(auth, realm, null, scope);
    }
}
