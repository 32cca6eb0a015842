package org.keycloak.models.sessions.infinispan.entities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user's session, as the {@code sessions} and {@code offlineSessions} caches hold it: who logged in, when, and the
 * clients that got tokens in it. Times are in seconds.
 */
public class UserSessionEntity {

    public String id;
    public String realmId;
    public String userId;
    public String loginUsername;
    public String ipAddress;
    public String authMethod;
    public int started;
    public int lastSessionRefresh;
    public boolean rememberMe;
    public boolean offline;
    public Map<String, String> notes = new ConcurrentHashMap<>();

    /** The sessions of the clients, by client id (the client's database id); stored apart for offline sessions. */
    @JsonIgnore
    public Map<String, AuthenticatedClientSessionEntity> clientSessions = new ConcurrentHashMap<>();

    /** A client's part of a user session: when it last got tokens, and the notes of its request (scope, nonce…). */
    public static class AuthenticatedClientSessionEntity {

        public String clientId;
        public int timestamp;
        public String redirectUri;
        public Map<String, String> notes = new ConcurrentHashMap<>();
    }
}
