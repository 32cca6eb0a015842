/*
 * Tests the admin user endpoints of realm "people" on one server started for the class, with a
 * GreenMail SMTP server on a free local port standing in as the realm's mail server. Setup imports
 * the realm with an eight-character password policy, a staff group, an OIDC identity provider
 * alias and a confidential client app that allows password grants. Each test creates its own user
 * through create, which returns the user's admin path, then drives that path and checks replies,
 * token requests and received mail.
 */
package org.keycloak.services.resources.admin;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.util.JsonSerialization;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import io.quarkus.runner.ServerProcess;

class UserResourceTest {

    /**
     * Collection endpoint for users of the imported realm; create and the search checks build on
     * it.
     */
    private static final String USERS = "/admin/realms/people/users";

    @TempDir
    static Path home;
    static ServerProcess server;
    /**
     * Shared SMTP receiver; the realm's smtpServer points at its port, so mail the server sends
     * lands here.
     */
    static GreenMail mail;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        // The mail server is started before the realm import because the import writes its port
        // into the realm's SMTP settings.
        mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        // length(8) is the policy the password test checks: "short" (5 characters) fails it,
        // "long-enough" (11) passes.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "people", "passwordPolicy": "length(8)", "groups": [{"name": "staff"}],
                 "identityProviders": [{"alias": "corp", "providerId": "oidc"}],
                 "clients": [{"clientId": "app", "secret": "s", "directAccessGrantsEnabled": true}],
                 "smtpServer": {"host": "127.0.0.1", "port": "%d", "from": "kc@people.test"}}""".formatted(mail.getSmtp().getPort()))
                .statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        mail.stop();
    }

    /** Creates a user and answers its path. */
    private static String create(String username) throws Exception {
        var created = server.send("POST", USERS, admin, "{\"username\": \"" + username + "\", \"email\": \"" + username
                + "@people.test\", \"enabled\": true}");
        assertEquals(201, created.statusCode(), created.body());
        String location = created.headers().firstValue("Location").orElseThrow();
        return location.substring(location.indexOf("/admin/"));
    }

    /**
     * Returns the raw token-endpoint reply so callers can check either access_token or an error
     * field.
     */
    private static Map<String, Object> login(String username, String password) throws Exception {
        return server.tokens("people", "grant_type=password&client_id=app&client_secret=s&username=" + username + "&password=" + password);
    }

    @Test
    void createSearchAndDeleteUsers() throws Exception {
        String dora = create("dora");
        // A second user with the same username is refused with 409.
        assertEquals(409, server.send("POST", USERS, admin, "{\"username\": \"dora\"}").statusCode());
        var invalid = server.send("POST", USERS, admin, "{\"username\": \"eve\", \"email\": \"not-an-email\"}");
        assertEquals(400, invalid.statusCode());
        assertEquals("error-invalid-email", json(invalid).get("errorMessage"));
        // search matches part of the name, so "dor" finds dora.
        assertTrue(server.send("GET", USERS + "?search=dor", admin, null).body().contains("\"username\":\"dora\""));
        assertEquals("1", server.send("GET", USERS + "/count?email=dora@people.test", admin, null).body());
        // gail is created with her own email, then updated to take dora's; an email already used
        // by another user gives 409.
        assertEquals(409, server.send("PUT", create("gail"), admin, "{\"username\": \"gail\", \"email\": \"dora@people.test\"}").statusCode());
        assertEquals(204, server.send("DELETE", dora, admin, null).statusCode());
        assertEquals(404, server.send("GET", dora, admin, null).statusCode());
    }

    @Test
    void passwordsFollowThePolicyAndTemporaryOnesBlockTheLogin() throws Exception {
        String fred = create("fred");
        // The reply names the failed policy rule in its error field.
        var tooShort = server.send("PUT", fred + "/reset-password", admin, "{\"type\": \"password\", \"value\": \"short\"}");
        assertEquals(400, tooShort.statusCode());
        assertEquals("invalidPasswordMinLengthMessage", json(tooShort).get("error"));
        server.send("PUT", fred + "/reset-password", admin, "{\"type\": \"password\", \"value\": \"long-enough\", \"temporary\": true}");
        // A temporary password adds a required action, so the direct grant is refused even with
        // the right password.
        assertEquals("Account is not fully set up", login("fred", "long-enough").get("error_description"));
        server.send("PUT", fred + "/reset-password", admin, "{\"type\": \"password\", \"value\": \"long-enough\", \"temporary\": false}");
        assertTrue(login("fred", "long-enough").containsKey("access_token"));

        // Index 0 is taken because fred has only the password credential set above; the type check
        // confirms it.
        Map<?, ?> password = (Map<?, ?>) JsonSerialization.readValue(server.send("GET", fred + "/credentials", admin, null).body(),
                List.class).get(0);
        assertEquals("password", password.get("type"));
        // The label is sent as a plain text body, not as JSON.
        assertEquals(204, server.send("PUT", fred + "/credentials/" + password.get("id") + "/userLabel", admin, "My password").statusCode());
        assertTrue(server.send("GET", fred + "/credentials", admin, null).body().contains("\"userLabel\":\"My password\""));
    }

    @Test
    void executeActionsEmailCarriesAnActionTokenLink() throws Exception {
        String gina = create("gina");
        assertEquals(204, server.send("PUT", gina + "/execute-actions-email", admin, "[\"UPDATE_PASSWORD\"]").statusCode());
        // Waits up to 5000 ms for one message to arrive.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
        assertTrue(body.contains("/realms/people/login-actions/action-token?key="), body);
    }

    @Test
    void sessionsEndWithLogout() throws Exception {
        String hank = create("hank");
        server.send("PUT", hank + "/reset-password", admin, "{\"type\": \"password\", \"value\": \"hank-secret\", \"temporary\": false}");
        Map<String, Object> tokens = login("hank", "hank-secret");
        // One password grant gives exactly one session.
        assertEquals(1, JsonSerialization.readValue(server.send("GET", hank + "/sessions", admin, null).body(), List.class).size());
        assertEquals(204, server.send("POST", hank + "/logout", admin, null).statusCode());
        // After the admin logout the refresh token from before is refused with invalid_grant.
        assertEquals("invalid_grant", server.tokens("people", "grant_type=refresh_token&client_id=app&client_secret=s&refresh_token="
                + tokens.get("refresh_token")).get("error"));
    }

    @Test
    void groupsAndLinkedIdentities() throws Exception {
        String ivy = create("ivy");
        // A partial export with groups is read to find staff's id; index 0 works because the realm
        // import defines only that group.
        List<?> groups = (List<?>) json(server.send("POST", "/admin/realms/people/partial-export?exportGroupsAndRoles=true", admin, null))
                .get("groups");
        String staff = (String) ((Map<?, ?>) groups.get(0)).get("id");
        assertEquals(204, server.send("PUT", ivy + "/groups/" + staff, admin, null).statusCode());
        assertTrue(server.send("GET", ivy + "/groups", admin, null).body().contains("\"path\":\"/staff\""));
        assertEquals(204, server.send("DELETE", ivy + "/groups/" + staff, admin, null).statusCode());
        assertEquals("[]", server.send("GET", ivy + "/groups", admin, null).body());

        String link = ivy + "/federated-identity/corp";
        // corp is the identity provider alias from the realm import; the linked user id and name
        // are free values checked on the next line.
        assertEquals(204, server.send("POST", link, admin, "{\"userId\": \"c-1\", \"userName\": \"ivy.corp\"}").statusCode());
        assertTrue(server.send("GET", ivy + "/federated-identity", admin, null).body().contains("\"userName\":\"ivy.corp\""));
        assertEquals(204, server.send("DELETE", link, admin, null).statusCode());
        assertEquals("[]", server.send("GET", ivy + "/federated-identity", admin, null).body());
    }
}
