/*
 * Maps a realm's authentication flow in AUTHENTICATION_FLOW, with its alias, description, provider
 * id, top-level and built-in flags, and the executions that make it up. The executions collection
 * is the inverse side of AuthenticationExecutionEntity.flow. Deleting the flow, or dropping an
 * execution from the collection, deletes those execution rows.
 */
package org.keycloak.models.jpa.entities;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "AUTHENTICATION_FLOW")
public class AuthenticationFlowEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * This relation is lazy, so the realm row is fetched only when getRealm is used on a managed
     * entity.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    @Column(name = "ALIAS")
    private String alias;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "PROVIDER_ID")
    private String providerId;

    @Column(name = "TOP_LEVEL")
    private boolean topLevel;

    @Column(name = "BUILT_IN")
    private boolean builtIn;

    /**
     * Because of mappedBy, the execution's flow field owns the link. To add a step, set its flow
     * as well, since adding it here alone writes no FLOW_ID. REMOVE cascades the flow's deletion,
     * and orphanRemoval deletes an execution taken out of this collection when the session
     * flushes.
     */
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "flow")
    private Collection<AuthenticationExecutionEntity> executions = new ArrayList<>();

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

    public Collection<AuthenticationExecutionEntity> getExecutions() {
        return executions;
    }

    public void setExecutions(Collection<AuthenticationExecutionEntity> executions) {
        this.executions = executions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }
}
