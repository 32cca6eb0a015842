package org.keycloak.protocol.oidc.par.endpoints;

public class ParRootEndpoint {
}
