/*
 * Fields map to the token response's snake_case JSON names through Jackson. The token type
 * defaults to Bearer, and the not-before policy uses a hyphenated name. Scope keeps its field
 * name.
 */
package org.keycloak.representations;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer to a successful grant.
 */
public class AccessTokenResponse {

    @JsonProperty("access_token")
    public String token;

    @JsonProperty("expires_in")
    public long expiresIn;

    @JsonProperty("refresh_expires_in")
    public long refreshExpiresIn;

    @JsonProperty("refresh_token")
    public String refreshToken;

    /**
     * Bearer unless set otherwise.
     */
    @JsonProperty("token_type")
    public String tokenType = "Bearer";

    @JsonProperty("id_token")
    public String idToken;

    @JsonProperty("not-before-policy")
    public int notBeforePolicy;

    @JsonProperty("session_state")
    public String sessionState;

    public String scope;
}
