/*
 * Declares an empty public class in the OIDC registration package, without members.
 */
package org.keycloak.services.clientregistration.oidc;

public class OIDCClientRegistrationProvider {
}
