/*
 * preflight echoes the request's Origin header back as the allowed origin, with credentials
 * allowed and a one-hour cache; a request without Origin gets a plain 200 and no CORS headers.
 */
package org.keycloak.services.cors;

import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;

/**
 * Answers CORS preflight requests: the origin of the current request is allowed, with the given methods.
 */
public final class Cors {

    /**
     * Sent as Access-Control-Allow-Headers on each preflight that has an Origin.
     */
    public static final String ALLOWED_HEADERS = "Origin, Accept, X-Requested-With, Content-Type, "
            + "Access-Control-Request-Method, Access-Control-Request-Headers, Authorization";

    private Cors() {
    }

    public static Response preflight(String... allowedMethods) {
        Response.ResponseBuilder response = Response.ok();
        String origin = CurrentRequestManager.get().getHttpHeaders().getHeaderString("Origin");
        if (origin != null) {
            response.header("Access-Control-Allow-Origin", origin)
                    .header("Access-Control-Allow-Credentials", "true")
                    .header("Access-Control-Allow-Methods", String.join(", ", allowedMethods))
                    .header("Access-Control-Allow-Headers", ALLOWED_HEADERS)
                    .header("Access-Control-Max-Age", "3600");
        }
        return response.build();
    }
}
