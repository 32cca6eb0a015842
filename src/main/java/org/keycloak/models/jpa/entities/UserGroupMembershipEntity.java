/*
 * Maps a row of USER_GROUP_MEMBERSHIP: one user's membership of one group, with its type. The pair
 * of user and group id is the identity, given to JPA by the nested Key. The type is kept as text
 * in the column and converted to and from the MembershipType enum by the getter and setter.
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

import org.keycloak.representations.idm.MembershipType;

@Entity
@Table(name = "USER_GROUP_MEMBERSHIP")
@IdClass(UserGroupMembershipEntity.Key.class)
public class UserGroupMembershipEntity {

    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    private UserEntity user;

    /**
     * A plain id, not a relation. No group entity is loaded, and this mapping does not check that
     * the group exists.
     */
    @Id
    @Column(name = "GROUP_ID")
    private String groupId;

    @Column(name = "MEMBERSHIP_TYPE")
    private String membershipType;

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns null for a null column. Otherwise the stored text must be the exact name of a
     * constant or valueOf throws IllegalArgumentException, so renaming a constant leaves rows
     * already stored unreadable.
     */
    public MembershipType getMembershipType() {
        return membershipType == null ? null : MembershipType.valueOf(membershipType);
    }

    public void setMembershipType(MembershipType membershipType) {
        this.membershipType = membershipType == null ? null : membershipType.name();
    }

    public static class Key implements Serializable {

        private String user;

        private String groupId;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(user, key.user) && Objects.equals(groupId, key.groupId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(user, groupId);
        }
    }
}
