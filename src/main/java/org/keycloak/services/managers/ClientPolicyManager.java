/*
 * Reads and stores a realm's client policies, profiles and client types, and works out which
 * executors apply to a client. Policies, profiles and types each live as JSON in one realm
 * attribute and are read back through `read`; global profiles and types come from a classpath JSON
 * file. `getExecutors` combines the global and realm profiles with the realm policies and
 * evaluates each policy's conditions against the client. `checkTokenRequest` and `getExecutor`
 * build on that result. `applyClientType` fills unset client fields from a named realm or global
 * type.
 */
package org.keycloak.services.managers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientPoliciesRepresentation;
import org.keycloak.representations.idm.ClientProfilesRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientTypesRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Client policies, profiles and types. A realm's own ones are realm attributes; the global ones are those of
 * {@code META-INF/client-policies.json}. Enabled policies whose conditions match a client apply their profiles'
 * executors to its requests.
 */
public class ClientPolicyManager {

    public static final String POLICIES = "client-policies.policies";
    public static final String PROFILES = "client-policies.profiles";
    public static final String TYPES = "client-types";
    /**
     * Condition and executor names this code knows; `getExecutors` evaluates only
     * client-access-type and client-roles, so any-client falls to its default branch and always
     * matches.
     */
    public static final Set<String> CONDITIONS = Set.of("any-client", "client-access-type", "client-roles");
    public static final Set<String> EXECUTORS = Set.of("pkce-enforcer", "secure-client-authenticator", "confidential-client",
            "reject-implicit-grant");

    private final Session session;

    public ClientPolicyManager(Session session) {
        this.session = session;
    }

    /** The global profiles and client types. */
    public static ClientProfilesRepresentation global() {
        return ServerInfoAdminResource.read("/META-INF/client-policies.json", ClientProfilesRepresentation.class);
    }

    public ClientPoliciesRepresentation getPolicies(RealmEntity realm) {
        return read(realm, POLICIES, ClientPoliciesRepresentation.class);
    }

    public ClientProfilesRepresentation getProfiles(RealmEntity realm) {
        return read(realm, PROFILES, ClientProfilesRepresentation.class);
    }

    public ClientTypesRepresentation getClientTypes(RealmEntity realm) {
        ClientTypesRepresentation types = read(realm, TYPES, ClientTypesRepresentation.class);
        // A missing list becomes empty so `applyClientType` can stream it without a null check.
        types.realmClientTypes = types.realmClientTypes == null ? new ArrayList<>() : types.realmClientTypes;
        // Global types come from the same file as `global()`, read here as a types representation;
        // they are always read fresh and never come from the realm attribute.
        types.globalClientTypes = ServerInfoAdminResource.read("/META-INF/client-policies.json", ClientTypesRepresentation.class)
                .globalClientTypes;
        return types;
    }

    private <T> T read(RealmEntity realm, String attribute, Class<T> type) {
        String stored = new RealmManager(session).toRepresentation(realm).attributes.get(attribute);
        // A missing attribute is parsed as "{}", giving an object whose lists are null; callers
        // therefore null-check `policies` and `profiles`.
        return JsonSerialization.readValue(stored == null ? "{}" : stored, type);
    }

    /** Stores a realm's policies, profiles or types (the attribute named) after checking that they name known parts. */
    public void set(RealmEntity realm, String attribute, Object value, List<Map<String, Object>> parts, String kind, Set<String> known) {
        for (Map<String, Object> part : parts) {
            // Each part must carry its kind key (for example "condition" or "executor") with a
            // value in `known`; the first unknown one stops the update with a 400, so nothing is
            // stored.
            if (!known.contains(part.get(kind))) {
                throw new BadRequestException(ErrorResponseException.error("invalid_request", "unknown " + kind + ": " + part.get(kind),
                        Response.Status.BAD_REQUEST));
            }
        }
        RealmRepresentation rep = new RealmRepresentation();
        // The value is stored as one JSON string under the single named attribute.
        rep.attributes = Map.of(attribute, JsonSerialization.writeValueAsString(value));
        new RealmManager(session).updateRealm(realm, rep);
    }

