package org.keycloak.services.resources.admin;

import java.net.URI;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;

@Path("/admin")
public class AdminRoot {

    /** The admin console of the master realm. */
    @GET
    public Response masterRealmAdminConsoleRedirect() {
        return Response.status(Response.Status.FOUND).location(URI.create("/admin/master/console/")).build();
    }

    @GET
    @Path("index.html")
    public Response masterRealmAdminConsoleRedirectHtml() {
        return masterRealmAdminConsoleRedirect();
    }

    /**
     * The admin REST API of the realms, for the caller its bearer token authenticates (401 otherwise); a CORS preflight
     * request gets the preflight answer.
     */
    @Path("realms")
    public RealmsAdminResource getRealmsAdmin() {
        if ("OPTIONS".equals(CurrentRequestManager.get().getMethod())) {
            return new RealmsAdminResourcePreflight();
        }
        String token = HttpRequests.bearerToken();
        if (token == null) {
            throw new NotAuthorizedException("Bearer");
        }
        return new RealmsAdminResource(KeycloakModelUtils.runJobInTransaction(
                session -> new AuthenticationManager(session).authenticateAdmin(token)));
    }

    @Path("{realm}/console")
    public AdminConsole getAdminConsole(@PathParam("realm") String name) {
        return new AdminConsole(RealmManager.getRealmOrNotFound(name));
    }

    /** The facts of this server, for any caller with a valid token. */
    @Path("serverinfo")
    public Object getServerInfo() {
        getRealmsAdmin();
        return new ServerInfoAdminResource();
    }

    /** CORS preflight requests to any other admin path. */
    @OPTIONS
    @Path("{any:.*}")
    public Object preFlight() {
        return new AdminCorsPreflightService().preflight();
    }
}
