package org.keycloak.services.managers;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.resources.admin.AdminAuth;

/**
 * Who a request comes from: the client that calls a protocol endpoint, and the caller of the admin API.
 */
public class AuthenticationManager {

    public static final String REALM_MANAGEMENT = "realm-management";
    public static final String REALM_ADMIN = "realm-admin";
    public static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    private final Session session;

    public AuthenticationManager(Session session) {
        this.session = session;
    }

    /**
     * The client that calls: named by HTTP basic authentication, the form's {@code client_id}, or a signed JWT assertion,
     * and authenticated by its secret ({@code client_secret_basic}, {@code client_secret_post}) or the assertion
     * ({@code private_key_jwt}); a public client by its id alone. An unknown, disabled or wrongly authenticated client gets
     * {@code invalid_client}.
     */
    public ClientEntity authenticateClient(RealmEntity realm) {
        String clientId = HttpRequests.formParam("client_id");
        String secret = HttpRequests.formParam("client_secret");
        String assertion = HttpRequests.formParam("client_assertion");
        String[] pair = HttpRequests.basicCredentials();
        if (pair != null) {
            clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
        }
        JwtClaims claims = null;
        try {
            if (assertion != null && CLIENT_ASSERTION_TYPE.equals(HttpRequests.formParam("client_assertion_type"))) {
                claims = JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization(assertion)).getUnverifiedPayload());
                clientId = claims.getSubject();
            }
        } catch (Exception e) {
            throw new ErrorResponseException("invalid_client", "Client authentication with signed JWT failed", Response.Status.BAD_REQUEST);
        }
        if (clientId == null) {
            throw new ErrorResponseException("invalid_client", "Missing client_id parameter", Response.Status.BAD_REQUEST);
        }
        ClientManager clients = new ClientManager(session);
        ClientEntity client = clients.getClientByClientId(realm.getId(), clientId);
        ClientRepresentation rep = client == null ? null : clients.toRepresentation(client);
        if (rep != null && rep.bearerOnly) {
            throw new ErrorResponseException("invalid_client", "Bearer-only not allowed", Response.Status.BAD_REQUEST);
        }
        boolean authenticated = rep != null && rep.enabled && (rep.publicClient || (claims != null ? verifyAssertion(realm, rep, assertion, claims)
                : secret != null && rep.secret != null && MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
                        rep.secret.getBytes(StandardCharsets.UTF_8))));
        if (!authenticated) {
            throw new ErrorResponseException("invalid_client", "Invalid client or Invalid client credentials",
                    Response.Status.UNAUTHORIZED);
        }
        return client;
    }

    /**
     * Whether a client's JWT assertion ({@code private_key_jwt}) is signed by the key of its certificate
     * ({@code jwt.credential.certificate}), names the realm as audience, has not expired and was not used before.
     */
    private boolean verifyAssertion(RealmEntity realm, ClientRepresentation client, String assertion, JwtClaims claims) {
        try {
            String certificate = client.attributes.get("jwt.credential.certificate");
            JsonWebSignature jws = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(assertion);
            jws.setKey(CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate))).getPublicKey());
            String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
            long lifespan = claims.getExpirationTime().getValue() - UserSessionManager.currentTime();
            return jws.verifySignature() && client.clientId.equals(claims.getIssuer()) && lifespan > 0
                    && claims.getAudience().stream().anyMatch(audience -> audience.startsWith(issuer))
                    && CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS).putIfAbsent("jti:" + claims.getJwtId(), "",
                            lifespan, TimeUnit.SECONDS) == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The caller of the admin API, by its bearer token: an access token of this server whose signature checks, that has
     * not expired, of a live session and an enabled user. 401 otherwise.
     */
    public AdminAuth authenticateAdmin(String token) {
        try {
            String issuer = JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization(token)).getUnverifiedPayload()).getIssuer();
            RealmEntity realm = new RealmManager(session).getRealmByName(issuer.substring(issuer.lastIndexOf("/realms/") + 8));
            TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
            JwtClaims claims = tokens.verifyToken(token);
            UserSessionEntity userSession = claims == null ? null : tokens.getUserSession(claims);
            UserEntity user = userSession == null ? null : session.find(UserEntity.class, claims.getSubject());
            if (user != null && user.isEnabled() && TokenManager.BEARER.equals(claims.getClaimValue("typ"))) {
                Set<RoleEntity> roles = new UserManager(session).getEffectiveRoles(user);
                ClientEntity management = new ClientManager(session).getClientByClientId(realm.getId(), REALM_MANAGEMENT);
                boolean masterAdmin = realm.getName().equals(ApplianceBootstrap.MASTER_REALM) && roles.stream()
                        .anyMatch(role -> !role.isClientRole() && role.getName().equals(ApplianceBootstrap.ADMIN_ROLE));
                boolean realmAdmin = management != null && roles.stream().anyMatch(role -> role.isClientRole()
                        && role.getClientId().equals(management.getId()) && role.getName().equals(REALM_ADMIN));
                return new AdminAuth(realm, user, claims, masterAdmin, realmAdmin);
            }
        } catch (Exception e) {
            // an unreadable token, or one of no realm, is refused as a wrong one is
        }
        throw new NotAuthorizedException("Bearer");
    }
}
