/*
 * JPA entity holding one row of ADMIN_EVENT_ENTITY: a time, a realm id, an operation and resource
 * type, a resource path, a representation text and the acting user, realm, client and IP address.
 * It has no relations to other entities. Every reference is a plain id string, so JPA neither
 * loads nor checks the rows those ids name. The getters and setters pass values through without
 * validation.
 */
package org.keycloak.events.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "ADMIN_EVENT_ENTITY")
public class AdminEventEntity {

    /**
     * Primary key, sized for at most 36 characters; no generation strategy is declared, so the
     * caller must set it before persisting.
     */
    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * A Long wrapper rather than long, so an unset time is stored as NULL instead of 0.
     */
    @Column(name = "ADMIN_EVENT_TIME")
    private Long adminEventTime;

    /**
     * Realm of the event, kept in a column separate from AUTH_REALM_ID, so the two values may
     * differ.
     */
    @Column(name = "REALM_ID")
    private String realmId;

    @Column(name = "OPERATION_TYPE")
    private String operationType;

    @Column(name = "RESOURCE_TYPE")
    private String resourceType;

    @Column(name = "RESOURCE_PATH")
    private String resourcePath;

    @Column(name = "AUTH_USER_ID")
    private String authUserId;

    /**
     * Column sized for 4000 characters; nothing in this class shortens a longer text before it is
     * written.
     */
    @Column(name = "REPRESENTATION", length = 4000)
    private String representation;

    @Column(name = "AUTH_REALM_ID")
    private String authRealmId;

    @Column(name = "AUTH_CLIENT_ID")
    private String authClientId;

    /**
     * The field name differs from the column: JPQL queries must use authIpAddress, while native
     * SQL must use IP_ADDRESS.
     */
    @Column(name = "IP_ADDRESS")
    private String authIpAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getAdminEventTime() {
        return adminEventTime;
    }

    public void setAdminEventTime(Long adminEventTime) {
        this.adminEventTime = adminEventTime;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getAuthUserId() {
        return authUserId;
    }

    public void setAuthUserId(String authUserId) {
        this.authUserId = authUserId;
    }

    public String getRepresentation() {
        return representation;
    }

    public void setRepresentation(String representation) {
        this.representation = representation;
    }

    public String getAuthRealmId() {
        return authRealmId;
    }

    public void setAuthRealmId(String authRealmId) {
        this.authRealmId = authRealmId;
    }

    public String getAuthClientId() {
        return authClientId;
    }

    public void setAuthClientId(String authClientId) {
        this.authClientId = authClientId;
    }

    public String getAuthIpAddress() {
        return authIpAddress;
    }

    public void setAuthIpAddress(String authIpAddress) {
        this.authIpAddress = authIpAddress;
    }
}
