/*
 * One client scope granted in a user's consent, with display text.
 */
package org.keycloak.representations.account;

public class ConsentScopeRepresentation {

    public String id;
    public String name;
    public String displayText;
}
