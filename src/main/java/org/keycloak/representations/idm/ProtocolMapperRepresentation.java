/*
 * A protocol mapper: its id, name, protocol, mapper type and string settings by key.
 */
package org.keycloak.representations.idm;

import java.util.Map;

public class ProtocolMapperRepresentation {

    public String id;
    public String name;
    public String protocol;
    public String protocolMapper;
    public Map<String, String> config;
}
