/*
 * JPA entity for a MIGRATION_MODEL row: an id, a version string and an update time, with no
 * relations.
 */
package org.keycloak.models.jpa.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "MIGRATION_MODEL")
public class MigrationModelEntity {

    /**
     * No generation strategy is declared, so the caller sets the id.
     */
    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "VERSION")
    private String version;

    /**
     * A Long wrapper, so a missing time is stored as NULL rather than 0.
     */
    @Column(name = "UPDATE_TIME")
    private Long updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
