/*
 * Builds, signs and checks the JWTs of one realm, using a Hibernate session and the realm's
 * settings. createTokenResponse reads the scope and nonce notes of the client's session and gets
 * access claims from createClaims. createClaims picks the granted client scopes and runs their
 * protocol mappers, and the client's, through the inner Mappers class; refresh and ID tokens are
 * then added. Every token goes through sign to KeyManager. verifyToken goes the other way:
 * KeyManager checks the signature, then the issuer, expiry, the realm's and the client's
 * not-before times, and the revoked-token table are checked.
 */
package org.keycloak.services.managers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.ProtocolMapperEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RevokedTokenEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.util.JsonSerialization;

/**
 * Issues and checks the realm's tokens. Their claims come from the protocol mappers of the client and of the client
 * scopes granted to it: its default scopes, and the optional ones that the request's {@code scope} names.
 */
public class TokenManager {

    /**
     * Values of the typ claim that claims() writes; getUserSession skips the online session lookup
     * when it finds OFFLINE.
     */
    public static final String BEARER = "Bearer";
    public static final String REFRESH = "Refresh";
    public static final String OFFLINE = "Offline";
    public static final String ID = "ID";
    public static final String OPENID = "openid";
    public static final String OFFLINE_ACCESS = "offline_access";
    /**
     * Keys in a protocol mapper's config; Mappers.apply runs a mapper for a token only when the
     * value under that token's key is "true".
     */
    public static final String ACCESS_TOKEN_CLAIM = "access.token.claim";
    public static final String ID_TOKEN_CLAIM = "id.token.claim";
    public static final String USERINFO_CLAIM = "userinfo.token.claim";

    private final Session session;
    private final RealmEntity realm;
    private final RealmRepresentation settings;

    public TokenManager(Session session, RealmEntity realm, RealmRepresentation settings) {
        this.session = session;
        this.realm = realm;
        this.settings = settings;
    }

    /**
     * Built from the base URL of the current request, so verifyToken rejects a token whose iss
     * came from a different base URL.
     */
    public String issuer() {
        return HttpRequests.baseUrl() + "/realms/" + realm.getName();
    }

    /** The granted scopes of a client for a {@code scope} parameter: its default scopes, and the optional ones named. */
    public List<ClientScopeEntity> getGrantedScopes(ClientEntity client, String scopeParam) {
        // Default scopes come first and the optional ones after, in that order; mappers run in
        // this order, so a later mapper that sets the same claim name wins.
        ClientManager clients = new ClientManager(session);
        Set<String> requested = scopeNames(scopeParam);
        return Stream.concat(clients.getClientScopes(client, true).stream(),
                clients.getClientScopes(client, false).stream().filter(scope -> requested.contains(scope.getName()))).toList();
    }

    /**
     * Null gives an empty set; otherwise the trimmed value is split on runs of whitespace, and
     * duplicates collapse in first-seen order, so " openid  email email" gives [openid, email].
     */
    public static Set<String> scopeNames(String scopeParam) {
        return scopeParam == null ? Set.of() : new LinkedHashSet<>(Arrays.asList(scopeParam.trim().split("\\s+")));
    }

    /**
     * The roles a client's tokens may carry, with its granted scopes: null for all (full scope allowed); else the client's
     * own roles, and the roles mapped to its scope or to its granted scopes' scope, with all the roles they hold.
     */
    public Set<RoleEntity> getScopeRoles(ClientEntity client, List<ClientScopeEntity> scopes) {
        // A null result means no filtering; Mappers.roles() checks for null before it intersects.
        if (new ClientManager(session).toRepresentation(client).fullScopeAllowed) {
            return null;
        }
        // The client's own client roles are always in scope.
        List<RoleEntity> roles = new ArrayList<>(session.createQuery("from RoleEntity where clientId = :client", RoleEntity.class)
                .setParameter("client", client.getId()).list());
        client.getScopeMappingIds().forEach(id -> roles.add(session.find(RoleEntity.class, id)));
        // Roles mapped to each granted client scope are added to the explicit scope mappings of
        // the client.
        scopes.forEach(scope -> roles.addAll(session.createQuery("select r from ClientScopeRoleMappingEntity m, RoleEntity r"
                + " where m.clientScope = :scope and r.id = m.roleId", RoleEntity.class).setParameter("scope", scope).list()));
        // Composites are expanded, so a composite role in scope also brings every role it holds,
        // at any depth.
        return UserManager.expandComposites(roles);
    }

