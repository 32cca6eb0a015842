package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class RoleRepresentation {

    public String id;
    public String name;
    public String description;
    public Boolean composite;
    public Composites composites;
    public Boolean clientRole;
    public String containerId;

    /** The roles a composite role holds: realm role names, and client role names by client id. */
    public static class Composites {

        public List<String> realm;
        public Map<String, List<String>> client;
    }
}
