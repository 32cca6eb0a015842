/*
 * Serves a realm's brokered login endpoints, each running its database work in runJobInTransaction
 * with a per-call session. A login starts by finding the tab's authentication session and the
 * provider by alias and handing both to BrokerManager.start. The provider then calls back into the
 * endpoint object that getEndpoint picks by provider type. After a broker login flow, the tab's
 * session resumes through AuthenticationProcessor. Client-initiated linking builds a fresh
 * authentication session for the SSO user, and token retrieval reads the stored token of the
 * bearer's link.
 */
package org.keycloak.services.resources;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.broker.oidc.KeycloakOIDCIdentityProvider;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.saml.SAMLEndpoint;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.FederatedIdentityEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.BrokerManager;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.social.twitter.TwitterIdentityProvider;

/**
 * The realm's logins through identity providers ({@code /realms/{realm}/broker}): their start, the providers'
 * callbacks, the end of the broker login flows, account linking asked by a client, and the stored provider tokens.
 */
public class IdentityBrokerService {

    /**
     * The realm this resource was created for; the linking and token methods re-read it by id in
     * their own session.
     */
    private final RealmEntity realm;

    public IdentityBrokerService(RealmEntity realm) {
        this.realm = realm;
    }

    /** Starts the login in progress of a tab at a provider (the login page's links). */
    @GET
    @NoCache
    @Path("/{provider_alias}/login")
    public Response performLogin(@PathParam("provider_alias") String providerAlias, @QueryParam("session_code") String code,
            @QueryParam("client_id") String clientId, @QueryParam("tab_id") String tabId, @QueryParam("client_data") String clientData,
            @QueryParam("login_hint") String loginHint) {
        return runJobInTransaction(session -> {
            // The login is found by tab_id alone; with no auth session for the tab, the answer is
            // Login timeout.
            AuthenticationSessionEntity authSession = AuthenticationProcessor.getAuthSession(tabId);
            BrokerManager broker = new BrokerManager(session, realm);
            IdentityProviderRepresentation provider = broker.getProvider(providerAlias);
            if (authSession == null || provider == null) {
                // When both are missing, Login timeout is reported rather than the missing
                // provider.
                return ErrorResponseException.error(authSession == null ? "Login timeout" : "Identity Provider not found",
                        Response.Status.BAD_REQUEST);
            }
            return broker.start(authSession, provider);
        });
    }

    @POST
    @NoCache
    @Path("/{provider_alias}/login")
    public Response performPostLogin(@PathParam("provider_alias") String providerAlias, @QueryParam("session_code") String code,
            @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData, @QueryParam("tab_id") String tabId,
            @QueryParam("login_hint") String loginHint) {
        // Arguments go in the GET method's order, which puts tab_id before client_data, unlike
        // this method's own parameter list.
        return performLogin(providerAlias, code, clientId, tabId, clientData, loginHint);
    }

    /** The callback of a provider, by its kind. */
    @Path("{provider_alias}/endpoint")
    public Object getEndpoint(@PathParam("provider_alias") String providerAlias) {
        // Only the provider lookup runs in a transaction; the endpoint object is built after it
        // from the realm and provider.
        IdentityProviderRepresentation provider = runJobInTransaction(session -> new BrokerManager(session, realm).getProvider(providerAlias));
        if (provider == null) {
            throw new NotFoundException("Identity Provider not found");
        }
        // Any providerId other than saml, twitter and keycloak-oidc gets the generic OIDC
        // endpoint, for example a custom OIDC provider.
        return switch (provider.providerId) {
            case "saml" -> new SAMLEndpoint(realm, provider);
            case "twitter" -> new TwitterIdentityProvider.Endpoint(new TwitterIdentityProvider(realm, provider));
            case "keycloak-oidc" -> new KeycloakOIDCIdentityProvider.KeycloakEndpoint(new KeycloakOIDCIdentityProvider(realm, provider));
            default -> new OIDCIdentityProvider.OIDCEndpoint(new OIDCIdentityProvider(realm, provider));
        };
    }

    /** Resumes a login after a broker login flow: its required actions, consent and answer to the client. */
    private Response resume(String tabId) {
        return runJobInTransaction(session -> {
            AuthenticationSessionEntity authSession = AuthenticationProcessor.getAuthSession(tabId);
            // A session with no userId has not reached a user through the broker flow, so resuming
            // is refused as a timeout.
            if (authSession == null || authSession.userId == null) {
                return ErrorResponseException.error("Login timeout", Response.Status.BAD_REQUEST);
            }
            return new AuthenticationProcessor(session, realm, authSession).next(null);
        });
    }

    @GET
    @NoCache
    @Path("/after-first-broker-login")
    public Response afterFirstBrokerLogin(@QueryParam("session_code") String code, @QueryParam("client_id") String clientId,
            @QueryParam("client_data") String clientData, @QueryParam("tab_id") String tabId) {
        // Both broker-flow endpoints resume the same way, and only tab_id decides which login
        // continues.
        return resume(tabId);
    }

