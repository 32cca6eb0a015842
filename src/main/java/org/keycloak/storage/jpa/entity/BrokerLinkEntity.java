/*
 * Maps rows of BROKER_LINK, each linking a user to an account at an identity provider, together
 * with the realm, the storage provider and the user's id and name at the broker. The primary key
 * is the pair of user id and identity provider. JPA sees that pair twice: as the two @Id fields
 * here and as the nested Key class named in @IdClass, so the two declarations must stay in step.
 */
package org.keycloak.storage.jpa.entity;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

@Entity
@Table(name = "BROKER_LINK")
@IdClass(BrokerLinkEntity.Key.class)
public class BrokerLinkEntity {

    /**
     * Together with identityProvider this forms the key, so a user has at most one row per
     * identity provider.
     */
    @Id
    @Column(name = "USER_ID")
    private String userId;

    @Id
    @Column(name = "IDENTITY_PROVIDER")
    private String identityProvider;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "STORAGE_PROVIDER_ID", length = 36)
    private String storageProviderId;

    @Column(name = "BROKER_USER_ID")
    private String brokerUserId;

    @Column(name = "BROKER_USERNAME")
    private String brokerUserName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getStorageProviderId() {
        return storageProviderId;
    }

    public void setStorageProviderId(String storageProviderId) {
        this.storageProviderId = storageProviderId;
    }

    public String getBrokerUserId() {
        return brokerUserId;
    }

    public void setBrokerUserId(String brokerUserId) {
        this.brokerUserId = brokerUserId;
    }

    public String getBrokerUserName() {
        return brokerUserName;
    }

    public void setBrokerUserName(String brokerUserName) {
        this.brokerUserName = brokerUserName;
    }

    public static class Key implements Serializable {

        private String userId;

        private String identityProvider;

        public Key() {
        }

        /**
         * Two keys match only when both parts are equal, with null equal to null. The persistence
         * context looks entities up by this, so any part added to the key must also be added here
         * and in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(userId, key.userId) && Objects.equals(identityProvider, key.identityProvider);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userId, identityProvider);
        }
    }
}
