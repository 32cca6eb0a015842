package org.keycloak.organization.admin.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.util.JsonSerialization;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import io.quarkus.runner.ServerProcess;

/**
 * Organization admin endpoints against one server and one mail catcher, both shared by every test
 * in the class.
 */
class OrganizationsResourceTest {

    private static final String ORGS = "/admin/realms/orgs/organizations";

    /**
     * Static, so one home serves the whole class and the single server started in start().
     */
    @TempDir
    static Path home;
    static ServerProcess server;
    static GreenMail mail;
    static String admin;
    static String acme;

    @BeforeAll
    static void start() throws Exception {
        // A GreenMail SMTP server on a free local port. The orgs realm's smtpServer points at it.
        mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        // The SMTP port is written in as a JSON string ("%d" sits inside quotes).
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "orgs", "organizationsEnabled": true, "smtpServer": {"host": "127.0.0.1", "port": "%d", "from": "orgs@test"},
                 "clients": [{"clientId": "app", "secret": "s", "directAccessGrantsEnabled": true, "redirectUris": ["http://localhost:9999/*"]}],
                 "users": [{"username": "ann", "enabled": true, "email": "ann@acme.test", "credentials": [{"type": "password", "value": "ann"}]}]}"""
                .formatted(mail.getSmtp().getPort())).statusCode());
        // acme.test is claimed here, which is why aTakenDomainIsRefused gets 409.
        String location = server.send("POST", ORGS, admin, "{\"name\": \"acme\", \"domains\": [{\"name\": \"acme.test\"}]}").headers()
                .firstValue("Location").orElseThrow();
        // The organization id is the last path segment of the Location header, and acme becomes
        // its admin path.
        acme = ORGS + "/" + location.substring(location.lastIndexOf('/') + 1);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        mail.stop();
    }

    private static String userId(String username) throws Exception {
        // exact=true matches only that username. get(0) throws if no user matches.
        return (String) ((Map<?, ?>) JsonSerialization.readValue(server.send("GET", "/admin/realms/orgs/users?exact=true&username=" + username,
                admin, null).body(), List.class).get(0)).get("id");
    }

    @Test
    void aTakenDomainIsRefused() throws Exception {
        assertEquals(409, server.send("POST", ORGS, admin, "{\"name\": \"other\", \"domains\": [{\"name\": \"acme.test\"}]}").statusCode());
        // master was created without organizationsEnabled, and its organizations path answers 404.
        assertEquals(404, server.send("GET", "/admin/realms/master/organizations", admin, null).statusCode());
    }

    @Test
    void membersAreAddedCountedAndRemovedAndCarryTheOrganizationClaim() throws Exception {
        String ann = userId("ann");
        // The body is the user id as a JSON string, hence the added quotes.
        assertEquals(201, server.send("POST", acme + "/members", admin, "\"" + ann + "\"").statusCode());
        assertTrue(server.send("GET", acme + "/members", admin, null).body().contains("\"membershipType\":\"UNMANAGED\""));
        assertEquals("1", server.send("GET", acme + "/members/count", admin, null).body());
        // The organization scope must be requested, or the token carries no organization claim.
        // %20 separates the scopes.
        String token = (String) server.tokens("orgs", "grant_type=password&client_id=app&client_secret=s&username=ann&password=ann"
                + "&scope=openid%20organization").get("access_token");
        // Only the claims are read here, so the signature is left unverified.
        JwtClaims claims = JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization(token)).getUnverifiedPayload());
        assertEquals(List.of("acme"), claims.getClaimValue("organization"));
        assertEquals(204, server.send("DELETE", acme + "/members/" + ann, admin, null).statusCode());
        assertEquals("0", server.send("GET", acme + "/members/count", admin, null).body());
    }

    @Test
    void invitationLinkFollowedByRegistrationMakesAMember() throws Exception {
        assertEquals(204, server.send("POST", acme + "/members/invite-user", admin, "email=new%40acme.test&firstName=N&lastName=M")
                .statusCode());
        // Waits up to 10 s for one message. The invitation is expected to be the first message
        // GreenMail received.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        Matcher link = Pattern.compile("(http\\S+action-token\\S+)").matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[0]));
        assertTrue(link.find());
        ServerProcess.Browser browser = server.new Browser();
        // The mail body is quoted-printable. Removing the "=\r\n" soft line breaks and turning
        // "=3D" back into "=" rebuilds the link.
        browser.go(link.group(1).replace("=\r\n", "").replace("=3D", "="), null);
        browser.submit(Map.of("username", "newbie", "email", "new@acme.test", "firstName", "N", "lastName", "M", "password", "newbie",
                "password-confirm", "newbie"));
        assertEquals(302, browser.last.statusCode());
        assertTrue(server.send("GET", acme + "/members", admin, null).body().contains("\"username\":\"newbie\""));
    }

    @Test
    void aLinkedProviderTakesTheLoginsOfItsDomain() throws Exception {
        // kc.org.domain ties the provider to acme.test. The email-matches mode redirects users
        // whose username is in that domain.
        assertEquals(201, server.send("POST", "/admin/realms/orgs/identity-provider/instances", admin, """
                {"alias": "acme-idp", "providerId": "oidc", "config": {"authorizationUrl": "http://localhost:9999/auth",
                 "tokenUrl": "http://localhost:9999/token", "clientId": "c", "clientSecret": "s", "kc.org.domain": "acme.test",
                 "kc.org.broker.redirect.mode.email-matches": "true"}}""").statusCode());
        assertEquals(204, server.send("POST", acme + "/identity-providers", admin, "\"acme-idp\"").statusCode());
        assertTrue(server.send("GET", acme + "/identity-providers", admin, null).body().contains("\"alias\":\"acme-idp\""));

        ServerProcess.Browser browser = server.new Browser();
        browser.auth("orgs", "client_id=app&response_type=code&redirect_uri=http://localhost:9999/cb");
        // Nothing has to listen on port 9999. Only the Location of the redirect to the provider's
        // authorizationUrl is checked.
        assertEquals(302, browser.submit(Map.of("username", "someone@acme.test")).statusCode());
        assertTrue(browser.last.headers().firstValue("Location").orElseThrow().startsWith("http://localhost:9999/auth?"));
        browser.auth("orgs", "client_id=app&response_type=code&redirect_uri=http://localhost:9999/cb");
        // A username outside the domain is not redirected and gets the password form.
        assertTrue(browser.submit(Map.of("username", "someone@elsewhere.test")).body().contains("name=\"password\""));
    }
}
