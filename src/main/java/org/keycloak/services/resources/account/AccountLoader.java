/*
 * Dispatches requests under a realm's account path to one of three sub-resources. OPTIONS requests
 * go to a CORS preflight handler. The account REST API handles requests whose Accept header
 * includes JSON or whose path has a version segment, and the console page handles the rest. Each
 * sub-resource gets the realm this loader was built with.
 */
package org.keycloak.services.resources.account;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.HttpRequests;

/** {@code /realms/{realm}/account}: the account console for a browser, the account API for JSON requests. */
public class AccountLoader {

    private final RealmEntity realm;

    public AccountLoader(RealmEntity realm) {
        this.realm = realm;
    }

    @Path("/")
    public Object getAccountService() {
        String accept = HttpRequests.header("Accept");
        // OPTIONS is checked first; the Accept check is a substring match, so a browser's HTML
        // Accept list without JSON gets the console.
        return preflight() ? new CorsPreflightService() : accept != null && accept.contains(MediaType.APPLICATION_JSON)
                ? new AccountRestService(realm) : new AccountConsole(realm);
    }

    /**
     * Matches v, a digit, then letters, digits, underscores or hyphens, for example v1 or v1-beta.
     */
    @Path("{version : v\\d[0-9a-zA-Z_\\-]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Object getVersionedAccountRestService(@PathParam("version") String version) {
        return preflight() ? new CorsPreflightService() : new AccountRestService(realm);
    }

    private static boolean preflight() {
        return HttpMethod.OPTIONS.equals(CurrentRequestManager.get().getMethod());
    }
}
