/*
 * JPA entity for a REALM row: an id, a name, a default role id, a set of default group ids kept in
 * REALM_DEFAULT_GROUPS, and its attributes, which RealmAttributeEntity owns. Deleting a realm
 * removes its attribute rows and its default group rows.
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
@Table(name = "REALM")
public class RealmEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    /**
     * Stored as a 36-character id string rather than a relation, so no role is loaded or checked
     * through it.
     */
    @Column(name = "DEFAULT_ROLE", length = 36)
    private String defaultRoleId;

    /**
     * Each group id becomes a row in REALM_DEFAULT_GROUPS whose REALM_ID references this realm's
     * ID. Because it is a Set, a repeated id is kept once.
     */
    @ElementCollection
    @CollectionTable(name = "REALM_DEFAULT_GROUPS", joinColumns = @JoinColumn(name = "REALM_ID"))
    @Column(name = "GROUP_ID")
    private Set<String> defaultGroupIds = new HashSet<>();

    /**
     * Inverse side: removing an attribute from this collection deletes its row, but adding one
     * here without setting its realm writes no link.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "realm")
    private Collection<RealmAttributeEntity> attributes = new ArrayList<>();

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

    public String getDefaultRoleId() {
        return defaultRoleId;
    }

    public void setDefaultRoleId(String defaultRoleId) {
        this.defaultRoleId = defaultRoleId;
    }

    public Collection<RealmAttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<RealmAttributeEntity> attributes) {
        this.attributes = attributes;
    }

    public Set<String> getDefaultGroupIds() {
        return defaultGroupIds;
    }

    public void setDefaultGroupIds(Set<String> defaultGroupIds) {
        this.defaultGroupIds = defaultGroupIds;
    }
}
