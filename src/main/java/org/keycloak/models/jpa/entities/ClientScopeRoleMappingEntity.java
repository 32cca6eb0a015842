/*
 * JPA entity for a CLIENT_SCOPE_ROLE_MAPPING row pairing one client scope with one role id. The
 * pair forms the whole composite key, so a row carries no other data and each pair is stored at
 * most once.
 */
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

@Entity
@Table(name = "CLIENT_SCOPE_ROLE_MAPPING")
@IdClass(ClientScopeRoleMappingEntity.Key.class)
public class ClientScopeRoleMappingEntity {

    /**
     * Key part and owning side of SCOPE_ID. As part of a primary key it must not change on a
     * managed row, so moving a role means removing this row and persisting a new one.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCOPE_ID")
    private ClientScopeEntity clientScope;

    @Id
    @Column(name = "ROLE_ID")
    private String roleId;

    public ClientScopeEntity getClientScope() {
        return clientScope;
    }

    public void setClientScope(ClientScopeEntity clientScope) {
        this.clientScope = clientScope;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public static class Key implements Serializable {

        private String clientScope;

        private String roleId;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(clientScope, key.clientScope) && Objects.equals(roleId, key.roleId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(clientScope, roleId);
        }
    }
}
