package org.keycloak.representations.idm;

import java.util.List;

/** An execution of a flow as the admin console lists it: with its depth and place, and the requirements it may take. */
public class AuthenticationExecutionInfoRepresentation {

    public String id;
    public String requirement;
    public String displayName;
    public String alias;
    public String description;
    public List<String> requirementChoices;
    public Boolean configurable;
    public Boolean authenticationFlow;
    public String providerId;
    public String authenticationConfig;
    public String flowId;
    public int level;
    public int index;
    public int priority;
}