    /** The {@code scope} of a token: openid where asked, and the granted scopes that go into tokens. */
    private String scope(String scopeParam, List<ClientScopeEntity> scopes) {
        ClientManager clients = new ClientManager(session);
        // openid comes first, and only when requested; then every granted scope name, unless its
        // include.in.token.scope attribute is exactly "false" (a missing attribute counts as
        // included). Example: param "openid email" with default scope profile and optional scope
        // email gives "openid profile email".
        return Stream.concat(scopeNames(scopeParam).contains(OPENID) ? Stream.of(OPENID) : Stream.empty(),
                scopes.stream().filter(scope -> !"false".equals(clients.toRepresentation(scope).attributes.get("include.in.token.scope")))
                        .map(ClientScopeEntity::getName)).collect(Collectors.joining(" "));
    }

    /**
     * The tokens of a client in a user session, for the scope of the client's session: an access token, a refresh token
     * where asked, and an ID token where the scope holds openid.
     */
    public AccessTokenResponse createTokenResponse(ClientEntity client, UserEntity user, UserSessionEntity userSession,
            boolean withRefreshToken) {
        // The user session must already hold a client session for this client; its stored scope,
        // not a new request's, decides the claims.
        Map<String, String> notes = userSession.clientSessions.get(client.getId()).notes;
        JwtClaims access = createClaims(BEARER, client, user, userSession, notes.get("scope"));
        AccessTokenResponse response = new AccessTokenResponse();
        response.token = sign(access);
        response.expiresIn = settings.accessTokenLifespan;
        response.sessionState = userSession.id;
        // The access token's scope claim is reused so the refresh token and the response carry the
        // same value.
        response.scope = (String) access.getClaimValue("scope");
        response.notBeforePolicy = settings.notBefore;
        if (withRefreshToken) {
            int now = UserSessionManager.currentTime();
            // Offline sessions get only the offline idle timeout; online ones get the earlier of
            // the idle limit and the session's maximum lifespan. Example: now 1000, idle 1800,
            // started 0, max 2000 gives min(2800, 2000) = 2000.
            int expiration = userSession.offline ? now + settings.offlineSessionIdleTimeout
                    : Math.min(now + settings.ssoSessionIdleTimeout, userSession.started + settings.ssoSessionMaxLifespan);
            JwtClaims refresh = claims(userSession.offline ? OFFLINE : REFRESH, client, user, userSession, expiration);
            // Refresh tokens are addressed to the realm itself, not to the client.
            refresh.setAudience(issuer());
            refresh.setClaim("scope", response.scope);
            response.refreshToken = sign(refresh);
            // Offline refresh tokens report 0 here rather than a remaining time.
            response.refreshExpiresIn = userSession.offline ? 0 : expiration - now;
        }
        // An ID token is issued only when the stored scope holds openid; a nonce from the
        // session's notes is echoed into it.
        if (scopeNames(notes.get("scope")).contains(OPENID)) {
            JwtClaims id = createClaims(ID, client, user, userSession, notes.get("scope"));
            if (notes.get("nonce") != null) {
                id.setClaim("nonce", notes.get("nonce"));
            }
            response.idToken = sign(id);
        }
        return response;
    }

    /** The claims of an access token (Bearer) or ID token of a client for a user in a session, for a scope parameter. */
    public JwtClaims createClaims(String type, ClientEntity client, UserEntity user, UserSessionEntity userSession, String scopeParam) {
        List<ClientScopeEntity> scopes = getGrantedScopes(client, scopeParam);
        // ID tokens get the same lifespan as access tokens.
        JwtClaims claims = claims(type, client, user, userSession, UserSessionManager.currentTime() + settings.accessTokenLifespan);
        // ID tokens get the client's clientId as aud and no scope claim; every other type gets the
        // computed scope claim.
        if (ID.equals(type)) {
            claims.setAudience(client.getClientId());
        } else {
            claims.setClaim("scope", scope(scopeParam, scopes));
        }
        // Any type other than ID selects the access-token key, so Refresh or Offline passed here
        // would run the access-token mappers.
        new Mappers(client, user, userSession, scopes).apply(claims, ID.equals(type) ? ID_TOKEN_CLAIM : ACCESS_TOKEN_CLAIM);
        return claims;
    }

