/*
 * Serves the first-run welcome page and creates the master realm's first administrator from it.
 * Every page is rendered by welcomePage from the default welcome theme. While no admin exists and
 * the request is local, each render also issues a fresh random state token, placed both in the
 * page and in a strict same-site cookie. createUser accepts the form only when the posted token
 * equals the cookie. It checks, in order, locality, that no admin exists yet, the token and the
 * form fields, then creates the admin in the same transaction.
 */
package org.keycloak.services.resources;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.jboss.resteasy.reactive.server.core.ResteasyReactiveRequestContext;
import org.jboss.resteasy.reactive.server.core.multipart.FormData;
import org.jboss.resteasy.reactive.server.multipart.FormValue;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.managers.ApplianceBootstrap;
import org.keycloak.theme.ClasspathTheme;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

/**
 * The welcome page: from the local machine, it creates the first administrator of the master realm.
 */
@Path("/")
public class WelcomeResource {

    /**
     * Name of the cookie that holds the state token; createUser reads the cookie back by this
     * name.
     */
    private static final String STATE_CHECKER = "WELCOME_STATE_CHECKER";
    private static final String HTML_UTF_8 = MediaType.TEXT_HTML + ";charset=utf-8";
    /**
     * One shared generator for all state tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @GET
    @Produces(HTML_UTF_8)
    public Response getWelcomePage() {
        // Only the admin-created flag is read here; no error is shown on a plain GET.
        boolean adminCreated = KeycloakModelUtils.runJobInTransaction(session -> new ApplianceBootstrap(session).isAdminCreated());
        return welcomePage(adminCreated, null, null);
    }

    /** Creates the first administrator from the form: username, password, password confirmation and the page's state token. */
    @POST
    @Produces(HTML_UTF_8)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response createUser() {
        // Form fields and the cookie are read from the current request before the transaction
        // starts; a missing field becomes null through formValue.
        ResteasyReactiveRequestContext request = CurrentRequestManager.get();
        FormData form = request.getFormData();
        String username = formValue(form, "username");
        String password = formValue(form, "password");
        String passwordConfirmation = formValue(form, "passwordConfirmation");
        String stateChecker = formValue(form, "stateChecker");
        Cookie expectedState = request.getHttpHeaders().getCookies().get(STATE_CHECKER);
        return KeycloakModelUtils.runJobInTransaction(session -> {
            ApplianceBootstrap bootstrap = new ApplianceBootstrap(session);
            // Locality is checked first, so a remote caller gets only the localAdminRequired error
            // and is never given a state token.
            if (!isLocal()) {
                return welcomePage(bootstrap.isAdminCreated(), null, "localAdminRequired");
            }
            // Once an admin exists, any later attempt is refused here, before the token is even
            // checked.
            if (bootstrap.isAdminCreated()) {
                return welcomePage(true, null, "adminAlreadyCreated");
            }
            // The posted token must equal the cookie value; a missing cookie, a missing field or a
            // mismatch is refused. Each error page issues a new token and cookie, so the form must
            // be sent again from that page.
            if (expectedState == null || stateChecker == null || !stateChecker.equals(expectedState.getValue())) {
                return welcomePage(false, null, "invalidState");
            }
            // A blank username such as three spaces is refused, while the password only has to be
            // non-empty.
            if (username == null || username.isBlank()) {
                return welcomePage(false, null, "missingUsername");
            }
            if (password == null || password.isEmpty()) {
                return welcomePage(false, null, "missingPassword");
            }
            // A missing confirmation is null, fails equals and gives passwordsDontMatch.
            if (!password.equals(passwordConfirmation)) {
                return welcomePage(false, null, "passwordsDontMatch");
            }
            bootstrap.createMasterRealmAdmin(username, password);
            // With adminCreated true, welcomePage issues no new token.
            return welcomePage(true, "adminCreated", null);
        });
    }

    /** A static file of the welcome theme. */
    @GET
    @Path("/welcome-content/{path}")
    public Response getResource(@PathParam("path") String path) {
        // A template parameter without a regex matches one path segment only, so nested paths
        // under welcome-content do not reach this method.
        InputStream resource = ClasspathTheme.of(ClasspathTheme.DEFAULT, "welcome").getResourceAsStream(path);
        if (resource == null) {
            throw new NotFoundException();
        }
        String contentType = URLConnection.guessContentTypeFromName(path);
        return Response.ok(resource, contentType == null ? MediaType.APPLICATION_OCTET_STREAM : contentType).build();
    }

    private Response welcomePage(boolean adminCreated, String successMessage, String errorMessage) {
        ClasspathTheme theme = ClasspathTheme.of(ClasspathTheme.DEFAULT, "welcome");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("msg", theme.getMessages(Locale.ENGLISH));
        attributes.put("resourcesPath", "/welcome-content");
        attributes.put("adminConsoleUrl", "/admin/master/console/");
        attributes.put("adminCreated", adminCreated);
        attributes.put("localUser", isLocal());
        if (successMessage != null) {
            attributes.put("successMessage", successMessage);
        }
        if (errorMessage != null) {
            attributes.put("errorMessage", errorMessage);
        }
        // Any error message makes the status 400, so a refused form still renders the full page.
        Response.ResponseBuilder response = Response.status(errorMessage == null ? Response.Status.OK : Response.Status.BAD_REQUEST);
        if (!adminCreated && isLocal()) {
            // 24 random bytes become a 32-character token, since unpadded URL-safe Base64 uses 4
            // characters for every 3 bytes.
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            String stateChecker = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            attributes.put("stateChecker", stateChecker);
            // The cookie is HttpOnly, so page scripts cannot read it, and SameSite strict, so it
            // is sent only with same-site requests; path / lets it reach the POST to the root.
            response.cookie(new NewCookie.Builder(STATE_CHECKER).value(stateChecker).path("/").httpOnly(true)
                    .sameSite(NewCookie.SameSite.STRICT).build());
        }
        return response.entity(theme.process("index.ftl", attributes)).type(HTML_UTF_8).build();
    }

    /** Whether the request comes from the local machine, to a local address, and not through a proxy. */
    private static boolean isLocal() {
        // The request counts as local only when it has no X-Forwarded-For header and both the peer
        // address and the server's own address are loopback or wildcard addresses; an address that
        // cannot be resolved counts as not local.
        HttpServerRequest request = CurrentRequestManager.get().unwrap(RoutingContext.class).request();
        try {
            return request.getHeader("X-Forwarded-For") == null
                    && isLocalAddress(InetAddress.getByName(request.remoteAddress().hostAddress()))
                    && isLocalAddress(InetAddress.getByName(request.localAddress().hostAddress()));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static boolean isLocalAddress(InetAddress address) {
        return address.isAnyLocalAddress() || address.isLoopbackAddress();
    }

    private static String formValue(FormData form, String name) {
        // A null form or a missing field gives null; only the first value of a repeated field is
        // used.
        FormValue value = form == null ? null : form.getFirst(name);
        return value == null ? null : value.getValue();
    }
}
