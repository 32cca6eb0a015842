/*
 * Carries a component as JSON: its id, name, provider, parent and subtype, with list-valued
 * settings by key.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class ComponentRepresentation {

    public String id;
    public String name;
    public String providerId;
    public String providerType;
    public String parentId;
    public String subType;
    public Map<String, List<String>> config;
}
