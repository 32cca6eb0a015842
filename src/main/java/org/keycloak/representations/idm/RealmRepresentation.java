/*
 * Settings fields hold lifespans, login and brute-force options, events, OTP and flow bindings;
 * the fields after attributes carry the realm's content. ApplianceBootstrap builds the master
 * realm from one with only the name, display name and enabled flag set.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * A realm: its settings, and, on import, what it holds.
 */
public class RealmRepresentation {

    public String id;
    /**
     * The realm's name; ApplianceBootstrap creates the master realm under it and later looks the
     * realm up by it.
     */
    public String realm;
    public String displayName;
    public String displayNameHtml;
    /**
     * Boxed, like the other flags and numbers here, so each may be null; unboxing a null one
     * throws.
     */
    public Boolean enabled;
    public String sslRequired;
    public Integer notBefore;
    public Integer accessTokenLifespan;
    public Integer accessTokenLifespanForImplicitFlow;
    public Integer ssoSessionIdleTimeout;
    public Integer ssoSessionMaxLifespan;
    public Integer ssoSessionIdleTimeoutRememberMe;
    public Integer ssoSessionMaxLifespanRememberMe;
    public Integer offlineSessionIdleTimeout;
    public Integer accessCodeLifespan;
    public Integer accessCodeLifespanUserAction;
    public Integer accessCodeLifespanLogin;
    public Integer actionTokenGeneratedByAdminLifespan;
    public Integer actionTokenGeneratedByUserLifespan;
    public Boolean registrationAllowed;
    public Boolean organizationsEnabled;
    public Boolean registrationEmailAsUsername;
    public Boolean rememberMe;
    public Boolean verifyEmail;
    public Boolean loginWithEmailAllowed;
    public Boolean duplicateEmailsAllowed;
    public Boolean resetPasswordAllowed;
    public Boolean editUsernameAllowed;
    public Boolean bruteForceProtected;
    public Boolean permanentLockout;
    public Integer maxFailureWaitSeconds;
    public Integer minimumQuickLoginWaitSeconds;
    public Integer waitIncrementSeconds;
    public Long quickLoginCheckMilliSeconds;
    public Integer maxDeltaTimeSeconds;
    public Integer failureFactor;
    public Boolean eventsEnabled;
    public Long eventsExpiration;
    public List<String> eventsListeners;
    public List<String> enabledEventTypes;
    public Boolean adminEventsEnabled;
    public Boolean adminEventsDetailsEnabled;
    /**
     * Mail server settings as string key-value pairs.
     */
    public Map<String, String> smtpServer;
    public Boolean internationalizationEnabled;
    public List<String> supportedLocales;
    public String defaultLocale;
    public String passwordPolicy;
    public String otpPolicyType;
    public String otpPolicyAlgorithm;
    public Integer otpPolicyDigits;
    public Integer otpPolicyLookAheadWindow;
    public Integer otpPolicyPeriod;
    public Integer otpPolicyInitialCounter;
    /**
     * Flows bound to each kind of login, each named by a string rather than carried whole.
     */
    public String browserFlow;
    public String registrationFlow;
    public String directGrantFlow;
    public String resetCredentialsFlow;
    public String clientAuthenticationFlow;
    public String dockerAuthenticationFlow;
    public String firstBrokerLoginFlow;
    public Map<String, String> attributes;

    /**
     * Realm roles, and client roles keyed by client id.
     */
    public RolesRepresentation roles;
    public RoleRepresentation defaultRole;
    public List<ClientScopeRepresentation> clientScopes;
    /**
     * Client scopes by name, unlike clientScopes, which carries them whole.
     */
    public List<String> defaultDefaultClientScopes;
    public List<String> defaultOptionalClientScopes;
    public List<ClientRepresentation> clients;
    public List<GroupRepresentation> groups;
    /**
     * Groups by name, unlike groups, which carries them whole.
     */
    public List<String> defaultGroups;
    /**
     * Each user may carry credentials, role names and groups.
     */
    public List<UserRepresentation> users;
    public List<IdentityProviderRepresentation> identityProviders;
    /**
     * Lists of components under string keys.
     */
    public Map<String, List<ComponentRepresentation>> components;
    public List<AuthenticationFlowRepresentation> authenticationFlows;
    public List<RequiredActionProviderRepresentation> requiredActions;
}
