/*
 * Serves OpenID Connect logout for one realm, with each request's work run in its own transaction
 * through runJobInTransaction. The browser routes (GET, form POST and the two logout-confirm
 * routes) all end in the private logout method, which checks the ID token hint and the post-logout
 * redirect URI, shows a confirm page when there is no hint and no confirmation yet, then ends the
 * session and redirects with the state. The form POST with a refresh token and the back-channel
 * route end sessions without a browser. Both the browser logout and the refresh-token logout end a
 * session through end, which also records the LOGOUT event.
 */
package org.keycloak.protocol.oidc.endpoints;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.EventManager;
import org.keycloak.services.managers.IdentityProviderManager;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * RP-initiated logout: the session of the ID token hint (or of the browser's cookie) ends, then the browser goes to
 * the client's post-logout redirect URI, with its state. Without a hint, the user confirms first. A POST with a
 * refresh token ends that token's session without the browser.
 */
public class LogoutEndpoint {

    /**
     * The realm every route works in; it is read for its id and name, and each transaction builds
     * its settings from it.
     */
    private final RealmEntity realm;

    public LogoutEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    /**
     * Answers CORS preflight requests and allows only GET, POST and OPTIONS.
     */
    @OPTIONS
    public Response issueUserInfoPreflight() {
        return Cors.preflight("GET", "POST", "OPTIONS");
    }

    /**
     * A logout token of a brokered OpenID Connect provider (signed by it, with the back-channel logout event): the
     * sessions made through it end, those of its session ({@code sid}) or of its user ({@code sub}).
     */
    @POST
    @Path("/backchannel-logout")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response backchannelLogout() {
        // The logout token is read from the form before the transaction starts.
        String token = HttpRequests.formParam("logout_token");
        return runJobInTransaction(session -> {
            JwtClaims claims = null;
            // The answer stays 400 unless at least one provider verifies the token and carries a
            // usable event; a later success replaces it, and a failure never resets it.
            Response answer = ErrorResponseException.error("invalid_request", "Invalid logout token", Response.Status.BAD_REQUEST);
            IdentityProviderManager providers = new IdentityProviderManager(session);
            // Only brokered providers that have an issuer in their config are tried, each in turn,
            // as the possible signer of the token.
            for (IdentityProviderRepresentation provider : providers.getProviders(realm.getId()).stream().map(providers::toRepresentation)
                    .filter(provider -> provider.config.containsKey("issuer")).toList()) {
                try {
                    // A token that fails verification with one provider is not an error yet; the
                    // loop moves on to the next provider.
                    claims = new OIDCIdentityProvider(realm, provider).verify(token, false);
                } catch (Exception e) {
                    continue;
                }
                Object sid = claims.getClaimValue("sid");
                Object sub = claims.getClaimValue("sub");
                // A verified token without the back-channel logout event, or with neither sid nor
                // sub, stops the loop over providers.
                if (!((Map<?, ?>) Objects.requireNonNullElse(claims.getClaimValue("events"), Map.of())).containsKey(
                        "http://schemas.openid.net/event/backchannel-logout") || sid == null && sub == null) {
                    break;
                }
                // The local user ids linked to this provider's alias under the token's sub; they
                // are used only when the token has no sid.
                List<?> userIds = session.createQuery("select user.id from FederatedIdentityEntity where identityProvider = :alias"
                        + " and federatedUserId = :sub", String.class).setParameter("alias", provider.alias).setParameter("sub", sub).list();
                UserSessionManager sessions = new UserSessionManager(session);
                // A session ends only when it was made through this provider. With a sid, it must
                // also carry that sid as its provider session id. Without a sid, its user must be
                // one of the linked users.
                sessions.getUserSessions(realm.getId(), false).stream().filter(userSession -> provider.alias.equals(userSession.notes.get(
                        "identity_provider")) && (sid != null ? sid.equals(userSession.notes.get("identity_provider_session_id"))
                                : userIds.contains(userSession.userId))).forEach(sessions::removeUserSession);
                // Success does not depend on any session being found, and the loop goes on to the
                // remaining providers.
                answer = Response.ok().build();
            }
            return answer;
        });
    }

    /**
     * The GET form of the browser logout, which is never pre-confirmed, so without a hint it shows
     * the confirm page.
     */
    @GET
    public Response logout(@QueryParam("id_token_hint") String encodedIdToken, @QueryParam("client_id") String clientId,
            @QueryParam("post_logout_redirect_uri") String postLogoutRedirectUri, @QueryParam("state") String state,
            @QueryParam("ui_locales") String uiLocales, @QueryParam("initiating_idp") String initiatingIdp) {
        return logout(encodedIdToken, clientId, postLogoutRedirectUri, state, false);
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response logout() {
        // A form POST with refresh_token is a client's own logout: the client must authenticate,
        // and no page or redirect follows.
        if (HttpRequests.formParam("refresh_token") != null) {
            return runJobInTransaction(session -> {
                ClientEntity client = new AuthenticationManager(session).authenticateClient(realm);
                TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
                JwtClaims claims = tokens.verifyToken(HttpRequests.formParam("refresh_token"));
                // The token must verify and its azp must equal the authenticated client; otherwise
                // there is no session, and the answer is invalid_grant.
                UserSessionEntity userSession = claims == null || !client.getClientId().equals(claims.getClaimValue("azp")) ? null
                        : tokens.getUserSession(claims);
                if (userSession == null) {
                    return ErrorResponseException.error("invalid_grant", "Invalid refresh token", Response.Status.BAD_REQUEST);
                }
                end(session, userSession, client.getClientId());
                // A successful refresh-token logout answers 204 with no body.
                return Response.noContent().build();
            });
        }
        // Without a refresh token the form is read like the GET query and goes to the same browser
        // logout.
        Function<String, String> form = HttpRequests::formParam;
        return logout(form.apply("id_token_hint"), form.apply("client_id"), form.apply("post_logout_redirect_uri"), form.apply("state"),
                false);
    }

    /**
     * Passes no hint and confirmed false, so this only shows the confirm page again after the
     * redirect URI check.
     */
    @GET
    @Path("/logout-confirm")
    public Response logoutConfirmGet() {
        return logout(null, HttpRequests.queryParam("client_id"), HttpRequests.queryParam("post_logout_redirect_uri"),
                HttpRequests.queryParam("state"), false);
    }

    /**
     * The confirm page's form posts here; confirmed true lets the browser's own SSO session end.
     */
    @POST
    @Path("/logout-confirm")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response logoutConfirmAction() {
        return logout(null, HttpRequests.formParam("client_id"), HttpRequests.formParam("post_logout_redirect_uri"),
                HttpRequests.formParam("state"), true);
    }

    /**
     * Ends the session of the ID token hint, or of the browser (once confirmed where there is no hint), and redirects to
     * the post-logout redirect URI, which must be one of the client's.
     */
    private Response logout(String idTokenHint, String clientId, String redirectUri, String state, boolean confirmed) {
        return runJobInTransaction(session -> {
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            LoginFormsManager forms = new LoginFormsManager(session, settings, null);
            // A hint is verified against the realm's keys. Null claims for a given hint mean it
            // did not verify.
            JwtClaims hint = idTokenHint == null ? null : new KeyManager(session).verify(realm.getId(), idTokenHint);
            // A hint that does not verify is refused with an error page instead of falling back to
            // the cookie session.
            if (idTokenHint != null && hint == null) {
                return forms.error("invalidParameterMessage");
            }
            // The hint's azp names the client whenever there is a hint, and the client_id
            // parameter is then not used.
            String client = hint != null ? (String) hint.getClaimValue("azp") : clientId;
            // The URI is checked before any session ends, so a refused URI leaves the user logged
            // in.
            if (redirectUri != null && !isPostLogoutRedirectUri(session, client, redirectUri)) {
                return forms.error("invalidRedirectUriMessage");
            }
            if (hint == null && !confirmed) {
                // The confirm page's form posts back to logout-confirm with the same three values.
                // String.valueOf turns a missing value into the text "null", which is why the
                // later checks treat "null" as absent.
                return forms.page("logout-confirm.ftl", Map.of("logoutConfirm", Map.of("action", HttpRequests.baseUrl() + "/realms/"
                        + realm.getName() + "/protocol/openid-connect/logout/logout-confirm"), "params", Map.of("client_id",
                        String.valueOf(clientId), "post_logout_redirect_uri", String.valueOf(redirectUri), "state", String.valueOf(state))));
            }
            UserSessionManager sessions = new UserSessionManager(session);
            // With a hint, the session is the one named by its sid claim; without one, it is the
            // browser's SSO session found from its cookie.
            UserSessionEntity userSession = hint != null ? sessions.getUserSession(realm.getId(), settings, (String) hint.getClaimValue("sid"),
                    false) : AuthenticationProcessor.ssoSession(session, realm, settings);
            if (userSession != null) {
                end(session, userSession, client);
            }
            Response.ResponseBuilder response = redirectUri == null || "null".equals(redirectUri)
                    ? Response.fromResponse(forms.info("loggedOutMessage"))
                    : Response.status(Response.Status.FOUND).location(URI.create(redirectUri + (state == null || "null".equals(state) ? ""
                            : (redirectUri.contains("?") ? "&" : "?") + "state=" + URLEncoder.encode(state, StandardCharsets.UTF_8))));
            // The identity cookies are expired on both the redirect and the page response, even
            // when no session was found.
            AuthenticationProcessor.expireIdentityCookies(realm).forEach(response::cookie);
            return response.build();
        });
    }

    /**
     * The session is removed first; the event then takes the user and session ids from the entity
     * that is still held.
     */
    private void end(Session session, UserSessionEntity userSession, String clientId) {
        new UserSessionManager(session).removeUserSession(userSession);
        new EventManager(session, new RealmManager(session).toRepresentation(realm)).event("LOGOUT", clientId, userSession.userId,
                userSession.id, null, Map.of());
    }

    /** Whether a URI is one the client names for after logout ({@code post.logout.redirect.uris}; {@code +}: its redirect URIs). */
    private boolean isPostLogoutRedirectUri(Session session, String clientId, String uri) {
        // A null or unknown client allows no URI, so a redirect URI with no way to name its client
        // is refused.
        ClientManager clients = new ClientManager(session);
        ClientEntity client = clientId == null ? null : clients.getClientByClientId(realm.getId(), clientId);
        if (client == null) {
            return false;
        }
        ClientRepresentation rep = clients.toRepresentation(client);
        // The attribute holds "##"-separated entries, where "+" stands for all of the client's
        // redirect URIs. A client without it behaves as "+".
        String allowed = rep.attributes.getOrDefault("post.logout.redirect.uris", "+");
        rep.redirectUris = Arrays.stream(allowed.split("##")).flatMap(entry -> "+".equals(entry) ? rep.redirectUris.stream()
                : Stream.of(entry)).toList();
        return AuthenticationProcessor.isValidRedirectUri(rep, uri);
    }
}
