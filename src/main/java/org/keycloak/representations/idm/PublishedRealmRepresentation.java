package org.keycloak.representations.idm;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a realm publishes to its clients: its public key and the URLs of its token and account services.
 */
public class PublishedRealmRepresentation {

    public String realm;

    @JsonProperty("public_key")
    public String publicKeyPem;

    @JsonProperty("token-service")
    public String tokenServiceUrl;

    @JsonProperty("account-service")
    public String accountServiceUrl;

    @JsonProperty("tokens-not-before")
    public int notBefore;
}
