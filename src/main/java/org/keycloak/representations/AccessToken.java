package org.keycloak.representations;

/**
 * The claims of an access token, as JSON.
 */
public class AccessToken extends IDToken {
}
