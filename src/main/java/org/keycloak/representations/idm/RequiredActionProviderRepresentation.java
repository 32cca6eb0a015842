/*
 * A required action of a realm: its alias, name, provider, enabled and default flags, priority and
 * settings.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class RequiredActionProviderRepresentation {

    public String alias;
    public String name;
    public String providerId;
    public Boolean enabled;
    public Boolean defaultAction;
    public Integer priority;
    public Map<String, String> config;
}
