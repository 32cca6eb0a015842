/*
 * JPA entity for one row of FEDERATED_USER: a user id tied to a realm and a storage provider, with
 * plain accessors and no other logic.
 */
package org.keycloak.storage.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "FEDERATED_USER")
public class FederatedUser {

    /**
     * The primary key has no generator declared, so the caller must set it through setId before
     * the entity is persisted.
     */
    @Id
    @Column(name = "ID", length = 255)
    private String id;

    @Column(name = "REALM_ID")
    private String realmId;

    /**
     * The column holds at most 36 characters.
     */
    @Column(name = "STORAGE_PROVIDER_ID", length = 36)
    private String storageProviderId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
