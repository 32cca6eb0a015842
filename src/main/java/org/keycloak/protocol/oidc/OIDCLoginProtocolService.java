/*
 * Routes the OpenID Connect paths of one realm. Locator methods return sub-resources such as
 * AuthorizationEndpoint, TokenEndpoint and LogoutEndpoint for JAX-RS to dispatch into. The
 * out-of-band code page, the key set and the discovery document are answered directly here. Three
 * locators share AuthorizationEndpoint and differ only in the flow name they pass. Database reads
 * go through KeycloakModelUtils.runJobInTransaction, which is how the key set draws on the realm's
 * stored keys and the discovery document on its client scopes.
 */
package org.keycloak.protocol.oidc;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint;
import org.keycloak.protocol.oidc.endpoints.LoginStatusIframeEndpoint;
import org.keycloak.protocol.oidc.endpoints.LogoutEndpoint;
import org.keycloak.protocol.oidc.endpoints.ThirdPartyCookiesIframeEndpoint;
import org.keycloak.protocol.oidc.endpoints.TokenEndpoint;
import org.keycloak.protocol.oidc.endpoints.TokenRevocationEndpoint;
import org.keycloak.protocol.oidc.endpoints.UserInfoEndpoint;
import org.keycloak.protocol.oidc.par.endpoints.ParRootEndpoint;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.TokenManager;

/**
 * The OpenID Connect endpoints of a realm, under {@code /realms/{realm}/protocol/openid-connect}.
 */
public class OIDCLoginProtocolService {

    private final RealmEntity realm;

    public OIDCLoginProtocolService(RealmEntity realm) {
        this.realm = realm;
    }

    @Path("auth")
    public Object auth() {
        // The plain auth path passes null as the flow name, while registrations and
        // forgot-credentials pass their named flows.
        return new AuthorizationEndpoint(realm, null);
    }

    /** The registration page of a client's login. */
    @Path("registrations")
    public Object registrations(@QueryParam("token") String token) {
        return new AuthorizationEndpoint(realm, "registrationFlow");
    }

    /** The reset of credentials of a client's login. */
    @Path("forgot-credentials")
    public Object forgotCredentialsPage() {
        return new AuthorizationEndpoint(realm, "resetCredentialsFlow");
    }

    @Path("logout")
    public Object logout() {
        return new LogoutEndpoint(realm);
    }

    @Path("login-status-iframe.html")
    public Object getLoginStatusIframe() {
        return new LoginStatusIframeEndpoint(realm);
    }

    @Path("3p-cookies")
    public Object thirdPartyCookiesCheck() {
        // Unlike the other locators, this endpoint is built without the realm.
        return new ThirdPartyCookiesIframeEndpoint();
    }

    /** The page that shows an installed application's code ({@code urn:ietf:wg:oauth:2.0:oob}). */
    @GET
    @Path("oauth/oob")
    public Response installedAppUrnCallback(@QueryParam("code") String code, @QueryParam("error") String error,
            @QueryParam("error_description") String errorDescription) {
        // With a code, the page shows it. Otherwise it shows the error and its description joined
        // by ": ", or the invalidParameterMessage key when no error is given. For example,
        // error=access_denied with error_description=denied shows access_denied: denied.
        return KeycloakModelUtils.runJobInTransaction(session -> new LoginFormsManager(session, new RealmManager(session)
                .toRepresentation(realm), null).page("code.ftl", code != null ? Map.of("code", code)
                        : Map.of("error", error == null ? "invalidParameterMessage" : error + ": " + errorDescription)));
    }

    @Path("token")
    public Object token() {
        return new TokenEndpoint(realm);
    }

    @OPTIONS
    @Path("certs")
    public Response getVersionPreflight() {
        // Answers the CORS preflight for certs, allowing GET, so that browser clients can fetch
        // the key set.
        return Cors.preflight("GET");
    }

