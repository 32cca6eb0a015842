/*
 * Maps an identity provider of a realm to an IDENTITY_PROVIDER row, found by its alias and backed
 * by the provider named in PROVIDER_ID. Its settings are an element collection, not entities:
 * Hibernate writes them as IDENTITY_PROVIDER_CONFIG rows keyed by the provider's id and NAME, and
 * deletes them along with the provider.
 */
package org.keycloak.models.jpa.entities;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

@Entity
@Table(name = "IDENTITY_PROVIDER")
public class IdentityProviderEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "ALIAS")
    private String alias;

    @Column(name = "PROVIDER_ID")
    private String providerId;

    @Column(name = "REALM_ID")
    private String realmId;

    /**
     * Loaded lazily by default. Each key maps to one row, so putting a key again replaces its
     * value; values run to 4000 characters.
     */
    @ElementCollection
    @CollectionTable(name = "IDENTITY_PROVIDER_CONFIG", joinColumns = @JoinColumn(name = "IDENTITY_PROVIDER_ID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "VALUE", length = 4000)
    private Map<String, String> config = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }
}
