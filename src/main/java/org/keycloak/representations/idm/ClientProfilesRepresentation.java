package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * Client profiles: each is a list of executors (with their configuration) that act on the requests of clients.
 */
public class ClientProfilesRepresentation {

    public List<Profile> profiles;
    public List<Profile> globalProfiles;

    public static class Profile {

        public String name;
        public String description;
        public List<Map<String, Object>> executors;
    }
}
