/*
 * Serves a page that answers session-status messages from a client window, together with the
 * origin check that page calls. The page's script asks init whether the sender's origin belongs to
 * the client, then compares the KEYCLOAK_SESSION cookie with the session_state in the message.
 */
package org.keycloak.protocol.oidc.endpoints;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.LoginFormsManager;

/**
 * The session-status iframe of OpenID Connect session management: it answers a client's message
 * {@code client_id session_state} with {@code unchanged}, {@code changed} or {@code error}, by the KEYCLOAK_SESSION
 * cookie.
 */
public class LoginStatusIframeEndpoint {

    /**
     * The message is split at spaces into client_id and session_state. A non-204 answer from init
     * gives error, a cookie equal to session_state gives unchanged, and anything else, including
     * no cookie, gives changed.
     */
    private static final String IFRAME = "<!DOCTYPE html><html><body><script>\n"
            + "window.addEventListener('message', function (event) {\n"
            + "  var parts = String(event.data).split(' '), cookie = document.cookie.match(/(^|;)\\s*KEYCLOAK_SESSION=([^;]*)/);\n"
            + "  var xhr = new XMLHttpRequest();\n"
            + "  xhr.open('GET', 'login-status-iframe.html/init?client_id=' + encodeURIComponent(parts[0]) + '&origin='\n"
            + "      + encodeURIComponent(event.origin));\n"
            + "  xhr.onload = function () {\n"
            + "    event.source.postMessage(xhr.status !== 204 ? 'error' : cookie && cookie[2] === parts[1] ? 'unchanged' : 'changed',\n"
            + "        event.origin);\n"
            + "  };\n"
            + "  xhr.send();\n"
            + "});\n</script></body></html>";

    private final RealmEntity realm;

    public LoginStatusIframeEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Produces(LoginFormsManager.HTML)
    public Response getLoginStatusIframe(@QueryParam("version") String version) {
        return Response.ok(IFRAME, LoginFormsManager.HTML).build();
    }

    /** 204 when the origin is one of the client's web origins, 403 otherwise. */
    @GET
    @Path("init")
    public Response preCheck(@QueryParam("client_id") String clientId, @QueryParam("origin") String origin) {
        boolean allowed = runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            // Without a client_id or a known client, the origin is refused.
            ClientEntity client = clientId == null ? null : clients.getClientByClientId(realm.getId(), clientId);
            // An origin matches a web origin exactly, or, when the client lists +, is the start of
            // one of its resolved redirect URIs followed by /, which keeps an origin from matching
            // a longer host that begins with the same text.
            return client != null && clients.toRepresentation(client).webOrigins.stream().anyMatch(allowedOrigin -> allowedOrigin.equals(origin)
                    || "+".equals(allowedOrigin) && clients.toRepresentation(client).redirectUris.stream()
                            .anyMatch(uri -> AuthenticationProcessor.resolve(clients.toRepresentation(client), uri).startsWith(origin + "/")));
        });
        return Response.status(allowed ? Response.Status.NO_CONTENT : Response.Status.FORBIDDEN).build();
    }
}
