package org.keycloak.services.resources.admin;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.util.JsonSerialization;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.quarkus.runner.ServerProcess;

class RealmAdminResourceTest {

    /**
     * The same body is posted twice, and the second time it gets 409. Alice holds "member" only
     * through the group "staff". Boss holds realm-admin and has an email address, which the SMTP
     * test needs. Events and admin events must stay enabled for the event checks.
     */
    private static final String ACME = """
            {"realm": "acme", "eventsEnabled": true, "adminEventsEnabled": true,
             "roles": {"realm": [{"name": "member"}]},
             "groups": [{"name": "staff", "realmRoles": ["member"]}],
             "clients": [{"clientId": "app", "secret": "app-secret", "directAccessGrantsEnabled": true, "serviceAccountsEnabled": true}],
             "users": [{"username": "alice", "enabled": true, "groups": ["/staff"], "credentials": [{"type": "password", "value": "alice"}]},
                       {"username": "boss", "enabled": true, "email": "boss@acme.test", "credentials": [{"type": "password", "value": "boss"}],
                        "clientRoles": {"realm-management": ["realm-admin"]}}]}""";

    @TempDir
    static Path home;
    static ServerProcess server;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        assertEquals(201, server.send("POST", "/admin/realms", admin, ACME).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static JwtClaims claims(Map<String, Object> tokens) throws Exception {
        return JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization((String) tokens.get("access_token")))
                .getUnverifiedPayload());
    }

    /**
     * Answers the token response as it comes. On wrong credentials it holds "error" instead of
     * throwing.
     */
    private static Map<String, Object> login(String password) throws Exception {
        return server.tokens("acme", "grant_type=password&client_id=app&client_secret=app-secret&username=alice&password=" + password);
    }

    @Test
    void importedRealmIssuesTokensWithItsRolesAndRefusesATakenName() throws Exception {
        assertEquals(409, server.send("POST", "/admin/realms", admin, ACME).statusCode());
        // The role is reached only through group membership, never mapped to alice directly.
        Map<?, ?> realmAccess = (Map<?, ?>) claims(login("alice")).getClaimValue("realm_access");
        assertTrue(((List<?>) realmAccess.get("roles")).contains("member"), realmAccess.toString());
    }

    @Test
    void settingsTakeEffectAndAreRecordedAsEvents() throws Exception {
        assertEquals(204, server.send("PUT", "/admin/realms/acme", admin, "{\"accessTokenLifespan\": 123}").statusCode());
        JwtClaims claims = claims(login("alice"));
        // exp minus iat equals the lifespan in seconds: 123.
        assertEquals(123, claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue());
        assertEquals(123, json(server.send("GET", "/admin/realms/acme", admin, null)).get("accessTokenLifespan"));

        // Needs eventsEnabled. The failed login is stored as LOGIN_ERROR with the reason
        // invalid_user_credentials.
        login("wrong");
        assertTrue(server.send("GET", "/admin/realms/acme/events?type=LOGIN_ERROR", admin, null).body().contains("invalid_user_credentials"));
        // Needs adminEventsEnabled. The PUT above is the UPDATE being looked for.
        assertTrue(server.send("GET", "/admin/realms/acme/admin-events", admin, null).body().contains("\"operationType\":\"UPDATE\""));
    }

    @Test
    void keyMetadataNamesTheJwksKey() throws Exception {
        Map<?, ?> active = (Map<?, ?>) json(server.send("GET", "/admin/realms/acme/keys", admin, null)).get("active");
        Map<?, ?> jwk = (Map<?, ?>) ((List<?>) json(server.get("/realms/acme/protocol/openid-connect/certs")).get("keys")).get(0);
        // "active" maps an algorithm to the kid of the key currently used for it.
        assertEquals(jwk.get("kid"), active.get("RS256"));
    }

    @Test
    void localizedTextIsServedWithTheTheme() throws Exception {
        assertEquals(204, server.send("POST", "/admin/realms/acme/localization/de", admin, "{\"loginTitle\": \"Willkommen\"}").statusCode());
        // Texts stored for a locale are served by the theme resource endpoint as key/value
        // entries.
        assertTrue(server.get("/resources/acme/login/de").body().contains("{\"key\":\"loginTitle\",\"value\":\"Willkommen\"}"));
    }

    @Test
    void bruteForceLocksOutUntilCleared() throws Exception {
        // With failureFactor 2, two failures lock alice out, so even her right password then gets
        // invalid_grant.
        server.send("PUT", "/admin/realms/acme", admin, "{\"bruteForceProtected\": true, \"failureFactor\": 2}");
        login("wrong");
        login("wrong");
        assertEquals("invalid_grant", login("alice").get("error"));
        // Every failed login in this realm is alice's, so whichever single event comes back
        // carries her id.
        String userId = (String) ((Map<?, ?>) JsonSerialization.readValue(server.send("GET", "/admin/realms/acme/events?type=LOGIN_ERROR&max=1",
                admin, null).body(), List.class).get(0)).get("userId");
        String status = "/admin/realms/acme/attack-detection/brute-force/users/" + userId;
        assertEquals(true, json(server.send("GET", status, admin, null)).get("disabled"));
        assertEquals(204, server.send("DELETE", status, admin, null).statusCode());
        assertTrue(login("alice").containsKey("access_token"));
        // Protection is turned off again so later failed logins in this realm cannot lock alice.
        server.send("PUT", "/admin/realms/acme", admin, "{\"bruteForceProtected\": false}");
    }

    @Test
    void partialExportMasksSecretsAndPartialImportSkipsWhatExists() throws Exception {
        List<?> clients = (List<?>) json(server.send("POST", "/admin/realms/acme/partial-export?exportClients=true", admin, null))
                .get("clients");
        // Exported secrets are replaced by ten asterisks.
        assertTrue(clients.stream().map(Map.class::cast).anyMatch(client -> client.get("clientId").equals("app")
                && client.get("secret").equals("**********")), clients.toString());
        // With SKIP, alice already exists and is skipped, and carol is new and is added: 1 and 1.
        Map<String, Object> result = json(server.send("POST", "/admin/realms/acme/partialImport", admin,
                "{\"ifResourceExists\": \"SKIP\", \"users\": [{\"username\": \"alice\"}, {\"username\": \"carol\"}]}"));
        assertEquals(1, result.get("skipped"));
        assertEquals(1, result.get("added"));
    }

    @Test
    void smtpTestMailReachesTheRealmAdministrator() throws Exception {
        // Listens on a free loopback port. It is stopped in finally so that a failed assertion
        // does not leave the port taken.
        GreenMail mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        try {
            // The test mail goes to the calling admin's own address. The caller is boss, an acme
            // realm admin with an email, rather than the master admin.
            String boss = server.token("acme", "boss", "boss");
            var sent = server.send("POST", "/admin/realms/acme/testSMTPConnection", boss,
                    "{\"host\": \"127.0.0.1\", \"port\": \"" + mail.getSmtp().getPort() + "\", \"from\": \"kc@acme.test\"}");
            assertEquals(204, sent.statusCode(), sent.body());
            assertEquals("boss@acme.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            mail.stop();
        }
    }

    @Test
    void deletedRealmIsGone() throws Exception {
        assertEquals(201, server.send("POST", "/admin/realms", admin, "{\"realm\": \"short-lived\"}").statusCode());
        assertEquals(204, server.send("DELETE", "/admin/realms/short-lived", admin, null).statusCode());
        assertEquals(404, server.send("GET", "/admin/realms/short-lived", admin, null).statusCode());
        // After deletion both the admin API and the public realm endpoint answer 404.
        assertEquals(404, server.get("/realms/short-lived").statusCode());
    }
}
