/*
 * JPA entity for a CLIENT row holding a client id string, a realm id, a set of role ids kept in
 * SCOPE_MAPPING, and two owned child collections. The children hold the foreign key, so links are
 * written from their side. This side cascades deletes to them.
 */
package org.keycloak.models.jpa.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "CLIENT")
public class ClientEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "CLIENT_ID")
    private String clientId;

    @Column(name = "REALM_ID")
    private String realmId;

    /**
     * Element collection: each role id becomes a row in SCOPE_MAPPING whose CLIENT_ID column
     * references this entity's primary key ID, not the clientId field. Because it is a Set, a role
     * id added twice is stored once.
     */
    @ElementCollection
    @CollectionTable(name = "SCOPE_MAPPING", joinColumns = @JoinColumn(name = "CLIENT_ID"))
    @Column(name = "ROLE_ID")
    private Set<String> scopeMappingIds = new HashSet<>();

    /**
     * Inverse side of the child's client field. Adding an element here without setting that field
     * writes no link. Removing an element deletes the child row through orphan removal, and
     * removing the client deletes all its children.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "client")
    private Collection<ClientAttributeEntity> attributes = new ArrayList<>();

    /**
     * Same ownership and deletion rules as attributes, with the client field of
     * ProtocolMapperEntity as the owning side.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "client")
    private Collection<ProtocolMapperEntity> protocolMappers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public Collection<ClientAttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<ClientAttributeEntity> attributes) {
        this.attributes = attributes;
    }

    public Collection<ProtocolMapperEntity> getProtocolMappers() {
        return protocolMappers;
    }

    public void setProtocolMappers(Collection<ProtocolMapperEntity> protocolMappers) {
        this.protocolMappers = protocolMappers;
    }

    public Set<String> getScopeMappingIds() {
        return scopeMappingIds;
    }

    public void setScopeMappingIds(Set<String> scopeMappingIds) {
        this.scopeMappingIds = scopeMappingIds;
    }
}
