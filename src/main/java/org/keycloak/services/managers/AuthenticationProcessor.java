/*
 * Drives a browser login through the realm's flows, keeping all progress in a cached login entry:
 * its user id, notes, the executions that have succeeded, the required actions it added and the
 * flow it is in. Each request calls authenticate (or next, consent or restart); run walks a flow's
 * executions by priority and recurses into subflows, and authenticator acts on one execution by
 * its provider id. Each returns either a status or a page that ends the request. Once the flow
 * succeeds, next shows required actions and consent one page at a time, and finish creates the
 * user and client sessions, removes the login from the cache and answers the client. The password
 * grant and docker flows reuse run without pages, and keep their failure in directGrantError.
 */
package org.keycloak.services.managers;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.infinispan.Cache;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.keycloak.models.jpa.entities.AuthenticationExecutionEntity;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;
import org.keycloak.models.jpa.entities.AuthenticatorConfigEntity;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RequiredActionProviderEntity;
import org.keycloak.models.jpa.entities.UserConsentClientScopeEntity;
import org.keycloak.models.jpa.entities.UserConsentEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.models.utils.TimeBasedOTP;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.BrokerManager.BrokeredIdentity;
import org.keycloak.util.JsonSerialization;

/**
 * Runs a login through the realm's authentication flows: each flow's executions in order of priority, REQUIRED,
 * ALTERNATIVE, CONDITIONAL or DISABLED, subflows included; then the user's required actions and the client's consent;
 * then the user session, the SSO cookies and the answer to the client. The password grant runs the direct grant flow.
 */
public class AuthenticationProcessor {

    /**
     * Cookie with the root id that all tabs of one browser share; getAuthSession finds a tab's
     * login under this id, a dot and the tab id.
     */
    public static final String AUTH_SESSION_ID = "AUTH_SESSION_ID";
    public static final String KEYCLOAK_IDENTITY = "KEYCLOAK_IDENTITY";
    public static final String KEYCLOAK_SESSION = "KEYCLOAK_SESSION";
    public static final String OTP = "otp";
    /**
     * SUCCESS is recorded per execution in authSession.executions, so a resumed run skips that
     * step; ATTEMPTED means the step did not apply, and run goes on to the next one.
     */
    private static final String SUCCESS = "SUCCESS";
    private static final String ATTEMPTED = "ATTEMPTED";
    /**
     * FAILED ends a flow when the step is not an alternative; for an alternative, run tries the
     * next one instead.
     */
    private static final String FAILED = "FAILED";
    /**
     * Used by condition(): a conditional subflow that requires one of these steps runs only for a
     * user who has an OTP credential.
     */
    private static final Set<String> OTP_AUTHENTICATORS = Set.of("auth-otp-form", "direct-grant-validate-otp", "reset-otp");

    /** What an execution comes to: a status, or a page (or redirect) to answer with. */
    private record Outcome(String status, Response response) {
    }

    private final Session session;
    private final RealmEntity realm;
    private final RealmRepresentation settings;
    private final AuthenticationSessionEntity authSession;
    private final LoginFormsManager forms;
    private final EventManager events;
    /**
     * Error code and description for the password grant, set when a step fails; it stays null
     * while nothing has failed, and a later success does not clear it.
     */
    private String[] directGrantError;

    public AuthenticationProcessor(Session session, RealmEntity realm, AuthenticationSessionEntity authSession) {
        this.session = session;
        // The realm is read again by id through this processor's session; the settings and helpers
        // below are built from the realm that was passed in.
        this.realm = session.find(RealmEntity.class, realm.getId());
        this.settings = new RealmManager(session).toRepresentation(realm);
        this.authSession = authSession;
        this.forms = new LoginFormsManager(session, settings, authSession);
        this.events = new EventManager(session, settings);
    }

    /**
     * Cache of logins in progress; each entry expires on its own lifespan, set when the entry is
     * put.
     */
    public static Cache<String, AuthenticationSessionEntity> cache() {
        return CacheManagerFactory.getCache("authenticationSessions");
    }

    /** A new login of a client in the browser's root session (the AUTH_SESSION_ID cookie, or a new one), in a new tab. */
    public static AuthenticationSessionEntity createAuthSession(RealmEntity realm, RealmRepresentation settings, ClientEntity client,
            Map<String, String> notes) {
        AuthenticationSessionEntity authSession = new AuthenticationSessionEntity();
        String root = HttpRequests.cookie(AUTH_SESSION_ID);
        // Reusing the cookie's root id puts the new tab under the same browser session, so several
        // tabs can log in at once.
        authSession.id = root == null ? KeycloakModelUtils.generateId() : root;
        // The tab id is the first 11 characters of a fresh id and tells apart the logins that
        // share a root id.
        authSession.tabId = KeycloakModelUtils.generateId().substring(0, 11);
        authSession.realmId = realm.getId();
        authSession.clientId = client.getId();
        // Null values of the request are skipped, so a note is either absent or holds a value.
        notes.forEach((name, value) -> {
            if (value != null) {
                authSession.notes.put(name, value);
            }
        });
        // The login lives for accessCodeLifespanLogin seconds; after that, getAuthSession no
        // longer finds it.
        cache().put(authSession.key(), authSession, settings.accessCodeLifespanLogin, TimeUnit.SECONDS);
        return authSession;
    }

    /** Starts a client's login in a new tab: the first page of its flow (a realm flow setting, or null for the browser's). */
    public static Response startLogin(Session session, RealmEntity realm, RealmRepresentation settings, ClientEntity client,
            Map<String, String> notes, String flowSetting) {
        AuthenticationSessionEntity authSession = createAuthSession(realm, settings, client, notes);
        AuthenticationProcessor processor = new AuthenticationProcessor(session, realm, authSession);
        // A null setting runs currentFlow(): the browser flow, or the client's override of it.
        // "registrationFlow" runs the registration flow, and any other value runs the reset
        // credentials flow.
        Response response = processor.authenticate(flowSetting == null ? processor.currentFlow()
                : "registrationFlow".equals(flowSetting) ? settings.registrationFlow : settings.resetCredentialsFlow, null);
        // The first page carries the root id cookie, so the browser's next requests find this
        // tab's login.
        return Response.fromResponse(response).cookie(authSessionCookie(realm, authSession)).build();
    }

    public static NewCookie authSessionCookie(RealmEntity realm, AuthenticationSessionEntity authSession) {
        // The cookie is sent only under the realm's path and has no max age, so it lasts only as
        // long as the browser session.
        return new NewCookie.Builder(AUTH_SESSION_ID).value(authSession.id).path("/realms/" + realm.getName() + "/").httpOnly(true).build();
    }

    /** The login in progress in this browser's tab; null when it has expired or is unknown. */
    public static AuthenticationSessionEntity getAuthSession(String tabId) {
        String root = HttpRequests.cookie(AUTH_SESSION_ID);
        // Without a cookie or a tab id there is no key to look up, so the answer is null, as it is
        // for an expired entry.
        return root == null || tabId == null ? null : cache().get(root + "." + tabId);
    }

