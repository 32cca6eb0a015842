package org.keycloak.services.resources;

import jakarta.ws.rs.Path;

@Path("/resources")
public class ThemeResource {
}