    /** The claims of the user-info answer, for the scope that an access token carries. */
    public Map<String, Object> getUserInfo(ClientEntity client, UserEntity user, UserSessionEntity userSession, String scope) {
        // Only sub is set before the mappers; there is no iss, exp or typ here, unlike in
        // claims().
        JwtClaims claims = new JwtClaims();
        claims.setSubject(user.getId());
        new Mappers(client, user, userSession, getGrantedScopes(client, scope)).apply(claims, USERINFO_CLAIM);
        return claims.getClaimsMap();
    }

    /**
     * Claims shared by the token types: exp comes from the caller; jti is what verifyToken looks
     * up in the revoked-token table; azp is read back by clientNotBefore; sid is read back by
     * getUserSession.
     */
    private JwtClaims claims(String type, ClientEntity client, UserEntity user, UserSessionEntity userSession, int expiration) {
        JwtClaims claims = new JwtClaims();
        claims.setExpirationTime(NumericDate.fromSeconds(expiration));
        claims.setIssuedAtToNow();
        claims.setJwtId(KeycloakModelUtils.generateId());
        claims.setIssuer(issuer());
        claims.setSubject(user.getId());
        claims.setClaim("typ", type);
        claims.setClaim("azp", client.getClientId());
        claims.setClaim("sid", userSession.id);
        return claims;
    }

    /**
     * A link to the login actions that carries a signed action token of a type (such as {@code execute-actions}) for a
     * user, valid for a lifespan in seconds, with the given claims.
     */
    public String createActionTokenLink(String type, UserEntity user, String clientId, int lifespan, Map<String, Object> claims) {
        JwtClaims token = new JwtClaims();
        // The lifespan counts from now, in seconds; aud is the issuer, so the token is meant for
        // this realm's own endpoints.
        token.setExpirationTime(NumericDate.fromSeconds(UserSessionManager.currentTime() + lifespan));
        token.setIssuedAtToNow();
        token.setJwtId(KeycloakModelUtils.generateId());
        token.setIssuer(issuer());
        token.setAudience(issuer());
        if (user != null) {
            token.setSubject(user.getId());
        }
        token.setClaim("typ", type);
        token.setClaim("azp", clientId);
        // Caller claims are set last, so they can overwrite any of the standard claims above, typ
        // included.
        claims.forEach(token::setClaim);
        return issuer() + "/login-actions/action-token?key=" + sign(token) + "&client_id=" + clientId;
    }

    public String sign(JwtClaims claims) {
        return new KeyManager(session).sign(realm.getId(), claims);
    }

    /**
     * The claims of a token of this realm whose signature checks, that has not expired, was not issued before the realm's
     * not-before time, and was not revoked; else null.
     */
    public JwtClaims verifyToken(String token) {
        // A null token, or one KeyManager refuses, ends as null; jose4j getters throw
        // MalformedClaimException on a claim of the wrong type, which also yields null.
        JwtClaims claims = token == null ? null : new KeyManager(session).verify(realm.getId(), token);
        try {
            // The revocation lookup comes last and is skipped for tokens without jti. Example: iat
            // 500 with a realm notBefore of 600 is rejected even if unexpired.
            if (claims == null || !issuer().equals(claims.getIssuer())
                    || claims.getExpirationTime().getValue() < UserSessionManager.currentTime()
                    || claims.getIssuedAt().getValue() < settings.notBefore || claims.getIssuedAt().getValue() < clientNotBefore(claims)
                    || claims.getJwtId() != null && session.find(RevokedTokenEntity.class, claims.getJwtId()) != null) {
                return null;
            }
        } catch (MalformedClaimException e) {
            return null;
        }
        return claims;
    }

    private int clientNotBefore(JwtClaims claims) {
        ClientManager clients = new ClientManager(session);
        // The client is found by the azp claim; an unknown client gives 0, so only the realm's
        // not-before time applies.
        ClientEntity client = clients.getClientByClientId(realm.getId(), (String) claims.getClaimValue("azp"));
        return client == null ? 0 : clients.toRepresentation(client).notBefore;
    }

    /** The live user session that a token was issued in, online or offline; null when it has ended. */
    public UserSessionEntity getUserSession(JwtClaims claims) {
        UserSessionManager sessions = new UserSessionManager(session);
        String id = (String) claims.getClaimValue("sid");
        // Offline tokens search only offline sessions; other tokens try the online session first,
        // then fall back to an offline one with the same id.
        UserSessionEntity userSession = OFFLINE.equals(claims.getClaimValue("typ")) ? null
                : sessions.getUserSession(realm.getId(), settings, id, false);
        return userSession != null ? userSession : sessions.getUserSession(realm.getId(), settings, id, true);
    }

