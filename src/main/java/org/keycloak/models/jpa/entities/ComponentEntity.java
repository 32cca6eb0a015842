/*
 * Maps a configurable component of a realm to a COMPONENT row: the provider behind it, the type of
 * provider, an optional sub type and the parent it hangs under. Realm and parent are plain id
 * strings rather than relations, so nothing here checks that they exist or loads them. Its
 * settings live in ComponentConfigEntity rows, which own the COMPONENT_ID foreign key and are
 * deleted with the component.
 */
package org.keycloak.models.jpa.entities;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "COMPONENT")
public class ComponentEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PROVIDER_TYPE")
    private String providerType;

    @Column(name = "PROVIDER_ID")
    private String providerId;

    /**
     * Held as an id string, not a relation, so deleting the parent does not reach this row through
     * JPA.
     */
    @Column(name = "PARENT_ID")
    private String parentId;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "SUB_TYPE")
    private String subType;

    /**
     * Adding a config here writes nothing to COMPONENT_ID unless the config's component field also
     * points back to this entity. Removing a config from the collection deletes its row.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "component")
    private Collection<ComponentConfigEntity> componentConfigs = new ArrayList<>();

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

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public Collection<ComponentConfigEntity> getComponentConfigs() {
        return componentConfigs;
    }

    public void setComponentConfigs(Collection<ComponentConfigEntity> componentConfigs) {
        this.componentConfigs = componentConfigs;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
}