    public LoginFormsManager forms() {
        return forms;
    }

    public RealmRepresentation settings() {
        return settings;
    }

    /** The flow the login is in: the browser flow until another one starts. */
    public String currentFlow() {
        // authSession.flow is set by authenticate(), so after that this returns whichever flow was
        // last started.
        return authSession.flow == null ? boundFlow("browser", settings.browserFlow) : authSession.flow;
    }

    /** The flow the client's overrides bind (by id) in place of the realm's flow. */
    private String boundFlow(String binding, String realmFlow) {
        // The client's overrides map a binding name to a flow id; a client without overrides
        // counts as an empty map, so the realm's flow is used.
        String id = Objects.requireNonNullElse(new ClientManager(session).toRepresentation(session.find(ClientEntity.class,
                authSession.clientId)).authenticationFlowBindingOverrides, Map.<String, String>of()).get(binding);
        // The override's id is turned into its alias, because flow() and authenticate() name flows
        // by alias.
        return id == null ? realmFlow : session.find(AuthenticationFlowEntity.class, id).getAlias();
    }

    public void addRequiredAction(String action) {
        authSession.requiredActions.add(action);
    }

    /** Forgets what the login has done so far, and runs the browser flow from its first page. */
    public Response restart() {
        // Clearing the success marks makes every step run again; clearing the user and the flow
        // makes currentFlow() fall back to the browser flow.
        authSession.executions.clear();
        authSession.userId = null;
        authSession.flow = null;
        return authenticate(currentFlow(), null);
    }

    /**
     * Runs (or resumes) a flow, with the form of an execution submitted where one is named: its page, or, once it
     * succeeds, the required actions, the consent and the answer to the client.
     */
    public Response authenticate(String flowAlias, String execution) {
        // Switching flows drops the success marks of the old flow. For example, going from the
        // browser flow to reset credentials runs that flow from its first step.
        if (!flowAlias.equals(authSession.flow)) {
            authSession.flow = flowAlias;
            authSession.executions.clear();
        }
        // execution names the step whose form was posted; only that step acts on the form, and the
        // others run as on a plain request.
        Outcome outcome = run(flow(flowAlias).getId(), execution);
        if (outcome.response() != null) {
            // With prompt=none any page becomes a login_required error for the client, because the
            // user may not be asked anything.
            return "none".equals(authSession.notes.get("prompt")) ? redirect(Map.of("error", "login_required")) : outcome.response();
        }
        // A flow can end in SUCCESS with no user, for example a reset flow for an unknown
        // username; both of these cases end on the error page.
        if (!SUCCESS.equals(outcome.status()) || authSession.userId == null) {
            return forms.error("invalidUserMessage");
        }
        // The identity note is left by the first login through an identity provider. It is linked
        // and mapped to the user once, and removed before linking, so a later pass does not link
        // it again.
        if (authSession.notes.containsKey(BrokerManager.IDENTITY)) {
            BrokerManager broker = new BrokerManager(session, realm);
            IdentityProviderRepresentation provider = broker.getProvider(authSession.notes.get(BrokerManager.PROVIDER));
            BrokeredIdentity identity = BrokerManager.identity(authSession);
            authSession.notes.remove(BrokerManager.IDENTITY);
            broker.link(user(), provider, identity);
            broker.applyMappers(user(), provider, identity);
        }
        // next(null) takes the login on to required actions and consent without processing any
        // form.
        return next(null);
    }

    private AuthenticationFlowEntity flow(String alias) {
        // getSingleResult throws unless exactly one flow of this realm has the alias.
        return session.createQuery("from AuthenticationFlowEntity where realm.id = :realm and alias = :alias", AuthenticationFlowEntity.class)
                .setParameter("realm", realm.getId()).setParameter("alias", alias).getSingleResult();
    }

    /** Runs a flow's executions: the required ones all, else the first alternative that succeeds. */
    private Outcome run(String flowId, String execution) {
        // Executions run in ascending priority; for alternatives, that order decides which is
        // tried first.
        List<AuthenticationExecutionEntity> executions = session.find(AuthenticationFlowEntity.class, flowId).getExecutions().stream()
                .sorted(Comparator.comparingInt(AuthenticationExecutionEntity::getPriority)).toList();
        // When any execution is REQUIRED or CONDITIONAL, every ALTERNATIVE in this flow is skipped
        // and the flow succeeds once the loop ends. Otherwise the flow succeeds only through an
        // alternative.
        boolean required = executions.stream().anyMatch(e -> List.of("REQUIRED", "CONDITIONAL").contains(e.getRequirement()));
        for (AuthenticationExecutionEntity e : executions) {
            boolean alternative = "ALTERNATIVE".equals(e.getRequirement());
            // A CONDITIONAL execution whose condition is false is skipped and counts neither as a
            // success nor as a failure.
            if ("DISABLED".equals(e.getRequirement()) || alternative && required
                    || "CONDITIONAL".equals(e.getRequirement()) && !condition(e.getFlowId())) {
                continue;
            }
            // A step already marked SUCCESS is not run again, so a resumed request goes straight
            // to the step whose form was posted. A subflow without an authenticator recurses with
            // the same posted execution id.
            Outcome outcome = SUCCESS.equals(authSession.executions.get(e.getId())) ? new Outcome(SUCCESS, null)
                    : e.isAuthenticatorFlow() && e.getAuthenticator() == null ? run(e.getFlowId(), execution)
                    : authenticator(e, e.getId().equals(execution));
            // For example, with cookie and forms as alternatives: cookie returns ATTEMPTED, the
            // forms subflow returns a page that ends the request, and after the form is posted the
            // subflow's SUCCESS ends the flow.
            if (SUCCESS.equals(outcome.status())) {
                authSession.executions.put(e.getId(), SUCCESS);
                if (alternative) {
                    return outcome;
                }
            } else if (outcome.response() != null || FAILED.equals(outcome.status()) && !alternative) {
                return outcome;
            }
        }
        // Reached when no step stopped the run: a flow with required steps has passed them all,
        // while a flow of alternatives has had none succeed.
        return new Outcome(required ? SUCCESS : FAILED, null);
    }

    /** The condition of a conditional subflow: the user has set up each credential that its required authenticators ask. */
    private boolean condition(String flowId) {
        // Before a user is known the condition is false, so the subflow is skipped. A subflow with
        // no required OTP step has an empty stream, and allMatch makes that true.
        UserEntity user = user();
        return user != null && session.find(AuthenticationFlowEntity.class, flowId).getExecutions().stream()
                .filter(e -> "REQUIRED".equals(e.getRequirement()) && OTP_AUTHENTICATORS.contains(e.getAuthenticator()))
                .allMatch(e -> !new UserManager(session).getCredentials(user, OTP).isEmpty());
    }

    private UserEntity user() {
        return authSession.userId == null ? null : session.find(UserEntity.class, authSession.userId);
    }

    private String param(String name) {
        return HttpRequests.formParam(name);
    }

