/*
 * Serves the admin console's authentication screen. It lists the realm's top-level flows together
 * with their usage, pages through the clients or identity providers bound to a single flow, and
 * passes the required-action list on to the core admin resource. Each database read runs in its
 * own job through runJobInTransaction, and only the finished list leaves that job.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.Authentication;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.RequiredActionProviderRepresentation;
import org.keycloak.services.managers.AuthenticationFlowManager;
import org.keycloak.services.resources.admin.AdminAuth;

/** The admin console's view of the realm's flows: each top-level flow with what uses it. */
public class AuthenticationManagementResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public AuthenticationManagementResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Path("/flows")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<Authentication> listIdentityProviders() {
        return runJobInTransaction(session -> {
            // Loads the realm as a managed entity of this job's session, so that both the query
            // parameter and the usage lookup use that entity.
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            AuthenticationFlowManager flows = new AuthenticationFlowManager(session);
            // Only top-level flows are returned, sorted by alias; flows nested inside other flows
            // are left out.
            return session.createQuery("from AuthenticationFlowEntity where realm = :realm and topLevel = true order by alias",
                    AuthenticationFlowEntity.class).setParameter("realm", entity).getResultStream().map(flow -> {
                        Authentication authentication = new Authentication();
                        authentication.id = flow.getId();
                        authentication.alias = flow.getAlias();
                        authentication.description = flow.getDescription();
                        authentication.providerId = flow.getProviderId();
                        authentication.builtIn = flow.isBuiltIn();
                        // usedBy is set from the entries of the usage map. When the map is empty,
                        // usedBy stays null and the console shows the flow as unused.
                        flows.usage(entity, flow).forEach((type, values) -> {
                            authentication.usedBy = new Authentication.UsedBy();
                            authentication.usedBy.type = type;
                            authentication.usedBy.values = values;
                        });
                        return authentication;
                    }).toList();
        });
    }

    /** The clients ({@code type} {@code clients}) or identity providers ({@code idp}) that use a flow, by search and page. */
    @GET
    @Path("/{type}/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<String> listUsed(@PathParam("id") String id, @PathParam("type") String type, @QueryParam("first") @DefaultValue("0") int first,
            @QueryParam("max") @DefaultValue("10") int max, @QueryParam("search") @DefaultValue("") String search) {
        return runJobInTransaction(session -> {
            AuthenticationFlowEntity flow = session.find(AuthenticationFlowEntity.class, id);
            // A flow that belongs to another realm gets the same 404 as an unknown id, so this
            // endpoint cannot read other realms' flows.
            if (flow == null || !flow.getRealm().getId().equals(realm.getId())) {
                throw new NotFoundException("Could not find flow with id");
            }
            Map<String, List<String>> usage = new AuthenticationFlowManager(session).usage(flow.getRealm(), flow);
            // A type of "clients" selects SPECIFIC_CLIENTS; any other type, including "idp",
            // selects SPECIFIC_PROVIDERS. A missing key yields an empty list. For example, names
            // [a-app, b-app, c-web] with search "app", first 1 and max 10 give [b-app]. The
            // default empty search matches every name.
            return usage.getOrDefault("clients".equals(type) ? "SPECIFIC_CLIENTS" : "SPECIFIC_PROVIDERS", List.of()).stream()
                    .filter(name -> name.contains(search)).skip(first).limit(max).toList();
        });
    }

    @GET
    @Path("/required-actions")
    @Produces(MediaType.APPLICATION_JSON)
    public final Stream<RequiredActionProviderRepresentation> getRequiredActions() {
        // Delegates to the core admin class of the same simple name, which is why the fully
        // qualified name is written out.
        return new org.keycloak.services.resources.admin.AuthenticationManagementResource(auth, realm).getRequiredActions();
    }
}
