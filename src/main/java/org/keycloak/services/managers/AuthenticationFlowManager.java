/*
 * Reads and changes authentication flows through one Hibernate session: it looks flows up by realm
 * and alias, orders their executions by priority, finds what uses a flow, and copies or removes
 * flows. usage checks realm bindings first, then client binding overrides, then identity
 * providers, and answers with the first kind it finds. copy and removeFlow recurse through
 * executions that point to subflows, so a flow's whole tree of subflows and authenticator configs
 * is copied or removed with it. Entities are only persisted or removed in the session; nothing
 * here flushes or commits.
 */
package org.keycloak.services.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.AuthenticationExecutionEntity;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;
import org.keycloak.models.jpa.entities.AuthenticatorConfigEntity;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The realm's authentication flows as the admin API changes them: the catalog of the providers the flow processor
 * knows, what uses a flow, and flows copied and removed with their subflows.
 */
public class AuthenticationFlowManager {

    /** The realm settings that bind a flow by its alias. */
    public static final List<String> BINDINGS = List.of("browserFlow", "registrationFlow", "directGrantFlow", "resetCredentialsFlow",
            "clientAuthenticationFlow", "dockerAuthenticationFlow", "firstBrokerLoginFlow");

    /**
     * Every query, find, persist and remove of this class goes through this session.
     */
    private final Session session;

    public AuthenticationFlowManager(Session session) {
        this.session = session;
    }

    /** A part of {@code META-INF/providers.json}: the authenticators, forms, required actions and mapper types known here. */
    public static JsonNode catalog(String part) {
        // Jackson's get returns null when the file has no top-level field with this name.
        return ServerInfoAdminResource.read("/META-INF/providers.json", JsonNode.class).get(part);
    }

    public AuthenticationFlowEntity getFlow(RealmEntity realm, String alias) {
        // uniqueResult gives null when the realm has no flow with this alias, and throws when more
        // than one matches.
        return session.createQuery("from AuthenticationFlowEntity where realm = :realm and alias = :alias", AuthenticationFlowEntity.class)
                .setParameter("realm", realm).setParameter("alias", alias).uniqueResult();
    }

    public static List<AuthenticationExecutionEntity> executions(AuthenticationFlowEntity flow) {
        // Stream.toList returns an unmodifiable list, so executions are added or removed through
        // flow.getExecutions(), not through this result.
        return flow.getExecutions().stream().sorted(Comparator.comparingInt(AuthenticationExecutionEntity::getPriority)).toList();
    }

    /** What uses a flow: {@code DEFAULT} (a realm binding), {@code SPECIFIC_CLIENTS} or {@code SPECIFIC_PROVIDERS}, with their names. */
    public Map<String, List<String>> usage(RealmEntity realm, AuthenticationFlowEntity flow) {
        // The realm representation becomes a map so each binding in BINDINGS can be read by name;
        // an unset binding reads as null and never matches. Example: browserFlow "browser" and a
        // flow aliased "browser" gives DEFAULT.
        Map<String, Object> settings = JsonSerialization.mapper.convertValue(new RealmManager(session).toRepresentation(realm), Map.class);
        if (BINDINGS.stream().anyMatch(binding -> flow.getAlias().equals(settings.get(binding)))) {
            // A realm binding wins: clients and identity providers are then not checked, and the
            // list is empty.
            return Map.of("DEFAULT", List.of());
        }
        ClientManager clients = new ClientManager(session);
        // Client overrides are matched by the flow's id, not its alias; a client with null
        // overrides counts as having none. Client ids come out sorted by clientId.
        List<String> clientIds = session.createQuery("from ClientEntity where realmId = :realm order by clientId", ClientEntity.class)
                .setParameter("realm", realm.getId()).getResultStream().filter(client -> Objects.requireNonNullElse(
                        clients.toRepresentation(client).authenticationFlowBindingOverrides, Map.of()).containsValue(flow.getId()))
                .map(ClientEntity::getClientId).toList();
        if (!clientIds.isEmpty()) {
            return Map.of("SPECIFIC_CLIENTS", clientIds);
        }
        IdentityProviderManager identityProviders = new IdentityProviderManager(session);
        // A provider matches when the flow's alias is its first or its post broker login flow
        // alias.
        List<String> providers = identityProviders.getProviders(realm.getId()).stream().map(identityProviders::toRepresentation)
                .filter(provider -> flow.getAlias().equals(provider.firstBrokerLoginFlowAlias)
                        || flow.getAlias().equals(provider.postBrokerLoginFlowAlias)).map(provider -> provider.alias).toList();
        // An empty map means nothing in the realm uses the flow.
        return providers.isEmpty() ? Map.of() : Map.of("SPECIFIC_PROVIDERS", providers);
    }

