/*
 * Serves the login-in-progress endpoints of one realm, which RealmsResource builds per request
 * with the realm it looked up by name. Most endpoints go through withLogin, which finds the
 * authentication session of the browser tab inside a transaction and hands an
 * AuthenticationProcessor bound to it to a job. Endpoints that run a flow go through flow, which
 * first asks refused whether the realm allows registration or reset of credentials. The
 * action-token endpoint works without a tab: it verifies a signed token, marks its id as used in
 * the action-token cache for a day, and then resumes the token's authentication session or creates
 * one. An invitation token goes to invitation instead.
 */
package org.keycloak.services.resources;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.OrganizationManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;

/**
 * The actions of a login in progress ({@code /realms/{realm}/login-actions}): the forms of its flows, registration,
 * reset of credentials, required actions, consent, and the action tokens that mails carry.
 */
public class LoginActionsService {

    /**
     * Every tab lookup is checked against this realm's id, so a login of one realm is never
     * continued through another realm's path.
     */
    private final RealmEntity realm;

    public LoginActionsService(RealmEntity realm) {
        this.realm = realm;
    }

    /** Runs a job on the login of the browser's tab; a login that has expired gets the error page. */
    private Response withLogin(String tabId, Function<AuthenticationProcessor, Response> job) {
        // The whole job, including whatever the processor does, runs in this single transaction
        // and session.
        return runJobInTransaction(session -> {
            // The session is found by tab id alone, so the realm check below is what ties it to
            // this realm.
            AuthenticationSessionEntity authSession = AuthenticationProcessor.getAuthSession(tabId);
            // A missing session and a session of another realm both count as expired.
            if (authSession == null || !authSession.realmId.equals(realm.getId())) {
                // The expired page is rendered with the realm's current settings, without a
                // processor.
                return new LoginFormsManager(session, new RealmManager(session).toRepresentation(realm), null).error("expiredCodeMessage");
            }
            // The job gets a processor built on this transaction's session, so its changes commit
            // or roll back together.
            return job.apply(new AuthenticationProcessor(session, realm, authSession));
        });
    }

    /** Runs the tab's flow (or the registration or reset credentials flow), with the form of an execution where named. */
    private Response flow(String tabId, String setting, String execution) {
        // A refused registration or reset answers before any flow runs.
        return withLogin(tabId, processor -> {
            RealmRepresentation settings = processor.settings();
            Response refused = refused(processor.forms(), settings, setting);
            // The setting chooses the flow: "registrationFlow" runs the realm's registration flow
            // and "resetCredentialsFlow" its reset flow. Any other value, null included, resumes
            // the tab's current flow; for example, flow(tab, null, "x") continues the current flow
            // at execution "x".
            return refused != null ? refused : processor.authenticate("registrationFlow".equals(setting) ? settings.registrationFlow
                    : "resetCredentialsFlow".equals(setting) ? settings.resetCredentialsFlow : processor.currentFlow(), execution);
        });
    }

    /** The 403 page of a registration or reset of credentials that the realm does not allow; null where it does. */
    public static Response refused(LoginFormsManager forms, RealmRepresentation settings, String setting) {
        // Because && binds tighter than ||, this reads as (registration and not allowed) or (reset
        // and not allowed). For example, "registrationFlow" with registrationAllowed false gives
        // error.ftl with registrationNotAllowedMessage and status 403. A null or other setting
        // always gives null.
        return "registrationFlow".equals(setting) && !settings.registrationAllowed || "resetCredentialsFlow".equals(setting)
                && !settings.resetPasswordAllowed ? forms.page("error.ftl", Map.of("error", "registrationFlow".equals(setting)
                        ? "registrationNotAllowedMessage" : "resetCredentialNotAllowedMessage", "status", 403)) : null;
    }

    /**
     * The GET passes no execution to flow, even when the query names one.
     */
    @GET
    @Path("authenticate")
    public Response authenticate(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("tab_id") String tabId,
            @QueryParam("client_data") String clientData) {
        return flow(tabId, null, null);
    }

    /**
     * The POST passes the execution it names, so the posted form goes to that step of the tab's
     * current flow.
     */
    @POST
    @Path("authenticate")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response authenticateForm(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("tab_id") String tabId,
            @QueryParam("client_data") String clientData) {
        return flow(tabId, null, execution);
    }

    /**
     * Gives the 403 page when the realm has registration off, and otherwise runs the registration
     * flow without an execution.
     */
    @GET
    @Path("registration")
    public Response registerPage(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId, @QueryParam("token") String tokenString) {
        return flow(tabId, "registrationFlow", null);
    }

    /**
     * Posts to the named execution of the registration flow, after the same check that
     * registration is allowed.
     */
    @POST
    @Path("registration")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response processRegister(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId, @QueryParam("token") String tokenString) {
        return flow(tabId, "registrationFlow", execution);
    }

