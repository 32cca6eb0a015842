package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * A realm: its settings, and, on import, what it holds.
 */
public class RealmRepresentation {

    public String id;
    public String realm;
    public String displayName;
    public Boolean enabled;
    public Integer notBefore;
    public Integer accessTokenLifespan;
    public Integer ssoSessionIdleTimeout;
    public Integer ssoSessionMaxLifespan;
    public Integer offlineSessionIdleTimeout;
    public Integer accessCodeLifespan;
    public Boolean loginWithEmailAllowed;
    public Boolean eventsEnabled;
    public Map<String, String> attributes;

    public RolesRepresentation roles;
    public RoleRepresentation defaultRole;
    public List<ClientScopeRepresentation> clientScopes;
    public List<String> defaultDefaultClientScopes;
    public List<String> defaultOptionalClientScopes;
    public List<ClientRepresentation> clients;
}
