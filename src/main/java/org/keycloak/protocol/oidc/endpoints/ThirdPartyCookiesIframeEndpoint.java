package org.keycloak.protocol.oidc.endpoints;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.keycloak.services.managers.LoginFormsManager;

/**
 * The check of third-party cookies: step 1 sets a cookie and goes to step 2, which tells the parent window whether the
 * cookie came back ({@code supported}) or not ({@code unsupported}).
 */
public class ThirdPartyCookiesIframeEndpoint {

    @GET
    @Path("step1.html")
    @Produces(LoginFormsManager.HTML)
    public Response step1(@QueryParam("version") String version) {
        return Response.ok("<!DOCTYPE html><html><body><script>document.cookie = 'KEYCLOAK_3P_COOKIE_SAMESITE=supported;"
                + " samesite=None; secure'; document.cookie = 'KEYCLOAK_3P_COOKIE=supported'; location = 'step2.html';"
                + "</script></body></html>", LoginFormsManager.HTML).build();
    }

    @GET
    @Path("step2.html")
    @Produces(LoginFormsManager.HTML)
    public Response step2(@QueryParam("version") String version) {
        return Response.ok("<!DOCTYPE html><html><body><script>parent.postMessage(document.cookie.indexOf('KEYCLOAK_3P_COOKIE')"
                + " >= 0 ? 'supported' : 'unsupported', '*');</script></body></html>", LoginFormsManager.HTML).build();
    }
}