    /**
     * Runs the reset credentials flow without an execution, unless the realm has password reset
     * off.
     */
    @GET
    @Path("reset-credentials")
    public Response resetCredentialsGET(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("redirect_uri") String redirectUri,
            @QueryParam("tab_id") String tabId, @QueryParam("client_data") String clientData) {
        return flow(tabId, "resetCredentialsFlow", null);
    }

    /**
     * Posts to the named execution of the reset credentials flow, after the same check that reset
     * is allowed.
     */
    @POST
    @Path("reset-credentials")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response resetCredentialsPOST(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("tab_id") String tabId,
            @QueryParam("client_data") String clientData, @QueryParam("key") String key) {
        return flow(tabId, "resetCredentialsFlow", execution);
    }

    /**
     * next(null) names no action.
     */
    @GET
    @Path("required-action")
    public Response requiredActionGET(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String action, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return withLogin(tabId, processor -> processor.next(null));
    }

    /**
     * The query's execution parameter is taken as the name of the required action that the post
     * answers.
     */
    @POST
    @Path("required-action")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response requiredActionPOST(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String action, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return withLogin(tabId, processor -> processor.next(action));
    }

    /** The broker login flows (first broker login, and a provider's post broker login flow), where they ask for a page. */
    @GET
    @Path("first-broker-login")
    public Response firstBrokerLoginGet(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        // Both broker paths, on GET and POST alike, continue the tab's current flow at the
        // execution named.
        return flow(tabId, null, execution);
    }

    @POST
    @Path("first-broker-login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response firstBrokerLoginPost(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return flow(tabId, null, execution);
    }

    @GET
    @Path("post-broker-login")
    public Response postBrokerLoginGet(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return flow(tabId, null, execution);
    }

    @POST
    @Path("post-broker-login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response postBrokerLoginPost(@QueryParam("auth_session_id") String authSessionId, @QueryParam("session_code") String code,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return flow(tabId, null, execution);
    }

    /** The user's answer on the consent page: {@code accept}, or cancel. */
    @POST
    @Path("consent")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response processConsent() {
        // The tab comes from the query. The mere presence of an accept form field, whatever its
        // value, counts as consent, and its absence cancels.
        return withLogin(HttpRequests.queryParam("tab_id"), processor -> processor.consent(HttpRequests.formParam("accept") != null));
    }

