/*
 * JPA entity for a FEDERATED_IDENTITY row tying a local user to an identity provider string. The
 * user and the provider string together form the key, so a user has at most one row per provider
 * value. Besides the key it stores a realm id, a remote user id and username, and a token text.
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
@Table(name = "FEDERATED_IDENTITY")
@IdClass(FederatedIdentityEntity.Key.class)
public class FederatedIdentityEntity {

    /**
     * Key part and owning side of USER_ID; it is loaded lazily, so reading the user outside an
     * open persistence context may fail.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    private UserEntity user;

    @Id
    @Column(name = "IDENTITY_PROVIDER")
    private String identityProvider;

    /**
     * Stored independently of the user relation; it changes only through setRealmId.
     */
    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "FEDERATED_USER_ID")
    private String federatedUserId;

    @Column(name = "FEDERATED_USERNAME")
    private String federatedUsername;

    /**
     * Column sized for 8000 characters; nothing in this class shortens a longer token.
     */
    @Column(name = "TOKEN", length = 8000)
    private String token;

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getFederatedUserId() {
        return federatedUserId;
    }

    public void setFederatedUserId(String federatedUserId) {
        this.federatedUserId = federatedUserId;
    }

    public String getFederatedUsername() {
        return federatedUsername;
    }

    public void setFederatedUsername(String federatedUsername) {
        this.federatedUsername = federatedUsername;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public static class Key implements Serializable {

        private String user;

        private String identityProvider;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(user, key.user) && Objects.equals(identityProvider, key.identityProvider);
        }

        @Override
        public int hashCode() {
            return Objects.hash(user, identityProvider);
        }
    }
}
