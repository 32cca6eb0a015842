/*
 * Returns as JSON the organizations the calling user is a member of, each converted by
 * OrganizationManager with the flag true, run through account.run with the roles view-profile and
 * manage-account. One manager built on the caller's session does both the lookup and the
 * conversion.
 */
package org.keycloak.services.resources.account;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.services.managers.OrganizationManager;

/** The organizations the user is a member of. */
public class OrganizationsResource {

    private final AccountRestService account;

    public OrganizationsResource(AccountRestService account) {
        this.account = account;
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganizations() {
        return account.run(caller -> {
            OrganizationManager organizations = new OrganizationManager(caller.session());
            return Response.ok(organizations.getByMember(caller.user()).stream().map(organization -> organizations.toRepresentation(
                    organization, true)).toList()).build();
        }, "view-profile", "manage-account");
    }
}
