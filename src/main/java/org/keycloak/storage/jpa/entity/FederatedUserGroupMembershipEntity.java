/*
 * Maps rows of FED_USER_GROUP_MEMBERSHIP, one row per user and group, with the realm and storage
 * provider as plain columns. The user id and group id form the composite key, declared both as the
 * two @Id fields and in the nested Key class named in @IdClass. As a result, a user can be in a
 * given group at most once, and the two declarations must change together.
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
@Table(name = "FED_USER_GROUP_MEMBERSHIP")
@IdClass(FederatedUserGroupMembershipEntity.Key.class)
public class FederatedUserGroupMembershipEntity {

    @Id
    @Column(name = "USER_ID")
    private String userId;

    @Id
    @Column(name = "GROUP_ID", length = 36)
    private String groupId;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "STORAGE_PROVIDER_ID", length = 36)
    private String storageProviderId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public static class Key implements Serializable {

        private String userId;

        private String groupId;

        public Key() {
        }

        /**
         * Keys are equal only when both user id and group id match, with null equal to null. Keep
         * this in step with hashCode, because the persistence context finds entities by it.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(userId, key.userId) && Objects.equals(groupId, key.groupId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userId, groupId);
        }
    }
}
