/*
 * Reads and replaces a realm's client policies through ClientPolicyManager, each call in its own
 * transaction. Reads never return a null policies list. Writes drop globalPolicies and hand the
 * manager a flat list of every condition from every policy, next to the whole representation. The
 * UPDATE admin event is recorded only after set returns.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientPoliciesRepresentation;
import org.keycloak.services.managers.ClientPolicyManager;

/**
 * The realm's client policies, and the global ones.
 */
public class ClientPoliciesResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientPoliciesResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ClientPoliciesRepresentation getPolicies(@QueryParam("include-global-policies") boolean includeGlobalPolicies) {
        return runJobInTransaction(session -> {
            ClientPoliciesRepresentation rep = new ClientPolicyManager(session).getPolicies(realm);
            // A realm with no stored policies gets an empty list instead of null.
            rep.policies = rep.policies == null ? List.of() : rep.policies;
            // With include-global-policies the field is an empty list, and without it the field is
            // null; no global policies are loaded here.
            rep.globalPolicies = includeGlobalPolicies ? List.of() : null;
            return rep;
        });
    }

    /** Replaces the realm's policies; 400 for one that names an unknown condition. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updatePolicies(final ClientPoliciesRepresentation clientPolicies) {
        return runJobInTransaction(session -> {
            // Global policies are never stored through a realm, so any sent are cleared before
            // saving and before they reach the event.
            clientPolicies.globalPolicies = null;
            // Flattens the conditions of all policies, and a null policy list or null conditions
            // add nothing. For example, policies with 2 and 1 conditions yield 3 maps.
            var parts = clientPolicies.policies == null ? Stream.<Map<String, Object>>empty()
                    : clientPolicies.policies.stream()
                            .flatMap(policy -> policy.conditions == null ? Stream.empty() : policy.conditions.stream());
            // Stored on the realm entity found in this session, with the label condition and the
            // CONDITIONS kind going alongside the flattened list.
            new ClientPolicyManager(session).set(session.find(RealmEntity.class, realm.getId()), ClientPolicyManager.POLICIES, clientPolicies,
                    parts.toList(), "condition", ClientPolicyManager.CONDITIONS);
            auth.adminEvent(session, realm, "UPDATE", "REALM", "client-policies/policies", clientPolicies);
            // Success answers 204 with no body.
            return Response.noContent().build();
        });
    }
}
