package org.keycloak.models.sessions.infinispan.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A login in progress, as the {@code authenticationSessions} cache holds it under its browser's root id and tab: the
 * client's request, the user once known, the outcome of each execution of the flow and the required actions left.
 */
public class AuthenticationSessionEntity {

    public String id;
    public String tabId;
    public String realmId;
    public String clientId;
    public String userId;
    public String flow;
    public Map<String, String> notes = new ConcurrentHashMap<>();
    public Map<String, String> executions = new ConcurrentHashMap<>();
    public List<String> requiredActions = new ArrayList<>();

    public String key() {
        return id + "." + tabId;
    }
}
