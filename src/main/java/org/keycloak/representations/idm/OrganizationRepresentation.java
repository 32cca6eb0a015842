/*
 * An organization of a realm: its name and alias, whether it is enabled, a redirect URL,
 * attributes and domains.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class OrganizationRepresentation {

    /** A domain of an organization, verified or not. */
    public static class Domain {

        public String name;
        public Boolean verified;
    }

    public String id;
    public String name;
    public String alias;
    public Boolean enabled;
    public String description;
    public String redirectUrl;
    /**
     * Each attribute may hold several values.
     */
    public Map<String, List<String>> attributes;
    public List<Domain> domains;
}
