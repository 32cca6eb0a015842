/*
 * Drives a login through an external identity provider, from sending the browser there to acting
 * on the identity it returns. start records a nonce and the provider alias in the authentication
 * session's notes, then picks a SAML, Twitter or OIDC login by providerId. authenticated looks up
 * the stored link for the returned identity and chooses between account linking, the first broker
 * login flow, and a direct login of the linked user after applyMappers. For the first broker login
 * flow, the identity is kept as JSON in a note so that identity() can rebuild it in later steps,
 * where createUser and link use it. post, get and read are static HTTP helpers that turn every
 * failure into an IllegalStateException.
 */
package org.keycloak.services.managers;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.saml.SAMLEndpoint;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.FederatedIdentityEntity;
import org.keycloak.models.jpa.entities.IdentityProviderMapperEntity;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.social.twitter.TwitterIdentityProvider;
import org.keycloak.util.JsonSerialization;

/**
 * Logins through the realm's identity providers: the start at a provider, and what follows its answer. A user linked
 * to the provider's identity logs in; an unknown identity goes through the first broker login flow; an account link
 * is made for the user who asked for it. The provider's mappers apply at each login.
 */
public class BrokerManager {

    /** An identity that a provider vouched for, with its claims (or SAML attributes) and the provider's token. */
    public record BrokeredIdentity(String id, String username, String email, String firstName, String lastName, Map<String, Object> claims,
            String token, String sessionId) {
    }

    /**
     * Keys of authentication session notes: IDENTITY holds the brokered identity's JSON during a
     * first broker login, PROVIDER the alias chosen in start, NONCE the nonce generated there, and
     * LINK the id of the user an account link is for.
     */
    public static final String IDENTITY = "broker_identity";
    public static final String PROVIDER = "broker_provider";
    public static final String NONCE = "broker_nonce";
    public static final String LINK = "broker_link";

    private final Session session;
    private final RealmEntity realm;

    /**
     * The realm is read again by id through this session, so the field holds the instance this
     * session manages rather than the argument itself.
     */
    public BrokerManager(Session session, RealmEntity realm) {
        this.session = session;
        this.realm = session.find(RealmEntity.class, realm.getId());
    }

    /**
     * For example, a realm named demo and alias google give the base URL followed by
     * /realms/demo/broker/google/endpoint.
     */
    public static String endpoint(RealmEntity realm, String alias) {
        return HttpRequests.baseUrl() + "/realms/" + realm.getName() + "/broker/" + alias + "/endpoint";
    }

    /** The enabled provider of an alias, or null. */
    public IdentityProviderRepresentation getProvider(String alias) {
        IdentityProviderManager providers = new IdentityProviderManager(session);
        // A missing provider and a disabled one both end as null, so callers cannot tell them
        // apart.
        var entity = providers.getProvider(realm.getId(), alias);
        IdentityProviderRepresentation provider = entity == null ? null : providers.toRepresentation(entity);
        return provider == null || !provider.enabled ? null : provider;
    }

