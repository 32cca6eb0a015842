/*
 * Maps a group of a realm to a KEYCLOAK_GROUP row. Its parent and realm are id strings rather than
 * relations, so group trees are followed by queries on PARENT_GROUP. Attributes are
 * GroupAttributeEntity rows that own GROUP_ID and are deleted with the group.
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
@Table(name = "KEYCLOAK_GROUP")
public class GroupEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PARENT_GROUP")
    private String parentId;

    /**
     * Despite its name, this field holds the realm's id from REALM_ID, and HQL refers to it as
     * realm.
     */
    @Column(name = "REALM_ID")
    private String realm;

    /**
     * A primitive int that is 0 on a new entity; callers decide what each value means.
     */
    @Column(name = "TYPE")
    private int type;

    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "group")
    private Collection<GroupAttributeEntity> attributes = new ArrayList<>();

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Collection<GroupAttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<GroupAttributeEntity> attributes) {
        this.attributes = attributes;
    }
}
