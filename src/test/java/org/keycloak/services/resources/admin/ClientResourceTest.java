package org.keycloak.services.resources.admin;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.util.JsonSerialization;

import io.quarkus.runner.ServerProcess;

/**
 * Each test class starts its own server on a fresh dev-file database in a temporary home, so every
 * test here shares the realm "apps". Each test creates clients under its own client id and does
 * not depend on the others.
 */
class ClientResourceTest {

    private static final String CLIENTS = "/admin/realms/apps/clients";

    @TempDir
    static Path home;
    static ServerProcess server;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        // Every admin call in this class uses this one master-realm token.
        admin = server.token("master", "temp-admin", "admin");
        // The user uma has an email address so that the email claim can be seen and then removed
        // in clientScopesDecideTheClaims.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "apps", "users": [{"username": "uma", "email": "uma@apps.test", "enabled": true,
                 "credentials": [{"type": "password", "value": "uma"}]}]}""").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Creates a client and answers its path. */
    private static String create(String json) throws Exception {
        var created = server.send("POST", CLIENTS, admin, json);
        assertEquals(201, created.statusCode(), created.body());
        String location = created.headers().firstValue("Location").orElseThrow();
        return location.substring(location.indexOf("/admin/"));
    }

    /**
     * The payload is read without checking the signature. This is enough to inspect claims, but it
     * proves nothing about who signed the token.
     */
    private static JwtClaims claims(Map<String, Object> tokens) throws Exception {
        return JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization((String) tokens.get("access_token")))
                .getUnverifiedPayload());
    }

    @Test
    void secretsMappersAndInstallation() throws Exception {
        String service = create("{\"clientId\": \"service\", \"secret\": \"first\", \"serviceAccountsEnabled\": true}");
        // A client id is unique within the realm, so a second create with the same id gets 409
        // even with no other fields.
        assertEquals(409, server.send("POST", CLIENTS, admin, "{\"clientId\": \"service\"}").statusCode());
        assertTrue(server.tokens("apps", "grant_type=client_credentials&client_id=service&client_secret=first").containsKey("access_token"));

        // Regenerating the secret makes the old one fail at once with invalid_client. Later calls
        // must use the returned value.
        String secret = (String) json(server.send("POST", service + "/client-secret", admin, null)).get("value");
        assertEquals("invalid_client", server.tokens("apps", "grant_type=client_credentials&client_id=service&client_secret=first")
                .get("error"));

        // The hardcoded-claim mapper adds tier=gold to this client's access tokens. The claim is
        // checked both in a real token and in the evaluated example token.
        assertEquals(201, server.send("POST", service + "/protocol-mappers/models", admin, """
                {"name": "tier", "protocol": "openid-connect", "protocolMapper": "oidc-hardcoded-claim-mapper",
                 "config": {"claim.name": "tier", "claim.value": "gold", "access.token.claim": "true"}}""").statusCode());
        assertEquals("gold", claims(server.tokens("apps", "grant_type=client_credentials&client_id=service&client_secret=" + secret))
                .getClaimValue("tier"));
        // The example-token endpoint needs a user id, and for a client-credentials client that
        // user is its service account.
        String account = (String) json(server.send("GET", service + "/service-account-user", admin, null)).get("id");
        assertEquals("gold", json(server.send("GET", service + "/evaluate-scopes/generate-example-access-token?userId=" + account,
                admin, null)).get("tier"));

        // The adapter configuration carries the current secret, which is the regenerated one and
        // no longer "first".
        Map<String, Object> installation = json(server.send("GET", service + "/installation/providers/keycloak-oidc-keycloak-json",
                admin, null));
        assertEquals("apps", installation.get("realm"));
        assertEquals("service", installation.get("resource"));
        assertEquals(Map.of("secret", secret), installation.get("credentials"));

        assertEquals(204, server.send("DELETE", service, admin, null).statusCode());
        assertEquals(404, server.send("GET", service, admin, null).statusCode());
    }

    @Test
    void clientScopesDecideTheClaims() throws Exception {
        String web = create("{\"clientId\": \"web\", \"secret\": \"w\", \"directAccessGrantsEnabled\": true}");
        String login = "grant_type=password&client_id=web&client_secret=w&username=uma&password=uma";
        // Before any change, email comes from the realm's default "email" client scope. Detaching
        // that scope from the client drops the claim.
        assertEquals("uma@apps.test", claims(server.tokens("apps", login)).getClaimValue("email"));
        String email = scopeId("email");
        assertEquals(204, server.send("DELETE", web + "/default-client-scopes/" + email, admin, null).statusCode());
        assertFalse(claims(server.tokens("apps", login)).hasClaim("email"));

        var created = server.send("POST", "/admin/realms/apps/client-scopes", admin, """
                {"name": "team", "protocol": "openid-connect", "protocolMappers": [{"name": "team", "protocolMapper":
                 "oidc-hardcoded-claim-mapper", "config": {"claim.name": "team", "claim.value": "blue", "access.token.claim": "true"}}]}""");
        assertEquals(201, created.statusCode());
        // The scope is attached as optional, so its mappers apply only when "team" is named in the
        // scope parameter.
        assertEquals(204, server.send("PUT", web + "/optional-client-scopes/" + scopeId("team"), admin, null).statusCode());
        String evaluate = web + "/evaluate-scopes/protocol-mappers?scope=";
        // %20 is the encoded space that separates scope names.
        assertFalse(server.send("GET", evaluate + "openid", admin, null).body().contains("\"containerName\":\"team\""));
        assertTrue(server.send("GET", evaluate + "openid%20team", admin, null).body().contains("\"containerName\":\"team\""));
        assertEquals("blue", claims(server.tokens("apps", login + "&scope=team")).getClaimValue("team"));
    }

    /**
     * Looks the scope id up by name among all client scopes of the realm. orElseThrow fails the
     * test if no scope has that name.
     */
    private static String scopeId(String name) throws Exception {
        return (String) JsonSerialization.readValue(server.send("GET", "/admin/realms/apps/client-scopes", admin, null).body(), List.class)
                .stream().filter(scope -> name.equals(((Map<?, ?>) scope).get("name"))).findFirst()
                .map(scope -> ((Map<?, ?>) scope).get("id")).orElseThrow();
    }

    @Test
    void signedJwtAuthenticatesWithTheDownloadedKey() throws Exception {
        // A client-jwt client has no secret. It authenticates only with assertions signed by the
        // key downloaded below.
        String signed = create("{\"clientId\": \"signed\", \"clientAuthenticatorType\": \"client-jwt\", \"serviceAccountsEnabled\": true}");
        // The response is a binary keystore, so it is read as raw bytes. The alias and passwords
        // sent here must match those used to load the store and the key below.
        byte[] download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + signed
                + "/certificates/jwt.credential/generate-and-download")).header("Authorization", "Bearer " + admin)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"format\": \"PKCS12\", \"keyAlias\": \"signed\", \"keyPassword\": \"pw\", \"storePassword\": \"pw\"}"))
                .build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(download), "pw".toCharArray());
        // The issuer and subject are both the client id, and the audience is the realm's issuer
        // URL. A fresh jti and a one-minute expiry keep the assertion single-use and short-lived.
        JwtClaims assertion = new JwtClaims();
        assertion.setIssuer("signed");
        assertion.setSubject("signed");
        assertion.setAudience("http://localhost:" + server.port + "/realms/apps");
        assertion.setGeneratedJwtId();
        assertion.setExpirationTimeMinutesInTheFuture(1);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(assertion.toJson());
        jws.setKey((PrivateKey) store.getKey("signed", "pw".toCharArray()));
        // The algorithm must match the type of the downloaded key.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        // No client_id is sent, so the client is identified from the assertion alone. The compact
        // serialization is base64url with dots and needs no further encoding.
        assertTrue(server.tokens("apps", "grant_type=client_credentials&client_assertion_type="
                + "urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer&client_assertion=" + jws.getCompactSerialization())
                .containsKey("access_token"));
    }

    @Test
    void initialAccessTokensAndClientPolicies() throws Exception {
        String access = "/admin/realms/apps/clients-initial-access";
        Map<String, Object> created = json(server.send("POST", access, admin, "{\"count\": 2, \"expiration\": 600}"));
        assertTrue(created.containsKey("token"));
        assertTrue(server.send("GET", access, admin, null).body().contains((String) created.get("id")));
        assertEquals(204, server.send("DELETE", access + "/" + created.get("id"), admin, null).statusCode());
        // The exact "[]" only holds while no other initial access token exists in the realm.
        assertEquals("[]", server.send("GET", access, admin, null).body());

        String profiles = "/admin/realms/apps/client-policies/profiles";
        assertEquals(400, server.send("PUT", profiles, admin, "{\"profiles\": [{\"name\": \"p\", \"executors\": [{\"executor\": \"nope\"}]}]}")
                .statusCode());
        // The client is created before the policy below starts to apply to every client.
        create("{\"clientId\": \"policed\", \"secret\": \"p\", \"attributes\": {\"client.type\": \"service-account\"}}");
        assertEquals(204, server.send("PUT", profiles, admin, """
                {"profiles": [{"name": "jwt-only", "executors": [{"executor": "secure-client-authenticator",
                 "configuration": {"allowed-client-authenticators": ["client-jwt"]}}]}]}""").statusCode());
        String policies = "/admin/realms/apps/client-policies/policies";
        assertEquals(204, server.send("PUT", policies, admin, """
                {"policies": [{"name": "all", "enabled": true, "conditions": [{"condition": "any-client", "configuration": {}}],
                 "profiles": ["jwt-only"]}]}""").statusCode());
        // With the jwt-only profile in force, authentication by secret is refused.
        assertEquals("invalid_client", server.tokens("apps", "grant_type=client_credentials&client_id=policed&client_secret=p").get("error"));
        // An empty policy list lifts the rule again, and other tests in the realm see no policy.
        assertEquals(204, server.send("PUT", policies, admin, "{\"policies\": []}").statusCode());
        assertTrue(server.tokens("apps", "grant_type=client_credentials&client_id=policed&client_secret=p").containsKey("access_token"));
    }
}
