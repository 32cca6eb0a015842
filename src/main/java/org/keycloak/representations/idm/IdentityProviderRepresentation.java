package org.keycloak.representations.idm;

public class IdentityProviderRepresentation {

    public String alias;
    public String providerId;
}
