/*
 * JPA entity for an ORG row holding a name, alias, description, redirect URL, enabled flag, realm
 * id and group id, plus its domains. Realm and group are plain id strings, not relations, so
 * loading an organization never loads them. Domains live in ORG_DOMAIN and are owned from the
 * domain side.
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
@Table(name = "ORG")
public class OrganizationEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "GROUP_ID")
    private String groupId;

    /**
     * Primitive boolean, so a new organization is stored as disabled unless setEnabled(true) is
     * called.
     */
    @Column(name = "ENABLED")
    private boolean enabled;

    /**
     * Column sizes differ: 4000 characters for the description and 2048 for the redirect URL. This
     * class does not shorten longer values.
     */
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "ALIAS")
    private String alias;

    @Column(name = "REDIRECT_URL", length = 2048)
    private String redirectUrl;

    /**
     * Inverse side of the domain's organization field. Removing a domain from this collection
     * deletes its row, and deleting the organization deletes all its domains. A domain added here
     * without its organization set gets no ORG_ID.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "organization")
    private Collection<OrganizationDomainEntity> domains = new ArrayList<>();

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

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public Collection<OrganizationDomainEntity> getDomains() {
        return domains;
    }

    public void setDomains(Collection<OrganizationDomainEntity> domains) {
        this.domains = domains;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
