/*
 * Maps a mapper attached to an identity provider to an IDENTITY_PROVIDER_MAPPER row: its name, the
 * kind of mapper in IDP_MAPPER_NAME, the realm id and a lazy link to the provider. Its settings
 * are a name-value element collection stored in IDP_MAPPER_CONFIG and joined by IDP_MAPPER_ID,
 * which Hibernate rewrites and deletes along with the mapper.
 */
package org.keycloak.models.jpa.entities;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

@Entity
@Table(name = "IDENTITY_PROVIDER_MAPPER")
public class IdentityProviderMapperEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "IDP_MAPPER_NAME")
    private String identityProviderMapper;

    /**
     * Owning side of the link, since IDENTITY_PROVIDER_ID is written from this field.
     * IdentityProviderEntity holds no collection of mappers, so deleting a provider does not
     * remove its mappers through JPA.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDENTITY_PROVIDER_ID")
    private IdentityProviderEntity identityProvider;

    @Column(name = "REALM_ID")
    private String realmId;

    /**
     * Each key is one row, and values run to 4000 characters.
     */
    @ElementCollection
    @CollectionTable(name = "IDP_MAPPER_CONFIG", joinColumns = @JoinColumn(name = "IDP_MAPPER_ID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "VALUE", length = 4000)
    private Map<String, String> config = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentityProviderMapper() {
        return identityProviderMapper;
    }

    public void setIdentityProviderMapper(String identityProviderMapper) {
        this.identityProviderMapper = identityProviderMapper;
    }

    public IdentityProviderEntity getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(IdentityProviderEntity identityProvider) {
        this.identityProvider = identityProvider;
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
