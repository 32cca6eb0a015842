package org.keycloak.representations.idm;

import java.util.Map;

/**
 * A user session, as JSON; start and lastAccess are plain longs, never null.
 */
public class UserSessionRepresentation {

    public String id;
    public String username;
    public String userId;
    public String ipAddress;
    public long start;
    public long lastAccess;
    public boolean rememberMe;
    /** The session's clients: client id by database id. */
    public Map<String, String> clients;
}
