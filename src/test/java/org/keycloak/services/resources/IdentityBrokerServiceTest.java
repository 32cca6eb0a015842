/*
 * Starts one server in a temporary home and a separate Twitter-protocol process, then builds a
 * provider realm and a consumer realm whose identity providers are imported from the provider's
 * own OIDC discovery and SAML descriptor URLs. All setup runs once in start, so every test shares
 * the realms, users and organization, and users or links one test creates stay for the next. The
 * helper follow walks redirect chains and auto-posting forms, using hidden to read form inputs.
 * toProvider combines them to reach the provider's login page, and consumerList reads admin lists
 * of the consumer realm.
 */
package org.keycloak.services.resources;

import static io.quarkus.runner.ServerProcess.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.util.JsonSerialization;
import org.w3c.dom.Document;

import io.quarkus.runner.ServerProcess;

/** Brokering between two realms of one server (OIDC, SAML, Twitter through its stand-in), and the realm as a SAML IdP. */
class IdentityBrokerServiceTest {

    private static final String CB = "http://localhost:9999/cb";

    /**
     * Static, so JUnit makes one directory for the whole class, which start gives the server as
     * its home.
     */
    @TempDir
    static Path home;
    static ServerProcess server;
    static Process twitter;
    static String admin;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Key and secret match the clientId and clientSecret given to the twitter provider at the
        // end of start. 42 is the userId the last test expects on the federated identity, and
        // tweety is the username it looks up.
        int twitterPort = ServerProcess.freePort();
        twitter = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/twitter/TwitterStandIn.java",
                String.valueOf(twitterPort), "key", "secret", "42", "tweety", "tweety@test").inheritIO().start();
        // The test relies on the bootstrap password giving a temp-admin user in master, whose
        // token then authorizes every admin call below.
        server = new ServerProcess(home, Map.of("KC_BOOTSTRAP_ADMIN_PASSWORD", "admin"), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted();
        admin = server.token("master", "temp-admin", "admin");
        base = "http://localhost:" + server.port;
        // The consumer realm URL is also the SAML client's clientId in the provider realm and the
        // base of both broker endpoint URIs.
        String consumer = base + "/realms/consumer";
        // Every %1$s is the first formatted argument, so the consumer URL fills all five places.
        // The broker client's backchannel.logout.url lets the first test's provider-side logout
        // reach the consumer. sp can be opened for IdP-initiated SSO under the URL name sp. sam
        // exists in both realms with different passwords, so the SAML test has to link accounts.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "provider", "clients": [
                  {"clientId": "broker", "secret": "bs", "redirectUris": ["%1$s/broker/oidc/endpoint"],
                   "attributes": {"backchannel.logout.url": "%1$s/protocol/openid-connect/logout/backchannel-logout"}},
                  {"clientId": "%1$s", "protocol": "saml", "redirectUris": ["%1$s/broker/saml/endpoint"],
                   "attributes": {"saml_assertion_consumer_url_post": "%1$s/broker/saml/endpoint", "saml.client.signature": "false"}},
                  {"clientId": "sp", "protocol": "saml", "redirectUris": ["http://localhost:9999/acs"], "attributes": {
                   "saml_idp_initiated_sso_url_name": "sp", "saml_assertion_consumer_url_post": "http://localhost:9999/acs"}}],
                 "users": [{"username": "bob", "enabled": true, "email": "bob@test", "firstName": "Bob", "lastName": "B",
                            "credentials": [{"type": "password", "value": "bob"}]},
                           {"username": "sam", "enabled": true, "credentials": [{"type": "password", "value": "sam"}]}]}"""
                .formatted(consumer)).statusCode());
        // Organizations must be enabled for the organization created below; zed is a second local
        // user whose valid password the SAML test uses to show linking accepts only the matching
        // account.
        assertEquals(201, server.send("POST", "/admin/realms", admin, """
                {"realm": "consumer", "organizationsEnabled": true, "clients": [{"clientId": "app", "secret": "s",
                 "redirectUris": ["http://localhost:9999/*"]}], "users": [{"username": "sam", "enabled": true, "credentials":
                 [{"type": "password", "value": "local"}]}, {"username": "zed", "enabled": true, "credentials": [{"type": "password",
                 "value": "zed"}]}]}""").statusCode());
        // Each entry pairs a provider id with its metadata path on the provider realm.
        // import-config turns that metadata into a config map, which is completed and registered
        // with the id as both alias and providerId.
        for (String[] provider : new String[][] { { "oidc", "/.well-known/openid-configuration" }, { "saml", "/protocol/saml/descriptor" } }) {
            Map<String, Object> config = json(server.send("POST", "/admin/realms/consumer/identity-provider/import-config", admin,
                    "{\"providerId\": \"" + provider[0] + "\", \"fromUrl\": \"" + base + "/realms/provider" + provider[1] + "\"}"));
            // Both configs get all three keys. OIDC uses clientId and clientSecret, and
            // wantAuthnRequestsSigned asks the SAML broker to sign its AuthnRequests.
            config.putAll(Map.of("clientId", "broker", "clientSecret", "bs", "wantAuthnRequestsSigned", "true"));
            assertEquals(201, server.send("POST", "/admin/realms/consumer/identity-provider/instances", admin, JsonSerialization
                    .writeValueAsString(Map.of("alias", provider[0], "providerId", provider[0], "config", config))).statusCode());
        }
        // The organization's Location header is an absolute URL; cutting it from /admin/ gives the
        // relative path that server.send is called with everywhere else.
        String org = server.send("POST", "/admin/realms/consumer/organizations", admin, "{\"name\": \"o\", \"domains\": [{\"name\":"
                + " \"o.test\"}]}").headers().firstValue("Location").orElseThrow();
        // Linking the oidc provider to organization o is what the first test checks when it finds
        // the brokered bob among o's members; the body is the alias as a JSON string.
        assertEquals(204, server.send("POST", org.substring(org.indexOf("/admin/")) + "/identity-providers", admin, "\"oidc\"").statusCode());
        // baseUrl points the twitter provider at the process started on twitterPort.
        assertEquals(201, server.send("POST", "/admin/realms/consumer/identity-provider/instances", admin, "{\"alias\": \"twitter\","
                + " \"providerId\": \"twitter\", \"config\": {\"clientId\": \"key\", \"clientSecret\": \"secret\", \"baseUrl\":"
                + " \"http://localhost:" + twitterPort + "\"}}").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        twitter.destroy();
    }

    /** Follows redirects and auto-posting forms until a page that asks something, or a redirect to the client. */
    private static HttpResponse<String> follow(ServerProcess.Browser browser) throws Exception {
        // Each pass looks at the browser's last response. A redirect not aimed at port 9999 is
        // followed, and a page that submits a form by script is posted with its hidden inputs.
        // Anything else is returned, so the loop ends at the client callback or at a page that
        // needs an answer, such as a login or profile form.
        while (true) {
            String location = browser.last.headers().firstValue("Location").orElse(null);
            if (location != null && !location.startsWith("http://localhost:9999")) {
                browser.go(location, null);
            } else if (browser.last.body().contains("document.forms[0].submit()")) {
                browser.submit(hidden(browser));
            } else {
                return browser.last;
            }
        }
    }

    /**
     * Collects every input whose name attribute is directly followed by a value attribute, with
     * &quot; turned back into a quote; other entities stay encoded. A later duplicate name
     * overwrites the earlier one, and a page without inputs gives an empty map.
     */
    private static Map<String, String> hidden(ServerProcess.Browser browser) {
        Map<String, String> fields = new HashMap<>();
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(browser.last.body());
        while (input.find()) {
            fields.put(input.group(1), input.group(2).replace("&quot;", "\""));
        }
        return fields;
    }

    /** A consumer login through a provider, up to the provider's login form. */
    private static ServerProcess.Browser toProvider(String alias) throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        // kc_idp_hint makes the consumer skip its own login page and send the browser straight to
        // the named provider, where follow stops at the provider's form.
        browser.auth("consumer", "client_id=app&response_type=code&redirect_uri=" + CB + "&kc_idp_hint=" + alias);
        follow(browser);
        return browser;
    }

    private static List<?> consumerList(String path) throws Exception {
        // Returns the raw JSON array; callers cast elements to maps themselves, and get(0) throws
        // when the list is empty.
        return JsonSerialization.readValue(server.send("GET", "/admin/realms/consumer/" + path, admin, null).body(), List.class);
    }

    @Test
    void oidcBrokeringCreatesALinkedUserWhoseSessionAProviderLogoutEnds() throws Exception {
        ServerProcess.Browser browser = toProvider("oidc");
        browser.submit(Map.of("username", "bob", "password", "bob"));
        // The regex keeps only the code query value; for example cb?session_state=x&code=abc&iss=y
        // becomes abc.
        String code = follow(browser).headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]code=([^&]+).*", "$1");
        Map<String, Object> tokens = server.tokens("consumer", "grant_type=authorization_code&client_id=app&client_secret=s&redirect_uri="
                + CB + "&code=" + code);
        assertTrue(tokens.containsKey("access_token"), tokens.toString());
        // The consumer realm has no local bob, so this user exists only because the broker login
        // created it.
        String user = (String) ((Map<?, ?>) consumerList("users?username=bob&exact=true").get(0)).get("id");
        assertEquals("oidc", ((Map<?, ?>) consumerList("users/" + user + "/federated-identity").get(0)).get("identityProvider"));
        assertEquals("o", ((Map<?, ?>) consumerList("organizations/members/" + user + "/organizations").get(0)).get("name"));

        // A second login in a new Browser must reuse the link made above and reach a code with no
        // profile or link page in between.
        browser = toProvider("oidc");
        browser.submit(Map.of("username", "bob", "password", "bob"));
        assertTrue(follow(browser).headers().firstValue("Location").orElseThrow().contains("code="));

        String providerUser = (String) ((Map<?, ?>) JsonSerialization.readValue(server.send("GET",
                "/admin/realms/provider/users?username=bob&exact=true", admin, null).body(), List.class).get(0)).get("id");
        // The provider-side logout may reach the consumer after the call returns. The loop
        // therefore polls the consumer's sessions every 100 ms for at most 50 rounds, about five
        // seconds, before the final assertion.
        assertEquals(204, server.send("POST", "/admin/realms/provider/users/" + providerUser + "/logout", admin, null).statusCode());
        for (int i = 0; i < 50 && !consumerList("users/" + user + "/sessions").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), consumerList("users/" + user + "/sessions"));
    }

    @Test
    void samlBrokeringAcceptsTheSignedAssertionAndRefusesATamperedOne() throws Exception {
        ServerProcess.Browser browser = toProvider("saml");
        browser.submit(Map.of("username", "sam", "password", "sam"));
        // After sam logs in, the last page is the provider's POST form; the test reads its
        // SAMLResponse and action instead of letting follow submit it.
        Map<String, String> response = hidden(browser);
        String acs = browser.find("action=\"([^\"]+)\"");
        String xml = new String(Base64.getDecoder().decode(response.get("SAMLResponse")), StandardCharsets.UTF_8);
        Map<String, String> tampered = new HashMap<>(response);
        // Replacing >sam< with >bob< edits the decoded XML without re-signing it, so the
        // consumer's endpoint must answer 400.
        tampered.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(">sam<", ">bob<").getBytes(StandardCharsets.UTF_8)));
        assertEquals(400, browser.go(acs, tampered).statusCode());

        // The genuine response is accepted. Then the consumer asks for the missing profile fields,
        // and because a local sam exists, it offers linking. Linking asks for the local account's
        // password: zed's valid credentials give 401, and only sam's local password completes the
        // flow.
        assertEquals(200, browser.go(acs, response).statusCode());
        browser.submit(Map.of("email", "sam@test", "firstName", "Sam", "lastName", "S"));
        browser.submit(Map.of("submitAction", "linkAccount"));
        assertEquals(401, browser.submit(Map.of("username", "zed", "password", "zed")).statusCode());
        browser.submit(Map.of("username", "sam", "password", "local"));
        assertTrue(follow(browser).headers().firstValue("Location").orElseThrow().contains("code="));
        // A single sam shows the provider identity was linked to the existing local user instead
        // of creating a second one.
        assertEquals(1, consumerList("users?username=sam&exact=true").size());
    }

    @Test
    void idpInitiatedSsoPostsAResponseSignedByTheDescriptorsCertificate() throws Exception {
        ServerProcess.Browser browser = server.new Browser();
        // Opening the sp client's IdP-initiated URL starts a provider login with no request from
        // the SP; after bob logs in, the page posts to the sp ACS.
        browser.go("/realms/provider/protocol/saml/clients/sp", null);
        browser.submit(Map.of("username", "bob", "password", "bob"));
        assertTrue(browser.last.body().contains("action=\"http://localhost:9999/acs\""));
        Document response = SamlManager.decode(hidden(browser).get("SAMLResponse"), false);
        // The signature is checked against the X509Certificate text in the realm's published SAML
        // descriptor, so the signing key must match the metadata.
        String certificate = SamlManager.text(SamlManager.parse(server.get("/realms/provider/protocol/saml/descriptor").body()),
                "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
        assertTrue(SamlManager.verify(response.getDocumentElement(), SamlManager.certificate(certificate).getPublicKey()));
    }

    @Test
    void samlLogoutRequestsAreTakenOnlyWithTheSignatureAsked() throws Exception {
        // An unsigned LogoutRequest for sam, posted to the consumer's broker endpoint, must be
        // refused with 400.
        byte[] unsigned = SamlManager.logoutRequest(base + "/realms/provider", null, "sam", null).getBytes(StandardCharsets.UTF_8);
        assertEquals(400, server.new Browser().go("/realms/consumer/broker/saml/endpoint", Map.of("SAMLRequest", Base64.getEncoder()
                .encodeToString(unsigned))).statusCode());
        // Generating the new client's saml.signing certificate returns its private key as base64
        // PKCS#8, which the test uses to sign the redirect itself.
        String client = server.send("POST", "/admin/realms/provider/clients", admin, "{\"clientId\": \"signer\", \"protocol\": \"saml\"}")
                .headers().firstValue("Location").orElseThrow();
        String key = (String) json(server.send("POST", client.substring(client.indexOf("/admin/")) + "/certificates/saml.signing/generate",
                admin, null)).get("privateKey");
        // The redirect URL names SigAlg but carries no Signature, and the provider must refuse it.
        String url = SamlManager.redirectUrl("/realms/provider/protocol/saml", "SAMLRequest", SamlManager.logoutRequest("signer", null, "sam",
                "none"), null) + "&SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", StandardCharsets.UTF_8);
        assertEquals(400, server.get(url).statusCode());
        // Redirect binding signs the raw query after the question mark, SAMLRequest then SigAlg as
        // built above, with SHA256withRSA matching the rsa-sha256 SigAlg. Appending the
        // URL-encoded Signature makes the same request accepted.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signature.update(url.substring(url.indexOf('?') + 1).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, server.get(url + "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()),
                StandardCharsets.UTF_8)).statusCode());
    }

    @Test
    void ecpWithBasicAuthAnswersASoapResponse() throws Exception {
        // An AuthnRequest for sp is wrapped in a SOAP envelope and posted as text/xml with bob's
        // credentials in a Basic header, so no login page takes part.
        String envelope = SamlManager.soap(SamlManager.authnRequest("sp", base + "/realms/provider/protocol/saml", "http://localhost:9999/acs",
                SamlManager.NAME_ID_FORMATS.get("username"), SamlManager.id()));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/realms/provider/protocol/saml"))
                .header("Content-Type", "text/xml").header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        "bob:bob".getBytes(StandardCharsets.UTF_8))).POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("ecp:Response") && answer.body().contains(SamlManager.SUCCESS), answer.body());
    }

    @Test
    void twitterLoginThroughTheStandInCreatesALinkedUser() throws Exception {
        // For twitter, the first page follow stops at asks for profile fields, which are filled so
        // the broker can create tweety.
        ServerProcess.Browser browser = toProvider("twitter");
        browser.submit(Map.of("email", "tweety@test", "firstName", "Tweety", "lastName", "Bird"));
        assertTrue(follow(browser).headers().firstValue("Location").orElseThrow().contains("code="));
        String user = (String) ((Map<?, ?>) consumerList("users?username=tweety&exact=true").get(0)).get("id");
        // 42 is the user id the twitter process was started with.
        assertEquals("42", ((Map<?, ?>) consumerList("users/" + user + "/federated-identity").get(0)).get("userId"));
    }
}
