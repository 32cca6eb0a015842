/*
 * Maps a row of REQUIRED_ACTION_PROVIDER: one required action registered in a realm, with its
 * alias, provider id, name, enabled and default flags and priority. The realm is a lazily loaded
 * many-to-one through REALM_ID. Every other field is a plain column, read and written through its
 * getter and setter.
 */
package org.keycloak.models.jpa.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "REQUIRED_ACTION_PROVIDER")
public class RequiredActionProviderEntity {

    /**
     * Nothing here generates the id, so it must be set before persisting. The 36 characters fit a
     * UUID string such as KeycloakModelUtils.generateId returns.
     */
    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    @Column(name = "ALIAS")
    private String alias;

    @Column(name = "PROVIDER_ID")
    private String providerId;

    @Column(name = "NAME")
    private String name;

    /**
     * Primitive fields start as false and 0 on a new entity. An enabled flag, default flag or
     * priority that is never set is therefore stored as false or 0, never as null.
     */
    @Column(name = "ENABLED")
    private boolean enabled;

    @Column(name = "DEFAULT_ACTION")
    private boolean defaultAction;

    @Column(name = "PRIORITY")
    private int priority;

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

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(boolean defaultAction) {
        this.defaultAction = defaultAction;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
