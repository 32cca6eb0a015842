/*
 * Answers CORS preflight OPTIONS requests on any path below the realms resource, allowing GET,
 * PUT, POST and DELETE; it is built without an AdminAuth.
 */
package org.keycloak.services.resources.admin;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.keycloak.services.cors.Cors;

public class RealmsAdminResourcePreflight extends RealmsAdminResource {

    public RealmsAdminResourcePreflight() {
        super(null);
    }

    @OPTIONS
    @Path("{any:.*}")
    public Response preFlight() {
        return Cors.preflight("GET", "PUT", "POST", "DELETE");
    }
}
