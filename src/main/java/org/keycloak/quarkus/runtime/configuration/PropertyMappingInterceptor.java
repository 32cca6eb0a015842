/*
 * A SmallRye config interceptor that answers certain quarkus.* lookups from their kc.* option,
 * falling back to the property's own value. The result passes through a per-property transform,
 * and null means unset. The transform can also supply dev-file database defaults when nothing is
 * set. Iteration always lists the mapped names so the runtime asks for them.
 */
package org.keycloak.quarkus.runtime.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import io.smallrye.config.ConfigSourceInterceptor;
import io.smallrye.config.ConfigSourceInterceptorContext;
import io.smallrye.config.ConfigValue;

/**
 * Gives the {@code quarkus.*} properties that the runtime reads from the server's {@code kc.*} options.
 * Where an option is not set, the property keeps its own value, in the form the runtime reads.
 */
public class PropertyMappingInterceptor implements ConfigSourceInterceptor {

    /**
     * A kc.* option and an optional conversion of its raw value (possibly null) to the quarkus
     * form.
     */
    private record Mapping(String option, BiFunction<String, ConfigSourceInterceptorContext, String> transform) {
    }

    /**
     * A null transform passes the value through unchanged.
     */
    private static final Map<String, Mapping> MAPPINGS = Map.of(
            "quarkus.log.console.enable", new Mapping("kc.log", (log, context) -> logHandlerEnabled(log, "console")),
            "quarkus.http.insecure-requests", new Mapping("kc.http-enabled", PropertyMappingInterceptor::insecureRequests),
            "quarkus.http.port", new Mapping("kc.http-port", null),
            "quarkus.http.host", new Mapping("kc.http-host", null),
            "quarkus.datasource.db-kind", new Mapping("kc.db", (db, context) -> "dev-file".equals(db) ? "h2" : db),
            "quarkus.datasource.jdbc.url", new Mapping("kc.db-url", (url, context) -> url != null || !isDevFile(context) ? url
                    : "jdbc:h2:file:" + KeycloakConfigSourceProvider.homeDir().resolve("data").resolve("h2").resolve("keycloakdb")
                            + ";NON_KEYWORDS=VALUE"),
            "quarkus.datasource.username", new Mapping("kc.db-username", (user, context) -> user != null || !isDevFile(context) ? user : "sa"),
            "quarkus.datasource.password", new Mapping("kc.db-password", (password, context) -> password != null || !isDevFile(context) ? password : "password"));

    @Override
    public ConfigValue getValue(ConfigSourceInterceptorContext context, String name) {
        // Unmapped names go straight down the chain.
        Mapping mapping = MAPPINGS.get(name);
        if (mapping == null) {
            return context.proceed(name);
        }
        ConfigValue value = context.proceed(mapping.option());
        if (value == null || value.getValue() == null) {
            // The kc.* option wins; only when it has no value is the quarkus property's own value
            // used.
            value = context.proceed(name);
        }
        String raw = value == null ? null : value.getValue();
        // The transform may turn null into a value. With kc.db=dev-file and no URL set, the URL
        // becomes "jdbc:h2:file:<home>/data/h2/keycloakdb;NON_KEYWORDS=VALUE".
        String mapped = mapping.transform() == null ? raw : mapping.transform().apply(raw, context);
        // Null reports the property as unset.
        if (mapped == null) {
            return null;
        }
        // A dev-file default has no source value to carry, so a fresh ConfigValue is built;
        // otherwise the found value keeps its metadata under the quarkus name.
        return value == null ? ConfigValue.builder().withName(name).withValue(mapped).build()
                : value.withName(name).withValue(mapped);
    }

    @Override
    public Iterator<String> iterateNames(ConfigSourceInterceptorContext context) {
        // Mapped names are listed even when no source defines them.
        Set<String> names = new HashSet<>(MAPPINGS.keySet());
        context.iterateNames().forEachRemaining(names::add);
        return names.iterator();
    }

    /**
     * kc.db is read through the chain, not from the mapped result, which would already be "h2".
     */
    private static boolean isDevFile(ConfigSourceInterceptorContext context) {
        ConfigValue db = context.proceed("kc.db");
        return db != null && "dev-file".equals(db.getValue());
    }

    /**
     * kc.log "console,file" gives "true" and "file" gives "false"; null stays null.
     */
    private static String logHandlerEnabled(String log, String handler) {
        return log == null ? null : String.valueOf(Arrays.stream(log.split(",")).map(String::trim).anyMatch(handler::equals));
    }

    private static String insecureRequests(String value, ConfigSourceInterceptorContext context) {
        if (value == null) {
            return null;
        }
        // kc.http-enabled true becomes "enabled" and false becomes "disabled"; other values pass
        // unchanged.
        return switch (value) {
            case "true" -> "enabled";
            case "false" -> "disabled";
            default -> value;
        };
    }
}
