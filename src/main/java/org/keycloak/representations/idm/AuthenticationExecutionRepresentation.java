/*
 * One execution of an authentication flow, naming its authenticator or subflow, its parent flow
 * and requirement.
 */
package org.keycloak.representations.idm;

public class AuthenticationExecutionRepresentation {

    public String id;
    public String authenticator;
    public String authenticatorConfig;
    public Boolean authenticatorFlow;
    public String flowId;
    public String parentFlow;
    public String requirement;
    public Integer priority;
}
