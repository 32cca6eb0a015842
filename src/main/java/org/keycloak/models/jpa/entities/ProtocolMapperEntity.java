/*
 * JPA entity for a PROTOCOL_MAPPER row: a name, a protocol, a PROTOCOL_MAPPER_NAME string, a
 * string configuration map, and two optional links, one to a client and one to a client scope. The
 * client link is the owning side of the protocolMappers collection in ClientEntity. The
 * configuration is stored as name and value rows in PROTOCOL_MAPPER_CONFIG.
 */
package org.keycloak.models.jpa.entities;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

@Entity
@Table(name = "PROTOCOL_MAPPER")
public class ProtocolMapperEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PROTOCOL")
    private String protocol;

    /**
     * Field and column names differ: JPQL queries use protocolMapper, while native SQL uses
     * PROTOCOL_MAPPER_NAME.
     */
    @Column(name = "PROTOCOL_MAPPER_NAME")
    private String protocolMapper;

    /**
     * The client and client scope links are independent optional foreign keys; this mapping
     * neither requires one of them to be set nor forbids both.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_ID")
    private ClientEntity client;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_SCOPE_ID")
    private ClientScopeEntity clientScope;

    /**
     * Element collection: each entry becomes a row keyed by this mapper's ID, with the map key in
     * NAME and the value in VALUE, up to 4000 characters. Putting an existing name replaces its
     * value.
     */
    @ElementCollection
    @CollectionTable(name = "PROTOCOL_MAPPER_CONFIG", joinColumns = @JoinColumn(name = "PROTOCOL_MAPPER_ID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "VALUE", length = 4000)
    private Map<String, String> config = new HashMap<>();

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

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolMapper() {
        return protocolMapper;
    }

    public void setProtocolMapper(String protocolMapper) {
        this.protocolMapper = protocolMapper;
    }

    public ClientEntity getClient() {
        return client;
    }

    public void setClient(ClientEntity client) {
        this.client = client;
    }

    public ClientScopeEntity getClientScope() {
        return clientScope;
    }

    public void setClientScope(ClientScopeEntity clientScope) {
        this.clientScope = clientScope;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }
}