    private Outcome challenge(String template, String execution, Map<String, Object> attributes) {
        // The attributes are copied into a mutable map so the execution id can be added; the page
        // posts it back, and run then passes action=true to this step.
        Map<String, Object> model = new HashMap<>(attributes);
        model.put("execution", execution);
        return new Outcome(null, forms.page(template, model));
    }

    /** Runs an authenticator; with its form submitted, it acts on the form. */
    private Outcome authenticator(AuthenticationExecutionEntity execution, boolean action) {
        String id = execution.getId();
        switch (execution.getAuthenticator()) {
            case "auth-cookie" -> {
                // prompt=login ignores any SSO session, so the user must log in again.
                UserSessionEntity sso = "login".equals(authSession.notes.get("prompt")) ? null : ssoSession(session, realm, settings);
                String maxAge = authSession.notes.get("max_age");
                // max_age is checked against the session's AUTH_TIME note. For example, auth time
                // 1000, now 1700 and max_age 600 give 700 > 600, so the step is ATTEMPTED and the
                // login forms run.
                if (sso == null || maxAge != null && UserSessionManager.currentTime() - Integer.parseInt(sso.notes.get("AUTH_TIME"))
                        > Integer.parseInt(maxAge)) {
                    return new Outcome(ATTEMPTED, null);
                }
                authSession.userId = sso.userId;
                // The sso_session note lets finish() reuse this user session instead of creating
                // one.
                authSession.notes.put("sso_session", sso.id);
                return new Outcome(SUCCESS, null);
            }
            case "auth-username-password-form", "idp-username-password-form" -> {
                // With organizations enabled, the auth- form first asks only for a username. The
                // idp- variant, and any post that includes a password, go to the full form below.
                if (settings.organizationsEnabled && execution.getAuthenticator().startsWith("auth") && (!action || param("password") == null)) {
                    if (!action) {
                        return challenge("login-username.ftl", id, Map.of("login", Map.of("username",
                                authSession.notes.getOrDefault("login_hint", ""))));
                    }
                    // A username that matches an organization's identity provider sends the
                    // browser there; otherwise the full login page opens with the username filled
                    // in.
                    IdentityProviderRepresentation provider = new OrganizationManager(session).redirectProvider(realm.getId(),
                            param("username"));
                    // The login_hint note fills in the username on later pages of this login.
                    authSession.notes.put("login_hint", param("username"));
                    return new Outcome(null, provider != null ? new BrokerManager(session, realm).start(authSession, provider)
                            : forms.page("login.ftl", Map.of("execution", id, "login", Map.of("username", param("username")))));
                }
                // broker_existing is set by idp-create-user-if-unique. The username is then fixed
                // to that user's, so the password proves ownership of the account being linked.
                UserEntity existing = authSession.notes.containsKey("broker_existing") ? session.find(UserEntity.class,
                        authSession.notes.get("broker_existing")) : null;
                if (!action) {
                    return challenge("login.ftl", id, Map.of("login", Map.of("username", existing != null ? existing.getUsername()
                            : authSession.notes.getOrDefault("login_hint", ""))));
                }
                // checkPassword sets the login's user and counts failures; its result is the
                // message key of the error, or null.
                String error = checkPassword(existing != null ? existing.getUsername() : param("username"), param("password"));
                if (error != null) {
                    return challenge("login.ftl", id, Map.of("login", Map.of("username", String.valueOf(param("username"))), "error", error,
                            "status", 401));
                }
                // Only the checkbox value "on" counts as true; finish() reads this note when it
                // creates the user session.
                authSession.notes.put("remember_me", String.valueOf("on".equals(param("rememberMe"))));
                return new Outcome(SUCCESS, null);
            }
            case "auth-otp-form" -> {
                // A user with no OTP credential passes this step, and CONFIGURE_TOTP is added to
                // this login so the user sets one up after the flow.
                if (new UserManager(session).getCredentials(user(), OTP).isEmpty()) {
                    authSession.requiredActions.add("CONFIGURE_TOTP");
                    return new Outcome(SUCCESS, null);
                }
                if (action && validOtp(user(), param("otp"))) {
                    return new Outcome(SUCCESS, null);
                }
                // A wrong or missing code shows the OTP page again with an error and status 401; a
                // first visit shows it without one.
                return challenge("login-otp.ftl", id, action ? Map.of("error", "invalidTotpMessage", "status", 401) : Map.of());
            }
            case "registration-page-form" -> {
                return action ? register(id) : challenge("register.ftl", id, Map.of("register", Map.of()));
            }
            case "reset-credentials-choose-user" -> {
                // After the emailed link marks the login as verified, and a user is set, the step
                // passes without asking again.
                if (authSession.userId != null && "true".equals(authSession.notes.get("reset_email_verified"))) {
                    return new Outcome(SUCCESS, null);
                }
                if (!action) {
                    return challenge("login-reset-password.ftl", id, Map.of());
                }
                String username = param("username");
                UserEntity user = username == null ? null : findUser(username);
                // An unknown username still succeeds with no user, and the email step then shows
                // the same message, so the answer does not show whether the account exists.
                authSession.userId = user == null ? null : user.getId();
                return new Outcome(SUCCESS, null);
            }
            case "reset-credential-email" -> {
                if ("true".equals(authSession.notes.get("reset_email_verified"))) {
                    return new Outcome(SUCCESS, null);
                }
                UserEntity user = user();
                if (user != null && user.getEmail() != null && user.isEnabled()) {
                    // The link carries the login's key as asid and expires after the realm's
                    // lifespan; the mail shows that lifespan in minutes, for example 300 seconds
                    // as 5.
                    int lifespan = settings.actionTokenGeneratedByUserLifespan;
                    String link = new TokenManager(session, realm, settings).createActionTokenLink("reset-credentials", user,
                            session.find(ClientEntity.class, authSession.clientId).getClientId(), lifespan, Map.of("asid", authSession.key()));
                    EmailManager.send(settings, user, "password-reset.ftl", "passwordResetSubject", Map.of("link", link,
                            "linkExpiration", lifespan / 60));
                    event("SEND_RESET_PASSWORD", null);
                }
                // This page is returned even when no mail was sent, and it stops the run until the
                // user comes back through the link.
                return new Outcome(null, forms.info("emailSentMessage"));
            }
            case "reset-otp" -> {
                UserManager users = new UserManager(session);
                // Every OTP credential of the user is deleted, and CONFIGURE_TOTP is stored on the
                // user, not only on this login.
                users.getCredentials(user(), OTP).forEach(session::remove);
                users.addRequiredAction(user(), "CONFIGURE_TOTP");
                return new Outcome(SUCCESS, null);
            }
            case "reset-password" -> {
                // UPDATE_PASSWORD is added to this login only, so next() asks for the new password
                // once the flow ends.
                authSession.requiredActions.add(UserManager.UPDATE_PASSWORD);
                return new Outcome(SUCCESS, null);
            }
            case "direct-grant-validate-username" -> {
                UserEntity user = param("username") == null ? null : findUser(param("username"));
                // The error codes are: no user gives user_not_found, an enabled but locked-out
                // user gives user_temporarily_disabled, and a disabled user gives user_disabled
                // with "Account disabled".
                if (user == null || new BruteForceProtector(settings).isLockedOut(user) || !user.isEnabled()) {
                    return directGrantError(user, user == null ? "user_not_found" : user.isEnabled() ? "user_temporarily_disabled"
                            : "user_disabled", user != null && !user.isEnabled() ? "Account disabled" : "Invalid user credentials");
                }
                authSession.userId = user.getId();
                return new Outcome(SUCCESS, null);
            }
            case "direct-grant-validate-password" -> {
                // The user comes from the username step that runs before this one in the direct
                // grant flow.
                String error = checkPassword(user().getUsername(), param("password"));
                if (error != null) {
                    directGrantError = new String[] { "invalid_user_credentials", "Invalid user credentials" };
                }
                return new Outcome(error == null ? SUCCESS : FAILED, null);
            }
            case "docker-http-basic-authenticator" -> {
                // Docker sends the username and password by HTTP basic authentication; both parts
                // must be present and must pass the same check as the login form.
                String[] pair = HttpRequests.basicCredentials();
                return new Outcome(pair != null && pair.length == 2 && checkPassword(pair[0], pair[1]) == null ? SUCCESS : FAILED, null);
            }
            case "direct-grant-validate-otp" -> {
                // The code may come as otp or as totp; otp wins when both are sent.
                String code = param("otp") != null ? param("otp") : param("totp");
                return validOtp(user(), code) ? new Outcome(SUCCESS, null) : directGrantError(user(), "invalid_user_credentials",
                        "Invalid user credentials");
            }
            case "identity-provider-redirector" -> {
                AuthenticatorConfigEntity config = execution.getAuthenticatorConfig() == null ? null
                        : session.find(AuthenticatorConfigEntity.class, execution.getAuthenticatorConfig());
                // A kc_idp_hint note takes precedence over the configured defaultProvider. An
                // unknown alias, or no alias at all, gives ATTEMPTED, so the other alternatives
                // run.
                String alias = authSession.notes.getOrDefault("kc_idp_hint", config == null ? null : config.getConfig().get("defaultProvider"));
                IdentityProviderRepresentation provider = alias == null ? null : new BrokerManager(session, realm).getProvider(alias);
                return provider == null ? new Outcome(ATTEMPTED, null) : new Outcome(null, new BrokerManager(session, realm)
                        .start(authSession, provider));
            }
            case "idp-review-profile" -> {
                BrokeredIdentity identity = BrokerManager.identity(authSession);
                // The posted email and names replace those of the brokered identity; the id,
                // username, claims, token and session id are kept from the provider.
                if (action) {
                    authSession.notes.put(BrokerManager.IDENTITY, JsonSerialization.writeValueAsString(new BrokeredIdentity(identity.id(),
                            identity.username(), param("email"), param("firstName"), param("lastName"), identity.claims(), identity.token(),
                            identity.sessionId())));
                    return new Outcome(SUCCESS, null);
                }
                // An identity that already has an email and both names passes without a page;
                // otherwise the form opens with empty strings in place of the missing values.
                return identity.email() != null && identity.firstName() != null && identity.lastName() != null ? new Outcome(SUCCESS, null)
                        : challenge("login-update-profile.ftl", id, Map.of("user", Map.of("email", Objects.toString(identity.email(), ""),
                                "firstName", Objects.toString(identity.firstName(), ""), "lastName", Objects.toString(identity.lastName(), "")),
                                "requiredAction", forms.actionUrl("first-broker-login", id)));
            }
            case "idp-create-user-if-unique" -> {
                BrokeredIdentity identity = BrokerManager.identity(authSession);
                UserManager users = new UserManager(session);
                UserEntity existing = users.getUserByUsername(realm.getId(), identity.username());
                // When no user has the username, an existing user is also looked up by email,
                // unless the identity has no email or the realm allows duplicate emails.
                existing = existing != null || identity.email() == null || settings.duplicateEmailsAllowed ? existing
                        : users.getUserByEmail(realm.getId(), identity.email());
                // A matching user is remembered and the step is ATTEMPTED, so the later steps of
                // the flow can confirm and check that account before linking.
                if (existing != null) {
                    authSession.notes.put("broker_existing", existing.getId());
                    return new Outcome(ATTEMPTED, null);
                }
                BrokerManager broker = new BrokerManager(session, realm);
                // Otherwise a new user is created from the identity and becomes the login's user.
                authSession.userId = broker.createUser(broker.getProvider(authSession.notes.get(BrokerManager.PROVIDER)), identity).getId();
                event("REGISTER", null);
                return new Outcome(SUCCESS, null);
            }
            case "idp-confirm-link" -> {
                return action ? new Outcome(SUCCESS, null) : challenge("login-idp-link-confirm.ftl", id, Map.of("idpAlias",
                        authSession.notes.get(BrokerManager.PROVIDER)));
            }
            // These two steps never apply in this processor, so they pass control to the next
            // step.
            case "auth-spnego", "idp-email-verification" -> {
                return new Outcome(ATTEMPTED, null);
            }
            default -> {
                // Any other authenticator id counts as passed.
                return new Outcome(SUCCESS, null);
            }
        }
    }

