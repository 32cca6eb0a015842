package org.keycloak.broker.oidc;

public class OIDCIdentityProvider extends AbstractOAuth2IdentityProvider {

    public static class OIDCEndpoint extends Endpoint {
    }
}
