package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * Client policies: each applies its profiles to the clients its conditions match.
 */
public class ClientPoliciesRepresentation {

    public List<Policy> policies;
    public List<Policy> globalPolicies;

    public static class Policy {

        public String name;
        public String description;
        public Boolean enabled;
        public List<Map<String, Object>> conditions;
        public List<String> profiles;
    }
}