    private Outcome directGrantError(UserEntity user, String error, String description) {
        // The pair is kept for getDirectGrantError(), and a failed LOGIN event is recorded, with
        // the user id when the user is known.
        directGrantError = new String[] { error, description };
        event("LOGIN", error, user == null ? null : user.getId());
        return new Outcome(FAILED, null);
    }

    /** The user of a username, or of an email where the realm allows logging in with it. */
    private UserEntity findUser(String username) {
        UserManager users = new UserManager(session);
        UserEntity user = users.getUserByUsername(realm.getId(), username);
        // A username with no local user, or a local user that is linked to federation, is looked
        // up in user storage, and a stored match replaces the local one.
        if (user == null || user.getFederationLink() != null) {
            UserEntity stored = new UserStorageManager(session).lookup(realm.getId(), username);
            user = stored == null ? user : stored;
        }
        return user == null && settings.loginWithEmailAllowed && username.contains("@") ? users.getUserByEmail(realm.getId(), username) : user;
    }

    /** Checks a username and password, counting failures against brute force; the page message of an error, or null. */
    private String checkPassword(String username, String password) {
        UserEntity user = username == null ? null : findUser(username);
        BruteForceProtector protector = new BruteForceProtector(settings);
        // The checks run in this order, and the first to fail gives the message: unknown user,
        // locked out, wrong password, disabled account.
        String error = user == null ? "invalidUserMessage" : protector.isLockedOut(user) ? "accountTemporarilyDisabledMessage"
                : !new UserManager(session).validatePassword(user, password) ? "invalidUserMessage"
                : !user.isEnabled() ? "accountDisabledMessage" : null;
        // Only a wrong password for a known user counts as a failed login with the brute-force
        // protector; an unknown user has nothing to count against.
        if (user != null && "invalidUserMessage".equals(error)) {
            protector.failedLogin(user, HttpRequests.remoteAddress());
        }
        if (error != null) {
            event("LOGIN", user == null ? "user_not_found" : "invalid_user_credentials", user == null ? null : user.getId());
        } else {
            protector.successfulLogin(user);
            // A correct login sets the user of the login, and login_username keeps the name as
            // typed, for example an email, for the user session.
            authSession.userId = user.getId();
            authSession.notes.put("login_username", username);
        }
        return error;
    }

