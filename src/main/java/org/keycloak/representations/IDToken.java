/*
 * Keeps every claim in one insertion-ordered map that Jackson fills from and writes back as
 * top-level JSON fields.
 */
package org.keycloak.representations;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * The claims of an ID token, as JSON.
 */
public class IDToken {

    /**
     * LinkedHashMap keeps claims in the order they were set.
     */
    private final Map<String, Object> claims = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOtherClaims() {
        return claims;
    }

    @JsonAnySetter
    public void setOtherClaims(String name, Object value) {
        claims.put(name, value);
    }
}
