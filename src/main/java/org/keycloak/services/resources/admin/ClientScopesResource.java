/*
 * Lists and creates the realm's client scopes and resolves a scope id to a ClientScopeResource for
 * per-scope operations. Listing and creation each run in their own transaction through
 * ClientManager, and creation logs a CREATE admin event. The lookup checks that the scope belongs
 * to this realm before handing it over.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.ClientManager;

/**
 * The realm's client scopes.
 */
public class ClientScopesResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientScopesResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientScopeRepresentation> getClientScopes() {
        // Scopes are filtered by realm id, sorted by name and converted inside the transaction.
        // Only then is the collected list streamed.
        return runJobInTransaction(session -> session.createQuery("from ClientScopeEntity where realmId = :realm order by name",
                ClientScopeEntity.class).setParameter("realm", realm.getId()).getResultStream()
                .map(new ClientManager(session)::toRepresentation).toList()).stream();
    }

    /** Creates a client scope: 201 with its location, 409 for a taken name. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createClientScope(ClientScopeRepresentation rep) {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            // Names must be unique per realm: an existing scope of that name in this realm stops
            // creation before anything is written.
            if (clients.getClientScopeByName(realm.getId(), rep.name) != null) {
                return ErrorResponseException.error("Client Scope " + rep.name + " already exists", Response.Status.CONFLICT);
            }
            // The realm is re-found in this session so the new scope is attached to an entity of
            // the current transaction.
            ClientScopeEntity scope = clients.createClientScope(session.find(RealmEntity.class, realm.getId()), rep);
            // The event path uses the new scope's generated id, so it can only be logged after
            // creation.
            auth.adminEvent(session, realm, "CREATE", "CLIENT_SCOPE", "client-scopes/" + scope.getId(), rep);
            // The Location header is the base URL followed by /admin/realms/<realm
            // name>/client-scopes/<new id>, for example .../admin/realms/demo/client-scopes/abc.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/client-scopes/"
                    + scope.getId())).build();
        });
    }

    @Path("{client-scope-id}")
    public ClientScopeResource getClientScope(final @PathParam("client-scope-id") String id) {
        // Found in a short transaction of its own; ClientScopeResource later uses only the
        // entity's id.
        ClientScopeEntity scope = runJobInTransaction(session -> session.find(ClientScopeEntity.class, id));
        // A scope of another realm gets the same 404 as a missing one.
        if (scope == null || !scope.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("Could not find client scope");
        }
        return new ClientScopeResource(auth, realm, scope);
    }
}