    /** Whether a one-time password is the user's, by the realm's OTP policy (TOTP by time, or HOTP by counter). */
    private boolean validOtp(UserEntity user, String code) {
        // Each of the user's OTP credentials is tried in turn, and the first that matches the code
        // wins.
        for (CredentialEntity credential : new UserManager(session).getCredentials(user, OTP)) {
            Map<?, ?> data = JsonSerialization.readValue(credential.getCredentialData(), Map.class);
            String secret = (String) JsonSerialization.readValue(credential.getSecretData(), Map.class).get("value");
            boolean hotp = "hotp".equals(data.get("subType"));
            // HOTP starts from the stored counter; TOTP uses the current time step, epoch seconds
            // divided by the period, for example 1,700,000,030 / 30 = 56,666,667.
            long counter = hotp ? ((Number) data.get("counter")).longValue()
                    : System.currentTimeMillis() / 1000 / ((Number) data.get("period")).intValue();
            long matched = code == null ? -1 : TimeBasedOTP.match(code, secret, counter, settings.otpPolicyLookAheadWindow,
                    ((Number) data.get("digits")).intValue(), (String) data.get("algorithm"));
            // A non-negative result is taken as the counter that matched. For HOTP it must not be
            // below the stored counter, so a code that was already used is refused.
            if (matched >= 0 && (!hotp || matched >= counter)) {
                if (hotp) {
                    // The stored HOTP counter moves to one past the match, by rewriting the number
                    // in the credential's JSON text.
                    credential.setCredentialData(credential.getCredentialData().replaceAll("\"counter\":\\d+", "\"counter\":" + (matched + 1)));
                }
                return true;
            }
        }
        return false;
    }

    /** Creates the user of the registration form, as the user profile and password policy allow. */
    private Outcome register(String id) {
        UserRepresentation rep = new UserRepresentation();
        rep.email = param("email");
        // When the realm uses the email as the username, the username field of the form is
        // ignored.
        rep.username = settings.registrationEmailAsUsername ? rep.email : param("username");
        rep.firstName = param("firstName");
        rep.lastName = param("lastName");
        rep.enabled = true;
        UserManager users = new UserManager(session);
        String error = null;
        try {
            // A profile error names its field, which becomes a message key of the form "invalid" +
            // field + "Message".
            new UserProfileManager(session).validate(realm, rep, null, UserProfileManager.USER);
        } catch (WebApplicationException e) {
            error = "invalid" + ((Map<?, ?>) e.getResponse().getEntity()).get("field") + "Message";
        }
        // Only the first failing check sets the error: username taken, email taken (unless
        // duplicates are allowed), no password, or a confirmation that does not match.
        if (error == null && users.getUserByUsername(realm.getId(), rep.username) != null) {
            error = "usernameExistsMessage";
        } else if (error == null && !settings.duplicateEmailsAllowed && users.getUserByEmail(realm.getId(), rep.email) != null) {
            error = "emailExistsMessage";
        } else if (error == null && (param("password") == null || param("password").isEmpty())) {
            error = "missingPasswordMessage";
        } else if (error == null && !param("password").equals(param("password-confirm"))) {
            error = "invalidPasswordConfirmMessage";
        }
        // The user is created before the policy check, because checkPasswordPolicy takes the user;
        // a rejected password removes the user again.
        UserEntity user = error == null ? users.createUser(realm, rep) : null;
        String[] policy = user == null ? null : users.checkPasswordPolicy(user, param("password"));
        if (error != null || policy != null) {
            if (user != null) {
                users.removeUser(user);
            }
            event("REGISTER", "invalid_registration", null);
            return challenge("register.ftl", id, Map.of("register", Map.of("username", String.valueOf(rep.username),
                    "email", String.valueOf(rep.email)), "error", error != null ? error : policy[1], "status", 400));
        }
        users.setPassword(user, param("password"));
        authSession.userId = user.getId();
        // An org_invite note makes the new user an unmanaged member of that organization.
        if (authSession.notes.containsKey("org_invite")) {
            new OrganizationManager(session).addMember(session.find(OrganizationEntity.class, authSession.notes.get("org_invite")), user,
                    MembershipType.UNMANAGED);
        }
        event("REGISTER", null);
        return new Outcome(SUCCESS, null);
    }

    /**
     * After the flow: the next required action (the user's, those the flow added, and email verification where the realm
     * asks it), processing the one submitted; then the consent where the client asks it; then the answer.
     */
    public Response next(String submitted) {
        UserEntity user = user();
        UserManager users = new UserManager(session);
        // submitted names the required action whose form was posted; an error shows its page again
        // and stops here.
        if (submitted != null) {
            Response error = requiredAction(user, submitted);
            if (error != null) {
                return error;
            }
        }
        // Pending actions are the user's stored ones, then those this login added, without
        // duplicates, then VERIFY_EMAIL when the realm requires a verified email.
        List<String> pending = new ArrayList<>(users.getRequiredActions(user));
        authSession.requiredActions.stream().filter(action -> !pending.contains(action)).forEach(pending::add);
        if (settings.verifyEmail && !user.isEmailVerified() && !pending.contains("VERIFY_EMAIL")) {
            pending.add("VERIFY_EMAIL");
        }
        // Pending actions are shown in the priority order of the realm's enabled action providers;
        // a pending action with no enabled provider is never shown.
        List<RequiredActionProviderEntity> enabled = session.createQuery("from RequiredActionProviderEntity where realm.id = :realm"
                + " and enabled = true order by priority", RequiredActionProviderEntity.class).setParameter("realm", realm.getId()).list();
        for (RequiredActionProviderEntity action : enabled) {
            if (pending.contains(action.getAlias())) {
                // Only the first pending action gets a page; each later one comes up on the next
                // call, after the one before it is removed.
                return "none".equals(authSession.notes.get("prompt")) ? redirect(Map.of("error", "interaction_required"))
                        : requiredActionPage(user, action.getAlias(), null);
            }
        }
        // A login run from an action token ends on an info page once its actions are done, with no
        // session for the client.
        if ("true".equals(authSession.notes.get("action_token"))) {
            cache().remove(authSession.key());
            return forms.page("info.ftl", Map.of("info", "accountUpdatedMessage", "redirect",
                    authSession.notes.getOrDefault("redirect_uri", "")));
        }
        ClientEntity client = session.find(ClientEntity.class, authSession.clientId);
        List<ClientScopeEntity> consent = consentNeeded(user, client);
        // Consent that would need a page cannot be asked under prompt=none, so the client gets
        // consent_required.
        if (!consent.isEmpty() && "none".equals(authSession.notes.get("prompt"))) {
            return redirect(Map.of("error", "consent_required"));
        }
        if (!consent.isEmpty()) {
            ClientManager clients = new ClientManager(session);
            // Each scope is shown by its consent.screen.text attribute, or by its name when the
            // attribute is absent.
            return forms.page("login-oauth-grant.ftl", Map.of("oauth", Map.of("clientScopesRequested",
                    consent.stream().map(scope -> clients.toRepresentation(scope).attributes.getOrDefault("consent.screen.text",
                            scope.getName())).toList()), "consentAction", forms.actionUrl("consent", null)));
        }
        return finish(user, client);
    }

