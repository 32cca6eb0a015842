package org.keycloak.services.managers;

import java.util.Map;

import org.hibernate.Session;
import org.keycloak.events.jpa.AdminEventEntity;
import org.keycloak.events.jpa.EventEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.util.JsonSerialization;

/**
 * Stores the events of user actions (logins, failed logins…) and of admin API changes, where the realm has them on.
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
        if (!Boolean.TRUE.equals(realm.eventsEnabled) || realm.enabledEventTypes != null && !realm.enabledEventTypes.isEmpty()
                && !realm.enabledEventTypes.contains(type)) {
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

    /**
     * Records a change made through the admin API (operation CREATE, UPDATE, DELETE or ACTION), where the realm has
     * admin events on; with details on, the representation too.
     */
    public void adminEvent(AdminAuth auth, String operationType, String resourceType, String resourcePath, Object representation) {
        if (!Boolean.TRUE.equals(realm.adminEventsEnabled)) {
            return;
        }
        AdminEventEntity event = new AdminEventEntity();
        event.setId(KeycloakModelUtils.generateId());
        event.setAdminEventTime(System.currentTimeMillis());
        event.setRealmId(realm.id);
        event.setOperationType(operationType);
        event.setResourceType(resourceType);
        event.setResourcePath(resourcePath);
        event.setAuthRealmId(auth.realm().getId());
        event.setAuthClientId((String) auth.token().getClaimValue("azp"));
        event.setAuthUserId(auth.user().getId());
        event.setAuthIpAddress(HttpRequests.remoteAddress());
        if (Boolean.TRUE.equals(realm.adminEventsDetailsEnabled) && representation != null) {
            event.setRepresentation(JsonSerialization.writeValueAsString(representation));
        }
        session.persist(event);
    }
}
