/*
 * Exercises the admin REST API of one server started for the whole class on a fresh file database
 * in a temporary home, driven through the ServerProcess helper. Setup logs in as the bootstrap
 * admin and imports realm "corp" with two confidential clients, one of them limited to
 * scope-mapped roles, and a password user kim. Every test reuses that realm, the admin token and
 * kim, so roles and groups made in one test stay visible to the others. Assignments are checked by
 * reading them back and by decoding the access token a password grant for kim yields.
 */
package org.keycloak.services.resources.admin;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import io.quarkus.runner.ServerProcess;

class RoleContainerResourceTest {

    /**
     * Base path of the imported realm, which every realm-level request in these tests is built on.
     */
    private static final String REALM = "/admin/realms/corp";

    /**
     * Static so that one temporary directory serves as the server home for all tests in the class.
     */
    @TempDir
    static Path home;
    static ServerProcess server;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        // Logs in with the bootstrap user temp-admin and the password set through
        // KC_BOOTSTRAP_ADMIN_PASSWORD just above; the token is reused by every admin call.
        admin = server.token("master", "temp-admin", "admin");
        // "narrow" sets fullScopeAllowed to false, so its tokens carry only roles that are
        // scope-mapped to it, which the first test relies on.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "corp", "clients": [{"clientId": "app", "secret": "s", "directAccessGrantsEnabled": true},
                  {"clientId": "narrow", "secret": "s", "directAccessGrantsEnabled": true, "fullScopeAllowed": false}],
                 "users": [{"username": "kim", "enabled": true, "credentials": [{"type": "password", "value": "kim"}]}]}""").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Runs a password grant as kim for the given client and decodes the access token's payload
     * without checking its signature, since only the claims are asserted.
     */
    private static JwtClaims login(String client) throws Exception {
        Map<String, Object> tokens = server.tokens("corp", "grant_type=password&client_id=" + client
                + "&client_secret=s&username=kim&password=kim");
        return JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization((String) tokens.get("access_token")))
                .getUnverifiedPayload());
    }

    @Test
    void tokensCarryTheRolesOfGroupsCompositesAndScope() throws Exception {
        // Status is not asserted; reader only has to exist so editor can take it as a composite.
        server.send("POST", REALM + "/roles", admin, "{\"name\": \"reader\"}");
        assertEquals(201, server.send("POST", REALM + "/roles", admin, "{\"name\": \"editor\"}").statusCode());
        // A second role with the same name is rejected with 409.
        assertEquals(409, server.send("POST", REALM + "/roles", admin, "{\"name\": \"editor\"}").statusCode());
        assertEquals(204, server.send("POST", REALM + "/roles/editor/composites", admin, "[{\"name\": \"reader\"}]").statusCode());
        String app = server.firstId(REALM + "/clients?clientId=app", admin);
        server.send("POST", REALM + "/clients/" + app + "/roles", admin, "{\"name\": \"deploy\"}");
        // The client role is fetched to get its id, because the client role mapping on the next
        // lines sends the role by id, not by name.
        String deploy = (String) json(server.send("GET", REALM + "/clients/" + app + "/roles/deploy", admin, null)).get("id");
        String team = created(server.send("POST", REALM + "/groups", admin, "{\"name\": \"team\"}").headers().firstValue("Location"));
        String kim = server.firstId(REALM + "/users?username=kim", admin);
        // kim gets editor and deploy only through the team group, never directly, so the token
        // checks show group inheritance.
        server.send("PUT", REALM + "/users/" + kim + "/groups/" + team, admin, null);
        server.send("POST", REALM + "/groups/" + team + "/role-mappings/realm", admin, "[{\"name\": \"editor\"}]");
        server.send("POST", REALM + "/groups/" + team + "/role-mappings/clients/" + app, admin, "[{\"id\": \"" + deploy + "\"}]");

        JwtClaims claims = login("app");
        List<?> realmRoles = (List<?>) ((Map<?, ?>) claims.getClaimValue("realm_access")).get("roles");
        // reader is never mapped to kim or the group; it appears only because editor is a
        // composite containing it.
        assertTrue(realmRoles.containsAll(List.of("editor", "reader")), realmRoles.toString());
        assertEquals(Map.of("roles", List.of("deploy")), ((Map<?, ?>) claims.getClaimValue("resource_access")).get("app"));

        String narrow = server.firstId(REALM + "/clients?clientId=narrow", admin);
        // Only reader is scope-mapped to narrow, so although kim holds editor and deploy, the
        // narrow token keeps reader alone and carries no client roles at all.
        server.send("POST", REALM + "/clients/" + narrow + "/scope-mappings/realm", admin, "[{\"name\": \"reader\"}]");
        JwtClaims narrowed = login("narrow");
        assertEquals(List.of("reader"), ((Map<?, ?>) narrowed.getClaimValue("realm_access")).get("roles"));
        assertFalse(narrowed.hasClaim("resource_access"));

        String user = REALM + "/users/" + kim;
        server.send("POST", REALM + "/roles", admin, "{\"name\": \"auditor\"}");
        assertTrue(server.send("GET", user + "/role-mappings/realm/available", admin, null).body().contains("\"name\":\"auditor\""));
        server.send("POST", user + "/role-mappings/realm", admin, "[{\"name\": \"auditor\"}]");
        assertTrue(server.send("GET", user + "/role-mappings/realm", admin, null).body().contains("\"name\":\"auditor\""));
        // The composite view expands editor, which kim holds only through the team group, while
        // the plain view on the line before shows only the direct auditor mapping.
        assertTrue(server.send("GET", user + "/role-mappings/realm/composite", admin, null).body().contains("\"name\":\"editor\""));
        server.send("DELETE", user + "/role-mappings/realm", admin, "[{\"name\": \"auditor\"}]");
        assertFalse(server.send("GET", user + "/role-mappings/realm", admin, null).body().contains("\"name\":\"auditor\""));

        String ui = REALM + "/ui-ext/";
        // The ui-ext listing reports roles under a "role" key; deploy counts as effective because
        // it comes through the group.
        assertTrue(server.send("GET", ui + "effective-roles/users/" + kim, admin, null).body().contains("\"role\":\"deploy\""));
        // max=100 asks for a page of up to 100 entries; deploy must be absent because kim already
        // holds it, while view-groups is still offered.
        String available = server.send("GET", ui + "available-roles/users/" + kim + "?max=100", admin, null).body();
        assertTrue(available.contains("\"role\":\"view-groups\"") && !available.contains("\"role\":\"deploy\""), available);
    }

    /**
     * Takes the id from a Location header by dropping everything up to the last slash, e.g.
     * ".../groups/abc" gives "abc"; a missing header throws.
     */
    private static String created(java.util.Optional<String> location) {
        return location.orElseThrow().replaceAll(".*/", "");
    }

    @Test
    void groupsNestMoveAndKeepSiblingNamesApart() throws Exception {
        String parent = created(server.send("POST", REALM + "/groups", admin, "{\"name\": \"parent\"}").headers().firstValue("Location"));
        var child = server.send("POST", REALM + "/groups/" + parent + "/children", admin, "{\"name\": \"child\"}");
        assertEquals(201, child.statusCode());
        String childId = (String) json(child).get("id");
        assertEquals("/parent/child", json(server.send("GET", REALM + "/group-by-path/parent/child", admin, null)).get("path"));
        // Posting an existing group's id to the top-level groups endpoint moves that group to the
        // top, answering 200 and changing its path from /parent/child to /child.
        assertEquals(200, server.send("POST", REALM + "/groups", admin, "{\"id\": \"" + childId + "\", \"name\": \"child\"}").statusCode());
        assertEquals("/child", json(server.send("GET", REALM + "/groups/" + childId, admin, null)).get("path"));
        // After the move a top-level group named child exists, so a new one with the same name
        // conflicts.
        assertEquals(409, server.send("POST", REALM + "/groups", admin, "{\"name\": \"child\"}").statusCode());
        assertEquals(400, server.send("POST", REALM + "/groups", admin, "{}").statusCode());
        String kim = server.firstId(REALM + "/users?username=kim", admin);
        server.send("PUT", REALM + "/users/" + kim + "/groups/" + childId, admin, null);
        assertTrue(server.send("GET", REALM + "/groups/" + childId + "/members", admin, null).body().contains("\"username\":\"kim\""));
    }

    @Test
    void adminConsoleKnowsItsCallerAndClient() throws Exception {
        // whoami for the master realm reports what the calling admin may do; the bootstrap admin
        // may create realms.
        Map<String, Object> whoAmI = json(server.send("GET", "/admin/master/console/whoami", admin, null));
        assertEquals(true, whoAmI.get("createRealm"));
        assertTrue(((Map<?, ?>) whoAmI.get("realm_access")).containsKey("master"));
        // Fetched without a token; the console page embeds the client it uses.
        String page = server.get("/admin/master/console/").body();
        assertTrue(page.contains("\"clientId\":\"security-admin-console\""), page);
    }
}