    private Response requiredActionPage(UserEntity user, String action, String error) {
        // The model starts with the action URL and is mutable, so the error and the page's own
        // entries can be added.
        Map<String, Object> model = new HashMap<>(Map.of("requiredAction", forms.actionUrl("required-action", action)));
        if (error != null) {
            model.put("error", error);
            model.put("status", 400);
        }
        switch (action) {
            case "CONFIGURE_TOTP" -> {
                // The secret is kept in the login's notes, so a page shown again shows the same
                // secret, and requiredAction() checks the posted code against it.
                String secret = authSession.notes.computeIfAbsent("totp_secret", key -> TimeBasedOTP.generateSecret());
                String encoded = TimeBasedOTP.encodeBase32(secret);
                // The otpauth URI drops "Hmac" from the algorithm, so HmacSHA1 becomes SHA1, and
                // it ends with the counter for HOTP or the period for TOTP.
                model.put("totp", Map.of("totpSecret", secret, "totpSecretEncoded", encoded, "otpauthUri", "otpauth://"
                        + settings.otpPolicyType + "/" + encode(realm.getName() + ":" + user.getUsername()) + "?secret=" + encoded
                        + "&digits=" + settings.otpPolicyDigits + "&algorithm=" + settings.otpPolicyAlgorithm.replace("Hmac", "")
                        + "&issuer=" + encode(realm.getName()) + ("hotp".equals(settings.otpPolicyType) ? "&counter="
                        + settings.otpPolicyInitialCounter : "&period=" + settings.otpPolicyPeriod)));
                return forms.page("login-config-totp.ftl", model);
            }
            case "VERIFY_EMAIL" -> {
                // The verification mail is sent once per login, and not when the page is shown
                // again with an error; the link carries the email and the login's key.
                if (user.getEmail() != null && error == null && !"true".equals(authSession.notes.get("verify_email_sent"))) {
                    int lifespan = settings.actionTokenGeneratedByUserLifespan;
                    EmailManager.send(settings, user, "email-verification.ftl", "emailVerificationSubject", Map.of("link",
                            new TokenManager(session, realm, settings).createActionTokenLink("verify-email", user, session.find(
                                    ClientEntity.class, authSession.clientId).getClientId(), lifespan, Map.of("eml", user.getEmail(),
                                            "asid", authSession.key())), "linkExpiration", lifespan / 60));
                    authSession.notes.put("verify_email_sent", "true");
                }
                model.put("user", Map.of("email", String.valueOf(user.getEmail())));
                return forms.page("login-verify-email.ftl", model);
            }
            case "UPDATE_PROFILE" -> {
                model.put("user", JsonSerialization.mapper.convertValue(new UserManager(session).toRepresentation(user), Map.class));
                return forms.page("login-update-profile.ftl", model);
            }
            case UserManager.UPDATE_PASSWORD -> {
                return forms.page("login-update-password.ftl", model);
            }
            default -> {
                // An action that has no page here is removed from the user and from the login, and
                // the next one is looked up.
                new UserManager(session).removeRequiredAction(user, action);
                authSession.requiredActions.remove(action);
                return next(null);
            }
        }
    }

    /** Processes the form of a required action: null when it is done, else its page again with the error. */
    private Response requiredAction(UserEntity user, String action) {
        UserManager users = new UserManager(session);
        String error = null;
        switch (action) {
            case UserManager.UPDATE_PASSWORD -> {
                String password = param("password-new");
                // The checks are: no new password, then a confirmation that does not match, then
                // the realm's policy; null means all pass.
                String[] policy = password == null || password.isEmpty() ? new String[] { "missingPasswordMessage" }
                        : !password.equals(param("password-confirm")) ? new String[] { "notMatchPasswordMessage" }
                        : users.checkPasswordPolicy(user, password);
                if (policy == null) {
                    users.setPassword(user, password);
                    event("UPDATE_PASSWORD", null);
                    // A password set during the reset credentials flow also records a
                    // RESET_PASSWORD event.
                    if (settings.resetCredentialsFlow.equals(authSession.flow)) {
                        event("RESET_PASSWORD", null);
                    }
                }
                // The last element of the array is the message shown, the only one for the two
                // single-element cases above.
                error = policy == null ? null : policy[policy.length - 1];
            }
            case "CONFIGURE_TOTP" -> {
                String secret = authSession.notes.get("totp_secret");
                boolean hotp = "hotp".equals(settings.otpPolicyType);
                // The code is checked against the secret on the page and the realm's current OTP
                // policy; without a secret in the notes the check fails.
                long matched = secret == null ? -1 : TimeBasedOTP.match(param("totp"), secret, hotp ? settings.otpPolicyInitialCounter
                        : System.currentTimeMillis() / 1000 / settings.otpPolicyPeriod, settings.otpPolicyLookAheadWindow,
                        settings.otpPolicyDigits, settings.otpPolicyAlgorithm);
                if (matched < 0) {
                    error = "invalidTotpMessage";
                } else {
                    CredentialEntity credential = new CredentialEntity();
                    credential.setId(KeycloakModelUtils.generateId());
                    credential.setUser(user);
                    credential.setType(OTP);
                    credential.setUserLabel(param("userLabel"));
                    credential.setCreatedDate(System.currentTimeMillis());
                    credential.setSecretData(JsonSerialization.writeValueAsString(Map.of("value", secret)));
                    // HOTP stores the counter one past the match, so the code just typed cannot be
                    // used again; TOTP stores 0.
                    credential.setCredentialData(JsonSerialization.writeValueAsString(Map.of("subType", settings.otpPolicyType,
                            "digits", settings.otpPolicyDigits, "counter", hotp ? matched + 1 : 0, "period", settings.otpPolicyPeriod,
                            "algorithm", settings.otpPolicyAlgorithm)));
                    session.persist(credential);
                }
            }
            case "UPDATE_PROFILE" -> {
                UserRepresentation rep = new UserRepresentation();
                rep.email = param("email");
                rep.firstName = param("firstName");
                rep.lastName = param("lastName");
                try {
                    // The profile is validated against the existing user first, and is updated
                    // only when validation passes.
                    new UserProfileManager(session).validate(realm, rep, user, UserProfileManager.USER);
                    users.updateUser(user, rep);
                } catch (WebApplicationException e) {
                    error = "invalid" + ((Map<?, ?>) e.getResponse().getEntity()).get("field") + "Message";
                }
            }
            case "VERIFY_EMAIL" -> {
                // This returns its page whether or not the email is verified, with instructions
                // only while it is not, so this branch never removes the action.
                return requiredActionPage(user, action, user.isEmailVerified() ? null : "emailVerifyInstructionMessage");
            }
            // An action with no form to process is removed at once.
            default -> {
            }
        }
        if (error != null) {
            return requiredActionPage(user, action, error);
        }
        // The action is removed both from the user and from this login, because next() collects
        // pending actions from both.
        users.removeRequiredAction(user, action);
        authSession.requiredActions.remove(action);
        return null;
    }

