/*
 * Thrown from a resource, the exception carries a finished JSON response that JAX-RS sends in
 * place of the resource's result; the static builders also serve code that returns a Response.
 */
package org.keycloak.services;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * An OAuth error answer: {@code {"error": ..., "error_description": ...}} with its status.
 */
public class ErrorResponseException extends WebApplicationException {

    public ErrorResponseException(String error, String description, Response.Status status) {
        super(error(error, description, status));
    }

    /** An admin API error answer: {@code {"errorMessage": ...}} with its status. */
    public static Response error(String message, Response.Status status) {
        // Map.of throws on a null message, so a message must be given.
        return Response.status(status).entity(Map.of("errorMessage", message)).type(MediaType.APPLICATION_JSON).build();
    }

    public static Response error(String error, String description, Response.Status status) {
        // LinkedHashMap keeps error ahead of error_description in the JSON.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        // A null description is left out, not sent as null.
        if (description != null) {
            body.put("error_description", description);
        }
        return Response.status(status).entity(body).type(MediaType.APPLICATION_JSON).build();
    }
}
