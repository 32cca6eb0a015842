/*
 * JPA entity for a GROUP_ROLE_MAPPING row pairing one group with one role id. Group and role id
 * together form the whole key, so each pair is stored at most once and the row has no other
 * columns.
 */
package org.keycloak.models.jpa.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "GROUP_ROLE_MAPPING")
@IdClass(GroupRoleMappingEntity.Key.class)
public class GroupRoleMappingEntity {

    /**
     * Key part and owning side of GROUP_ID, loaded lazily; because it is part of the key, it must
     * not change on a managed row.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    private GroupEntity group;

    @Id
    @Column(name = "ROLE_ID")
    private String roleId;

    public GroupEntity getGroup() {
        return group;
    }

    public void setGroup(GroupEntity group) {
        this.group = group;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public static class Key implements Serializable {

        private String group;

        private String roleId;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(group, key.group) && Objects.equals(roleId, key.roleId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, roleId);
        }
    }
}
