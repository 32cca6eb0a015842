package org.keycloak.broker.oidc;

public class KeycloakOIDCIdentityProvider extends OIDCIdentityProvider {

    public static class KeycloakEndpoint extends OIDCEndpoint {
    }
}
