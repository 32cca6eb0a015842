/*
 * An identity provider a realm brokers logins to, keyed by alias, with its on/off switches, the
 * flows bound to brokered logins and provider-specific settings as strings.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class IdentityProviderRepresentation {

    public String alias;
    public String displayName;
    public String internalId;
    public String providerId;
    public Boolean enabled;
    public Boolean trustEmail;
    public Boolean storeToken;
    public Boolean addReadTokenRoleOnCreate;
    public Boolean linkOnly;
    public Boolean hideOnLogin;
    public String firstBrokerLoginFlowAlias;
    public String postBrokerLoginFlowAlias;
    public String organizationId;
    public Map<String, String> config;
}