    /** The protocol mappers of a client and its granted scopes, applied to the claims of one token. */
    private final class Mappers {

        private final ClientEntity client;
        private final UserEntity user;
        private final UserSessionEntity userSession;
        private final List<ProtocolMapperEntity> mappers = new ArrayList<>();
        private final List<ClientScopeEntity> scopes;
        /**
         * Null until a role-based mapper first calls roles().
         */
        private Set<RoleEntity> roles;

        Mappers(ClientEntity client, UserEntity user, UserSessionEntity userSession, List<ClientScopeEntity> scopes) {
            this.client = client;
            this.user = user;
            this.userSession = userSession;
            this.scopes = scopes;
            mappers.addAll(client.getProtocolMappers());
            scopes.forEach(scope -> mappers.addAll(scope.getProtocolMappers()));
        }

        void apply(JwtClaims claims, String tokenType) {
            for (ProtocolMapperEntity mapper : mappers) {
                Map<String, String> config = mapper.getConfig();
                if (!"true".equals(config.get(tokenType))) {
                    continue;
                }
                // With no claim.name the value is null and setClaim sets nothing; mapper types
                // with no case here are ignored.
                String claim = config.get("claim.name");
                switch (mapper.getProtocolMapper()) {
                    case "oidc-sub-mapper" -> claims.setSubject(user.getId());
                    case "oidc-acr-mapper" -> claims.setClaim("acr", "1");
                    case "oidc-organization-membership-mapper" -> setClaim(claims, "organization", new OrganizationManager(session)
                            .getByMember(user).stream().map(OrganizationEntity::getAlias).toList());
                    // Null name parts are dropped before joining; with both null the result is ""
                    // and setClaim leaves the claim out.
                    case "oidc-full-name-mapper" -> setClaim(claims, "name", Stream.of(user.getFirstName(), user.getLastName())
                            .filter(name -> name != null).collect(Collectors.joining(" ")));
                    case "oidc-address-mapper" -> {
                        Map<String, Object> address = new LinkedHashMap<>();
                        for (String part : List.of("formatted", "street", "locality", "region", "postal_code", "country")) {
                            // Each part is read as a user attribute of the same name, except
                            // "street", which is written as street_address; setClaim drops null
                            // parts, and drops the whole address when all are null.
                            address.put("street".equals(part) ? "street_address" : part, userValue(part, false));
                        }
                        setClaim(claims, "address", address);
                    }
                    case "oidc-allowed-origins-mapper" -> setClaim(claims, "allowed-origins", webOrigins());
                    // Replaces aud with the clientIds of the other clients whose roles the user
                    // holds in scope; an empty list leaves the earlier aud in place, because
                    // setClaim skips it.
                    case "oidc-audience-resolve-mapper" -> setClaim(claims, "aud", roles().stream().filter(RoleEntity::isClientRole)
                            .map(RoleEntity::getClientId).filter(id -> !id.equals(client.getId())).distinct()
                            .map(id -> session.find(ClientEntity.class, id).getClientId()).toList());
                    // Sorted realm role names; a dotted claim name such as realm_access.roles
                    // nests them.
                    case "oidc-usermodel-realm-role-mapper" -> setClaim(claims, claim, roles().stream()
                            .filter(role -> !role.isClientRole()).map(RoleEntity::getName).sorted().toList());
                    // One claim per client: ${client_id} in the name is replaced by each client's
                    // clientId, so "resource_access.${client_id}.roles" becomes
                    // "resource_access.app.roles" for a client app.
                    case "oidc-usermodel-client-role-mapper" -> roles().stream().filter(RoleEntity::isClientRole)
                            .collect(Collectors.groupingBy(RoleEntity::getClientId)).forEach((id, clientRoles) ->
                                    setClaim(claims, claim.replace("${client_id}", session.find(ClientEntity.class, id).getClientId()),
                                            clientRoles.stream().map(RoleEntity::getName).sorted().toList()));
                    case "oidc-usersessionmodel-note-mapper" -> setClaim(claims, claim,
                            convert(userSession.notes.get(config.get("user.session.note")), config.get("jsonType.label")));
                    case "oidc-hardcoded-claim-mapper" -> setClaim(claims, claim,
                            convert(config.get("claim.value"), config.get("jsonType.label")));
                    // Both types read through userValue, so a property name such as email and a
                    // plain attribute name are handled alike; multivalued decides between a list
                    // and its first value.
                    case "oidc-usermodel-attribute-mapper", "oidc-usermodel-property-mapper" -> setClaim(claims, claim,
                            convert(userValue(config.get("user.attribute"), "true".equals(config.get("multivalued"))),
                                    config.get("jsonType.label")));
                    default -> {
                    }
                }
            }
        }

