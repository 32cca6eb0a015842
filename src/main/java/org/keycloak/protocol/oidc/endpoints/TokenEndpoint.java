/*
 * Issues tokens for four grant types. processGrantRequest rejects a missing grant_type, then opens
 * a transaction and hands it to a new Grant. Grant authenticates the client, runs the client
 * policy check and dispatches by grant type. Each grant either fails through error or ends in a
 * token response, and both record an event. Grant keeps the session, realm settings, managers and
 * authenticated client shared by its methods for that one request.
 */
package org.keycloak.protocol.oidc.endpoints;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.ClientPolicyManager;
import org.keycloak.services.managers.EventManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserSessionManager;

/**
 * The token endpoint: the grants {@code authorization_code}, {@code password}, {@code client_credentials} and
 * {@code refresh_token}, for an authenticated client.
 */
public class TokenEndpoint {

    private final RealmEntity realm;

    public TokenEndpoint(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processGrantRequest() {
        String grantType = HttpRequests.formParam("grant_type");
        // Checked before the transaction, so a missing grant_type gets 400 without the client
        // being authenticated.
        if (grantType == null) {
            return ErrorResponseException.error("invalid_request", "Missing form parameter: grant_type", Status.BAD_REQUEST);
        }
        return KeycloakModelUtils.runJobInTransaction(session -> new Grant(session).process(grantType));
    }

    /**
     * Sub-resource for the introspect path, handed the same realm.
     */
    @Path("introspect")
    public Object introspect() {
        return new TokenIntrospectionEndpoint(realm);
    }

    @OPTIONS
    public Response preflight() {
        return Cors.preflight("POST", "OPTIONS");
    }

    /** One grant request, in its transaction. */
    private final class Grant {

        private final Session session;
        private final RealmRepresentation settings;
        private final EventManager events;
        private final UserSessionManager sessions;
        /**
         * Set by process before any grant method or error runs; both read them.
         */
        private ClientEntity client;
        private ClientRepresentation clientRep;

        Grant(Session session) {
            this.session = session;
            this.settings = new RealmManager(session).toRepresentation(realm);
            this.events = new EventManager(session, settings);
            this.sessions = new UserSessionManager(session);
        }

        Response process(String grantType) {
            client = new AuthenticationManager(session).authenticateClient(realm);
            clientRep = new ClientManager(session).toRepresentation(client);
            // Authentication and the policy check come before dispatch, so an unsupported
            // grant_type is only reported to an authenticated, checked client.
            new ClientPolicyManager(session).checkTokenRequest(session.find(RealmEntity.class, realm.getId()), client, clientRep);
            return switch (grantType) {
                case "authorization_code" -> codeToToken();
                case "password" -> password();
                case "client_credentials" -> clientCredentials();
                case "refresh_token" -> refreshToken();
                default -> ErrorResponseException.error("unsupported_grant_type", "Unsupported grant_type", Status.BAD_REQUEST);
            };
        }

        private Response codeToToken() {
            // code[0] is looked up as the user session id and code[1] must equal the client's
            // internal id; a null result short-circuits to the Code not valid error.
            String[] code = sessions.useCode(HttpRequests.formParam("code"));
            UserSessionEntity userSession = code == null ? null : sessions.getUserSession(realm.getId(), settings, code[0], false);
            if (userSession == null || !client.getId().equals(code[1])) {
                return error("CODE_TO_TOKEN", null, "invalid_code", "invalid_grant", "Code not valid", Status.BAD_REQUEST);
            }
            Map<String, String> notes = userSession.clientSessions.get(client.getId()).notes;
            String redirectUri = notes.get("redirect_uri");
            // The redirect_uri must repeat exactly the one stored at login; when none was stored,
            // it is not checked.
            if (redirectUri != null && !redirectUri.equals(HttpRequests.formParam("redirect_uri"))) {
                return error("CODE_TO_TOKEN", userSession.userId, "invalid_code", "invalid_grant", "Incorrect redirect_uri",
                        Status.BAD_REQUEST);
            }
            String challenge = notes.get("code_challenge");
            String verifier = HttpRequests.formParam("code_verifier");
            // With S256 the challenge is compared with the hashed verifier, otherwise (plain) with
            // the verifier itself; a stored challenge with no verifier fails.
            if (challenge != null && (verifier == null || !challenge.equals("S256".equals(notes.get("code_challenge_method"))
                    ? s256(verifier) : verifier))) {
                return error("CODE_TO_TOKEN", userSession.userId, "invalid_code_verifier", "invalid_grant",
                        "PKCE verification failed", Status.BAD_REQUEST);
            }
            // The user session is refreshed before tokens are made for the scope stored at login.
            sessions.refresh(userSession);
            return tokens("CODE_TO_TOKEN", session.find(UserEntity.class, userSession.userId), userSession, notes.get("scope"), true);
        }

        /** The password grant: the realm's direct grant flow authenticates the user of the form. */
        private Response password() {
            if (!clientRep.directAccessGrantsEnabled) {
                return error("LOGIN", null, "not_allowed", "unauthorized_client", "Client not allowed for direct access grants",
                        Status.BAD_REQUEST);
            }
            // A fresh authentication session for this request alone, holding only the realm and
            // client ids.
            AuthenticationSessionEntity authSession = new AuthenticationSessionEntity();
            authSession.realmId = realm.getId();
            authSession.clientId = client.getId();
            AuthenticationProcessor processor = new AuthenticationProcessor(session, realm, authSession);
            UserEntity user = processor.authenticateDirectGrant();
            if (user == null) {
                // On failure the processor's direct-grant error is an array whose second entry is
                // the description.
                String description = processor.getDirectGrantError()[1];
                // Only the description Invalid user credentials gives 401; every other
                // direct-grant failure is 400.
                return ErrorResponseException.error("invalid_grant", description, description.equals("Invalid user credentials")
                        ? Status.UNAUTHORIZED : Status.BAD_REQUEST);
            }
            // The session records the username from the form as its login name.
            UserSessionEntity userSession = sessions.createUserSession(user, HttpRequests.formParam("username"),
                    HttpRequests.remoteAddress(), "openid-connect", false);
            return tokens("LOGIN", user, userSession, HttpRequests.formParam("scope"), true);
        }

        private Response clientCredentials() {
            // Public clients are refused before the service account is looked up.
            if (clientRep.publicClient) {
                return error("CLIENT_LOGIN", null, "invalid_client", "unauthorized_client",
                        "Public client not allowed to retrieve service account", Status.UNAUTHORIZED);
            }
            UserEntity user = new ClientManager(session).getServiceAccount(client);
            // Disabled service accounts and a missing service-account user are refused alike.
            if (!clientRep.serviceAccountsEnabled || user == null) {
                return error("CLIENT_LOGIN", null, "invalid_client", "unauthorized_client",
                        "Client not enabled to retrieve service account", Status.UNAUTHORIZED);
            }
            UserSessionEntity userSession = sessions.createUserSession(user, user.getUsername(), HttpRequests.remoteAddress(),
                    "client_credentials", false);
            // Passes refresh false, unlike the other grants, which pass true.
            return tokens("CLIENT_LOGIN", user, userSession, HttpRequests.formParam("scope"), false);
        }

        private Response refreshToken() {
            String refreshToken = HttpRequests.formParam("refresh_token");
            if (refreshToken == null) {
                return ErrorResponseException.error("invalid_request", "Missing parameter: refresh_token", Status.BAD_REQUEST);
            }
            TokenManager tokens = new TokenManager(session, realm, settings);
            JwtClaims claims = tokens.verifyToken(refreshToken);
            // A token that fails verification has no type, so it falls through to the invalid
            // refresh token error.
            Object type = claims == null ? null : claims.getClaimValue("typ");
            if (!TokenManager.REFRESH.equals(type) && !TokenManager.OFFLINE.equals(type)) {
                return error("REFRESH_TOKEN", null, "invalid_token", "invalid_grant", "Invalid refresh token", Status.BAD_REQUEST);
            }
            // The token's azp must be the client's public clientId, while client sessions are
            // keyed by its internal id.
            if (!client.getClientId().equals(claims.getClaimValue("azp"))) {
                return error("REFRESH_TOKEN", null, "invalid_token", "invalid_grant",
                        "Invalid refresh token. Token client and authorized client don't match", Status.BAD_REQUEST);
            }
            // The offline flag comes from the token type, so offline and online refresh tokens are
            // looked up apart.
            UserSessionEntity userSession = sessions.getUserSession(realm.getId(), settings, (String) claims.getClaimValue("sid"),
                    TokenManager.OFFLINE.equals(type));
            UserEntity user = userSession == null ? null : session.find(UserEntity.class, userSession.userId);
            // A missing session or user, a disabled user, or a session without this client's
            // client session all give Session not active.
            if (user == null || !user.isEnabled() || !userSession.clientSessions.containsKey(client.getId())) {
                return error("REFRESH_TOKEN", null, "invalid_token", "invalid_grant", "Session not active", Status.BAD_REQUEST);
            }
            sessions.refresh(userSession);
            // Besides the user session, the client session's timestamp is moved to now.
            userSession.clientSessions.get(client.getId()).timestamp = UserSessionManager.currentTime();
            events.event("REFRESH_TOKEN", client.getClientId(), user.getId(), userSession.id, null, Map.of());
            return ok(tokens.createTokenResponse(client, user, userSession, true));
        }

        /**
         * The tokens of a new login (or code exchange) in a user session, for a scope; with {@code offline_access}, the
         * refresh token is an offline one, where the client has that scope and the user the role.
         */
        private Response tokens(String event, UserEntity user, UserSessionEntity userSession, String scope, boolean refresh) {
            TokenManager tokens = new TokenManager(session, realm, settings);
            // A client session is created only when missing, with the requested scope as its note;
            // an existing one keeps its notes.
            if (!userSession.clientSessions.containsKey(client.getId())) {
                Map<String, String> notes = new HashMap<>();
                if (scope != null) {
                    notes.put("scope", scope);
                }
                sessions.createClientSession(userSession, client, notes);
            }
            if (TokenManager.scopeNames(scope).contains(TokenManager.OFFLINE_ACCESS)) {
                // Both are needed: offline_access among the client's granted scopes, and a realm
                // role of that name among the user's effective roles; a client role named
                // offline_access does not count.
                boolean allowed = tokens.getGrantedScopes(client, scope).stream()
                        .anyMatch(granted -> granted.getName().equals(TokenManager.OFFLINE_ACCESS))
                        && new UserManager(session).getEffectiveRoles(user).stream()
                                .anyMatch(role -> !role.isClientRole() && role.getName().equals(TokenManager.OFFLINE_ACCESS));
                if (!allowed) {
                    return error(event, user.getId(), "not_allowed", "invalid_scope",
                            "Offline tokens not allowed for the user or client", Status.BAD_REQUEST);
                }
                // From here the offline session replaces the user session, so the event and the
                // tokens carry its id.
                userSession = sessions.createOfflineSession(userSession, client);
            }
            events.event(event, client.getClientId(), user.getId(), userSession.id, null, Map.of("grant_type",
                    HttpRequests.formParam("grant_type")));
            return ok(tokens.createTokenResponse(client, user, userSession, refresh));
        }

        private Response error(String event, String userId, String eventError, String error, String description, Status status) {
            // Failures are recorded with no session id and the event error code, apart from the
            // OAuth error sent back.
            events.event(event, client.getClientId(), userId, null, eventError, Map.of("grant_type", HttpRequests.formParam("grant_type")));
            return ErrorResponseException.error(error, description, status);
        }
    }

    private static Response ok(AccessTokenResponse response) {
        // no-store and no-cache keep token responses out of caches.
        return Response.ok(response, MediaType.APPLICATION_JSON).header("Cache-Control", "no-store").header("Pragma", "no-cache")
                .build();
    }

    private static String s256(String verifier) {
        try {
            // Base64url without padding of the SHA-256 of the ASCII bytes: 32 bytes give 43
            // characters, where padded Base64 would give 44 ending in =.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
