package org.keycloak.representations.userprofile.config;

import java.util.List;
import java.util.Map;

/**
 * A realm's user profile: the attributes a user has, their validations, when they are required and who may see and
 * edit them, and what becomes of attributes it does not name.
 */
public class UPConfig {

    public List<UPAttribute> attributes;
    public List<Map<String, Object>> groups;
    public String unmanagedAttributePolicy;

    public static class UPAttribute {

        public String name;
        public String displayName;
        public Map<String, Map<String, Object>> validations;
        public Map<String, Object> annotations;
        /** Whom the attribute is required of: {@code roles} ({@code admin}, {@code user}); all when none are named. */
        public Map<String, List<String>> required;
        /** Who may {@code view} and {@code edit} it: {@code admin}, {@code user}. */
        public Map<String, List<String>> permissions;
        public String group;
        public Boolean multivalued;
    }
}
