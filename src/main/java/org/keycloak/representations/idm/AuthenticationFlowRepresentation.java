package org.keycloak.representations.idm;

import java.util.List;

public class AuthenticationFlowRepresentation {

    public String id;
    public String alias;
    public String description;
    public String providerId;
    public Boolean topLevel;
    public Boolean builtIn;
    public List<AuthenticationExecutionExportRepresentation> authenticationExecutions;

    /** An execution of a flow: an authenticator, or a subflow named by its alias. */
    public static class AuthenticationExecutionExportRepresentation {

        public String authenticator;
        public Boolean authenticatorFlow;
        public String flowAlias;
        public String requirement;
        public Integer priority;
        public String authenticatorConfig;
    }
}