    /** The requested client scopes shown on consent that the user has not granted yet, where the client asks consent. */
    private List<ClientScopeEntity> consentNeeded(UserEntity user, ClientEntity client) {
        ClientManager clients = new ClientManager(session);
        // A client that does not ask for consent gets an empty list, and next() goes straight to
        // finish().
        if (!clients.toRepresentation(client).consentRequired) {
            return List.of();
        }
        UserConsentEntity consent = session.createQuery("from UserConsentEntity where user = :user and clientId = :client",
                UserConsentEntity.class).setParameter("user", user).setParameter("client", client.getId()).uniqueResult();
        // prompt=consent ignores the stored grants, so every scope that is shown on consent is
        // asked again.
        Set<String> granted = consent == null || "consent".equals(authSession.notes.get("prompt")) ? Set.of()
                : consent.getGrantedClientScopes().stream().map(UserConsentClientScopeEntity::getScopeId).collect(Collectors.toSet());
        // A scope counts only when its display.on.consent.screen attribute is not "false" and the
        // user has not granted it yet.
        return new TokenManager(session, realm, settings).getGrantedScopes(client, authSession.notes.get("scope")).stream()
                .filter(scope -> !"false".equals(clients.toRepresentation(scope).attributes.get("display.on.consent.screen"))
                        && !granted.contains(scope.getId())).toList();
    }

    /** Records the user's consent to the scopes shown (or answers the client that it was refused), then finishes. */
    public Response consent(boolean accepted) {
        UserEntity user = user();
        ClientEntity client = session.find(ClientEntity.class, authSession.clientId);
        if (!accepted) {
            // A refusal ends the login: its cache entry is removed and the client gets
            // access_denied.
            cache().remove(authSession.key());
            return redirect(Map.of("error", "access_denied"));
        }
        // Consent is granted for the scopes that consentNeeded returns now, which are the ones the
        // page listed.
        new UserManager(session).grantConsent(user, client, consentNeeded(user, client), false);
        event("GRANT_CONSENT", null);
        return finish(user, client);
    }

    /** The user session (the SSO one, or a new one), the client's session, the SSO cookies and the answer to the client. */
    private Response finish(UserEntity user, ClientEntity client) {
        UserSessionManager sessions = new UserSessionManager(session);
        // The SSO session found by the cookie step is reused only when it belongs to the same
        // user; otherwise a new user session is created.
        UserSessionEntity userSession = sessions.getUserSession(realm.getId(), settings, authSession.notes.get("sso_session"), false);
        if (userSession == null || !userSession.userId.equals(user.getId())) {
            userSession = sessions.createUserSession(user, authSession.notes.getOrDefault("login_username", user.getUsername()),
                    HttpRequests.remoteAddress(), "openid-connect", "true".equals(authSession.notes.get("remember_me")));
        }
        Map<String, String> notes = new HashMap<>();
        // These request notes go to the client session, where the code exchange and tokens can
        // read them.
        for (String note : List.of("scope", "nonce", "redirect_uri", "code_challenge", "code_challenge_method", "response_type")) {
            if (authSession.notes.containsKey(note)) {
                notes.put(note, authSession.notes.get(note));
            }
        }
        // The identity provider notes go to the user session, because they describe the whole
        // login and not only this client.
        for (String note : List.of("identity_provider", "identity_provider_identity", "identity_provider_session_id")) {
            if (authSession.notes.containsKey(note)) {
                userSession.notes.put(note, authSession.notes.get(note));
            }
        }
        sessions.createClientSession(userSession, client, notes);
        // The login is removed from the cache so its tab cannot be finished a second time.
        cache().remove(authSession.key());
        // A SAML login answers with the SAML response and the SSO cookies, not with an OIDC
        // redirect.
        boolean saml = SamlManager.PROTOCOL.equals(authSession.notes.get("protocol"));
        events.event("LOGIN", client.getClientId(), user.getId(), userSession.id, null, Map.of("auth_method",
                saml ? "saml" : "openid-connect"));
        if (saml) {
            Response.ResponseBuilder response = Response.fromResponse(SamlManager.loginResponse(session, realm, client, user, userSession,
                    authSession.notes));
            identityCookies(session, realm, settings, userSession).forEach(response::cookie);
            return response.build();
        }
        Map<String, String> answer = new LinkedHashMap<>();
        // response_type defaults to code. For example, "code id_token token" gives a code, an ID
        // token and an access token.
        String responseType = authSession.notes.getOrDefault("response_type", "code");
        if (responseType.contains("code")) {
            answer.put("code", sessions.createCode(userSession, client, settings.accessCodeLifespan));
        }
        if (responseType.contains("token")) {
            AccessTokenResponse tokens = new TokenManager(session, realm, settings).createTokenResponse(client, user, userSession, false);
            if (responseType.contains("id_token")) {
                answer.put("id_token", tokens.idToken);
            }
            // The word boundary makes "id_token" alone add no access token, while "token" or
            // "id_token token" adds one.
            if (responseType.matches(".*\\btoken\\b.*")) {
                answer.put("access_token", tokens.token);
                answer.put("token_type", "Bearer");
                answer.put("expires_in", String.valueOf(tokens.expiresIn));
            }
        }
        // session_state names the user session to the client.
        answer.put("session_state", userSession.id);
        Response.ResponseBuilder response = Response.fromResponse(redirect(answer));
        identityCookies(session, realm, settings, userSession).forEach(response::cookie);
        return response.build();
    }

    /** The answer to the client at its redirect URI, with the state and issuer, in the response mode of the request. */
    public Response redirect(Map<String, String> params) {
        // Without response_mode the mode is query for a plain code response, and fragment for
        // anything else, for example "code id_token".
        return oidcResponse(authSession.notes.get("redirect_uri"), authSession.notes.getOrDefault("response_mode",
                authSession.notes.getOrDefault("response_type", "code").equals("code") ? "query" : "fragment"), params,
                authSession.notes.get("state"), HttpRequests.baseUrl() + "/realms/" + realm.getName());
    }

