package org.keycloak.protocol.oidc;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.quarkus.runner.ServerProcess;

/**
 * OIDC endpoints and the admin API of one server on a file database that the test can also open
 * over JDBC.
 */
class OIDCLoginProtocolServiceTest {

    private static final String TOKEN = "/realms/master/protocol/openid-connect/token";

    @TempDir
    static Path home;
    static ServerProcess server;
    static String dbUrl;

    @BeforeAll
    static void start() throws Exception {
        // AUTO_SERVER=TRUE lets this JVM open the H2 file that the server holds open.
        // NON_KEYWORDS=VALUE lets VALUE serve as an identifier.
        dbUrl = "jdbc:h2:file:" + home.resolve("db") + ";AUTO_SERVER=TRUE;NON_KEYWORDS=VALUE";
        // The bootstrap client boot/boot-secret authenticates introspection, the
        // client-credentials grant and node registration.
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin", "KC_BOOTSTRAP_ADMIN_CLIENT_ID", "boot",
                "KC_BOOTSTRAP_ADMIN_CLIENT_SECRET", "boot-secret"), "--db=dev-file", "--db-url=" + dbUrl, "--http-enabled=true",
                "--http-port={port}").awaitStarted();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** The claims of a token whose signature the realm's JWKS verifies. */
    private static JwtClaims verified(String token) throws Exception {
        JsonWebSignature jws = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(token);
        // The key is picked by the token's kid header. The null arguments leave key type, use and
        // algorithm unconstrained.
        jws.setKey(new JsonWebKeySet(server.get("/realms/master/protocol/openid-connect/certs").body())
                .findJsonWebKey(jws.getKeyIdHeaderValue(), null, null, null).getKey());
        assertTrue(jws.verifySignature());
        return JwtClaims.parse(jws.getPayload());
    }

    @Test
    void passwordGrantTokensAreSignedByTheListedKeyAndServeUserInfoAndRefresh() throws Exception {
        Map<String, Object> tokens = server.tokens("master",
                "grant_type=password&client_id=admin-cli&username=temp-admin&password=admin&scope=openid");
        String accessToken = (String) tokens.get("access_token");
        JwtClaims claims = verified(accessToken);
        assertEquals("http://localhost:" + server.port + "/realms/master", claims.getIssuer());
        assertEquals("Bearer", claims.getClaimValue("typ"));
        // Only typ and aud of the ID token are read, so it is not verified.
        JwtClaims id = JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization((String) tokens.get("id_token")))
                .getUnverifiedPayload());
        assertEquals("ID", id.getClaimValue("typ"));
        assertEquals(List.of("admin-cli"), id.getAudience());

        assertEquals("temp-admin", json(server.send("GET", "/realms/master/protocol/openid-connect/userinfo", accessToken, null))
                .get("preferred_username"));

        // admin-cli sends no secret on refresh.
        Map<String, Object> refreshed = server.tokens("master",
                "grant_type=refresh_token&client_id=admin-cli&refresh_token=" + tokens.get("refresh_token"));
        assertNotNull(refreshed.get("refresh_token"));
        assertNotEquals(accessToken, refreshed.get("access_token"));
    }

    @Test
    void introspectionSaysActiveUntilRevoked() throws Exception {
        String token = server.token("master", "temp-admin", "admin");
        String introspect = TOKEN + "/introspect";
        // Introspection is authenticated as the boot client.
        String form = "client_id=boot&client_secret=boot-secret&token=" + token;
        assertEquals(true, json(server.send("POST", introspect, null, form)).get("active"));
        assertEquals(200, server.send("POST", "/realms/master/protocol/openid-connect/revoke", null,
                "client_id=admin-cli&token=" + token).statusCode());
        // After revocation the response is exactly {"active": false}, with no other fields.
        assertEquals(Map.of("active", false), json(server.send("POST", introspect, null, form)));
    }

    @Test
    void grantErrors() throws Exception {
        var wrongPassword = server.send("POST", TOKEN, null, "grant_type=password&client_id=admin-cli&username=temp-admin&password=x");
        assertEquals(401, wrongPassword.statusCode());
        assertEquals("invalid_grant", json(wrongPassword).get("error"));
        var unknownGrant = server.send("POST", TOKEN, null, "grant_type=magic&client_id=admin-cli");
        assertEquals(400, unknownGrant.statusCode());
        assertEquals("unsupported_grant_type", json(unknownGrant).get("error"));
    }

    @Test
    void adminApiAuthenticatesAndAuthorisesByBearerToken() throws Exception {
        assertEquals(401, server.get("/admin/realms").statusCode());
        var realms = server.send("GET", "/admin/realms", server.token("master", "temp-admin", "admin"), null);
        assertEquals(200, realms.statusCode());
        assertTrue(realms.body().contains("\"realm\":\"master\""), realms.body());

        String serviceAccount = (String) server.tokens("master", "grant_type=client_credentials&client_id=boot&client_secret=boot-secret")
                .get("access_token");
        assertEquals(200, server.send("GET", "/admin/realms", serviceAccount, null).statusCode());

        // Copies temp-admin's realm and credential rows into a new user "plain" directly in the
        // database. plain can therefore log in with "admin" but holds no role mappings, and the
        // admin API answers 403.
        try (Connection db = DriverManager.getConnection(dbUrl, "sa", "password")) {
            db.createStatement().execute("insert into USER_ENTITY (ID, REALM_ID, USERNAME, ENABLED, EMAIL_VERIFIED)"
                    + " select 'plain', REALM_ID, 'plain', true, false from USER_ENTITY where USERNAME = 'temp-admin'");
            db.createStatement().execute("insert into CREDENTIAL (ID, USER_ID, TYPE, SECRET_DATA, CREDENTIAL_DATA) select 'plain',"
                    + " 'plain', TYPE, SECRET_DATA, CREDENTIAL_DATA from CREDENTIAL"
                    + " where USER_ID = (select ID from USER_ENTITY where USERNAME = 'temp-admin')");
        }
        assertEquals(403, server.send("GET", "/admin/realms", server.token("master", "plain", "admin"), null).statusCode());
    }

    @Test
    void pushedAuthorizationRequestStartsOneLogin() throws Exception {
        var pushed = server.send("POST", "/realms/master/protocol/openid-connect/ext/par/request", null,
                "client_id=account&response_type=code&redirect_uri=http://localhost:" + server.port + "/realms/master/account/");
        assertEquals(201, pushed.statusCode());
        String auth = "/realms/master/protocol/openid-connect/auth?client_id=account&request_uri=" + json(pushed).get("request_uri");
        // The pushed request_uri is good for one use. The first GET shows the login form and the
        // second gets 400.
        assertTrue(server.get(auth).body().contains("name=\"password\""));
        assertEquals(400, server.get(auth).statusCode());
    }

    @Test
    void clusterNodeIsRegisteredAndUnregistered() throws Exception {
        String form = "client_id=boot&client_secret=boot-secret&client_cluster_host=node1";
        // The node name comes from client_cluster_host. The client authenticates with the form's
        // client_id and secret.
        assertEquals(204, server.send("POST", "/realms/master/clients-managements/register-node", null, form).statusCode());
        String admin = server.token("master", "temp-admin", "admin");
        String client = "/admin/realms/master/clients/" + server.firstId("/admin/realms/master/clients?clientId=boot", admin);
        assertTrue(server.send("GET", client, admin, null).body().contains("\"node1\""));
        assertEquals(204, server.send("POST", "/realms/master/clients-managements/unregister-node", null, form).statusCode());
        assertFalse(server.send("GET", client, admin, null).body().contains("\"node1\""));
    }

    private static HttpResponse<String> docker(String credentials) throws Exception {
        // The docker-v2 endpoint takes user:password as Basic credentials.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port
                + "/realms/master/protocol/docker-v2/auth?service=registry&scope=repository:x:pull")).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void dockerTokenGrantsTheRequestedAccessUnderTheRealmKey() throws Exception {
        // The registry client must exist with protocol docker-v2 before the auth endpoint is
        // called.
        server.send("POST", "/admin/realms/master/clients", server.token("master", "temp-admin", "admin"),
                "{\"clientId\": \"registry\", \"protocol\": \"docker-v2\"}");
        // The scope repository:x:pull becomes a single access entry: type repository, name x,
        // actions [pull].
        assertEquals(List.of(Map.of("type", "repository", "name", "x", "actions", List.of("pull"))),
                verified((String) json(docker("temp-admin:admin")).get("token")).getClaimValue("access"));
        assertEquals(401, docker("temp-admin:wrong").statusCode());
    }

    @Test
    void hostnameDebugIsServedOnlyWithItsOption() throws Exception {
        // The server was started without the hostname-debug option.
        assertEquals(404, server.get("/realms/master/hostname-debug").statusCode());
    }

    @Test
    void discoveryPointsAtTheServer() throws Exception {
        Map<String, Object> configuration = json(server.get("/realms/master/.well-known/openid-configuration"));
        String base = "http://localhost:" + server.port + "/realms/master";
        assertEquals(base, configuration.get("issuer"));
        assertEquals(base + "/protocol/openid-connect/token", configuration.get("token_endpoint"));
        assertEquals(base + "/protocol/openid-connect/certs", configuration.get("jwks_uri"));
        assertTrue(((List<?>) configuration.get("grant_types_supported")).contains("client_credentials"));
        // An unknown well-known name and an unknown realm both give 404.
        assertEquals(404, server.get("/realms/master/.well-known/nothing").statusCode());
        assertEquals(404, server.get("/realms/nowhere/.well-known/openid-configuration").statusCode());
    }
}
