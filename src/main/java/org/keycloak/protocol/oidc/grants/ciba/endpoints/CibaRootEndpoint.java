package org.keycloak.protocol.oidc.grants.ciba.endpoints;

/**
 * Declares no fields, constructors or methods.
 */
public class CibaRootEndpoint {
}
