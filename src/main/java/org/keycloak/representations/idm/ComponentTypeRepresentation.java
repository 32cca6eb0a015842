package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * A provider of components: its id, help and configuration properties.
 */
public class ComponentTypeRepresentation {

    public String id;
    public String helpText;
    public List<Map<String, Object>> properties;
}
