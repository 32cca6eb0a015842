/*
 * Maps one name-value setting of a component to a COMPONENT_CONFIG row, linked to its component
 * through COMPONENT_ID; values may run to 4000 characters.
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
@Table(name = "COMPONENT_CONFIG")
public class ComponentConfigEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    /**
     * Owning side of ComponentEntity.componentConfigs: only this field sets COMPONENT_ID, and the
     * component is loaded only when first read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPONENT_ID")
    private ComponentEntity component;

    @Column(name = "NAME")
    private String name;

    /**
     * Values are kept as plain strings, so any typing or parsing of them is left to callers.
     */
    @Column(name = "VALUE", length = 4000)
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ComponentEntity getComponent() {
        return component;
    }

    public void setComponent(ComponentEntity component) {
        this.component = component;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
