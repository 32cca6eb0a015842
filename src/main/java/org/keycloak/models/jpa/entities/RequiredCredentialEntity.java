/*
 * Maps a row of REQUIRED_CREDENTIAL, which records that a realm requires a credential type. The
 * pair of realm and type is the whole row and its identity, and the nested Key spells that pair
 * out for JPA.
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
@Table(name = "REQUIRED_CREDENTIAL")
@IdClass(RequiredCredentialEntity.Key.class)
public class RequiredCredentialEntity {

    /**
     * This lazy many-to-one is also half of the key. As the row has no other column, a realm's
     * requirement for a type is added or dropped by persisting or removing this whole entity.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    @Id
    @Column(name = "TYPE")
    private String type;

    public RealmEntity getRealm() {
        return realm;
    }

    public void setRealm(RealmEntity realm) {
        this.realm = realm;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class Key implements Serializable {

        private String realm;

        private String type;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both the realm id and the type match; Objects.equals treats two nulls as
            // equal.
            return o instanceof Key key && Objects.equals(realm, key.realm) && Objects.equals(type, key.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(realm, type);
        }
    }
}
