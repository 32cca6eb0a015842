/*
 * Maps rows of FED_USER_CONSENT_CL_SCOPE, each naming one client scope granted under a consent.
 * The key is the consent together with the scope id. The consent part is a lazy many-to-one whose
 * join column USER_CONSENT_ID holds the consent's id, and this side owns the link that
 * FederatedUserConsentEntity maps back through mappedBy.
 */
package org.keycloak.storage.jpa.entity;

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
@Table(name = "FED_USER_CONSENT_CL_SCOPE")
@IdClass(FederatedUserConsentClientScopeEntity.Key.class)
public class FederatedUserConsentClientScopeEntity {

    /**
     * Because the fetch is lazy, reading a scope row does not load its consent until that
     * consent's fields are read, and that read needs an open persistence context.
     */
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_CONSENT_ID")
    private FederatedUserConsentEntity userConsent;

    @Id
    @Column(name = "SCOPE_ID")
    private String scopeId;

    public FederatedUserConsentEntity getUserConsent() {
        return userConsent;
    }

    public void setUserConsent(FederatedUserConsentEntity userConsent) {
        this.userConsent = userConsent;
    }

    public String getScopeId() {
        return scopeId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public static class Key implements Serializable {

        private String userConsent;

        private String scopeId;

        public Key() {
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(userConsent, key.userConsent) && Objects.equals(scopeId, key.scopeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userConsent, scopeId);
        }
    }
}
