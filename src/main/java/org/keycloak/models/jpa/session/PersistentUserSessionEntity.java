/*
 * Maps a row of OFFLINE_USER_SESSION: a persisted user session with its realm, user, creation and
 * last refresh times, and serialized data. Its identity is the session id together with the
 * offline flag, compared by the nested Key, so one session id can be stored once as offline and
 * once not. PersistentClientSessionEntity rows carry the same two values to belong to a session.
 */
package org.keycloak.models.jpa.session;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

@Entity
@Table(name = "OFFLINE_USER_SESSION")
@IdClass(PersistentUserSessionEntity.Key.class)
public class PersistentUserSessionEntity {

    @Id
    @Column(name = "USER_SESSION_ID", length = 36)
    private String userSessionId;

    // "1" for an offline session, "0" otherwise
    @Id
    @Column(name = "OFFLINE_FLAG", length = 4)
    private String offline;

    /**
     * Realm and user are plain id columns, not relations, so loading a session loads neither
     * entity.
     */
    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "USER_ID")
    private String userId;

    /**
     * Both times are Long, so a row can leave either one null. This mapping does not fix their
     * unit.
     */
    @Column(name = "CREATED_ON")
    private Long createdOn;

    @Column(name = "LAST_SESSION_REFRESH")
    private Long lastSessionRefresh;

    /**
     * Text of up to 4000 characters, stored as given; the entity does not interpret it.
     */
    @Column(name = "DATA", length = 4000)
    private String data;

    public String getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public String getOffline() {
        return offline;
    }

    public void setOffline(String offline) {
        this.offline = offline;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public Long getLastSessionRefresh() {
        return lastSessionRefresh;
    }

    public void setLastSessionRefresh(Long lastSessionRefresh) {
        this.lastSessionRefresh = lastSessionRefresh;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public static class Key implements Serializable {

        private String userSessionId;

        private String offline;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            // For example, keys (s1, "1") and (s1, "0") differ, while two keys with the same
            // session id and flag are equal and hash alike.
            return o instanceof Key key && Objects.equals(userSessionId, key.userSessionId) && Objects.equals(offline, key.offline);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userSessionId, offline);
        }
    }
}
