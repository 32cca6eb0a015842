/*
 * REST resource for the identity providers linked to one organization; its only state is the
 * OrganizationResource that created it. Every endpoint runs through organization.run, which opens
 * a transaction and reloads the organization entity. When an operation name is given, run also
 * records an admin event under the provider's alias. OrganizationManager.link links with true and
 * unlinks with false. The single lookup and delete both reuse the full list from
 * getIdentityProviders, so an alias not linked here yields 404 before any change.
 */
package org.keycloak.organization.admin.resource;

import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.managers.IdentityProviderManager;
import org.keycloak.services.managers.OrganizationManager;

/** The identity providers linked to an organization. */
public class OrganizationIdentityProvidersResource {

    private final OrganizationResource organization;

    public OrganizationIdentityProvidersResource(OrganizationResource organization) {
        this.organization = organization;
    }

    /** Links a provider of the realm, by its alias (a JSON string): 204; 409 where another organization has it. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addIdentityProvider(String id) {
        // The body is a JSON string such as "idp", so every quote is stripped and the surrounding
        // whitespace trimmed to get the bare alias.
        String alias = id.replace("\"", "").trim();
        // The error responses below are returned rather than thrown, so run still records the
        // CREATE event for the 400 and 409 cases.
        return organization.run("CREATE", "/identity-providers/" + alias, null, (session, entity) -> {
            IdentityProviderManager providers = new IdentityProviderManager(session);
            var provider = providers.getProvider(entity.getRealmId(), alias);
            if (provider == null) {
                return ErrorResponseException.error("Identity provider not found with the given alias", Response.Status.BAD_REQUEST);
            }
            IdentityProviderRepresentation rep = providers.toRepresentation(provider);
            // A provider already linked to this same organization passes the check and is linked
            // again with 204; only a link held by another organization is a conflict.
            if (rep.organizationId != null && !rep.organizationId.equals(entity.getId())) {
                return ErrorResponseException.error("Identity provider associated with a different organization", Response.Status.CONFLICT);
            }
            new OrganizationManager(session).link(entity, rep, true);
            return Response.noContent().build();
        });
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<IdentityProviderRepresentation> getIdentityProviders() {
        return organization.run(null, "", null, (session, entity) -> new OrganizationManager(session).getIdentityProviders(entity)).stream();
    }

    @GET
    @Path("{alias}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityProviderRepresentation getIdentityProvider(@PathParam("alias") String alias) {
        // The alias is matched exactly and case-sensitively, and only among linked providers, so a
        // realm provider that isn't linked gives 404.
        return getIdentityProviders().filter(provider -> provider.alias.equals(alias)).findFirst()
                .orElseThrow(() -> new NotFoundException("Identity provider not associated with the organization"));
    }

    @DELETE
    @Path("{alias}")
    public Response delete(@PathParam("alias") String alias) {
        // The provider is resolved first, in its own transaction, so an unlinked alias fails with
        // 404 before the DELETE transaction opens and before any event is recorded.
        IdentityProviderRepresentation provider = getIdentityProvider(alias);
        return organization.run("DELETE", "/identity-providers/" + alias, null, (session, entity) -> {
            new OrganizationManager(session).link(entity, provider, false);
            return Response.noContent().build();
        });
    }
}
