/*
 * Supplies the kc.* options as three property sources, read once when the sources are requested.
 * Command-line arguments come from a system property, KC_ environment variables become kc.* names,
 * and conf/keycloak.conf is read under the home directory. The ordinals decide which source wins
 * for the same name.
 */
package org.keycloak.quarkus.runtime.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.eclipse.microprofile.config.spi.ConfigSourceProvider;

import io.smallrye.config.PropertiesConfigSource;

/**
 * The sources of the server's {@code kc.*} options, the command line over the environment over {@code conf/keycloak.conf}.
 */
public class KeycloakConfigSourceProvider implements ConfigSourceProvider {

    /** System property that holds the command-line arguments, one per line, as the start class found them. */
    public static final String CLI_ARGS = "kc.config.args";

    /**
     * System property naming the server's home directory.
     */
    public static final String HOME_DIR = "kc.home.dir";

    /**
     * When the property is unset, the empty path resolves to the absolute working directory.
     */
    public static Path homeDir() {
        return Path.of(System.getProperty(HOME_DIR, "")).toAbsolutePath();
    }

    @Override
    public Iterable<ConfigSource> getConfigSources(ClassLoader forClassLoader) {
        // A higher ordinal wins: command line (600) over environment (500) over config file (450).
        return List.of(new PropertiesConfigSource(commandLine(), "KeycloakCommandLine", 600),
                new PropertiesConfigSource(environment(), "KeycloakEnvironment", 500),
                new PropertiesConfigSource(configFile(), "KeycloakConfigFile", 450));
    }

    private static Map<String, String> commandLine() {
        Map<String, String> options = new HashMap<>();
        String args = System.getProperty(CLI_ARGS, "");
        // "--http-port=8080" becomes kc.http-port=8080. The split is at the first '=', so the
        // value may contain more of them.
        for (String arg : args.split("\n")) {
            int eq = arg.indexOf('=');
            // eq > 2 requires a non-empty name. "--=x" and arguments with no '=', such as
            // "--verbose", are skipped.
            if (arg.startsWith("--") && eq > 2) {
                options.put("kc." + arg.substring(2, eq), arg.substring(eq + 1));
            }
        }
        return options;
    }

    private static Map<String, String> environment() {
        Map<String, String> options = new HashMap<>();
        System.getenv().forEach((name, value) -> {
            if (name.startsWith("KC_")) {
                // KC_DB_URL becomes kc.db-url; a double underscore becomes two hyphens.
                options.put("kc." + name.substring(3).toLowerCase().replace('_', '-'), value);
            }
        });
        return options;
    }

    private static Map<String, String> configFile() {
        Map<String, String> options = new HashMap<>();
        Path file = homeDir().resolve("conf").resolve("keycloak.conf");
        // With no file, the source is empty rather than an error.
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
            // Values are trimmed but names are kept as written; "db=postgres" becomes
            // kc.db=postgres.
            properties.forEach((name, value) -> options.put("kc." + name, value.toString().trim()));
        }
        return options;
    }
}
