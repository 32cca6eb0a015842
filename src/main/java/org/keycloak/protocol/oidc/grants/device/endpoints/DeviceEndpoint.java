package org.keycloak.protocol.oidc.grants.device.endpoints;

/**
 * Declares no fields, constructors or methods.
 */
public class DeviceEndpoint {
}
