/*
 * An authenticator's configuration form: its provider, help text and the properties it takes.
 */
package org.keycloak.representations.idm;

import java.util.List;

public class AuthenticatorConfigInfoRepresentation {

    public String name;
    public String providerId;
    public String helpText;
    public List<ConfigPropertyRepresentation> properties;
}
