/*
 * Maps one credential of a user to a CREDENTIAL row: its type, secret data and credential data as
 * strings of up to 4000 characters each, a label, a creation time and a priority. The user is a
 * lazy many-to-one through USER_ID, and the link is written through this side's user field.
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
@Table(name = "CREDENTIAL")
public class CredentialEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * Loaded lazily, so reading the user outside an open Hibernate session may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    private UserEntity user;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "SECRET_DATA", length = 4000)
    private String secretData;

    @Column(name = "CREDENTIAL_DATA", length = 4000)
    private String credentialData;

    /**
     * A boxed Long, so the column may be null; callers that unbox it into a long must handle that
     * case.
     */
    @Column(name = "CREATED_DATE")
    private Long createdDate;

    @Column(name = "USER_LABEL")
    private String userLabel;

    /**
     * A primitive int, so a new entity starts at 0, and a null in the column fails on load rather
     * than reading as 0.
     */
    @Column(name = "PRIORITY")
    private int priority;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSecretData() {
        return secretData;
    }

    public void setSecretData(String secretData) {
        this.secretData = secretData;
    }

    public String getCredentialData() {
        return credentialData;
    }

    public void setCredentialData(String credentialData) {
        this.credentialData = credentialData;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
