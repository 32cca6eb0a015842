/*
 * A type of identity provider mapper, with its category, help text and configuration properties.
 */
package org.keycloak.representations.idm;

import java.util.List;

public class IdentityProviderMapperTypeRepresentation {

    public String id;
    public String name;
    public String category;
    public String helpText;
    public List<ConfigPropertyRepresentation> properties;
}
