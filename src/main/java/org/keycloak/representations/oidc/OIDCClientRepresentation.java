/*
 * Jackson maps each field to its snake_case name, so clientId is read and written as client_id;
 * DescriptionConverter.toInternal turns it into a ClientRepresentation.
 */
package org.keycloak.representations.oidc;

import java.util.List;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A client as OpenID Connect dynamic client registration describes it (RFC 7591).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OIDCClientRepresentation {

    public String clientId;
    public String clientSecret;
    public String clientName;
    public String clientUri;
    public List<String> redirectUris;
    public List<String> postLogoutRedirectUris;
    public String tokenEndpointAuthMethod;
    /**
     * Null means authorization_code alone to the converter.
     */
    public List<String> grantTypes;
    public List<String> responseTypes;
    public String jwksUri;
}
