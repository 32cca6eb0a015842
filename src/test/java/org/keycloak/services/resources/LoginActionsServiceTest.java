/*
 * Starts one server with a realm web whose mail goes to a GreenMail SMTP server on a free local
 * port, and drives code flow, PKCE, consent, logout, error pages, required actions, registration
 * and password reset through its pages. Realm, clients and users are made once in start and
 * shared. Tests that change bob's or dave's password or the registration flag leave that state for
 * later tests, and the registration test restores its flag in finally. Tokens come from
 * server.tokens, and the password grant is used to prove that a new password works.
 */
package org.keycloak.services.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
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

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import io.quarkus.runner.ServerProcess;

/** Browser logins driven through the login pages, with a client that keeps cookies and follows the forms. */
class LoginActionsServiceTest {

    private static final String CB = "http://localhost:9999/cb";

    @TempDir
    static Path home;
    static ServerProcess server;
    static GreenMail mail;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        // GreenMail must be listening on a known port before the realm is created, since the
        // realm's smtpServer is given that host and port.
        mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        // app allows the password grant used to check new passwords, and its
        // post.logout.redirect.uris value + lets logout reuse its redirect URIs, such as /bye. spa
        // is public and needs consent. bob's password is temporary, and dave has none until the
        // reset test sets one.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "web", "registrationAllowed": true, "resetPasswordAllowed": true,
                 "smtpServer": {"host": "127.0.0.1", "port": "%d", "from": "web@test"},
                 "clients": [{"clientId": "app", "secret": "s", "redirectUris": ["http://localhost:9999/*"], "directAccessGrantsEnabled": true,
                              "attributes": {"post.logout.redirect.uris": "+"}},
                             {"clientId": "spa", "publicClient": true, "redirectUris": ["%s"], "consentRequired": true}],
                 "users": [{"username": "alice", "enabled": true, "email": "alice@test", "firstName": "A", "lastName": "L",
                            "credentials": [{"type": "password", "value": "alice"}]},
                           {"username": "bob", "enabled": true, "email": "bob@test", "firstName": "B", "lastName": "O",
                            "credentials": [{"type": "password", "value": "temp", "temporary": true}]},
                           {"username": "dave", "enabled": true, "email": "dave@test", "firstName": "D", "lastName": "E"}]}"""
                .formatted(mail.getSmtp().getPort(), CB)).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        mail.stop();
    }

    private static JwtClaims claims(String jwt) throws Exception {
        // The signature is not checked; only the nonce claim is read.
        return JwtClaims.parse(((JsonWebSignature) JsonWebStructure.fromCompactSerialization(jwt)).getUnverifiedPayload());
    }

    @Test
    void codeFlowWithPkceGivesSsoConsentOnceAndRpLogoutEndsIt() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        // A 50-character verifier; the challenge is the unpadded base64url SHA-256 of its ASCII
        // bytes, as S256 requires.
        String verifier = "v".repeat(50);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        browser.auth("web", "client_id=app&response_type=code&scope=openid&state=s1&nonce=n1&code_challenge_method=S256&code_challenge="
                + challenge + "&redirect_uri=" + CB);
        assertEquals(401, browser.submit(Map.of("username", "alice", "password", "wrong")).statusCode());
        assertTrue(browser.last.body().contains("Invalid username or password."));
        // A good login answers 302 to CB, so state and code are read from that redirect.
        assertEquals(302, browser.submit(Map.of("username", "alice", "password", "alice")).statusCode());
        assertEquals("s1", browser.find("[?&]state=([^&]+)"));
        String code = browser.find("code=([^&]+)");
        // The wrong code_verifier must make the token endpoint refuse the code with invalid_grant.
        assertEquals("invalid_grant", server.tokens("web", "grant_type=authorization_code&client_id=app&client_secret=s&redirect_uri="
                + CB + "&code_verifier=wrong&code=" + code).get("error"));
        // The second request rides the SSO session with no login form, and its new code is
        // redeemed with the right verifier.
        browser.auth("web", "client_id=app&response_type=code&scope=openid&nonce=n1&code_challenge_method=S256&code_challenge=" + challenge
                + "&redirect_uri=" + CB);
        Map<String, Object> tokens = server.tokens("web", "grant_type=authorization_code&client_id=app&client_secret=s&redirect_uri="
                + CB + "&code_verifier=" + verifier + "&code=" + browser.find("code=([^&]+)"));
        String idToken = (String) tokens.get("id_token");
        assertEquals("n1", claims(idToken).getClaimValue("nonce"));

        // spa needs consent that was never given, so prompt=none must fail with consent_required.
        // Once the consent form is accepted, the third request redirects at once with 302.
        browser.auth("web", "client_id=spa&response_type=code&scope=openid&prompt=none&redirect_uri=" + CB);
        assertEquals("consent_required", browser.find("error=([^&]+)"));
        browser.auth("web", "client_id=spa&response_type=code&scope=openid&redirect_uri=" + CB);
        assertEquals(302, browser.submit(Map.of("accept", "yes")).statusCode());
        assertNotNull(browser.find("code=([^&]+)"));
        assertEquals(302, browser.auth("web", "client_id=spa&response_type=code&scope=openid&redirect_uri=" + CB).statusCode());

        // RP-initiated logout with the id token as hint must redirect to the registered
        // post-logout URI and echo state. The prompt=none request after it gets login_required,
        // proving the session ended.
        browser.go("/realms/web/protocol/openid-connect/logout?state=x&post_logout_redirect_uri=http://localhost:9999/bye&id_token_hint="
                + idToken, null);
        assertEquals("http://localhost:9999/bye?state=x", browser.last.headers().firstValue("Location").orElseThrow());
        browser.auth("web", "client_id=app&response_type=code&prompt=none&redirect_uri=" + CB);
        assertEquals("login_required", browser.find("error=([^&]+)"));
    }

    @Test
    void badRedirectUriShowsTheErrorPageAndFormPostEscapesIt() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        assertEquals(400, browser.auth("web", "client_id=app&response_type=code&redirect_uri=http://evil.test/cb").statusCode());
        assertTrue(browser.last.body().contains("Invalid parameter: redirect_uri"));
        // %22 appends an encoded quote to CB, which still matches app's wildcard, so the form_post
        // page must write it as &quot; inside the attribute before the closing quote.
        browser.auth("web", "client_id=app&response_type=code&response_mode=form_post&redirect_uri=" + CB + "%22");
        assertTrue(browser.submit(Map.of("username", "alice", "password", "alice")).body().contains(CB + "&quot;\""));
    }

    @Test
    void temporaryPasswordLeadsThroughUpdatePassword() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        browser.auth("web", "client_id=app&response_type=code&redirect_uri=" + CB);
        browser.submit(Map.of("username", "bob", "password", "temp"));
        // Mismatched passwords keep the update page with 400; matching ones finish the login, and
        // the password grant then proves the new password.
        assertEquals(400, browser.submit(Map.of("password-new", "new", "password-confirm", "other")).statusCode());
        assertEquals(302, browser.submit(Map.of("password-new", "new", "password-confirm", "new")).statusCode());
        assertNotNull(server.tokens("web", "grant_type=password&client_id=app&client_secret=s&username=bob&password=new").get("access_token"));
    }

    @Test
    void registrationCreatesAUserOnlyWhereAllowed() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        browser.auth("web", "client_id=app&response_type=code&redirect_uri=" + CB);
        // The registration link is taken from the login page, so it carries that page's session
        // parameters.
        browser.go(browser.find("href=\"([^\"]+registration[^\"]+)\""), null);
        assertEquals(302, browser.submit(Map.of("username", "carol", "email", "carol@test", "firstName", "C", "lastName", "R",
                "password", "carol", "password-confirm", "carol")).statusCode());
        assertNotNull(server.tokens("web", "grant_type=password&client_id=app&client_secret=s&username=carol&password=carol").get("access_token"));

        assertEquals(204, server.send("PUT", "/admin/realms/web", admin, "{\"registrationAllowed\": false}").statusCode());
        try {
            browser = server.new Browser();
            browser.auth("web", "client_id=app&response_type=code&redirect_uri=" + CB);
            // With registration off, opening the registration URL with a valid tab_id from a fresh
            // login page must give 403.
            assertEquals(403, browser.go("/realms/web/login-actions/registration?client_id=app&tab_id=" + browser.find("tab_id=([^&\"]+)"),
                    null).statusCode());
        } finally {
            // Restores the flag even when the assertion fails, so the shared realm stays as start
            // made it.
            server.send("PUT", "/admin/realms/web", admin, "{\"registrationAllowed\": true}");
        }
    }

    @Test
    void resetPasswordMailLinkSetsANewPassword() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        browser.auth("web", "client_id=app&response_type=code&redirect_uri=" + CB);
        browser.go(browser.find("href=\"([^\"]+reset-credentials[^\"]+)\""), null);
        browser.submit(Map.of("username", "dave@test"));
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        // The first received mail is used, so this test must be the only one that sends mail
        // before it.
        Matcher link = Pattern.compile("(http\\S+action-token\\S+)").matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[0]));
        assertTrue(link.find());
        browser = server.new Browser();
        // The body is quoted-printable: soft breaks =\r\n are removed and =3D becomes =, so
        // key=3Dab=\r\ncd becomes key=abcd. A new Browser shows the link works without the login
        // page's cookies.
        browser.go(link.group(1).replace("=\r\n", "").replace("=3D", "="), null);
        assertEquals(302, browser.submit(Map.of("password-new", "reset", "password-confirm", "reset")).statusCode());
        Object access = server.tokens("web", "grant_type=password&client_id=app&client_secret=s&username=dave&password=reset").get("access_token");
        assertNotNull(access);
        // An access token is not an action token, so using it as key must be refused with 400.
        assertEquals(400, browser.go("/realms/web/login-actions/action-token?client_id=app&key=" + access, null).statusCode());
    }
}
