/*
 * A request for an initial access token: its expiration and count.
 */
package org.keycloak.representations.idm;

public class ClientInitialAccessCreatePresentation {

    public Integer expiration;
    public Integer count;
}
