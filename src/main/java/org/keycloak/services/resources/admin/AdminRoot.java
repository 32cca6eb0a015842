package org.keycloak.services.resources.admin;

import java.net.URI;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;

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

    /** The admin REST API of the realms; a CORS preflight request gets the preflight answer. */
    @Path("realms")
    public RealmsAdminResource getRealmsAdmin() {
        if ("OPTIONS".equals(CurrentRequestManager.get().getMethod())) {
            return new RealmsAdminResourcePreflight();
        }
        throw new NotAuthorizedException("Bearer");
    }

    /** CORS preflight requests to any other admin path. */
    @OPTIONS
    @Path("{any:.*}")
    public Object preFlight() {
        return new AdminCorsPreflightService().preflight();
    }
}
