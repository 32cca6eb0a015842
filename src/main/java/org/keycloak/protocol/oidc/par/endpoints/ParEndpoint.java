/*
 * Handles a client's pushed authorization request inside one transaction. The client is
 * authenticated, and the form parameters the authorization endpoint knows are gathered and
 * validated by that endpoint's own check. A rejected request gets a 400 error. An accepted one is
 * stored with the client's id in the action tokens cache for 60 seconds under a fresh request URI.
 * The reply is 201 with that URI and its lifetime.
 */
package org.keycloak.protocol.oidc.par.endpoints;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.ClientManager;

/**
 * A pushed authorization request (RFC 9126) of a client authenticated as at the token endpoint: its parameters, checked as
 * the authorization endpoint checks them, are kept for a minute under a request URI that the authorization endpoint takes once.
 */
public class ParEndpoint {

    /**
     * The realm this endpoint serves, handed in by the root PAR resource for each request.
     */
    private final RealmEntity realm;

    public ParEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response request() {
        // The job's return value becomes the HTTP response, so both the error and success paths
        // return a Response from inside it.
        return runJobInTransaction(session -> {
            ClientEntity client = new AuthenticationManager(session).authenticateClient(realm);
            ClientRepresentation rep = new ClientManager(session).toRepresentation(client);
            Map<String, String> params = new HashMap<>();
            // Every known parameter gets an entry, even one the form lacks, with whatever
            // formParam gives for it.
            AuthorizationEndpoint.PARAMS.forEach(param -> params.put(param, HttpRequests.formParam(param)));
            // check returns null when the request is acceptable, otherwise a "code:description"
            // string.
            String error = new AuthorizationEndpoint(realm, null).check(session, client, rep, params);
            if (error != null) {
                // With "invalid_request:Missing scope", the code is "invalid_request" and the
                // description is "Missing scope". Without a colon, indexOf gives -1 and
                // substring(0) yields the whole text, so both parts carry it.
                return ErrorResponseException.error(error.split(":")[0], error.substring(error.indexOf(':') + 1),
                        Response.Status.BAD_REQUEST);
            }
            // Set after the check, so the stored request names the authenticated client and
            // overrides any client_id sent in the form.
            params.put("client_id", rep.clientId);
            String requestUri = "urn:ietf:params:oauth:request_uri:" + KeycloakModelUtils.generateId();
            // The 60-second cache lifetime must match the expires_in sent below.
            CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS).put(requestUri, params, 60, TimeUnit.SECONDS);
            return Response.status(Response.Status.CREATED).entity(Map.of("request_uri", requestUri, "expires_in", 60))
                    .type(MediaType.APPLICATION_JSON).build();
        });
    }
}
