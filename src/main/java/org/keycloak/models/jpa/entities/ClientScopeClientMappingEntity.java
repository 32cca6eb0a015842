package org.keycloak.models.jpa.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * JPA entity for a CLIENT_SCOPE_CLIENT row linking one client to one scope id, with a
 * default-scope flag. Its composite key is the client plus the scope id, described by the nested
 * Key, so each pair can exist only once.
 */
@Entity
@Table(name = "CLIENT_SCOPE_CLIENT")
@IdClass(ClientScopeClientMappingEntity.Key.class)
public class ClientScopeClientMappingEntity {

    /**
     * Part of the key and the owning side of CLIENT_ID; this part of the key is derived from the
     * client's own id.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_ID")
    private ClientEntity client;

    @Id
    @Column(name = "SCOPE_ID")
    private String clientScopeId;

    /**
     * Primitive boolean, so a new mapping is stored as false unless it is set.
     */
    @Column(name = "DEFAULT_SCOPE")
    private boolean defaultScope;

    public ClientEntity getClient() {
        return client;
    }

    public void setClient(ClientEntity client) {
        this.client = client;
    }

    public String getClientScopeId() {
        return clientScopeId;
    }

    public void setClientScopeId(String clientScopeId) {
        this.clientScopeId = clientScopeId;
    }

    public boolean isDefaultScope() {
        return defaultScope;
    }

    public void setDefaultScope(boolean defaultScope) {
        this.defaultScope = defaultScope;
    }

    public static class Key implements Serializable {

        private String client;

        private String clientScopeId;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(client, key.client) && Objects.equals(clientScopeId, key.clientScopeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(client, clientScopeId);
        }
    }
}
