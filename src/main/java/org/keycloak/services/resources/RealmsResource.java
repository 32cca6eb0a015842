/*
 * Routes everything under /realms/{realm}: each locator first looks up the realm by name through
 * RealmManager, then hands it to the resource for that path. Protocol endpoints are chosen by
 * comparing the protocol segment with each protocol's constant, and unknown ones get 404. The
 * realm also serves its OpenID metadata, redirects to a client's base URL, and sends any other
 * single segment to a catch-all that answers 404. Under standard JAX-RS matching, the literal
 * segments such as login-actions and broker take precedence over the {extension} template.
 */
package org.keycloak.services.resources;

import java.net.URI;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.docker.DockerEndpoint;
import org.keycloak.protocol.docker.DockerV2LoginProtocolService;
import org.keycloak.protocol.oidc.OIDCLoginProtocolService;
import org.keycloak.protocol.saml.SamlService;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.resources.account.AccountLoader;

@Path("/realms")
public class RealmsResource {

    /**
     * The preflight allows only GET, and it never looks the realm up.
     */
    @OPTIONS
    @Path("{realm}/.well-known/{provider}")
    public Response getVersionPreflight(@PathParam("realm") String realm, @PathParam("provider") String provider) {
        return Cors.preflight("GET");
    }

    @Path("{realm}")
    public PublicRealmResource getRealmResource(@PathParam("realm") String name) {
        return new PublicRealmResource(RealmManager.getRealmOrNotFound(name));
    }

    @Path("{realm}/login-actions")
    public LoginActionsService getLoginActionsService(@PathParam("realm") String name) {
        return new LoginActionsService(RealmManager.getRealmOrNotFound(name));
    }

    @Path("{realm}/broker")
    public IdentityBrokerService getBrokerService(@PathParam("realm") String name) {
        return new IdentityBrokerService(RealmManager.getRealmOrNotFound(name));
    }

    @Path("{realm}/account")
    public Object getAccountService(@PathParam("realm") String name) {
        return new AccountLoader(RealmManager.getRealmOrNotFound(name));
    }

    @Path("{realm}/clients-managements")
    public ClientsManagementService getClientsManagementService(@PathParam("realm") String realm) {
        return new ClientsManagementService(RealmManager.getRealmOrNotFound(realm));
    }

    /** The endpoints of a protocol of the realm. */
    @Path("{realm}/protocol/{protocol}")
    public Object getProtocol(@PathParam("realm") String name, @PathParam("protocol") String protocol) {
        // The realm is resolved before the protocol is compared, so an unknown realm fails first.
        RealmEntity realm = RealmManager.getRealmOrNotFound(name);
        if (ClientManager.OIDC.equals(protocol)) {
            return new OIDCLoginProtocolService(realm);
        }
        if (SamlManager.PROTOCOL.equals(protocol)) {
            return new SamlService(realm);
        }
        if (DockerEndpoint.PROTOCOL.equals(protocol)) {
            return new DockerV2LoginProtocolService(realm);
        }
        throw new NotFoundException();
    }

    /** The realm's metadata documents: OpenID Connect discovery and OAuth authorization server metadata. */
    @GET
    @Path("{realm}/.well-known/{alias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWellKnown(@PathParam("realm") String name, @PathParam("alias") String alias) {
        RealmEntity realm = RealmManager.getRealmOrNotFound(name);
        // Both aliases serve the same OIDC configuration, and any other alias gets 404.
        if (!"openid-configuration".equals(alias) && !"oauth-authorization-server".equals(alias)) {
            throw new NotFoundException();
        }
        // The wildcard origin lets a page from any origin read the metadata.
        return Response.ok(new OIDCLoginProtocolService(realm).getConfiguration(), MediaType.APPLICATION_JSON)
                .header("Access-Control-Allow-Origin", "*").build();
    }

    /** Redirects to the base URL of a client of the realm. */
    @GET
    @Path("{realm}/{client_id}/redirect")
    public Response getRedirect(@PathParam("realm") String realmName, @PathParam("client_id") String clientId) {
        RealmEntity realm = RealmManager.getRealmOrNotFound(realmName);
        // Only the client's representation leaves the transaction.
        ClientRepresentation client = KeycloakModelUtils.runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            ClientEntity entity = clients.getClientByClientId(realm.getId(), clientId);
            return entity == null ? null : clients.toRepresentation(entity);
        });
        // Needs a client that has a baseUrl or a rootUrl, or else 404.
        if (client == null || client.baseUrl == null && client.rootUrl == null) {
            throw new NotFoundException();
        }
        // With only a rootUrl, the base defaults to "/".
        String base = client.baseUrl == null ? "/" : client.baseUrl;
        // A relative base is resolved for the client through AuthenticationProcessor.resolve, and
        // an absolute one is used as it is.
        URI target = URI.create(base.startsWith("/") ? AuthenticationProcessor.resolve(client, base) : base);
        return Response.status(Response.Status.FOUND).location(target).build();
    }

    /** Realm resources that extensions add; none are registered. */
    @Path("{realm}/{extension}")
    public Object resolveRealmExtension(@PathParam("realm") String realmName, @PathParam("extension") String extension) {
        // The realm is looked up first, after which every extension name gets 404.
        RealmManager.getRealmOrNotFound(realmName);
        throw new NotFoundException();
    }
}
