package org.keycloak.services.resources;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.keycloak.services.cors.Cors;

@Path("/realms")
public class RealmsResource {

    @OPTIONS
    @Path("{realm}/.well-known/{provider}")
    public Response getVersionPreflight(@PathParam("realm") String realm, @PathParam("provider") String provider) {
        return Cors.preflight("GET");
    }
}
