/*
 * An initial access token as issued or listed, with its timestamp, expiration and remaining count.
 */
package org.keycloak.representations.idm;

public class ClientInitialAccessPresentation {

    public String id;
    public String token;
    public Integer timestamp;
    public Integer expiration;
    public Integer count;
    public Integer remainingCount;
}
