/*
 * Maps a realm or client role to a KEYCLOAK_ROLE row. The clientRole flag tells which kind it is,
 * and REALM_ID, CLIENT and CLIENT_REALM_CONSTRAINT hold ids as strings rather than relations.
 * Composites form a graph: compositeRoles owns the COMPOSITE_ROLE join table, where each row pairs
 * a composite with one child, and parentRoles reads the same table the other way. Attributes are
 * RoleAttributeEntity rows that are deleted with the role.
 */
package org.keycloak.models.jpa.entities;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "KEYCLOAK_ROLE")
public class RoleEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "CLIENT_ROLE")
    private boolean clientRole;

    @Column(name = "REALM_ID")
    private String realmId;

    /**
     * Holds the client's id as the string in CLIENT, not a relation to a client entity.
     */
    @Column(name = "CLIENT")
    private String clientId;

    // the realm of a realm role, the client of a client role: keeps role names unique per container
    @Column(name = "CLIENT_REALM_CONSTRAINT", length = 36)
    private String clientRealmConstraint;

    /**
     * Only changes to this set are written to COMPOSITE_ROLE. Both role sets load lazily, and
     * since RoleEntity overrides no equals, these HashSets compare roles by object identity.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "COMPOSITE_ROLE", joinColumns = @JoinColumn(name = "COMPOSITE"), inverseJoinColumns = @JoinColumn(name = "CHILD_ROLE"))
    private Set<RoleEntity> compositeRoles = new HashSet<>();

    /**
     * Inverse side, so adding or removing here writes nothing. A link made through compositeRoles
     * shows up here only after a reload, unless both sets are updated.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "compositeRoles")
    private Set<RoleEntity> parentRoles = new HashSet<>();

    /**
     * A LinkedList kept in the order that attributes are added; removing an attribute from it
     * deletes its row.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "role")
    private List<RoleAttributeEntity> attributes = new LinkedList<>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isClientRole() {
        return clientRole;
    }

    public void setClientRole(boolean clientRole) {
        this.clientRole = clientRole;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientRealmConstraint() {
        return clientRealmConstraint;
    }

    public void setClientRealmConstraint(String clientRealmConstraint) {
        this.clientRealmConstraint = clientRealmConstraint;
    }

    public Set<RoleEntity> getCompositeRoles() {
        return compositeRoles;
    }

    public void setCompositeRoles(Set<RoleEntity> compositeRoles) {
        this.compositeRoles = compositeRoles;
    }

    public Set<RoleEntity> getParentRoles() {
        return parentRoles;
    }

    public void setParentRoles(Set<RoleEntity> parentRoles) {
        this.parentRoles = parentRoles;
    }

    public List<RoleAttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<RoleAttributeEntity> attributes) {
        this.attributes = attributes;
    }
}
