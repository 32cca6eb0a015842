package org.keycloak.broker.oidc;

public abstract class AbstractOAuth2IdentityProvider {

    public static class Endpoint {
    }
}
