/*
 * A client of a realm as the admin API and import exchange it; DescriptionConverter.toInternal
 * builds one from a registration, and AuthenticationManager.authenticateClient reads it to admit a
 * caller.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class ClientRepresentation {

    public String id;
    public String clientId;
    public String name;
    public String description;
    public String rootUrl;
    public String adminUrl;
    public String baseUrl;
    public Boolean enabled;
    public String clientAuthenticatorType;
    /**
     * Compared in constant time with the secret a confidential client sends when it uses no JWT
     * assertion.
     */
    public String secret;
    public List<String> redirectUris;
    public List<String> webOrigins;
    public Integer notBefore;
    /**
     * authenticateClient refuses a client with this set.
     */
    public Boolean bearerOnly;
    public Boolean consentRequired;
    public Boolean alwaysDisplayInConsole;
    public Boolean standardFlowEnabled;
    public Boolean implicitFlowEnabled;
    public Boolean directAccessGrantsEnabled;
    public Boolean serviceAccountsEnabled;
    /**
     * When true, the client is admitted by its id alone.
     */
    public Boolean publicClient;
    public Boolean frontchannelLogout;
    public String protocol;
    public Boolean fullScopeAllowed;
    public Integer nodeReRegistrationTimeout;
    public Map<String, Integer> registeredNodes;
    public String registrationAccessToken;
    public Map<String, String> attributes;
    public Map<String, String> authenticationFlowBindingOverrides;
    public List<ProtocolMapperRepresentation> protocolMappers;
    public List<String> defaultClientScopes;
    public List<String> optionalClientScopes;
}
