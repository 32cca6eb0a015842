package org.keycloak.quarkus.runtime.services.resources;

import jakarta.ws.rs.Path;

@Path("/realms/{realmName}/hostname-debug")
public class DebugHostnameSettingsResource {
}