    @GET
    @NoCache
    @Path("/after-post-broker-login")
    public Response afterPostBrokerLoginFlow(@QueryParam("session_code") String code, @QueryParam("client_id") String clientId,
            @QueryParam("client_data") String clientData, @QueryParam("tab_id") String tabId) {
        return resume(tabId);
    }

    @OPTIONS
    @Path("/{provider_alias}/link")
    public Response clientIntiatedAccountLinkingPreflight(@PathParam("provider_alias") String providerAlias) {
        // The preflight advertises GET only, matching the linking endpoint below.
        return Cors.preflight("GET");
    }

    /**
     * Links the logged-in user (of the browser's SSO session) to a provider, for a client: the hash, of the nonce,
     * session, client and provider, proves the client asked; the browser ends at the client's redirect URI.
     */
    @GET
    @NoCache
    @Path("/{provider_alias}/link")
    public Response clientInitiatedAccountLinking(@PathParam("provider_alias") String providerAlias, @QueryParam("redirect_uri") String redirectUri,
            @QueryParam("client_id") String clientId, @QueryParam("nonce") String nonce, @QueryParam("hash") String hash) {
        return runJobInTransaction(session -> {
            // The realm is re-read as a managed entity in this session before its settings and the
            // SSO session are derived from it.
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            RealmRepresentation settings = new RealmManager(session).toRepresentation(entity);
            UserSessionEntity userSession = AuthenticationProcessor.ssoSession(session, entity, settings);
            // A missing client_id is looked up as the empty string rather than passed as null.
            ClientEntity client = new ClientManager(session).getClientByClientId(realm.getId(), Objects.requireNonNullElse(clientId, ""));
            BrokerManager broker = new BrokerManager(session, entity);
            IdentityProviderRepresentation provider = broker.getProvider(providerAlias);
            // The expected hash needs the SSO session's id; with no session there is nothing to
            // compare against.
            String expected = userSession == null ? null : BrokerManager.linkHash(nonce, userSession.id, clientId, providerAlias);
            // All checks share one error: the client and provider must exist, the hash must equal
            // the expected one, and redirect_uri must be present and valid for the client.
            if (client == null || provider == null || !Objects.equals(expected, hash) || redirectUri == null
                    || !AuthenticationProcessor.isValidRedirectUri(new ClientManager(session).toRepresentation(client), redirectUri)) {
                // The code only tells whether an SSO session was found, not which check failed.
                return ErrorResponseException.error(userSession == null ? "not_logged_in" : "invalid_request", Response.Status.BAD_REQUEST);
            }
            // The new auth session records redirect_uri and, under BrokerManager.LINK, the SSO
            // user's id.
            AuthenticationSessionEntity authSession = AuthenticationProcessor.createAuthSession(entity, settings, client, Map.of(
                    "redirect_uri", redirectUri, BrokerManager.LINK, userSession.userId));
            return broker.start(authSession, provider);
        });
    }

    @OPTIONS
    @Path("{provider_alias}/token")
    public Response retrieveTokenPreflight() {
        return Cors.preflight("GET");
    }

    /** The provider's token stored at the caller's link, for a bearer token holding the broker client's {@code read-token} role. */
    @GET
    @NoCache
    @Path("{provider_alias}/token")
    public Response retrieveToken(@PathParam("provider_alias") String providerAlias) {
        // The bearer token is read from the request before the transaction begins.
        String bearer = HttpRequests.bearerToken();
        return runJobInTransaction(session -> {
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            TokenManager tokens = new TokenManager(session, entity, new RealmManager(session).toRepresentation(entity));
            // A missing token, one that verification yields no claims for, or one whose user
            // session is gone ends in 401 with a Bearer challenge.
            JwtClaims claims = bearer == null ? null : tokens.verifyToken(bearer);
            if (claims == null || tokens.getUserSession(claims) == null) {
                throw new NotAuthorizedException("Bearer");
            }
            // Reads resource_access.broker from the claims, treating an absent resource_access
            // claim as empty; for example, {broker: {roles: [read-token]}} passes the role check
            // below.
            Map<?, ?> broker = (Map<?, ?>) ((Map<?, ?>) Objects.requireNonNullElse(claims.getClaimValue("resource_access"), Map.of()))
                    .get("broker");
            if (broker == null || !((List<?>) broker.get("roles")).contains("read-token")) {
                throw new ForbiddenException("Client not allowed to read tokens");
            }
            // The link is looked up by the token's sub claim and the provider alias; uniqueResult
            // expects at most one link per user and provider.
            FederatedIdentityEntity link = session.createQuery("from FederatedIdentityEntity where user.id = :user and identityProvider"
                    + " = :alias", FederatedIdentityEntity.class).setParameter("user", claims.getClaimValue("sub")).setParameter("alias", providerAlias)
                    .uniqueResult();
            if (link == null || link.getToken() == null) {
                return ErrorResponseException.error("Requested user is not linked or the identity provider does not store tokens",
                        Response.Status.BAD_REQUEST);
            }
            // A token beginning with { is served as JSON and anything else as plain text, so a
            // form-encoded token string comes back as text/plain.
            return Response.ok(link.getToken(), link.getToken().startsWith("{") ? MediaType.APPLICATION_JSON : MediaType.TEXT_PLAIN).build();
        });
    }
}
