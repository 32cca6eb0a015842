/*
 * Brokers logins from another realm of this product over OpenID Connect. It adds the k_logout
 * endpoint, which accepts a signed logout action and removes the regular user sessions that were
 * created through this provider.
 */
package org.keycloak.broker.oidc;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.managers.UserSessionManager;

/** A provider that is a realm of this product: an OpenID Connect provider that also sends its adapter's logout actions. */
public class KeycloakOIDCIdentityProvider extends OIDCIdentityProvider {

    public KeycloakOIDCIdentityProvider(RealmEntity realm, IdentityProviderRepresentation provider) {
        super(realm, provider);
    }

    public static class KeycloakEndpoint extends OIDCEndpoint {

        public KeycloakEndpoint(KeycloakOIDCIdentityProvider provider) {
            super(provider);
        }

        /** A signed LOGOUT action of the provider: the sessions made through it (of the provider sessions named, or all) end. */
        @POST
        @Path("k_logout")
        public Response backchannelLogout(String input) {
            JwtClaims action;
            try {
                // The token is checked as a non-ID token, which means neither an audience nor an
                // expiry is required. The cast holds because the constructor accepts only a
                // KeycloakOIDCIdentityProvider.
                action = ((OIDCIdentityProvider) provider).verify(input, false);
            } catch (Exception e) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // When adapterSessionIds is absent, the value is null, which selects all of this
            // provider's sessions below.
            List<?> sessionIds = (List<?>) action.getClaimValue("adapterSessionIds");
            // A valid signature is not enough; the action claim must also equal "LOGOUT",
            // otherwise the response is 400.
            if (!"LOGOUT".equals(action.getClaimValue("action"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            runJobInTransaction(session -> {
                UserSessionManager sessions = new UserSessionManager(session);
                // Only regular sessions are scanned, not offline ones. A session is removed when
                // its identity_provider note equals this alias and, if ids were sent, its
                // identity_provider_session_id note is among them.
                sessions.getUserSessions(provider.realm.getId(), false).stream().filter(userSession -> provider.provider.alias.equals(
                        userSession.notes.get("identity_provider")) && (sessionIds == null || sessionIds.contains(userSession.notes.get(
                                "identity_provider_session_id")))).forEach(sessions::removeUserSession);
                return null;
            });
            return Response.ok().build();
        }
    }
}
