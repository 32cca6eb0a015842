package org.keycloak.services.resources.admin;

import java.util.stream.Stream;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.managers.RealmManager;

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
        if (realms.isEmpty()) {
            throw new ForbiddenException();
        }
        return realms.stream();
    }
}
