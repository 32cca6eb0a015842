/*
 * Checks first-admin creation two ways. bootstrapsTheAdminAndServesTheRealmTexts runs main in a
 * child JVM with KC_BOOTSTRAP_ADMIN_PASSWORD set. main starts the application in-process, queries
 * JPA entities for the master realm's user, roles and password credential, stores an English
 * welcomeTitle override, then fetches the welcome CSS and master's welcome texts. Each finding is
 * printed as a RESULT line, and the parent compares those lines in order.
 * createsTheFirstAdminFromTheLocalWelcomePage starts a server without a bootstrap password and
 * creates the admin through the welcome form, which post fills with a fresh stateChecker each
 * time.
 */
package org.keycloak.services.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.configuration.KeycloakConfigSourceProvider;

import io.quarkus.runner.ApplicationImpl;
import io.quarkus.runner.ServerProcess;

class WelcomeResourceTest {

    /** Starts the application with a bootstrap admin password, and prints what the bootstrap stored and the texts served. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.manager", "org.jboss.logmanager.LogManager");
        // Command-line options go in as one newline-separated string, with the HTTP port taken
        // from args[0].
        System.setProperty(KeycloakConfigSourceProvider.CLI_ARGS, "--db=dev-file\n--http-enabled=true\n--http-port=" + args[0]);
        ApplicationImpl application = new ApplicationImpl();
        application.start(new String[0]);
        try {
            KeycloakModelUtils.runJobInTransaction(session -> {
                // getSingleResult throws unless exactly one row matches, so these queries also
                // check that master holds a single realm named master and a single user.
                RealmEntity master = session.createQuery("from RealmEntity where name = 'master'", RealmEntity.class).getSingleResult();
                UserEntity admin = session.createQuery("from UserEntity where realmId = :realm", UserEntity.class)
                        .setParameter("realm", master.getId()).getSingleResult();
                System.out.println("RESULT user=" + admin.getUsername());
                System.out.println("RESULT roles=" + session.createQuery("select r.name from UserRoleMappingEntity m, RoleEntity r"
                        + " where m.user = :user and m.roleId = r.id order by r.name", String.class).setParameter("user", admin).list());
                CredentialEntity password = session.createQuery("from CredentialEntity where user = :user", CredentialEntity.class)
                        .setParameter("user", admin).getSingleResult();
                // True only when the stored secret lacks the plaintext bootstrap-secret, contains
                // a salt, and the credential data names pbkdf2-sha512.
                System.out.println("RESULT hashed=" + (!password.getSecretData().contains("bootstrap-secret")
                        && password.getSecretData().contains("\"salt\"") && password.getCredentialData().contains("pbkdf2-sha512")));
                // The override is persisted in the transaction before the HTTP requests, so the
                // texts endpoint can return it.
                RealmLocalizationTextsEntity texts = new RealmLocalizationTextsEntity();
                texts.setRealm(master);
                texts.setLocale("en");
                texts.getTexts().put("welcomeTitle", "Welcome to Acme");
                session.persist(texts);
                return null;
            });
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://localhost:" + args[0];
            HttpResponse<String> css = client.send(HttpRequest.newBuilder(URI.create(base + "/resources/v1/welcome/keycloak/welcome.css"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            System.out.println("RESULT css=" + css.statusCode() + " " + css.headers().firstValue("Content-Type").orElse(""));
            String messages = client.send(HttpRequest.newBuilder(URI.create(base + "/resources/master/welcome/en")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // Both the stored override and a default bundle entry must appear in the same
            // response.
            System.out.println("RESULT override=" + messages.contains("{\"key\":\"welcomeTitle\",\"value\":\"Welcome to Acme\"}"));
            System.out.println("RESULT bundle=" + messages.contains("{\"key\":\"username\",\"value\":\"Username\"}"));
        } finally {
            application.stop();
        }
    }

    @Test
    void bootstrapsTheAdminAndServesTheRealmTexts(@TempDir Path home) throws Exception {
        // The child JVM runs main with the test's classpath and a temporary kc.home.dir; merged
        // stderr puts the logs into the failure messages.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dkc.home.dir=" + home, WelcomeResourceTest.class.getName(),
                String.valueOf(ServerProcess.freePort())).redirectErrorStream(true);
        builder.environment().put("KC_BOOTSTRAP_ADMIN_PASSWORD", "bootstrap-secret");
        Process process = builder.start();
        // readAllBytes returns only when the child closes its output, so waitFor mostly confirms
        // it exited within 120 seconds.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        // substring(7) strips the RESULT prefix and its space, turning RESULT user=temp-admin into
        // user=temp-admin.
        assertEquals(List.of("user=temp-admin", "roles=[admin, default-roles-master]", "hashed=true",
                "css=200 text/css", "override=true", "bundle=true"),
                output.lines().filter(line -> line.startsWith("RESULT ")).map(line -> line.substring(7)).toList(), output);
    }

    @Test
    void createsTheFirstAdminFromTheLocalWelcomePage(@TempDir Path home) throws Exception {
        // No bootstrap password is set, so the welcome page offers the create-admin form;
        // try-with-resources closes the server.
        try (ServerProcess server = new ServerProcess(home, Map.of(), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted()) {
            // The CookieManager keeps cookies from each GET for the POST that follows it.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            URI welcome = URI.create("http://localhost:" + server.port + "/");

            // An empty password and a mismatched confirmation must each be refused with 400,
            // before a valid pair creates the user.
            HttpResponse<String> refused = post(browser, welcome, "admin", "", "");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("Enter a password."), refused.body());
            refused = post(browser, welcome, "admin", "one", "two");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("does not match"), refused.body());

            HttpResponse<String> created = post(browser, welcome, "admin", "s3cret", "s3cret");
            assertEquals(200, created.statusCode());
            assertTrue(created.body().contains("The administrative user was created."), created.body());
            String page = browser.send(HttpRequest.newBuilder(welcome).build(), HttpResponse.BodyHandlers.ofString()).body();
            // Once an admin exists, the page shows no form, only the console link.
            assertFalse(page.contains("<form"), page);
            assertTrue(page.contains("href=\"/admin/master/console/\""), page);
        }
    }

    /** Posts the create-user form of a freshly loaded welcome page, with its state token. */
    private static HttpResponse<String> post(HttpClient browser, URI welcome, String username, String password,
            String confirmation) throws Exception {
        // Each call loads the page again so the POST carries that page's stateChecker. The
        // username is not URL-encoded, so callers pass one without reserved characters.
        String page = browser.send(HttpRequest.newBuilder(welcome).build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher state = Pattern.compile("name=\"stateChecker\" type=\"hidden\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(state.find(), page);
        String form = "username=" + username + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                + "&passwordConfirmation=" + URLEncoder.encode(confirmation, StandardCharsets.UTF_8) + "&stateChecker=" + state.group(1);
        return browser.send(HttpRequest.newBuilder(welcome).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
