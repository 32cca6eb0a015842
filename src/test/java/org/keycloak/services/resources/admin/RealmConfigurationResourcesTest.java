package org.keycloak.services.resources.admin;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jose4j.jwx.JsonWebStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.util.JsonSerialization;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import io.quarkus.runner.ServerProcess;

/** Flows and required actions, identity providers, key providers and LDAP user storage, through the admin API. */
class RealmConfigurationResourcesTest {

    private static final String AUTH = "/admin/realms/conf/authentication";

    @TempDir
    static Path home;
    static ServerProcess server;
    static InMemoryDirectoryServer ldap;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        // The directory accepts binds as cn=admin with password "secret" and holds one user, jdoe,
        // whose password is ldap-pass. It listens before the server starts.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", ServerProcess.freePort()));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe",
                "givenName: John", "mail: jdoe@example.com", "userPassword: ldap-pass");
        ldap.startListening();
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "conf", "clients": [{"clientId": "app", "secret": "s", "directAccessGrantsEnabled": true,
                 "redirectUris": ["http://localhost:9999/*"]}],
                 "users": [{"username": "amy", "enabled": true, "credentials": [{"type": "password", "value": "amy"}]}]}""").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // true also closes any connections still open.
        ldap.shutDown(true);
    }

    /**
     * Every element of the JSON array must be an object.
     */
    private static List<Map<String, Object>> list(String path) throws Exception {
        return JsonSerialization.mapper.readValue(server.send("GET", path, admin, null).body(),
                JsonSerialization.mapper.getTypeFactory().constructCollectionType(List.class, Map.class));
    }

    /**
     * Answers the last path segment, e.g. ".../components/abc" becomes "abc".
     */
    private static String id(String location) {
        return location.substring(location.lastIndexOf('/') + 1);
    }

    @Test
    void boundCopyOfTheBrowserFlowWithRequiredOtpAsksToConfigureIt() throws Exception {
        assertEquals(201, server.send("POST", AUTH + "/flows/browser/copy", admin, "{\"newName\": \"strict\"}").statusCode());
        // A basic-flow subflow runs no authenticator itself, so its execution lists no providerId
        // even though one was sent.
        assertEquals(201, server.send("POST", AUTH + "/flows/strict/executions/flow", admin,
                "{\"alias\": \"sub\", \"type\": \"basic-flow\", \"provider\": \"registration-page-form\"}").statusCode());
        assertNull(list(AUTH + "/flows/strict/executions").stream().filter(execution -> "sub".equals(execution.get("displayName")))
                .findFirst().orElseThrow().get("providerId"));
        // The execution is found by the end of its display name. The whole map is sent back with
        // only the requirement changed.
        Map<String, Object> otp = list(AUTH + "/flows/strict/executions").stream()
                .filter(execution -> String.valueOf(execution.get("displayName")).endsWith("Conditional OTP")).findFirst().orElseThrow();
        otp.put("requirement", "REQUIRED");
        assertEquals(204, server.send("PUT", AUTH + "/flows/strict/executions", admin, JsonSerialization.writeValueAsString(otp)).statusCode());
        assertEquals(204, server.send("PUT", "/admin/realms/conf", admin, "{\"browserFlow\": \"strict\"}").statusCode());
        String flowId = (String) list(AUTH + "/flows").stream().filter(flow -> "strict".equals(flow.get("alias"))).findFirst().orElseThrow()
                .get("id");
        // A flow bound to the realm cannot be deleted: 409.
        assertEquals(409, server.send("DELETE", AUTH + "/flows/" + flowId, admin, null).statusCode());

        ServerProcess.Browser browser = server.new Browser();
        browser.auth("conf", "client_id=app&response_type=code&redirect_uri=http://localhost:9999/cb");
        // Amy has no OTP set up, so the required OTP step sends her to the TOTP setup page.
        assertTrue(browser.submit(Map.of("username", "amy", "password", "amy")).body().contains("otpauth://totp/"));
    }

    @Test
    void registeredRequiredActionIsLowered() throws Exception {
        assertEquals(204, server.send("POST", AUTH + "/register-required-action", admin,
                "{\"providerId\": \"UPDATE_EMAIL\", \"name\": \"Update Email\"}").statusCode());
        assertEquals(204, server.send("POST", AUTH + "/required-actions/UPDATE_EMAIL/raise-priority", admin, null).statusCode());
        List<Object> aliases = list(AUTH + "/required-actions").stream().map(action -> action.get("alias")).toList();
        // Registering puts the action last, and one raise moves it up one place. With 8 actions it
        // ends at index 6.
        assertEquals(aliases.size() - 2, aliases.indexOf("UPDATE_EMAIL"));
    }

    @Test
    void identityProviderImportedFromDiscoveryGetsAMapperAndIsUpdatedAndDeleted() throws Exception {
        String providers = "/admin/realms/conf/identity-provider";
        // Discovery is read from this server's own master realm, so the issuer must be that
        // realm's URL.
        Map<String, Object> config = json(server.send("POST", providers + "/import-config", admin, "{\"providerId\": \"oidc\", \"fromUrl\":"
                + " \"http://localhost:" + server.port + "/realms/master/.well-known/openid-configuration\"}"));
        assertEquals("http://localhost:" + server.port + "/realms/master", config.get("issuer"));
        String rep = JsonSerialization.writeValueAsString(Map.of("alias", "master", "providerId", "oidc", "config", config));
        assertEquals(201, server.send("POST", providers + "/instances", admin, rep).statusCode());
        // The alias is the provider's key, so a second create with it gets 409.
        assertEquals(409, server.send("POST", providers + "/instances", admin, rep).statusCode());
        assertEquals(201, server.send("POST", providers + "/instances/master/mappers", admin, "{\"name\": \"staff\","
                + " \"identityProviderMapper\": \"hardcoded-role-idp-mapper\", \"config\": {\"role\": \"offline_access\"}}").statusCode());
        assertEquals(1, list(providers + "/instances/master/mappers").size());
        assertEquals(204, server.send("PUT", providers + "/instances/master", admin, "{\"alias\": \"master\", \"providerId\": \"oidc\","
                + " \"displayName\": \"Master realm\", \"config\": {}}").statusCode());
        // get(0) relies on "master" being the realm's only identity provider.
        assertEquals("Master realm", list(providers + "/instances").get(0).get("displayName"));
        assertEquals(204, server.send("DELETE", providers + "/instances/master", admin, null).statusCode());
        assertEquals(0, list(providers + "/instances").size());
    }

    @Test
    void higherPriorityKeySignsTheNextToken() throws Exception {
        // Component config values are lists of strings. Priority 500 must beat the realm's
        // existing RSA key so that the next token is signed with the new one.
        assertEquals(201, server.send("POST", "/admin/realms/conf/components", admin, "{\"name\": \"new\", \"providerId\": \"rsa-generated\","
                + " \"providerType\": \"org.keycloak.keys.KeyProvider\", \"config\": {\"priority\": [\"500\"]}}").statusCode());
        Map<String, Object> keys = json(server.send("GET", "/admin/realms/conf/keys", admin, null));
        String kid = (String) ((List<?>) keys.get("keys")).stream().map(Map.class::cast).filter(key -> key.get("providerPriority")
                .equals(500)).findFirst().orElseThrow().get("kid");
        String token = (String) server.tokens("conf", "grant_type=password&client_id=app&client_secret=s&username=amy&password=amy")
                .get("access_token");
        assertEquals(kid, JsonWebStructure.fromCompactSerialization(token).getKeyIdHeaderValue());
    }

    @Test
    void ldapUsersAreTestedSyncedLoggedInUnlinkedAndRemoved() throws Exception {
        String url = "ldap://127.0.0.1:" + ldap.getListenPort();
        assertEquals(204, server.send("POST", "/admin/realms/conf/testLDAPConnection", admin, "{\"action\": \"testAuthentication\","
                + " \"connectionUrl\": \"" + url + "\", \"bindDn\": \"cn=admin\", \"bindCredential\": \"secret\"}").statusCode());
        assertEquals(400, server.send("POST", "/admin/realms/conf/testLDAPConnection", admin, "{\"action\": \"testAuthentication\","
                + " \"connectionUrl\": \"" + url + "\", \"bindDn\": \"cn=admin\", \"bindCredential\": \"wrong\"}").statusCode());
        // READ_ONLY keeps the server from writing to the directory. The component id is taken from
        // Location.
        String id = id(server.send("POST", "/admin/realms/conf/components", admin, """
                {"name": "ldap", "providerId": "ldap", "providerType": "org.keycloak.storage.UserStorageProvider", "config": {
                 "connectionUrl": ["%s"], "bindDn": ["cn=admin"], "bindCredential": ["secret"], "usersDn": ["ou=people,dc=example,dc=com"],
                 "usernameLDAPAttribute": ["uid"], "uuidLDAPAttribute": ["entryUUID"], "userObjectClasses": ["inetOrgPerson"],
                 "editMode": ["READ_ONLY"]}}""".formatted(url)).headers().firstValue("Location").orElseThrow());
        // The mask stands for the stored bind credential. The server uses it only when the
        // connection URL matches the component's. The same directory reached as localhost is
        // refused with 400.
        String masked = "{\"action\": \"testAuthentication\", \"connectionUrl\": \"%s\", \"bindDn\": \"cn=admin\","
                + " \"bindCredential\": \"**********\", \"componentId\": \"" + id + "\"}";
        assertEquals(204, server.send("POST", "/admin/realms/conf/testLDAPConnection", admin, masked.formatted(url)).statusCode());
        assertEquals(400, server.send("POST", "/admin/realms/conf/testLDAPConnection", admin,
                masked.formatted(url.replace("127.0.0.1", "localhost"))).statusCode());
        Map<String, Object> result = json(server.send("POST", "/admin/realms/conf/user-storage/" + id + "/sync?action=triggerFullSync",
                admin, null));
        // A full sync imports the one entry under ou=people.
        assertEquals(1, result.get("added"));
        Map<String, Object> user = list("/admin/realms/conf/users?username=jdoe&exact=true").get(0);
        assertEquals("jdoe@example.com", user.get("email"));
        assertEquals(id, user.get("federationLink"));
        assertNotNull(server.tokens("conf", "grant_type=password&client_id=app&client_secret=s&username=jdoe&password=ldap-pass")
                .get("access_token"));
        // A login must not add a second LDAP_ID value to the imported user.
        assertEquals(1, ((List<?>) ((Map<?, ?>) list("/admin/realms/conf/users?username=jdoe&exact=true").get(0).get("attributes"))
                .get("LDAP_ID")).size());

        // Deletes the local copies. The entry stays in the directory.
        assertEquals(204, server.send("POST", "/admin/realms/conf/user-storage/" + id + "/remove-imported-users", admin, null).statusCode());
        assertEquals(0, list("/admin/realms/conf/users?username=jdoe&exact=true").size());
        // Re-imports jdoe so that there is a linked user to unlink.
        server.send("POST", "/admin/realms/conf/user-storage/" + id + "/sync?action=triggerFullSync", admin, null);
        assertEquals(204, server.send("POST", "/admin/realms/conf/user-storage/" + id + "/unlink-users", admin, null).statusCode());
        // Unlinking keeps the user but clears its link to the component.
        assertNull(list("/admin/realms/conf/users?username=jdoe&exact=true").get(0).get("federationLink"));
    }
}