    /** An answer to a client: a redirect with the parameters in the query or fragment, or a page that posts them. */
    public static Response oidcResponse(String redirectUri, String mode, Map<String, String> params, String state, String issuer) {
        // The out-of-band URI is replaced by the server's own oob page, which receives the
        // parameters in the query.
        if ("urn:ietf:wg:oauth:2.0:oob".equals(redirectUri)) {
            return oidcResponse(issuer + "/protocol/openid-connect/oauth/oob", "query", params, state, issuer);
        }
        Map<String, String> all = new LinkedHashMap<>(params);
        if (state != null) {
            all.put("state", state);
        }
        // The issuer is always added, and the state is added only when the request sent one.
        all.put("iss", issuer);
        if ("form_post".equals(mode)) {
            // form_post answers with a page whose form posts the parameters to the redirect URI;
            // double quotes in values and in the URI are escaped.
            String inputs = all.entrySet().stream().map(p -> "<input type=\"hidden\" name=\"" + p.getKey() + "\" value=\""
                    + p.getValue().replace("\"", "&quot;") + "\">").collect(Collectors.joining());
            return Response.ok("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + redirectUri.replace("\"", "&quot;") + "\">" + inputs + "</form></body></html>", LoginFormsManager.HTML).build();
        }
        String query = all.entrySet().stream().map(p -> p.getKey() + "=" + encode(p.getValue())).collect(Collectors.joining("&"));
        return Response.status(Response.Status.FOUND).location(URI.create(redirectUri + ("fragment".equals(mode) ? "#"
                : redirectUri.contains("?") ? "&" : "?") + query)).build();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The SSO cookies of a user session: KEYCLOAK_IDENTITY (a signed token naming it) and KEYCLOAK_SESSION (its id). */
    public static List<NewCookie> identityCookies(Session session, RealmEntity realm, RealmRepresentation settings,
            UserSessionEntity userSession) {
        TokenManager tokens = new TokenManager(session, realm, settings);
        JwtClaims identity = new JwtClaims();
        // The identity token names the user and, in sid, the session; ssoSession() reads it back
        // through verifyToken.
        identity.setIssuer(tokens.issuer());
        identity.setSubject(userSession.userId);
        identity.setClaim("sid", userSession.id);
        identity.setClaim("typ", "Serialized-ID");
        identity.setIssuedAtToNow();
        // The token expires when the session reaches its maximum lifespan, counted from the
        // session's start.
        identity.setExpirationTime(NumericDate.fromSeconds(userSession.started + settings.ssoSessionMaxLifespan));
        String path = "/realms/" + realm.getName() + "/";
        // A max age of -1 leaves the cookie without one, so it ends with the browser session
        // unless the user chose remember me.
        int maxAge = userSession.rememberMe ? settings.ssoSessionMaxLifespan : -1;
        return List.of(new NewCookie.Builder(KEYCLOAK_IDENTITY).value(tokens.sign(identity)).path(path).maxAge(maxAge).httpOnly(true).build(),
                new NewCookie.Builder(KEYCLOAK_SESSION).value(userSession.id).path(path).maxAge(maxAge).build());
    }

    /** Cookies that remove the SSO cookies of a realm. */
    public static List<NewCookie> expireIdentityCookies(RealmEntity realm) {
        String path = "/realms/" + realm.getName() + "/";
        // A max age of 0 makes the browser delete both cookies at once.
        return List.of(new NewCookie.Builder(KEYCLOAK_IDENTITY).value("").path(path).maxAge(0).build(),
                new NewCookie.Builder(KEYCLOAK_SESSION).value("").path(path).maxAge(0).build());
    }

    /** The live user session that the browser's KEYCLOAK_IDENTITY cookie names, of an enabled user; null otherwise. */
    public static UserSessionEntity ssoSession(Session session, RealmEntity realm, RealmRepresentation settings) {
        // A missing or unverifiable cookie gives a null identity, and the result is null; so does
        // an unknown session or a disabled user.
        JwtClaims identity = new TokenManager(session, realm, settings).verifyToken(HttpRequests.cookie(KEYCLOAK_IDENTITY));
        UserSessionEntity userSession = identity == null ? null
                : new UserSessionManager(session).getUserSession(realm.getId(), settings, (String) identity.getClaimValue("sid"), false);
        UserEntity user = userSession == null ? null : session.find(UserEntity.class, userSession.userId);
        return user != null && user.isEnabled() ? userSession : null;
    }

    /**
     * Runs the realm's direct grant flow for the password grant: the user it authenticates, or null with the error and
     * description of {@link #getDirectGrantError()}.
     */
    public UserEntity authenticateDirectGrant() {
        // The client can override the direct grant flow through its direct_grant binding.
        Outcome outcome = run(flow(boundFlow("direct_grant", settings.directGrantFlow)).getId(), null);
        UserEntity user = user();
        // A user who passes the flow but still has stored required actions, or an unverified email
        // that the realm requires, gets resolve_required_actions and no tokens.
        if (SUCCESS.equals(outcome.status()) && user != null && (!new UserManager(session).getRequiredActions(user).isEmpty()
                || settings.verifyEmail && !user.isEmailVerified())) {
            directGrantError(user, "resolve_required_actions", "Account is not fully set up");
            return null;
        }
        return SUCCESS.equals(outcome.status()) ? user : null;
    }

    /** Runs the realm's docker flow (HTTP basic): the user it authenticates, or null. */
    public UserEntity authenticateDocker() {
        // The docker flow has no client override; the user is the one that the basic
        // authentication step set.
        return SUCCESS.equals(run(flow(settings.dockerAuthenticationFlow).getId(), null).status()) ? user() : null;
    }

    public String[] getDirectGrantError() {
        return directGrantError;
    }

    private void event(String type, String error) {
        // The event names the login's current user, which may still be null.
        event(type, error, authSession.userId);
    }

    private void event(String type, String error, String userId) {
        // Events name the client by its clientId, not by its internal id.
        events.event(type, session.find(ClientEntity.class, authSession.clientId).getClientId(), userId, null, error, Map.of());
    }

    /** Whether a redirect URI is one of the client's: an exact match, or a prefix of one ending in {@code *}. */
    public static boolean isValidRedirectUri(ClientRepresentation client, String redirectUri) {
        return redirectUri != null && client.redirectUris.stream().map(uri -> resolve(client, uri)).anyMatch(uri -> uri.endsWith("*")
                ? redirectUri.startsWith(uri.substring(0, uri.length() - 1)) : uri.equals(redirectUri));
    }

    /** A client URI: a relative one is under the client's root URL, or under the server's. */
    public static String resolve(ClientRepresentation client, String uri) {
        // The root is the client's root URL, or the server's base URL when none is set, with both
        // placeholders replaced by the server's base URL.
        String root = (client.rootUrl == null ? "${authBaseUrl}" : client.rootUrl).replace("${authBaseUrl}", HttpRequests.baseUrl())
                .replace("${authAdminUrl}", HttpRequests.baseUrl());
        return uri.startsWith("/") ? root.replaceAll("/$", "") + uri : uri;
    }
}
