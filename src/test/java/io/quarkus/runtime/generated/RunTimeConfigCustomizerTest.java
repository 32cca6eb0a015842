package io.quarkus.runtime.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.quarkus.opentelemetry.runtime.config.runtime.exporter.OtlpExporterConfigBuilder;
import io.quarkus.runtime.configuration.RuntimeConfigBuilder;
import io.quarkus.vertx.http.runtime.VertxConfigBuilder;
import io.smallrye.config.SmallRyeConfig;
import io.smallrye.config.SmallRyeConfigBuilder;

/**
 * The run-time config resolves the runtime's properties from the {@code kc.*} options: command line over
 * environment over {@code conf/keycloak.conf}. Each case runs in a JVM of its own, to have an environment of its own.
 */
class RunTimeConfigCustomizerTest {

    /**
     * The order of these names is the order of the lines main prints and of the list resolve
     * returns.
     */
    private static final List<String> PROPERTIES = List.of("quarkus.http.port", "quarkus.datasource.jdbc.url",
            "quarkus.http.insecure-requests");

    /** Prints the resolved properties, one per line. */
    public static void main(String[] args) {
        SmallRyeConfigBuilder builder = new SmallRyeConfigBuilder()
                .withCustomizers(new RuntimeConfigBuilder(), new RunTimeConfigCustomizer());
        new VertxConfigBuilder().configBuilder(builder);
        new OtlpExporterConfigBuilder().configBuilder(builder);
        // withValidateUnknown(false) keeps properties that no registered mapping declares from
        // failing the build.
        SmallRyeConfig config = builder.withValidateUnknown(false).build();
        PROPERTIES.forEach(name -> System.out.println(config.getOptionalValue(name, String.class).orElse("<none>")));
    }

    @Test
    void commandLineOverEnvironmentOverFile(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/keycloak.conf"), "http-enabled=true\nhttp-port=7070\ndb-url=jdbc:h2:mem:file\n");

        // Port 8181 from the command line beats 9090 from the environment and 7070 from the file.
        // The database URL from the environment beats the file's. Only the file sets http-enabled,
        // which gives "enabled".
        assertEquals(List.of("8181", "jdbc:h2:mem:env", "enabled"),
                resolve(home, "--http-port=8181", "KC_HTTP_PORT", "9090", "KC_DB_URL", "jdbc:h2:mem:env"));
        assertEquals(List.of("9090", "jdbc:h2:mem:file", "enabled"), resolve(home, "", "KC_HTTP_PORT", "9090"));
        Files.delete(home.resolve("conf/keycloak.conf"));
        // With no file, no arguments and no environment, the port falls back to 8080, there is no
        // URL, and insecure requests are "disabled".
        assertEquals(List.of("8080", "<none>", "disabled"), resolve(home, ""));
    }

    @Test
    void devFileDatabaseIsAnH2FileUnderTheHome(@TempDir Path home) throws Exception {
        // --db=dev-file alone derives the URL from kc.home.dir. For example, home /tmp/x gives
        // jdbc:h2:file:/tmp/x/data/h2/keycloakdb;NON_KEYWORDS=VALUE.
        assertEquals("jdbc:h2:file:" + home.toAbsolutePath().resolve("data/h2/keycloakdb") + ";NON_KEYWORDS=VALUE",
                resolve(home, "--db=dev-file").get(1));
    }

    private static List<String> resolve(Path home, String args, String... environment) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dkc.home.dir=" + home, "-Dkc.config.args=" + args,
                RunTimeConfigCustomizerTest.class.getName());
        // The child inherits this JVM's environment. Dropping every KC_ and QUARKUS_ variable
        // means only the pairs given here can take part.
        builder.environment().keySet().removeIf(name -> name.startsWith("KC_") || name.startsWith("QUARKUS_"));
        // environment holds name/value pairs, so an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < environment.length; i += 2) {
            builder.environment().put(environment[i], environment[i + 1]);
        }
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        List<String> lines = output.lines().toList();
        // stderr is merged into the output and may add lines before the properties, so only the
        // last PROPERTIES.size() lines are taken.
        return lines.subList(lines.size() - PROPERTIES.size(), lines.size());
    }
}
