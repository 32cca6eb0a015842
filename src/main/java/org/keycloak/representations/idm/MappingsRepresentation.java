package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * The roles mapped to a user, group, client or client scope: realm roles, and client roles by client id.
 */
public class MappingsRepresentation {

    public List<RoleRepresentation> realmMappings;
    public Map<String, ClientMappingsRepresentation> clientMappings;

    public static class ClientMappingsRepresentation {

        public String id;
        public String client;
        public List<RoleRepresentation> mappings;
    }
}
