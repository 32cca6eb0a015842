package org.keycloak.services.managers;

import java.util.Map;

import org.hibernate.Session;
import org.keycloak.events.jpa.EventEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.util.JsonSerialization;

/**
 * Stores the events of user actions (logins, failed logins…) where the realm has events on.
 */
public class EventManager {

    private final Session session;
    private final RealmRepresentation realm;

    public EventManager(Session session, RealmRepresentation realm) {
        this.session = session;
        this.realm = realm;
    }

    /** Records an event; an error event's type ends in {@code _ERROR}. */
    public void event(String type, String clientId, String userId, String sessionId, String error, Map<String, String> details) {
        if (!Boolean.TRUE.equals(realm.eventsEnabled)) {
            return;
        }
        EventEntity event = new EventEntity();
        event.setId(KeycloakModelUtils.generateId());
        event.setEventTime(System.currentTimeMillis());
        event.setType(error == null ? type : type + "_ERROR");
        event.setRealmId(realm.id);
        event.setClientId(clientId);
        event.setUserId(userId);
        event.setSessionId(sessionId);
        event.setIpAddress(HttpRequests.remoteAddress());
        event.setError(error);
        event.setDetailsJson(JsonSerialization.writeValueAsString(details));
        session.persist(event);
    }
}
