/*
 * Serves the realm's client types as JSON and replaces them. Each request runs in its own
 * transaction through runJobInTransaction, and the held realm entity is used only for its id, name
 * and the admin event.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Set;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ClientTypesRepresentation;
import org.keycloak.services.managers.ClientPolicyManager;

/**
 * The realm's client types, and the global ones.
 */
public class ClientTypesResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ClientTypesResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ClientTypesRepresentation getClientTypes() {
        // Reading goes straight to ClientPolicyManager.getClientTypes for the held realm, inside a
        // fresh transaction.
        return runJobInTransaction(session -> new ClientPolicyManager(session).getClientTypes(realm));
    }

    /** Replaces the realm's client types; 400 for one without a name. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateClientTypes(final ClientTypesRepresentation clientTypes) {
        return runJobInTransaction(session -> {
            // The global part is cleared before storing, so only the realm's own types are passed
            // to set.
            clientTypes.globalClientTypes = null;
            // The realm is found again in this session rather than using the held instance. The
            // fourth argument collects each realm type whose "name" is missing or not a string,
            // such as {"name": 42}. The doc comment ties such an entry to a 400.
            new ClientPolicyManager(session).set(session.find(RealmEntity.class, realm.getId()), ClientPolicyManager.TYPES, clientTypes,
                    clientTypes.realmClientTypes.stream().filter(type -> !(type.get("name") instanceof String)).toList(), "name", Set.of());
            // The admin event is recorded after the write and in the same transaction.
            auth.adminEvent(session, realm, "UPDATE", "REALM", "client-types", clientTypes);
            return Response.noContent().build();
        });
    }
}