    /** The executors that apply to a client: those of the profiles of each enabled policy whose conditions all match it. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getExecutors(RealmEntity realm, ClientEntity client, ClientRepresentation rep) {
        // Global profiles come first, then realm ones. If both define the same name, a policy
        // naming it gets the executors of both, global first.
        List<ClientProfilesRepresentation.Profile> profiles = new ArrayList<>(global().globalProfiles);
        if (getProfiles(realm).profiles != null) {
            profiles.addAll(getProfiles(realm).profiles);
        }
        List<Map<String, Object>> executors = new ArrayList<>();
        for (ClientPoliciesRepresentation.Policy policy : getPolicies(realm).policies == null
                ? List.<ClientPoliciesRepresentation.Policy>of() : getPolicies(realm).policies) {
            // A policy counts only when `enabled` is exactly true and it has a conditions list. An
            // empty list matches every client because `allMatch` on no elements is true.
            boolean matches = Boolean.TRUE.equals(policy.enabled) && policy.conditions != null && policy.conditions.stream().allMatch(condition -> {
                Map<String, Object> configuration = (Map<String, Object>) condition.getOrDefault("configuration", Map.of());
                return switch ((String) condition.get("condition")) {
                    // The access type is derived with bearer-only taking precedence:
                    // bearerOnly=true gives "bearer-only" even if publicClient is also true. The
                    // condition matches when the configured "type" list contains that value, and
                    // an absent list never matches.
                    case "client-access-type" -> ((List<String>) configuration.getOrDefault("type", List.of())).contains(
                            rep.bearerOnly ? "bearer-only" : rep.publicClient ? "public" : "confidential");
                    // Loads the names of the roles owned by this client; the condition matches if
                    // any of them is in the configured "roles" list.
                    case "client-roles" -> session.createQuery("select name from RoleEntity where clientId = :client", String.class)
                            .setParameter("client", client.getId()).getResultStream()
                            .anyMatch(((List<String>) configuration.getOrDefault("roles", List.of()))::contains);
                    // Every other condition name, including any-client, matches without looking at
                    // the client.
                    default -> true;
                };
            });
            // Executors are appended in policy order, then profile order, so the same executor can
            // appear more than once.
            if (matches && policy.profiles != null) {
                profiles.stream().filter(profile -> policy.profiles.contains(profile.name) && profile.executors != null)
                        .forEach(profile -> executors.addAll(profile.executors));
            }
        }
        return executors;
    }

    /** Whether an executor of a type applies to the client; its configuration is returned, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getExecutor(RealmEntity realm, ClientEntity client, ClientRepresentation rep, String executor) {
        // The first executor of that type wins. An executor without configuration yields an empty
        // map rather than null, so a non-null result always means the executor applies.
        return getExecutors(realm, client, rep).stream().filter(candidate -> executor.equals(candidate.get("executor")))
                .map(candidate -> (Map<String, Object>) candidate.getOrDefault("configuration", Map.of())).findFirst().orElse(null);
    }

    /** Checks a client's token request against the executors that apply: authenticator allowed, client confidential. */
    @SuppressWarnings("unchecked")
    public void checkTokenRequest(RealmEntity realm, ClientEntity client, ClientRepresentation rep) {
        Map<String, Object> authenticator = getExecutor(realm, client, rep, "secure-client-authenticator");
        // With no "allowed-client-authenticators" list, the empty default rejects every
        // authenticator type.
        if (authenticator != null && !((List<String>) authenticator.getOrDefault("allowed-client-authenticators", List.of()))
                .contains(rep.clientAuthenticatorType)) {
            throw new ErrorResponseException("invalid_client", "Configured client authentication method not allowed for client",
                    Response.Status.BAD_REQUEST);
        }
        // A client with confidential-client applying is rejected if it is public or bearer-only.
        if (getExecutor(realm, client, rep, "confidential-client") != null && (rep.publicClient || rep.bearerOnly)) {
            throw new ErrorResponseException("invalid_client", "invalid client access type", Response.Status.BAD_REQUEST);
        }
    }

    /** Gives a new client of a type (attribute {@code client.type}) the type's settings that it does not set itself. */
    @SuppressWarnings("unchecked")
    public void applyClientType(RealmEntity realm, ClientRepresentation rep) {
        // The type name is taken from the client's "client.type" attribute; without one, nothing
        // changes.
        String name = rep.attributes == null ? null : rep.attributes.get("client.type");
        if (name == null) {
            return;
        }
        ClientTypesRepresentation types = getClientTypes(realm);
        // Realm types shadow global types of the same name, and an unknown name is a 400.
        Map<String, Object> type = types.realmClientTypes.stream().filter(candidate -> name.equals(candidate.get("name"))).findFirst()
                .or(() -> types.globalClientTypes.stream().filter(candidate -> name.equals(candidate.get("name"))).findFirst())
                .orElseThrow(() -> new BadRequestException(ErrorResponseException.error("Client type not found",
                        Response.Status.BAD_REQUEST)));
        // Works on a JSON tree of the representation so each setting can be addressed by its field
        // name.
        ObjectNode json = JsonSerialization.mapper.valueToTree(rep);
        ((Map<String, Map<String, Object>>) type.getOrDefault("config", Map.of())).forEach((field, setting) -> {
            // A setting is copied only if it is marked applicable and the field is absent or null.
            // For example, {"publicClient": {"applicable": true, "value": false}} sets
            // publicClient to false only when the client left it null; a client's own true is
            // kept.
            if (Boolean.TRUE.equals(setting.get("applicable")) && !json.hasNonNull(field)) {
                json.set(field, JsonSerialization.mapper.valueToTree(setting.get("value")));
            }
        });
        try {
            // Merges the tree back into the same `rep` object, so the caller sees the changes in
            // place.
            JsonSerialization.mapper.readerForUpdating(rep).readValue(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
