/*
 * Maps one row of the SERVER_CONFIG table as a plain JPA entity that pairs a string key, the
 * primary key, with a string value.
 */
package org.keycloak.storage.configuration.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "SERVER_CONFIG")
public class ServerConfigEntity {

    @Id
    @Column(name = "SERVER_CONFIG_KEY")
    private String key;

    /**
     * The length of 4000 shapes the column only when JPA generates the schema; setValue does not
     * check it.
     */
    @Column(name = "VALUE", length = 4000)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
