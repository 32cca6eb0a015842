/*
 * Maps one step of an authentication flow in AUTHENTICATION_EXECUTION: the flow it belongs to, the
 * authenticator or sub-flow it runs, its requirement, its priority among its siblings and the id
 * of its config. Only the owning flow is a JPA relation. The sub-flow and the config are
 * referenced by plain id strings.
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
@Table(name = "AUTHENTICATION_EXECUTION")
public class AuthenticationExecutionEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * This field is the owning side of the flow's executions collection. Setting it, not adding to
     * that collection, is what writes FLOW_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FLOW_ID")
    private AuthenticationFlowEntity flow;

    @Column(name = "AUTHENTICATOR")
    private String authenticator;

    /**
     * This is a primitive boolean, so it is false on a new entity until set.
     */
    @Column(name = "AUTHENTICATOR_FLOW")
    private boolean authenticatorFlow;

    /**
     * This column is separate from the flow relation: FLOW_ID holds the parent, while AUTH_FLOW_ID
     * is a plain id string.
     */
    @Column(name = "AUTH_FLOW_ID")
    private String flowId;

    @Column(name = "REQUIREMENT")
    private String requirement;

    /**
     * This is a primitive int, so it is 0 until set.
     */
    @Column(name = "PRIORITY")
    private int priority;

    @Column(name = "AUTH_CONFIG")
    private String authenticatorConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AuthenticationFlowEntity getFlow() {
        return flow;
    }

    public void setFlow(AuthenticationFlowEntity flow) {
        this.flow = flow;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(String authenticator) {
        this.authenticator = authenticator;
    }

    public boolean isAuthenticatorFlow() {
        return authenticatorFlow;
    }

    public void setAuthenticatorFlow(boolean authenticatorFlow) {
        this.authenticatorFlow = authenticatorFlow;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getRequirement() {
        return requirement;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getAuthenticatorConfig() {
        return authenticatorConfig;
    }

    public void setAuthenticatorConfig(String authenticatorConfig) {
        this.authenticatorConfig = authenticatorConfig;
    }
}
