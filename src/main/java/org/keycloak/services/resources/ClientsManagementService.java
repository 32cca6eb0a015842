/*
 * Adds or removes a cluster node host on a confidential client, in one transaction per request.
 * The client is authenticated first, then its type and the form's host are checked before the node
 * list changes.
 */
package org.keycloak.services.resources;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.ClientManager;

/**
 * The cluster nodes of a confidential client, which register themselves ({@code /realms/{realm}/clients-managements}):
 * the client authenticates as at the token endpoint and names the node by the form's {@code client_cluster_host}.
 */
public class ClientsManagementService {

    private final RealmEntity realm;

    public ClientsManagementService(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @Path("register-node")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response registerNode() {
        return updateNode(true);
    }

    @POST
    @Path("unregister-node")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response unregisterNode() {
        return updateNode(false);
    }

    private Response updateNode(boolean add) {
        return runJobInTransaction(session -> {
            // Authentication comes before both checks below.
            ClientEntity client = new AuthenticationManager(session).authenticateClient(realm);
            ClientManager clients = new ClientManager(session);
            String host = HttpRequests.formParam("client_cluster_host");
            // A public client is refused before the host is checked, so it gets invalid_client
            // even when no host is sent.
            if (clients.toRepresentation(client).publicClient) {
                return ErrorResponseException.error("invalid_client", "Public clients not allowed", Response.Status.BAD_REQUEST);
            }
            // A blank host, such as one made only of spaces, is refused as invalid_request.
            if (host == null || host.isBlank()) {
                return ErrorResponseException.error("invalid_request", "Client cluster host not specified", Response.Status.BAD_REQUEST);
            }
            // The add flag selects register or unregister; success answers 204 with no body.
            clients.updateNode(client, host, add);
            return Response.noContent().build();
        });
    }
}
