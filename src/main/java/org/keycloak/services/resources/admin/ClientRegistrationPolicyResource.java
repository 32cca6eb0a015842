/*
 * Lists the component types that server info groups under POLICY_TYPE, read from a new
 * ServerInfoAdminResource; no realm, auth or transaction is involved.
 */
package org.keycloak.services.resources.admin;

import java.util.stream.Stream;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.representations.idm.ComponentTypeRepresentation;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;

/**
 * The providers of client registration policies, whose components the realm configures.
 */
public class ClientRegistrationPolicyResource {

    /**
     * Key under which server info's componentTypes map holds the client registration policy
     * providers.
     */
    public static final String POLICY_TYPE = "org.keycloak.services.clientregistration.policy.ClientRegistrationPolicy";

    @GET
    @Path("providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ComponentTypeRepresentation> getProviders() {
        return new ServerInfoAdminResource().getInfo().componentTypes.get(POLICY_TYPE).stream();
    }
}
