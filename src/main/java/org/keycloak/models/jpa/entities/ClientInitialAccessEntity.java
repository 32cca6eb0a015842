/*
 * JPA entity for a CLIENT_INITIAL_ACCESS row: an id, its realm, and four integer values for times
 * and counts. It owns the link to its realm through REALM_ID and has no collections of its own.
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
@Table(name = "CLIENT_INITIAL_ACCESS")
public class ClientInitialAccessEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * Lazy many-to-one: getRealm may return an uninitialised proxy, which can load only while the
     * persistence context is open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REALM_ID")
    private RealmEntity realm;

    /**
     * Primitive ints default to 0, so any of these four fields left unset is persisted as 0 rather
     * than NULL.
     */
    @Column(name = "TIMESTAMP")
    private int timestamp;

    @Column(name = "EXPIRATION")
    private int expiration;

    @Column(name = "COUNT")
    private int count;

    @Column(name = "REMAINING_COUNT")
    private int remainingCount;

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

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }
}