    /** A copy of a flow under a new alias, its subflows copied under their alias prefixed with it. */
    public AuthenticationFlowEntity copy(RealmEntity realm, AuthenticationFlowEntity flow, String alias, String description) {
        // The new alias is the prefix for subflows at every depth, as the recursion passes the
        // prefix on unchanged. Example: copying "browser" as "mine" turns subflow "forms" into
        // "mine forms" and its subflow "otp" into "mine otp".
        return copy(realm, flow, alias, description, alias);
    }

    private AuthenticationFlowEntity copy(RealmEntity realm, AuthenticationFlowEntity flow, String alias, String description, String prefix) {
        AuthenticationFlowEntity copy = new AuthenticationFlowEntity();
        copy.setId(KeycloakModelUtils.generateId());
        copy.setRealm(realm);
        copy.setAlias(alias);
        // Subflows are always copied with a null description, so they keep their own.
        copy.setDescription(description == null ? flow.getDescription() : description);
        copy.setProviderId(flow.getProviderId());
        copy.setTopLevel(flow.isTopLevel());
        // The flow is persisted before the executions that are set to refer to it.
        session.persist(copy);
        // Executions are walked in priority order and their priorities copied as they are, so the
        // copy keeps the same order.
        for (AuthenticationExecutionEntity execution : executions(flow)) {
            AuthenticationExecutionEntity executionCopy = new AuthenticationExecutionEntity();
            executionCopy.setId(KeycloakModelUtils.generateId());
            executionCopy.setFlow(copy);
            executionCopy.setAuthenticator(execution.getAuthenticator());
            executionCopy.setAuthenticatorFlow(execution.isAuthenticatorFlow());
            executionCopy.setRequirement(execution.getRequirement());
            executionCopy.setPriority(execution.getPriority());
            // The config is referenced by id; an id with no config found leaves the copied
            // execution without one.
            AuthenticatorConfigEntity config = execution.getAuthenticatorConfig() == null ? null
                    : session.find(AuthenticatorConfigEntity.class, execution.getAuthenticatorConfig());
            if (config != null) {
                AuthenticatorConfigEntity configCopy = new AuthenticatorConfigEntity();
                configCopy.setId(KeycloakModelUtils.generateId());
                configCopy.setRealm(realm);
                configCopy.setAlias(config.getAlias());
                // The settings go into a new map so the copy's config does not share the source's
                // map; the alias is kept unchanged.
                configCopy.setConfig(new HashMap<>(config.getConfig()));
                session.persist(configCopy);
                executionCopy.setAuthenticatorConfig(configCopy.getId());
            }
            if (execution.isAuthenticatorFlow()) {
                AuthenticationFlowEntity subflow = session.find(AuthenticationFlowEntity.class, execution.getFlowId());
                // The subflow is copied first, depth first, and its new id becomes this
                // execution's flow id.
                executionCopy.setFlowId(copy(realm, subflow, prefix + " " + subflow.getAlias(), null, prefix).getId());
            }
            session.persist(executionCopy);
            // Adding to the in-memory collection lets a later executions(copy) in this session see
            // the copy's executions.
            copy.getExecutions().add(executionCopy);
        }
        return copy;
    }

    /** Removes an execution, with its subflow (and that one's executions) and its authenticator config. */
    public void removeExecution(AuthenticationExecutionEntity execution) {
        // The execution leaves its flow's collection as well as the session, so the parent holds
        // no removed entity.
        execution.getFlow().getExecutions().remove(execution);
        session.remove(execution);
        if (execution.getAuthenticatorConfig() != null) {
            AuthenticatorConfigEntity config = session.find(AuthenticatorConfigEntity.class, execution.getAuthenticatorConfig());
            if (config != null) {
                session.remove(config);
            }
        }
        // removeExecution and removeFlow call each other, so nested subflows are removed at every
        // depth.
        if (execution.isAuthenticatorFlow()) {
            removeFlow(session.find(AuthenticationFlowEntity.class, execution.getFlowId()));
        }
    }

    public void removeFlow(AuthenticationFlowEntity flow) {
        // A copy is iterated because removeExecution removes from flow.getExecutions(); walking
        // the live collection would throw ConcurrentModificationException. The executions go
        // before the flow itself.
        new ArrayList<>(flow.getExecutions()).forEach(this::removeExecution);
        session.remove(flow);
    }
}
