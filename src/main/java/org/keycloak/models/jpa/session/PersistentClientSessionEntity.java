/*
 * Maps a row of OFFLINE_CLIENT_SESSION: a client's part of a persisted user session, with its last
 * refresh time and serialized data. Its identity has five parts, all compared by the nested Key:
 * the user session id, the client id, the client storage provider, the external client id and the
 * offline flag. It shares USER_SESSION_ID and OFFLINE_FLAG with PersistentUserSessionEntity, but
 * no relation is mapped, so the two are tied only by equal values in those columns.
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
@Table(name = "OFFLINE_CLIENT_SESSION")
@IdClass(PersistentClientSessionEntity.Key.class)
public class PersistentClientSessionEntity {

    /**
     * Holds the id of the user session this client part belongs to; 36 characters fit a UUID
     * string.
     */
    @Id
    @Column(name = "USER_SESSION_ID", length = 36)
    private String userSessionId;

    @Id
    @Column(name = "CLIENT_ID")
    private String clientId;

    /**
     * Part of the key like EXTERNAL_CLIENT_ID, so a row is found again only when all five key
     * values are given exactly as stored.
     */
    @Id
    @Column(name = "CLIENT_STORAGE_PROVIDER", length = 36)
    private String clientStorageProvider;

    @Id
    @Column(name = "EXTERNAL_CLIENT_ID")
    private String externalClientId;

    // "1" for an offline session, "0" otherwise
    @Id
    @Column(name = "OFFLINE_FLAG", length = 4)
    private String offline;

    /**
     * A Long, so a row can carry no refresh time. It is a column of its own, which lets queries
     * compare it without reading DATA.
     */
    @Column(name = "LAST_REFRESH")
    private Long lastRefresh;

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

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientStorageProvider() {
        return clientStorageProvider;
    }

    public void setClientStorageProvider(String clientStorageProvider) {
        this.clientStorageProvider = clientStorageProvider;
    }

    public String getExternalClientId() {
        return externalClientId;
    }

    public void setExternalClientId(String externalClientId) {
        this.externalClientId = externalClientId;
    }

    public String getOffline() {
        return offline;
    }

    public void setOffline(String offline) {
        this.offline = offline;
    }

    public Long getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(Long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public static class Key implements Serializable {

        private String userSessionId;

        private String clientId;

        private String clientStorageProvider;

        private String externalClientId;

        private String offline;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when all five parts match. For example, rows with the same session and
            // client but offline flags "1" and "0" are two different entities.
            return o instanceof Key key && Objects.equals(userSessionId, key.userSessionId)
                    && Objects.equals(clientId, key.clientId)
                    && Objects.equals(clientStorageProvider, key.clientStorageProvider)
                    && Objects.equals(externalClientId, key.externalClientId)
                    && Objects.equals(offline, key.offline);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userSessionId, clientId, clientStorageProvider, externalClientId, offline);
        }
    }
}