        private Set<RoleEntity> roles() {
            if (roles == null) {
                // getEffectiveRoles returns a fresh set, so retainAll can narrow it in place to
                // the client's scope roles; a null scope means full scope and no narrowing.
                roles = new UserManager(session).getEffectiveRoles(user);
                Set<RoleEntity> scope = getScopeRoles(client, scopes);
                if (scope != null) {
                    roles.retainAll(scope);
                }
            }
            return roles;
        }

        /** The client's web origins; {@code +} stands for the origins of its redirect URIs. */
        private List<String> webOrigins() {
            ClientRepresentation rep = new ClientManager(session).toRepresentation(client);
            // "+" becomes the origin of each http or https redirect URI: resolving "/" keeps the
            // scheme, host and port, and the trailing slash is then cut off. Redirect URIs that
            // are not http are dropped, and duplicate origins collapse.
            return rep.webOrigins.stream().flatMap(origin -> "+".equals(origin) ? rep.redirectUris.stream()
                    .filter(uri -> uri.startsWith("http")).map(uri -> URI.create(uri).resolve("/").toString().replaceAll("/$", ""))
                    : Stream.of(origin)).distinct().toList();
        }

        private Object userValue(String attribute, boolean multivalued) {
            if (attribute == null) {
                return null;
            }
            // Five names read user fields; any other name reads the user's attributes of that name
            // as a list in stored order.
            Object value = switch (attribute) {
                case "username" -> user.getUsername();
                case "email" -> user.getEmail();
                case "emailVerified" -> user.isEmailVerified();
                case "firstName" -> user.getFirstName();
                case "lastName" -> user.getLastName();
                default -> user.getAttributes().stream().filter(a -> attribute.equals(a.getName()))
                        .map(UserAttributeEntity::getValue).toList();
            };
            // Single-valued reads give the first value, or null when there is none.
            if (value instanceof List<?> values && !multivalued) {
                return values.isEmpty() ? null : values.get(0);
            }
            return value;
        }
    }

    /** The value of a claim in the JSON type that the mapper names. */
    private static Object convert(Object value, String type) {
        // Each list item is converted on its own; an empty list becomes null, so the claim is left
        // out.
        if (value instanceof List<?> values) {
            return values.isEmpty() ? null : values.stream().map(item -> convert(item, type)).toList();
        }
        if (value == null || type == null) {
            return value;
        }
        try {
            // Example: "12" as int gives 12, and "12a" throws and ends as null; boolean turns any
            // text other than "true" (in any case) into false; an unknown type gives the text.
            return switch (type) {
                case "long" -> Long.valueOf(value.toString());
                case "int" -> Integer.valueOf(value.toString());
                case "boolean" -> Boolean.valueOf(value.toString());
                case "JSON" -> JsonSerialization.readValue(value.toString(), Object.class);
                default -> value.toString();
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Sets a claim; a name with dots names a claim nested in objects. Null and empty values are left out. */
    @SuppressWarnings("unchecked")
    private static void setClaim(JwtClaims claims, String name, Object value) {
        // Null map entries are dropped, and a map left empty counts as null.
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> present = new LinkedHashMap<>();
            map.forEach((key, item) -> {
                if (item != null) {
                    present.put((String) key, item);
                }
            });
            value = present.isEmpty() ? null : present;
        }
        // Skipped values leave any claim already set under that name untouched; values that are
        // set overwrite it.
        if (name == null || value == null || "".equals(value) || value instanceof List<?> list && list.isEmpty()) {
            return;
        }
        // Example: "realm_access.roles" reuses or creates the top-level map realm_access and puts
        // roles into it; a top-level claim that is not a map can't be nested into.
        String[] path = name.split("\\.");
        if (path.length == 1) {
            claims.setClaim(name, value);
            return;
        }
        Map<String, Object> node = (Map<String, Object>) claims.getClaimValue(path[0]);
        if (node == null) {
            claims.setClaim(path[0], node = new LinkedHashMap<>());
        }
        for (int i = 1; i < path.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(path[i], key -> new LinkedHashMap<>());
        }
        node.put(path[path.length - 1], value);
    }
}
