package org.keycloak.protocol.oidc;

public class OIDCLoginProtocolService {
}
