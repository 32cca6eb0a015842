/*
 * Stores, loads and removes a realm's identity providers and reads their mappers. `update`
 * flattens a representation's settings into the entity's config map, skipping the fields in
 * `STRUCTURE`, and then adds the raw config. `toRepresentation` rebuilds the settings from that
 * map, with `DEFAULTS` for missing ones, and collects the rest into `config`. `remove` deletes
 * mappers and federated identity links before the provider itself.
 */
package org.keycloak.services.managers;

import static java.util.Map.entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.IdentityProviderEntity;
import org.keycloak.models.jpa.entities.IdentityProviderMapperEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.IdentityProviderMapperRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;

/**
 * The realm's identity providers and their mappers. A provider's settings are stored among its config entries, in
 * JSON, under the names of the representation's fields.
 */
public class IdentityProviderManager {

    /**
     * Values given to settings that a provider's stored config lacks when it is turned back into a
     * representation.
     */
    public static final Map<String, Object> DEFAULTS = Map.ofEntries(entry("enabled", true), entry("trustEmail", false),
            entry("storeToken", false), entry("addReadTokenRoleOnCreate", false), entry("linkOnly", false), entry("hideOnLogin", false),
            entry("firstBrokerLoginFlowAlias", "first broker login"));

    /**
     * Fields kept out of the flattened settings: alias, internalId and providerId are entity
     * columns, and config is merged in separately.
     */
    private static final Set<String> STRUCTURE = Set.of("alias", "internalId", "providerId", "config");

    private final Session session;

    public IdentityProviderManager(Session session) {
        this.session = session;
    }

    public List<IdentityProviderEntity> getProviders(String realmId) {
        return session.createQuery("from IdentityProviderEntity where realmId = :realm order by alias", IdentityProviderEntity.class)
                .setParameter("realm", realmId).list();
    }

    /**
     * Loads every provider of the realm and filters by alias; returns null when none matches.
     */
    public IdentityProviderEntity getProvider(String realmId, String alias) {
        return getProviders(realmId).stream().filter(provider -> provider.getAlias().equals(alias)).findFirst().orElse(null);
    }

    public IdentityProviderEntity create(String realmId, IdentityProviderRepresentation rep) {
        IdentityProviderEntity provider = new IdentityProviderEntity();
        provider.setId(KeycloakModelUtils.generateId());
        provider.setRealmId(realmId);
        provider.setProviderId(rep.providerId);
        // The provider ID is set only here, because `update` never changes it.
        update(provider, rep);
        session.persist(provider);
        return provider;
    }

    /** Sets the alias, settings and config of the representation, in place of the provider's. */
    public void update(IdentityProviderEntity provider, IdentityProviderRepresentation rep) {
        // A null alias keeps the current one.
        provider.setAlias(rep.alias == null ? provider.getAlias() : rep.alias);
        // Clearing first removes settings and config entries that the new representation drops.
        // Raw config is added last, so a config key equal to a setting name overrides that
        // setting.
        provider.getConfig().clear();
        provider.getConfig().putAll(KeycloakModelUtils.toSettings(rep, STRUCTURE));
        if (rep.config != null) {
            provider.getConfig().putAll(rep.config);
        }
    }

    public IdentityProviderRepresentation toRepresentation(IdentityProviderEntity provider) {
        Map<String, String> config = new HashMap<>();
        IdentityProviderRepresentation rep = KeycloakModelUtils.fromSettings(IdentityProviderRepresentation.class, DEFAULTS,
                provider.getConfig(), config);
        rep.alias = provider.getAlias();
        rep.internalId = provider.getId();
        rep.providerId = provider.getProviderId();
        rep.config = config;
        return rep;
    }

    public void remove(IdentityProviderEntity provider) {
        // Mappers and the users' links to this alias are deleted first, so neither is left
        // pointing at a removed provider.
        getMappers(provider).forEach(session::remove);
        session.createMutationQuery("delete from FederatedIdentityEntity where identityProvider = :alias and realmId = :realm")
                .setParameter("alias", provider.getAlias()).setParameter("realm", provider.getRealmId()).executeUpdate();
        session.remove(provider);
    }

    public List<IdentityProviderMapperEntity> getMappers(IdentityProviderEntity provider) {
        return session.createQuery("from IdentityProviderMapperEntity where identityProvider = :provider order by name",
                IdentityProviderMapperEntity.class).setParameter("provider", provider).list();
    }

    public static IdentityProviderMapperRepresentation toRepresentation(IdentityProviderMapperEntity mapper) {
        IdentityProviderMapperRepresentation rep = new IdentityProviderMapperRepresentation();
        rep.id = mapper.getId();
        rep.name = mapper.getName();
        rep.identityProviderAlias = mapper.getIdentityProvider().getAlias();
        rep.identityProviderMapper = mapper.getIdentityProviderMapper();
        // Copies the config so later edits to the representation do not change the mapper entity's
        // map.
        rep.config = new HashMap<>(mapper.getConfig());
        return rep;
    }
}