    /** The realm's enabled keys as a JSON Web Key Set. */
    @GET
    @Path("certs")
    @Produces({ MediaType.APPLICATION_JSON, "application/jwk-set+json" })
    public Response certs() {
        // Only enabled keys that have a public key are listed. Each is cast to RSAPublicKey and
        // published for signature use with RS256 under its own kid.
        List<Map<String, Object>> keys = KeycloakModelUtils.runJobInTransaction(session -> new KeyManager(session)
                .getKeys(realm.getId()).stream().filter(key -> key.enabled() && key.publicKey() != null).map(key -> {
                    RsaJsonWebKey jwk = new RsaJsonWebKey((RSAPublicKey) key.publicKey());
                    jwk.setKeyId(key.kid());
                    jwk.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);
                    jwk.setUse("sig");
                    // The certificate chain is set first because the getters below, called with
                    // true, derive the SHA-1 and SHA-256 thumbprints from it.
                    jwk.setCertificateChain(key.certificate());
                    jwk.setX509CertificateSha1Thumbprint(jwk.getX509CertificateSha1Thumbprint(true));
                    jwk.setX509CertificateSha256Thumbprint(jwk.getX509CertificateSha256Thumbprint(true));
                    // PUBLIC_ONLY keeps private key parameters out of the published set.
                    return jwk.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
                }).toList());
        // The wildcard origin lets scripts from any site read the key set.
        return Response.ok(Map.of("keys", keys), MediaType.APPLICATION_JSON).header("Access-Control-Allow-Origin", "*").build();
    }

    @Path("userinfo")
    public Object issueUserInfo() {
        return new UserInfoEndpoint(realm);
    }

    @Path("revoke")
    public Object revoke() {
        return new TokenRevocationEndpoint(realm);
    }

    /** Endpoints that extensions add: {@code par}, the pushed authorization requests. */
    @Path("ext/{extension}")
    public Object resolveExtension(@PathParam("extension") String extension) {
        // par is the only known extension; any other name gives 404.
        if ("par".equals(extension)) {
            return new ParRootEndpoint(realm);
        }
        throw new NotFoundException();
    }

    /** The realm's OpenID Connect discovery document, with the URLs of the server as the request reached it. */
    public Map<String, Object> getConfiguration() {
        String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
        // Every endpoint URL below is this prefix plus a path; for example, realm demo gives
        // …/realms/demo/protocol/openid-connect/token.
        String oidc = issuer + "/protocol/openid-connect";
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("issuer", issuer);
        configuration.put("authorization_endpoint", oidc + "/auth");
        configuration.put("token_endpoint", oidc + "/token");
        // Introspection sits under the token path, so requests to it reach the TokenEndpoint
        // locator.
        configuration.put("introspection_endpoint", oidc + "/token/introspect");
        configuration.put("userinfo_endpoint", oidc + "/userinfo");
        configuration.put("end_session_endpoint", oidc + "/logout");
        configuration.put("jwks_uri", oidc + "/certs");
        configuration.put("check_session_iframe", oidc + "/login-status-iframe.html");
        configuration.put("revocation_endpoint", oidc + "/revoke");
        configuration.put("grant_types_supported", List.of("authorization_code", "client_credentials", "password", "refresh_token"));
        configuration.put("response_types_supported", List.of("code", "none", "id_token", "token", "id_token token", "code id_token",
                "code token", "code id_token token"));
        configuration.put("response_modes_supported", List.of("query", "fragment", "form_post"));
        configuration.put("subject_types_supported", List.of("public"));
        configuration.put("id_token_signing_alg_values_supported", List.of(AlgorithmIdentifiers.RSA_USING_SHA256));
        configuration.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
        configuration.put("introspection_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
        configuration.put("revocation_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
        configuration.put("code_challenge_methods_supported", List.of("plain", "S256"));
        // openid always comes first, followed by the realm's client scope names ordered by name,
        // read in a separate transaction.
        List<String> scopes = new ArrayList<>(List.of(TokenManager.OPENID));
        scopes.addAll(KeycloakModelUtils.runJobInTransaction(session -> session.createQuery(
                "select name from ClientScopeEntity where realmId = :realm order by name", String.class)
                .setParameter("realm", realm.getId()).list()));
        configuration.put("scopes_supported", scopes);
        // A fixed list that does not depend on the realm's settings or mappers.
        configuration.put("claims_supported", List.of("aud", "sub", "iss", "auth_time", "name", "given_name", "family_name",
                "preferred_username", "email", "acr"));
        return configuration;
    }
}
