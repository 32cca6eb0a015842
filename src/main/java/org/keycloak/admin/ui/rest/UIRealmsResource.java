/*
 * Lists the realms the caller may administer, by name, for the admin console. One query finds
 * realms whose name contains the search text, ordered by name. Realms the caller cannot administer
 * are dropped before paging. Each realm kept becomes its name plus its display name.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.RealmNameRepresentation;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.admin.AdminAuth;

/**
 * The names of the realms the caller may administer.
 */
public class UIRealmsResource {

    private final AdminAuth auth;

    public UIRealmsResource(AdminAuth auth) {
        this.auth = auth;
    }

    @GET
    @Path("names")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RealmNameRepresentation> getRealms(@DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max, @DefaultValue("") @QueryParam("search") String search) {
        return runJobInTransaction(session -> session.createQuery("from RealmEntity where name like :search order by name", RealmEntity.class)
                .setParameter("search", "%" + search + "%").getResultStream().filter(realm -> auth.hasAdmin(realm.getId())).skip(first)
                .limit(max).map(realm -> {
                    RealmNameRepresentation rep = new RealmNameRepresentation();
                    rep.name = realm.getName();
                    // The display name is read from the realm's full representation.
                    rep.displayName = new RealmManager(session).toRepresentation(realm).displayName;
                    return rep;
                }).toList()).stream();
    }
}
