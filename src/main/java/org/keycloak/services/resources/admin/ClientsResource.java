/*
 * Lists and searches the realm's clients, creates new ones, and hands a client id in the path to a
 * ClientResource. Each request opens its own transaction through runJobInTransaction. Search
 * results are turned into representations while that transaction is still open.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.ClientManager;

/**
 * The realm's clients: creation, search, and each client by its id.
 */
public class ClientsResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientsResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /** The clients by client id: exactly, or containing it with {@code search}; with attributes {@code q=key:value}. */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientRepresentation> getClients(@QueryParam("clientId") String clientId,
            @DefaultValue("false") @QueryParam("viewableOnly") boolean viewableOnly, @DefaultValue("false") @QueryParam("search") boolean search,
            @QueryParam("q") String searchQuery, @QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults) {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            return KeycloakModelUtils.query(session, ClientEntity.class, "from ClientEntity c where c.realmId = :realm", "c.clientId",
                    search ? "lower(c.clientId) like :clientId" : "c.clientId = :clientId",
                    clientId == null ? null : search ? clientId.toLowerCase() : clientId).setParameter("realm", realm.getId())
                    .setFirstResult(firstResult == null ? 0 : firstResult).setMaxResults(maxResults == null ? 100 : maxResults)
                    .getResultStream().map(clients::toRepresentation).filter(client -> searchQuery == null || Stream
                            .of(searchQuery.trim().split("\\s+")).allMatch(pair -> pair.split(":", 2)[1]
                                    .equals(client.attributes.get(pair.split(":", 2)[0])))).toList();
        }).stream();
    }

    /** Creates a client: 201 with its location, 409 for a taken client id. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createClient(final ClientRepresentation rep) {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            // The duplicate check runs in the same transaction as the insert, before anything is
            // written.
            if (clients.getClientByClientId(realm.getId(), rep.clientId) != null) {
                return ErrorResponseException.error("Client " + rep.clientId + " already exists", Response.Status.CONFLICT);
            }
            // The realm is found again in this session before creating the client under it.
            ClientEntity client = clients.createClient(session.find(RealmEntity.class, realm.getId()), rep);
            auth.adminEvent(session, realm, "CREATE", "CLIENT", "clients/" + client.getId(), rep);
            // The Location header points to the new client's generated id, not to its client id.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/clients/"
                    + client.getId())).build();
        });
    }

    @Path("{client-uuid}")
    public ClientResource getClient(final @PathParam("client-uuid") String id) {
        // The lookup runs in its own short transaction, and the entity is passed on to
        // ClientResource afterwards.
        ClientEntity client = runJobInTransaction(session -> session.find(ClientEntity.class, id));
        // A client that belongs to another realm gets the same 404 as an unknown id.
        if (client == null || !client.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("Could not find client");
        }
        return new ClientResource(auth, realm, client);
    }
}