    /** The hash that proves a client asked to link a user session's user to a provider. */
    public static String linkHash(String nonce, String sessionId, String clientId, String alias) {
        try {
            // The four values are joined with no separator, hashed with SHA-256 over UTF-8 and
            // encoded as URL-safe Base64 without padding, so the 32-byte digest always gives 43
            // characters.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest((nonce + sessionId
                    + clientId + alias).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this branch only guards the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /** Sends the browser to a provider to log in, for the login in progress; the state names that login. */
    public Response start(AuthenticationSessionEntity authSession, IdentityProviderRepresentation provider) {
        // A fresh nonce for each start; it and the alias go into the notes before the provider is
        // called, so later steps of this login can read them back.
        String nonce = KeycloakModelUtils.generateId();
        authSession.notes.put(NONCE, nonce);
        authSession.notes.put(PROVIDER, provider.alias);
        String endpoint = endpoint(realm, provider.alias);
        try {
            // Only "saml" and "twitter" have their own classes; every other providerId is handled
            // as OIDC.
            return switch (provider.providerId) {
                case "saml" -> SAMLEndpoint.login(session, realm, provider, authSession);
                case "twitter" -> new TwitterIdentityProvider(realm, provider).login(endpoint, authSession);
                // The OIDC login gets the session key as its state, the nonce, and the login_hint
                // note, which may be absent.
                default -> new OIDCIdentityProvider(realm, provider).login(endpoint, authSession.key(), nonce,
                        authSession.notes.get("login_hint"));
            };
        } catch (IllegalStateException e) {
            // An IllegalStateException from any of the three login calls becomes the realm's login
            // error page; other exceptions propagate.
            return new LoginFormsManager(session, new RealmManager(session).toRepresentation(realm), authSession)
                    .error("identityProviderUnexpectedErrorMessage");
        }
    }

    /** A form POST to a provider, as JSON (or a form-encoded answer); the answer of an error status throws. */
    public static Map<String, Object> post(String url, Map<String, String> form, String authorization) {
        try {
            // The body joins key=value pairs with &, encoding only the values. For example,
            // grant_type=authorization_code and code "a b" give
            // grant_type=authorization_code&code=a+b, in the map's iteration order.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream().map(entry -> entry.getKey() + "="
                            + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"))));
            if (authorization != null) {
                request.header("Authorization", authorization);
            }
            // A new HttpClient is built for every call.
            return read(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()));
        } catch (Exception e) {
            // The IllegalStateException that read throws for an error status is caught here as
            // well, so it is wrapped again and its message gains this prefix.
            throw new IllegalStateException("The identity provider did not answer: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike post, this always sends the Authorization header.
     */
    public static Map<String, Object> get(String url, String authorization) {
        try {
            return read(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", authorization)
                    .build(), HttpResponse.BodyHandlers.ofString()));
        } catch (Exception e) {
            throw new IllegalStateException("The identity provider did not answer: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(HttpResponse<String> response) {
        // Only statuses of 400 and above throw; any lower status, redirects included, has its body
        // parsed as the answer.
        if (response.statusCode() >= 400) {
            throw new IllegalStateException("The identity provider answered " + response.statusCode() + ": " + response.body());
        }
        String body = response.body().trim();
        // A body starting with { is read as a JSON object; any other body is form-decoded. For
        // example, access_token=abc&expires_in=3600 gives two String values, and a pair without =
        // maps to an empty value. Keys are not decoded, and a repeated key makes toMap throw
        // IllegalStateException.
        return body.startsWith("{") ? JsonSerialization.readValue(body, Map.class) : Arrays.stream(body.split("&"))
                .map(pair -> pair.split("=", 2)).collect(Collectors.toMap(pair -> pair[0], pair -> pair.length > 1
                        ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
    }

    /**
     * After a provider authenticated an identity, for a login in progress: an account link for the user who asked; the
     * login of the user linked to it (through the provider's post broker login flow where it has one); or, for an
     * unknown identity, the first broker login flow.
     */
    public Response authenticated(AuthenticationSessionEntity authSession, IdentityProviderRepresentation provider, BrokeredIdentity identity) {
        AuthenticationProcessor processor = new AuthenticationProcessor(session, realm, authSession);
        // The link is found by realm, alias and the provider's own user id; uniqueResult returns
        // null when there is none.
        FederatedIdentityEntity link = session.createQuery("from FederatedIdentityEntity where realmId = :realm and identityProvider = :alias"
                + " and federatedUserId = :id", FederatedIdentityEntity.class).setParameter("realm", realm.getId())
                .setParameter("alias", provider.alias).setParameter("id", identity.id()).uniqueResult();
        // These notes are written before branching, so every outcome below carries the provider
        // alias, the provider's username and, when given, its session id.
        authSession.notes.put("identity_provider", provider.alias);
        authSession.notes.put("identity_provider_identity", identity.username());
        if (identity.sessionId() != null) {
            authSession.notes.put("identity_provider_session_id", identity.sessionId());
        }
        // The LINK note alone selects account linking, whether or not the identity is already
        // linked.
        if (authSession.notes.containsKey(LINK)) {
            UserEntity user = session.find(UserEntity.class, authSession.notes.get(LINK));
            // An identity already linked to another user is refused. One already linked to this
            // same user persists nothing and still redirects.
            if (link != null && !link.getUser().getId().equals(user.getId())) {
                return processor.forms().error("federatedIdentityExistsMessage");
            }
            if (link == null) {
                link(user, provider, identity);
            }
            // The authentication session is dropped from the cache before the 302 to the stored
            // redirect_uri, so this login cannot be resumed.
            AuthenticationProcessor.cache().remove(authSession.key());
            return Response.status(Response.Status.FOUND).location(URI.create(authSession.notes.get("redirect_uri"))).build();
        }
        if (link == null) {
            // An unknown identity is stored as JSON for identity() to read in later steps, and the
            // recorded flow is cleared before the first broker login flow is started by its alias.
            authSession.notes.put(IDENTITY, JsonSerialization.writeValueAsString(identity));
            authSession.flow = null;
            return processor.authenticate(provider.firstBrokerLoginFlowAlias, null);
        }
        UserEntity user = link.getUser();
        // A disabled user is stopped before the token is stored or any mapper runs.
        if (!user.isEnabled()) {
            return processor.forms().error("accountDisabledMessage");
        }
        if (provider.storeToken) {
            link.setToken(identity.token());
        }
        // The user is set on the session before the mappers run and before the flow continues,
        // either by the next step or by the post broker login flow.
        authSession.userId = user.getId();
        applyMappers(user, provider, identity);
        return provider.postBrokerLoginFlowAlias == null ? processor.next(null)
                : processor.authenticate(provider.postBrokerLoginFlowAlias, null);
    }

    /** The identity of the first broker login in progress. */
    public static BrokeredIdentity identity(AuthenticationSessionEntity authSession) {
        // Reads the note that authenticated writes only for an identity with no link.
        return JsonSerialization.readValue(authSession.notes.get(IDENTITY), BrokeredIdentity.class);
    }

    /** The user a first broker login creates: its username (by a username template mapper) and profile from the identity. */
    public UserEntity createUser(IdentityProviderRepresentation provider, BrokeredIdentity identity) {
        UserRepresentation rep = new UserRepresentation();
        rep.username = identity.username();
        // Among the mappers whose type ends in -username-idp-mapper, the last one in the list sets
        // the username. For example, alias github with preferred_username Jane and the default
        // template gives github.jane.
        for (IdentityProviderMapperEntity mapper : mappers(provider)) {
            if (mapper.getIdentityProviderMapper().endsWith("-username-idp-mapper")) {
                rep.username = template(mapper.getConfig().getOrDefault("template", "${ALIAS}.${CLAIM.preferred_username}"), provider,
                        identity);
            }
        }
        rep.email = identity.email();
        rep.firstName = identity.firstName();
        rep.lastName = identity.lastName();
        rep.enabled = true;
        // The email counts as verified only when the provider's trustEmail is set and an email
        // came with the identity.
        rep.emailVerified = provider.trustEmail && identity.email() != null;
        UserEntity user = new UserManager(session).createUser(realm, rep);
        // A provider bound to an organization adds the new user to it as a MANAGED member.
        if (provider.organizationId != null) {
            new OrganizationManager(session).addMember(session.find(OrganizationEntity.class, provider.organizationId), user,
                    MembershipType.MANAGED);
        }
        return user;
    }

    private static String template(String template, IdentityProviderRepresentation provider, BrokeredIdentity identity) {
        StringBuilder result = new StringBuilder();
        // Matches ${ALIAS}, ${CLAIM.path} and ${ATTRIBUTE.path}; CLAIM and ATTRIBUTE read the same
        // claims map. Any other ${...} stays as literal text.
        Matcher matcher = Pattern.compile("\\$\\{(ALIAS|CLAIM\\.|ATTRIBUTE\\.)([^}]*)}").matcher(template);
        while (matcher.find()) {
            Object value = "ALIAS".equals(matcher.group(1)) ? provider.alias : claim(identity, matcher.group(2));
            // quoteReplacement keeps $ and \ in values literal, and a missing claim becomes the
            // text null through String.valueOf.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
        }
        // The whole result is lower-cased, literal text included.
        return matcher.appendTail(result).toString().toLowerCase();
    }

    /** A claim (or attribute) of an identity, by a dotted path. */
    private static Object claim(BrokeredIdentity identity, String path) {
        Object value = identity.claims();
        // Each dot-separated part steps one level into nested maps. For example, address.country
        // reads claims.address.country, and a step through a value that is not a map gives null.
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        // A list of exactly one element is unwrapped to that element, so single-valued SAML
        // attributes compare as plain values.
        return value instanceof List<?> list && list.size() == 1 ? list.get(0) : value;
    }

    /** Links a user to the identity of a provider. */
    public void link(UserEntity user, IdentityProviderRepresentation provider, BrokeredIdentity identity) {
        // A new row is always persisted with no check for an existing link; authenticated calls
        // this only after finding none.
        FederatedIdentityEntity link = new FederatedIdentityEntity();
        link.setUser(user);
        link.setRealmId(realm.getId());
        link.setIdentityProvider(provider.alias);
        link.setFederatedUserId(identity.id());
        link.setFederatedUsername(identity.username());
        // The provider's token is kept only when the provider has storeToken set.
        link.setToken(provider.storeToken ? identity.token() : null);
        session.persist(link);
    }

    private List<IdentityProviderMapperEntity> mappers(IdentityProviderRepresentation provider) {
        // The provider entity is looked up again by alias, because the representation does not
        // carry the mappers.
        return new IdentityProviderManager(session).getMappers(new IdentityProviderManager(session).getProvider(realm.getId(), provider.alias));
    }

    /** Applies the provider's role and attribute mappers to a user. */
    public void applyMappers(UserEntity user, IdentityProviderRepresentation provider, BrokeredIdentity identity) {
        UserManager users = new UserManager(session);
        // Attributes from all mappers are collected first and written in a single updateUser at
        // the end; a later mapper writing the same attribute name replaces an earlier value.
        Map<String, List<String>> attributes = new HashMap<>();
        for (IdentityProviderMapperEntity mapper : mappers(provider)) {
            Map<String, String> config = mapper.getConfig();
            // The claim path comes from the "claim" setting, else from "attribute.name", else is
            // empty. It is read for every mapper, even for types that do not use it.
            Object claim = claim(identity, config.getOrDefault("claim", config.getOrDefault("attribute.name", "")));
            switch (mapper.getIdentityProviderMapper()) {
                case "hardcoded-role-idp-mapper" -> grant(users, user, config.get("role"));
                case "hardcoded-attribute-idp-mapper" -> attributes.put(config.get("attribute"), List.of(config.get("attribute.value")));
                case "oidc-user-attribute-idp-mapper", "saml-user-attribute-idp-mapper" -> {
                    if (claim != null) {
                        // String.valueOf turns a multi-valued claim into its list text, for
                        // example [a, b].
                        attributes.put(config.get("user.attribute"), List.of(String.valueOf(claim)));
                    }
                }
                case "oidc-role-idp-mapper", "saml-role-idp-mapper" -> {
                    // The expected value comes from "claim.value", else from "attribute.value".
                    // With none set, any present claim grants the role. Otherwise, for example,
                    // ["admin","user"] or a single "admin" both match "admin".
                    String expected = config.getOrDefault("claim.value", config.get("attribute.value"));
                    if (claim != null && (expected == null || String.valueOf(claim).equals(expected)
                            || claim instanceof List<?> list && list.contains(expected))) {
                        grant(users, user, config.get("role"));
                    }
                }
                // Other mapper types, such as the username template mapper that createUser reads,
                // do nothing here.
                default -> {
                }
            }
        }
        if (!attributes.isEmpty()) {
            // The attributes are merged into the user's current representation. Then email,
            // firstName and lastName are moved into their own fields and set null when no mapper
            // produced them.
            UserRepresentation rep = users.toRepresentation(user);
            rep.attributes.putAll(attributes);
            rep.email = attributes.containsKey("email") ? attributes.remove("email").get(0) : null;
            rep.firstName = attributes.containsKey("firstName") ? attributes.remove("firstName").get(0) : null;
            rep.lastName = attributes.containsKey("lastName") ? attributes.remove("lastName").get(0) : null;
            // putAll also copied those three keys into the attribute map, so they are removed from
            // it again.
            rep.attributes.keySet().removeAll(List.of("email", "firstName", "lastName"));
            users.updateUser(user, rep);
        }
    }

    /** Grants a role named {@code role} (realm) or {@code client.role}. */
    private void grant(UserManager users, UserEntity user, String name) {
        RealmManager realms = new RealmManager(session);
        // A dotted name is split at its first dot: app.admin means role admin of the client whose
        // clientId is app, and a name with no dot is a realm role. When no such client exists, the
        // whole name, for example app.admin, is looked up as a realm role.
        int dot = name == null ? -1 : name.indexOf('.');
        ClientEntity client = dot < 0 ? null : new ClientManager(session).getClientByClientId(realm.getId(), name.substring(0, dot));
        RoleEntity role = name == null ? null : realms.getRole(realm.getId(), client, client == null ? name : name.substring(dot + 1));
        // A role the user already holds, as getEffectiveRoles reports, is not granted again.
        if (role != null && !users.getEffectiveRoles(user).contains(role)) {
            users.grantRole(user, role.getId());
        }
    }
}
