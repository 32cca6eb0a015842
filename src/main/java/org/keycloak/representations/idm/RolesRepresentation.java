package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * The roles of a realm, and of its clients by client id.
 */
public class RolesRepresentation {

    public List<RoleRepresentation> realm;
    public Map<String, List<RoleRepresentation>> client;
}
