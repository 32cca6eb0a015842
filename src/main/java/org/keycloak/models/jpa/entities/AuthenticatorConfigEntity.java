/*
 * Maps a named authenticator configuration of a realm. Its settings are a string map kept in a
 * separate table keyed by the config's id.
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
@Table(name = "AUTHENTICATOR_CONFIG")
public class AuthenticatorConfigEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * This is a lazy many-to-one, and REALM_ID is the only link to the realm.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    @Column(name = "ALIAS")
    private String alias;

    /**
     * Each map entry is a row of AUTHENTICATOR_CONFIG_ENTRY keyed by AUTHENTICATOR_ID and NAME. A
     * name therefore holds a single value of up to 4000 characters. The entries are saved and
     * deleted together with their owner.
     */
    @ElementCollection
    @CollectionTable(name = "AUTHENTICATOR_CONFIG_ENTRY", joinColumns = @JoinColumn(name = "AUTHENTICATOR_ID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "VALUE", length = 4000)
    private Map<String, String> config = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RealmEntity getRealm() {
        return realm;
    }

    public void setRealm(RealmEntity realm) {
        this.realm = realm;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }
}
