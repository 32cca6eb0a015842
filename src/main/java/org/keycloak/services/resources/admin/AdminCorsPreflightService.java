/*
 * Answers CORS preflight requests for admin paths, allowing GET, PUT, POST and DELETE.
 */
package org.keycloak.services.resources.admin;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.core.Response;

import org.keycloak.services.cors.Cors;

public class AdminCorsPreflightService {

    @OPTIONS
    public Response preflight() {
        return Cors.preflight("GET", "PUT", "POST", "DELETE");
    }
}
