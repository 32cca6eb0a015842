package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Client types: named sets of client settings that a client of the type gets by default.
 */
public class ClientTypesRepresentation {

    @JsonProperty("client-types")
    public List<Map<String, Object>> realmClientTypes;

    @JsonProperty("global-client-types")
    public List<Map<String, Object>> globalClientTypes;
}
