/*
 * Maps rows of FED_USER_CREDENTIAL, each one credential of a user with the user's realm and
 * storage provider. A row holds a type string, a creation time and two text columns, one of secret
 * data and one of credential data. The primary key is a 36-character id with no generator, so
 * callers must assign it before persisting.
 */
package org.keycloak.storage.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "FED_USER_CREDENTIAL")
public class FederatedUserCredentialEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "USER_ID")
    private String userId;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "STORAGE_PROVIDER_ID", length = 36)
    private String storageProviderId;

    /**
     * Type is free text, and nothing in this mapping limits it to known values.
     */
    @Column(name = "TYPE")
    private String type;

    /**
     * As a boxed Long, the creation time may be null.
     */
    @Column(name = "CREATED_DATE")
    private Long createdDate;

    /**
     * Both data columns are plain strings, so whatever format they hold is up to the code that
     * writes them. Their 4000 limit shapes only a generated schema and is not checked by the
     * setters.
     */
    @Column(name = "SECRET_DATA", length = 4000)
    private String secretData;

    @Column(name = "CREDENTIAL_DATA", length = 4000)
    private String credentialData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public String getSecretData() {
        return secretData;
    }

    public void setSecretData(String secretData) {
        this.secretData = secretData;
    }

    public String getCredentialData() {
        return credentialData;
    }

    public void setCredentialData(String credentialData) {
        this.credentialData = credentialData;
    }
}
