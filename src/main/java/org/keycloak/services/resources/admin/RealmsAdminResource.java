/*
 * Entry point of the realm admin API. It lists the realms the caller may administer, creates
 * realms for administrators of master, and hands out the admin resource of one realm after
 * checking access. Each path checks the caller through the AdminAuth given to the constructor
 * before it returns or creates a realm.
 */
package org.keycloak.services.resources.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.util.JsonSerialization;

/**
 * The realms of the admin API, as the authenticated caller may administer them.
 */
public class RealmsAdminResource {

    protected final AdminAuth auth;

    public RealmsAdminResource(AdminAuth auth) {
        this.auth = auth;
    }

    /** The realms the caller may administer; 403 when there is none. */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RealmRepresentation> getRealms(@DefaultValue("false") @QueryParam("briefRepresentation") boolean briefRepresentation) {
        // All realms are loaded in name order and filtered one by one with hasAdmin; a brief
        // representation is cut down from the full one to id, name, display name and enabled.
        var realms = KeycloakModelUtils.runJobInTransaction(session -> {
            RealmManager manager = new RealmManager(session);
            return session.createQuery("from RealmEntity order by name", RealmEntity.class).getResultStream()
                    .filter(realm -> auth.hasAdmin(realm.getId())).map(realm -> {
                        RealmRepresentation rep = manager.toRepresentation(realm);
                        if (!briefRepresentation) {
                            return rep;
                        }
                        RealmRepresentation brief = new RealmRepresentation();
                        brief.id = rep.id;
                        brief.realm = rep.realm;
                        brief.displayName = rep.displayName;
                        brief.enabled = rep.enabled;
                        return brief;
                    }).toList();
        });
        // An empty list, whether there are no realms or only ones the caller may not administer,
        // is answered with 403 instead of an empty array.
        if (realms.isEmpty()) {
            throw new ForbiddenException();
        }
        return realms.stream();
    }

    /** Creates a realm, with all the representation holds; only master's administrators may. 409 for a taken name. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response importRealm(InputStream requestBody) {
        // The permission is checked before the body is read, so a caller without it gets 403 even
        // for invalid JSON.
        if (!auth.masterAdmin()) {
            throw new ForbiddenException();
        }
        RealmRepresentation rep;
        try {
            rep = JsonSerialization.mapper.readValue(requestBody, RealmRepresentation.class);
        } catch (IOException e) {
            throw new BadRequestException("Invalid JSON");
        }
        // A missing or blank name is refused before a transaction is opened.
        if (rep.realm == null || rep.realm.isBlank()) {
            return ErrorResponseException.error("Realm name cannot be empty", Response.Status.BAD_REQUEST);
        }
        return KeycloakModelUtils.runJobInTransaction(session -> {
            RealmManager realms = new RealmManager(session);
            // The name check and the creation run in one transaction; a taken name gives 409, and
            // nothing is created.
            if (realms.getRealmByName(rep.realm) != null) {
                return ErrorResponseException.error("Conflict detected. See logs for details", Response.Status.CONFLICT);
            }
            RealmEntity realm = realms.createRealm(rep);
            auth.adminEvent(session, realm, "CREATE", "REALM", "", null);
            // The location ends in the realm's name, e.g. /admin/realms/demo after the base URL.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName())).build();
        });
    }

    /** The admin API of a realm: 404 for an unknown realm, 403 where the caller may not administer it. */
    @Path("{realm}")
    public RealmAdminResource getRealmAdmin(@PathParam("realm") final String name) {
        RealmEntity realm = RealmManager.getRealmOrNotFound(name);
        // The realm is looked up before the access check, so an unknown name gives the lookup's
        // 404 whatever the caller's rights.
        if (!auth.hasAdmin(realm.getId())) {
            throw new ForbiddenException();
        }
        return new RealmAdminResource(auth, realm);
    }
}
