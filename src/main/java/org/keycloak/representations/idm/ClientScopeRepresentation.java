/*
 * A client scope: a named set of protocol mappers and attributes, for one protocol, that clients
 * list by name.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class ClientScopeRepresentation {

    public String id;
    public String name;
    public String description;
    public String protocol;
    public Map<String, String> attributes;
    public List<ProtocolMapperRepresentation> protocolMappers;
}
