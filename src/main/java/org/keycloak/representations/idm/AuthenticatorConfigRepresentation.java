/*
 * Holds an authenticator configuration: its id, alias and string settings by key.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class AuthenticatorConfigRepresentation {

    public String id;
    public String alias;
    public Map<String, String> config;
}
