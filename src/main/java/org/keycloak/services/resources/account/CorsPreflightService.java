package org.keycloak.services.resources.account;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.keycloak.services.cors.Cors;

/** The CORS preflight answer of every account API path. */
public class CorsPreflightService {

    @OPTIONS
    @Path("{any:.*}")
    public Response preflight() {
        return Cors.preflight("GET", "POST", "PUT", "DELETE");
    }
}
