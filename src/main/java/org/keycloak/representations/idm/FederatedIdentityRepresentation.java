/*
 * Holds an identity provider together with a user's id and user name.
 */
package org.keycloak.representations.idm;

public class FederatedIdentityRepresentation {

    public String identityProvider;
    public String userId;
    public String userName;
}
