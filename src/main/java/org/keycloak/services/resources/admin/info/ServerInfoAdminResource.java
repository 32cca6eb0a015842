package org.keycloak.services.resources.admin.info;

public class ServerInfoAdminResource {
}
