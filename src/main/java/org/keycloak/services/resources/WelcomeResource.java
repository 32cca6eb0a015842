package org.keycloak.services.resources;

import java.io.InputStream;
import java.net.URLConnection;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/")
public class WelcomeResource {

    private static final String THEME_RESOURCES = "theme/keycloak/welcome/resources/";

    /** A static file of the welcome theme. */
    @GET
    @Path("/welcome-content/{path}")
    public Response getResource(@PathParam("path") String path) {
        InputStream resource = path.contains("..") || path.contains("/") || path.contains("\\") ? null
                : WelcomeResource.class.getClassLoader().getResourceAsStream(THEME_RESOURCES + path);
        if (resource == null) {
            throw new NotFoundException();
        }
        String contentType = URLConnection.guessContentTypeFromName(path);
        return Response.ok(resource, contentType == null ? MediaType.APPLICATION_OCTET_STREAM : contentType).build();
    }
}
