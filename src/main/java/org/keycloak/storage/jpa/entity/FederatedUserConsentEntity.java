/*
 * Maps rows of FED_USER_CONSENT, each one consent of a user to a client. A row stores the user's
 * realm and storage provider, the client as an id or as a client storage provider with an external
 * id, and creation and update times. The granted scopes are FederatedUserConsentClientScopeEntity
 * rows. Those rows own the link through their userConsent field, so the collection here is the
 * inverse side, and JPA writes no foreign key from it.
 */
package org.keycloak.storage.jpa.entity;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "FED_USER_CONSENT")
public class FederatedUserConsentEntity {

    /**
     * The mapping has no generator, so the 36-character id must be assigned before the entity is
     * persisted.
     */
    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "USER_ID")
    private String userId;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "STORAGE_PROVIDER_ID", length = 36)
    private String storageProviderId;

    @Column(name = "CLIENT_ID")
    private String clientId;

    /**
     * This uses the same 36-character width as STORAGE_PROVIDER_ID.
     */
    @Column(name = "CLIENT_STORAGE_PROVIDER", length = 36)
    private String clientStorageProvider;

    @Column(name = "EXTERNAL_CLIENT_ID")
    private String externalClientId;

    /**
     * Because of mappedBy, adding a scope to this collection alone stores nothing; the scope needs
     * setUserConsent and its own persist. CascadeType.REMOVE deletes the scopes when the consent
     * is removed, and orphanRemoval deletes a scope that is taken out of the collection while the
     * consent is managed.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "userConsent")
    private Collection<FederatedUserConsentClientScopeEntity> grantedClientScopes = new ArrayList<>();

    /**
     * The times are boxed Long values, so a row whose date column is null reads back as null
     * instead of failing.
     */
    @Column(name = "CREATED_DATE")
    private Long createdDate;

    @Column(name = "LAST_UPDATED_DATE")
    private Long lastUpdatedDate;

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

    public Collection<FederatedUserConsentClientScopeEntity> getGrantedClientScopes() {
        return grantedClientScopes;
    }

    public void setGrantedClientScopes(Collection<FederatedUserConsentClientScopeEntity> grantedClientScopes) {
        this.grantedClientScopes = grantedClientScopes;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
