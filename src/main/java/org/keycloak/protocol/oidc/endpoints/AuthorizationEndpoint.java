/*
 * Validates an authorization request and starts its login. GET and POST share process, which runs
 * in one transaction. It resolves the client, swaps in a pushed request when request_uri is given,
 * and copies the PARAMS into a notes map. check may complete that map with a default redirect_uri
 * or code_challenge_method. Client and redirect URI errors become pages, later errors go back to
 * the redirect URI by response mode, and otherwise the same notes start the login in the chosen
 * flow.
 */
package org.keycloak.protocol.oidc.endpoints;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.infinispan.Cache;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.ClientPolicyManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.LoginActionsService;

/**
 * The authorization endpoint: checks a client's request (client, redirect URI, response type, PKCE, prompt), then
 * starts its login in the realm's browser flow, or in the registration or reset credentials flow.
 */
public class AuthorizationEndpoint {

    /**
     * Parameters copied into the login notes; request_uri is read apart from them and is not among
     * them.
     */
    public static final List<String> PARAMS = List.of("client_id", "redirect_uri", "response_type", "response_mode", "scope", "state",
            "nonce", "code_challenge", "code_challenge_method", "prompt", "max_age", "login_hint", "ui_locales", "kc_idp_hint");

    private final RealmEntity realm;
    private final String flow;

    /** The endpoint of a realm, for a flow (of a realm setting such as {@code registrationFlow}); null for the browser flow. */
    public AuthorizationEndpoint(RealmEntity realm, String flow) {
        this.realm = realm;
        this.flow = flow;
    }

    @GET
    public Response buildGet() {
        return process(HttpRequests::queryParam);
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response buildPost() {
        return process(HttpRequests::formParam);
    }

    private Response process(Function<String, String> params) {
        return runJobInTransaction(session -> {
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            LoginFormsManager forms = new LoginFormsManager(session, settings, null);
            ClientManager clients = new ClientManager(session);
            // A missing client_id skips the lookup, so a missing, an unknown and a disabled client
            // all get the same page.
            ClientEntity client = params.apply("client_id") == null ? null : clients.getClientByClientId(realm.getId(), params.apply("client_id"));
            ClientRepresentation rep = client == null ? null : clients.toRepresentation(client);
            if (rep == null || !rep.enabled) {
                return forms.error("clientNotFoundMessage");
            }
            String requestUri = params.apply("request_uri");
            Cache<String, Map<String, String>> pushed = CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS);
            Map<String, String> request = requestUri == null ? null : pushed.get(requestUri);
            // A pushed request must exist, belong to this client and still be removable; remove
            // returns null once another request has taken it, so each request_uri works once.
            if (requestUri != null && (request == null || !rep.clientId.equals(request.get("client_id")) || pushed.remove(requestUri) == null)) {
                return forms.error("invalid_request_uri");
            }
            Map<String, String> notes = new HashMap<>();
            // With a pushed request every note comes from it and the query or form values are
            // ignored; absent parameters are stored as null.
            PARAMS.forEach(param -> notes.put(param, request != null ? request.get(param) : params.apply(param)));
            String error = check(session, client, rep, notes);
            String redirectUri = notes.get("redirect_uri");
            // An invalid redirect URI cannot receive the error, so the error is shown as a page
            // instead.
            if (error != null && error.startsWith("invalid_redirect_uri")) {
                return forms.error("invalidParameterMessage");
            }
            String type = notes.get("response_type");
            String state = notes.get("state");
            // Without response_mode, plain code uses the query and any other or missing response
            // type uses the fragment; for example, code id_token gets fragment.
            String mode = Objects.requireNonNullElse(notes.get("response_mode"), "code".equals(type) ? "query" : "fragment");
            String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
            if (error != null) {
                // The error is split at its first colon: invalid_request:Missing parameter:
                // response_type gives error invalid_request and description Missing parameter:
                // response_type.
                return AuthenticationProcessor.oidcResponse(redirectUri, mode, Map.of("error", error.split(":")[0],
                        "error_description", error.substring(error.indexOf(':') + 1)), state, issuer);
            }
            // With prompt=none and no SSO session, login_required is sent back at once instead of
            // a login page.
            if ("none".equals(notes.get("prompt")) && AuthenticationProcessor.ssoSession(session, realm, settings) == null) {
                return AuthenticationProcessor.oidcResponse(redirectUri, mode, Map.of("error", "login_required"), state, issuer);
            }
            // A non-null response from refused for this flow is sent instead of starting the
            // login.
            Response refused = LoginActionsService.refused(forms, settings, flow);
            return refused != null ? refused : AuthenticationProcessor.startLogin(session, realm, settings, client, notes, flow);
        });
    }

    /**
     * What is wrong with the request, as {@code error:description}; null when nothing is. Without a redirect URI, the
     * client's only one is taken.
     */
    public String check(Session session, ClientEntity client, ClientRepresentation rep, Map<String, String> notes) {
        // Wildcard URIs can't serve as a default, so one exact URI plus one ending in * still
        // gives a default, while two exact URIs give none.
        List<String> exact = rep.redirectUris.stream().filter(uri -> !uri.endsWith("*")).toList();
        // putIfAbsent also replaces a null value, which is what process stored for a missing
        // redirect_uri.
        notes.putIfAbsent("redirect_uri", exact.size() == 1 ? AuthenticationProcessor.resolve(rep, exact.get(0)) : null);
        if (!AuthenticationProcessor.isValidRedirectUri(rep, notes.get("redirect_uri"))) {
            return "invalid_redirect_uri:Invalid parameter: redirect_uri";
        }
        String type = notes.get("response_type");
        if (type == null) {
            return "invalid_request:Missing parameter: response_type";
        }
        // Only these exact strings pass, so order matters: token id_token is unsupported although
        // id_token token is allowed.
        if (!List.of("code", "token", "id_token", "id_token token", "code id_token", "code token", "code id_token token").contains(type)) {
            return "unsupported_response_type:Unsupported response_type";
        }
        ClientPolicyManager policies = new ClientPolicyManager(session);
        RealmEntity entity = session.find(RealmEntity.class, realm.getId());
        // Anything but plain code counts as implicit, so a hybrid such as code id_token needs both
        // the standard and the implicit flow enabled and no reject-implicit-grant policy.
        boolean implicit = !type.equals("code");
        if (type.contains("code") && !rep.standardFlowEnabled || implicit && !rep.implicitFlowEnabled
                || implicit && policies.getExecutor(entity, client, rep, "reject-implicit-grant") != null) {
            return "unauthorized_client:Client is not allowed to initiate browser login with given response_type.";
        }
        String method = notes.get("code_challenge_method");
        // A pkce-enforcer policy requires S256; otherwise the client attribute sets the
        // requirement, where null or empty means none.
        String required = policies.getExecutor(entity, client, rep, "pkce-enforcer") != null ? "S256"
                : rep.attributes.get("pkce.code.challenge.method");
        if (notes.get("code_challenge") != null && method == null) {
            // A challenge without a method means plain; the method is written into notes so the
            // login carries it along.
            notes.put("code_challenge_method", method = "plain");
        }
        // A given method must be plain or S256, and under a requirement the challenge must be
        // present with the method equal to it; so with S256 required, a challenge sent without a
        // method, now plain, fails.
        if (method != null && !List.of("plain", "S256").contains(method) || required != null && !required.isEmpty()
                && (notes.get("code_challenge") == null || !required.equals(method))) {
            return "invalid_request:Invalid parameter: code_challenge_method";
        }
        return null;
    }
}
