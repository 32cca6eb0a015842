/*
 * Maps one realm's translated texts for one locale. Each entity is a row of REALM_LOCALIZATIONS
 * keyed by realm and locale, and its key-value texts are rows of REALM_LOCALIZATION_TEXT that
 * repeat both key columns. The nested Key gives JPA the composite identity, and its field names
 * match the two @Id attributes.
 */
package org.keycloak.models.jpa.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

@Entity
@Table(name = "REALM_LOCALIZATIONS")
@IdClass(RealmLocalizationTextsEntity.Key.class)
public class RealmLocalizationTextsEntity {

    /**
     * Part of the identity. In Key it is held as the realm's id string, and the realm entity
     * itself is loaded only when first read, so reading it needs an open session.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    @Id
    @Column(name = "LOCALE")
    private String locale;

    /**
     * Each map entry is one REALM_LOCALIZATION_TEXT row: TEXT_KEY is the map key and TEXT_VALUE
     * the text, up to 4000 characters. Adding or removing entries adds or deletes those rows when
     * the session is flushed.
     */
    @ElementCollection
    @CollectionTable(name = "REALM_LOCALIZATION_TEXT", joinColumns = { @JoinColumn(name = "REALM_ID", referencedColumnName = "REALM_ID"),
            @JoinColumn(name = "LOCALE", referencedColumnName = "LOCALE") })
    @MapKeyColumn(name = "TEXT_KEY")
    @Column(name = "TEXT_VALUE", length = 4000)
    private Map<String, String> texts = new HashMap<>();

    public RealmEntity getRealm() {
        return realm;
    }

    public void setRealm(RealmEntity realm) {
        this.realm = realm;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Map<String, String> getTexts() {
        return texts;
    }

    public void setTexts(Map<String, String> texts) {
        this.texts = texts;
    }

    /**
     * JPA needs the public no-argument constructor, Serializable, and value-based equals and
     * hashCode here. Two keys with the same realm id and locale identify the same entity.
     */
    public static class Key implements Serializable {

        private String realm;

        private String locale;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(realm, key.realm) && Objects.equals(locale, key.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(realm, locale);
        }
    }
}
