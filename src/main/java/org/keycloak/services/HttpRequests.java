package org.keycloak.services;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.ws.rs.core.Cookie;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.jboss.resteasy.reactive.server.core.multipart.FormData;
import org.jboss.resteasy.reactive.server.multipart.FormValue;

import io.vertx.ext.web.RoutingContext;

/**
 * What the resources read of the request being served: its base URL, headers, cookies, form and client address.
 */
public final class HttpRequests {

    private HttpRequests() {
    }

    /** The server's URL as the request reached it: scheme, host and port, with no trailing slash. */
    public static String baseUrl() {
        String base = CurrentRequestManager.get().getUriInfo().getBaseUri().toString();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String header(String name) {
        return CurrentRequestManager.get().getHttpHeaders().getHeaderString(name);
    }

    public static String cookie(String name) {
        Cookie cookie = CurrentRequestManager.get().getHttpHeaders().getCookies().get(name);
        return cookie == null ? null : cookie.getValue();
    }

    /** A parameter of the request's form, or null. */
    public static String formParam(String name) {
        FormData form = CurrentRequestManager.get().getFormData();
        FormValue value = form == null ? null : form.getFirst(name);
        return value == null ? null : value.getValue();
    }

    public static String queryParam(String name) {
        return CurrentRequestManager.get().getUriInfo().getQueryParameters().getFirst(name);
    }

    public static String remoteAddress() {
        return CurrentRequestManager.get().unwrap(RoutingContext.class).request().remoteAddress().hostAddress();
    }

    /** The user (or client) and password of HTTP basic authentication, or null. */
    public static String[] basicCredentials() {
        String authorization = header("Authorization");
        return authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6) ? null
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
    }

    /** The bearer token of the Authorization header, or null. */
    public static String bearerToken() {
        String authorization = header("Authorization");
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : null;
    }
}
