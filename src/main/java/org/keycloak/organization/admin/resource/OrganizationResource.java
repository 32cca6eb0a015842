/*
 * REST resource for a single organization, created per request by OrganizationsResource with the
 * admin auth, the realm and the organization entity. The package-private run method is the shared
 * path for this class and for its member and identity-provider sub-resources. Each job runs in its
 * own transaction against the organization reloaded by id, and a named operation is recorded as an
 * admin event. The two locators pass this instance on, so those resources reuse its auth, realm
 * and run.
 */
package org.keycloak.organization.admin.resource;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.function.BiFunction;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.OrganizationRepresentation;
import org.keycloak.services.managers.OrganizationManager;
import org.keycloak.services.resources.admin.AdminAuth;

/** One organization of the realm, its members and its identity providers. */
public class OrganizationResource {

    private final AdminAuth auth;
    /**
     * Package-private so that OrganizationMemberResource can hand the realm to
     * OrganizationsResource.organizationsOf.
     */
    final RealmEntity realm;
    /**
     * Kept only for its id: run reloads the entity in each new transaction instead of using this
     * instance.
     */
    private final OrganizationEntity organization;

    public OrganizationResource(AdminAuth auth, RealmEntity realm, OrganizationEntity organization) {
        this.auth = auth;
        this.realm = realm;
        this.organization = organization;
    }

    /** Runs a job on the organization, in a transaction; with an operation given, it is recorded as an admin event. */
    <T> T run(String operation, String path, Object rep, BiFunction<Session, OrganizationEntity, T> job) {
        return runJobInTransaction(session -> {
            // The job runs before the event is recorded, so if it throws, no admin event is
            // written.
            T result = job.apply(session, session.find(OrganizationEntity.class, organization.getId()));
            if (operation != null) {
                // The event path is organizations/{id} followed by the caller's suffix; for
                // example, /members/abc gives organizations/{id}/members/abc. rep is the body
                // recorded with the event.
                auth.adminEvent(session, realm, operation, "ORGANIZATION", "organizations/" + organization.getId() + path, rep);
            }
            return result;
        });
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public OrganizationRepresentation get() {
        return run(null, "", null, (session, entity) -> new OrganizationManager(session).toRepresentation(entity, false));
    }

    @DELETE
    public Response delete() {
        return run("DELETE", "", null, (session, entity) -> {
            // remove runs before run records the DELETE event, so the event is only written once
            // removal has returned.
            new OrganizationManager(session).remove(entity);
            return Response.noContent().build();
        });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(OrganizationRepresentation organizationRep) {
        return run("UPDATE", "", organizationRep, (session, entity) -> {
            new OrganizationManager(session).update(entity, organizationRep);
            return Response.noContent().build();
        });
    }

    @Path("members")
    public OrganizationMemberResource members() {
        return new OrganizationMemberResource(this);
    }

    @Path("identity-providers")
    public OrganizationIdentityProvidersResource identityProvider() {
        return new OrganizationIdentityProvidersResource(this);
    }
}
