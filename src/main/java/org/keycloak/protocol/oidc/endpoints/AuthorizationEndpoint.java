package org.keycloak.protocol.oidc.endpoints;

public class AuthorizationEndpoint {
}
