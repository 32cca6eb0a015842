package org.keycloak.broker.provider;

/** A kind of identity provider, as the admin console asks for it: its id and name. */
public class IdentityProviderFactory {

    public String id;
    public String name;
}
