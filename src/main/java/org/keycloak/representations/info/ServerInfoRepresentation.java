package org.keycloak.representations.info;

import java.util.List;
import java.util.Map;

import org.keycloak.representations.idm.ComponentTypeRepresentation;
import org.keycloak.representations.idm.ProtocolMapperRepresentation;

/**
 * What the server is and offers: the machine, themes, providers, mapper and identity provider types, password
 * policies, enums and crypto.
 */
public class ServerInfoRepresentation {

    public Map<String, Object> systemInfo;
    public Map<String, Object> memoryInfo;
    public Map<String, List<Map<String, Object>>> themes;
    public Map<String, Object> providers;
    public Map<String, List<Map<String, Object>>> protocolMapperTypes;
    public Map<String, List<ProtocolMapperRepresentation>> builtinProtocolMappers;
    public List<Map<String, Object>> identityProviders;
    public List<Map<String, Object>> passwordPolicies;
    public Map<String, List<String>> enums;
    public Map<String, Object> cryptoInfo;
    public Map<String, List<ComponentTypeRepresentation>> componentTypes;
}
