package org.keycloak.quarkus.runtime.services.resources;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;

/** What the server sees of a request and the URLs it would use for a realm; served only with {@code --hostname-debug=true}. */
@Path("/realms/{realmName}/hostname-debug")
public class DebugHostnameSettingsResource {

    /** A page of the login theme that shows what {@link #test} answers. */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String debug(@PathParam("realmName") String realmName) {
        RealmEntity realm = RealmManager.getRealmOrNotFound(realmName);
        return runJobInTransaction(session -> (String) new LoginFormsManager(session, new RealmManager(session).toRepresentation(realm),
                null).page("hostname-debug.ftl", Map.of()).getEntity());
    }

    /** The request URL, the realm's frontend, backend and admin URLs, and the host and proxy headers of the request. */
    @GET
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    public Response test(@PathParam("realmName") String realmName) {
        String name = RealmManager.getRealmOrNotFound(realmName).getName();
        String base = HttpRequests.baseUrl();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("requestUrl", CurrentRequestManager.get().getUriInfo().getRequestUri().toString());
        info.put("frontendUrl", base + "/realms/" + name);
        info.put("backendUrl", base + "/realms/" + name);
        info.put("adminUrl", base + "/admin/" + name + "/console/");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String header : List.of("Host", "Forwarded", "X-Forwarded-For", "X-Forwarded-Proto", "X-Forwarded-Host", "X-Forwarded-Port",
                "X-Forwarded-Prefix")) {
            if (HttpRequests.header(header) != null) {
                headers.put(header, HttpRequests.header(header));
            }
        }
        info.put("headers", headers);
        return Response.ok(info, MediaType.APPLICATION_JSON).build();
    }
}
