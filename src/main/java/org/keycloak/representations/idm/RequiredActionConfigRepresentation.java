/*
 * A required action's configuration as string key-value pairs.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class RequiredActionConfigRepresentation {

    public Map<String, String> config;
}
