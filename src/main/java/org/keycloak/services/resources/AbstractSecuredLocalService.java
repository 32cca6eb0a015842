package org.keycloak.services.resources;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import org.keycloak.models.jpa.entities.RealmEntity;

/** A page of the realm that the user logs in to with the realm's own client: where the login comes back to. */
public abstract class AbstractSecuredLocalService {

    protected final RealmEntity realm;

    protected AbstractSecuredLocalService(RealmEntity realm) {
        this.realm = realm;
    }

    /** The page's own URL. */
    protected abstract String getBaseRedirectUri();

    /** The end of the page's login: on to the page's path, once the answer carries a code and a state. */
    @GET
    @Path("login-redirect")
    public Response loginRedirect(@QueryParam("code") String code, @QueryParam("state") String state, @QueryParam("error") String error,
            @QueryParam("path") String path, @QueryParam("referrer") String referrer) {
        if (error != null) {
            throw new ForbiddenException(error);
        }
        if (code == null || state == null) {
            throw new BadRequestException(code == null ? "code not specified" : "state not specified");
        }
        UriBuilder redirect = UriBuilder.fromUri(getBaseRedirectUri());
        if (path != null) {
            redirect.path(path);
        }
        if (referrer != null) {
            redirect.queryParam("referrer", referrer);
        }
        return Response.status(Response.Status.FOUND).location(redirect.build()).build();
    }
}