    /**
     * Acts on the signed action token of a mail's link, once: a reset of credentials resumes its login (or starts one);
     * an execute-actions token leads through its required actions; a verify-email token marks the email verified.
     */
    @GET
    @Path("action-token")
    public Response executeActionToken(@QueryParam("auth_session_id") String authSessionId, @QueryParam("key") String key,
            @QueryParam("execution") String execution, @QueryParam("client_id") String clientId, @QueryParam("client_data") String clientData,
            @QueryParam("tab_id") String tabId) {
        return runJobInTransaction(session -> {
            // Settings and forms are built once and shared by the error, info and invitation
            // answers below.
            RealmRepresentation settings = new RealmManager(session).toRepresentation(realm);
            LoginFormsManager forms = new LoginFormsManager(session, settings, null);
            // A null token, which the checks below treat as failed verification, ends in
            // expiredActionMessage.
            JwtClaims token = new TokenManager(session, realm, settings).verifyToken(key);
            // Invitations are handled before the type check, so they never reach the user lookup
            // by subject below.
            if (token != null && OrganizationManager.INVITATION.equals(token.getClaimValue("typ"))) {
                return invitation(session, settings, forms, token);
            }
            // Only these three types load a user, by the sub claim. Any other type leaves the user
            // null, so the client is null too and the check below refuses the token.
            UserEntity user = token == null || !List.of("reset-credentials", "execute-actions", "verify-email")
                    .contains(token.getClaimValue("typ")) ? null : session.find(UserEntity.class, token.getClaimValue("sub"));
            // The client comes from the token's azp claim, looked up within this realm only.
            ClientEntity client = user == null ? null : new ClientManager(session).getClientByClientId(realm.getId(),
                    (String) token.getClaimValue("azp"));
            // Short-circuiting keeps user.isEnabled() off a null user, and marks the jti only once
            // client and user have passed. putIfAbsent returns null on the first use and "" on a
            // repeat within the day, so a second click gives expiredActionMessage.
            if (client == null || !user.isEnabled() || CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS).putIfAbsent(
                    "used:" + token.getClaimValue("jti"), "", 1, TimeUnit.DAYS) != null) {
                return forms.error("expiredActionMessage");
            }
            String type = (String) token.getClaimValue("typ");
            // The email is verified before any session lookup, so the change is made even when no
            // login is left to resume.
            if ("verify-email".equals(type)) {
                user.setEmailVerified(true);
                new UserManager(session).removeRequiredAction(user, "VERIFY_EMAIL");
            }
            // The asid claim names an authentication session in the cache; without the claim, or
            // once that session has gone, this is null.
            AuthenticationSessionEntity authSession = token.getClaimValue("asid") == null ? null
                    : AuthenticationProcessor.cache().get((String) token.getClaimValue("asid"));
            if (authSession == null) {
                // With nothing to resume, verify-email stops at an info page instead of starting a
                // login.
                if ("verify-email".equals(type)) {
                    return forms.info("emailVerifiedMessage");
                }
                // A new login starts for the token's client, marked as started by an action token
                // and carrying the token's reduri as its redirect_uri when present.
                authSession = AuthenticationProcessor.createAuthSession(realm, settings, client, Map.of());
                authSession.notes.put("action_token", "true");
                if (token.getClaimValue("reduri") != null) {
                    authSession.notes.put("redirect_uri", (String) token.getClaimValue("reduri"));
                }
            }
            // Whether the session was resumed or created, it is bound to the token's subject.
            authSession.userId = user.getId();
            AuthenticationProcessor processor = new AuthenticationProcessor(session, realm, authSession);
            if ("reset-credentials".equals(type)) {
                authSession.notes.put("reset_email_verified", "true");
            }
            // Each entry of the rqac claim is cast to a String and queued as a required action, in
            // the claim's order.
            if ("execute-actions".equals(type)) {
                ((List<?>) token.getClaimValue("rqac")).forEach(action -> processor.addRequiredAction((String) action));
            }
            // Reset credentials starts the realm's reset flow from its beginning, and the other
            // types go to the next required step. The answer is copied with the session's cookie
            // added, so the browser carries on in this session.
            return Response.fromResponse("reset-credentials".equals(type) ? processor.authenticate(settings.resetCredentialsFlow, null)
                    : processor.next(null)).cookie(AuthenticationProcessor.authSessionCookie(realm, authSession)).build();
        });
    }

    /** An organization's invitation: a user of the email joins; for none, the registration of the new member starts. */
    private Response invitation(Session session, RealmRepresentation settings, LoginFormsManager forms, JwtClaims token) {
        OrganizationManager organizations = new OrganizationManager(session);
        // The organization comes from the token's org_id claim, and the invited user from its
        // email claim within this realm.
        OrganizationEntity organization = session.find(OrganizationEntity.class, token.getClaimValue("org_id"));
        UserEntity user = new UserManager(session).getUserByEmail(realm.getId(), (String) token.getClaimValue("email"));
        ClientManager clients = new ClientManager(session);
        ClientEntity client = clients.getClientByClientId(realm.getId(), (String) token.getClaimValue("azp"));
        // This is the same one-time jti mark as for other tokens, taken only once the organization
        // and client exist.
        if (organization == null || client == null || CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS).putIfAbsent(
                "used:" + token.getClaimValue("jti"), "", 1, TimeUnit.DAYS) != null) {
            return forms.error("expiredActionMessage");
        }
        if (user != null) {
            // Joining is idempotent: an existing member is not added again, and both cases show
            // orgInviteJoinedMessage.
            if (!organizations.getMembers(organization).contains(user)) {
                organizations.addMember(organization, user, MembershipType.UNMANAGED);
            }
            return forms.info("orgInviteJoinedMessage");
        }
        ClientRepresentation rep = clients.toRepresentation(client);
        // With no user for the email, registration starts for the token's client with the
        // org_invite parameter. It redirects to the client's base URL as resolved by
        // AuthenticationProcessor.resolve, and passes the realm as loaded by this session.
        return AuthenticationProcessor.startLogin(session, session.find(RealmEntity.class, realm.getId()), settings, client, Map.of(
                "org_invite", organization.getId(), "redirect_uri", AuthenticationProcessor.resolve(rep, rep.baseUrl), "response_type", "code"),
                "registrationFlow");
    }

    /** Starts the login of the tab again, from the first page. */
    @GET
    @Path("restart")
    public Response restartSession(@QueryParam("auth_session_id") String authSessionId, @QueryParam("client_id") String clientId,
            @QueryParam("tab_id") String tabId, @QueryParam("client_data") String clientData, @QueryParam("skip_logout") String skipLogout) {
        // The tab must still have a live session of this realm, or the expired page is shown.
        return withLogin(tabId, processor -> processor.restart());
    }

    @GET
    @Path("detached-info")
    public Response detachedInfo(@QueryParam("kc_state_checker") String stateCheckerParam) {
        // Shows the query's message key, or loggedOutMessage when none is given.
        return runJobInTransaction(session -> new LoginFormsManager(session, new RealmManager(session).toRepresentation(realm), null)
                .info(HttpRequests.queryParam("message") == null ? "loggedOutMessage" : HttpRequests.queryParam("message")));
    }
}
