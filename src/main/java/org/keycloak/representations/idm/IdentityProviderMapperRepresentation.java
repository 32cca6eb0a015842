/*
 * A mapper tied to an identity provider alias, naming its mapper type and string settings.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class IdentityProviderMapperRepresentation {

    public String id;
    public String name;
    public String identityProviderAlias;
    public String identityProviderMapper;
    public Map<String, String> config;
}
