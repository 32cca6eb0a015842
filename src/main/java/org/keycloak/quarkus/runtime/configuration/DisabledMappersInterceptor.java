/*
 * A SmallRye config interceptor that hides the file and syslog log options when kc.log does not
 * list that handler. Lookups of a hidden name return null, and name iteration leaves hidden names
 * out.
 */
package org.keycloak.quarkus.runtime.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import io.smallrye.config.ConfigSourceInterceptor;
import io.smallrye.config.ConfigSourceInterceptorContext;
import io.smallrye.config.ConfigValue;

/**
 * Hides the options of a log handler that {@code kc.log} does not enable: their mappers are disabled.
 */
public class DisabledMappersInterceptor implements ConfigSourceInterceptor {

    /**
     * Handler name in kc.log, mapped to the prefix its options share.
     */
    private static final Map<String, String> HANDLER_OPTIONS = Map.of("file", "kc.log-file", "syslog", "kc.log-syslog");

    @Override
    public ConfigValue getValue(ConfigSourceInterceptorContext context, String name) {
        return isDisabled(context, name) ? null : context.proceed(name);
    }

    @Override
    public Iterator<String> iterateNames(ConfigSourceInterceptorContext context) {
        Set<String> names = new HashSet<>();
        context.iterateNames().forEachRemaining(name -> {
            if (!isDisabled(context, name)) {
                names.add(name);
            }
        });
        return names.iterator();
    }

    private static boolean isDisabled(ConfigSourceInterceptorContext context, String name) {
        for (Map.Entry<String, String> handler : HANDLER_OPTIONS.entrySet()) {
            // Matched by prefix, so "kc.log-file-format" falls under the file handler.
            if (name.startsWith(handler.getValue())) {
                ConfigValue log = context.proceed("kc.log");
                // "console, file" gives {console, file}, so kc.log-file options show and
                // kc.log-syslog options are hidden. If kc.log is unset, the set is empty and both
                // handlers' options are hidden.
                Set<String> enabled = log == null || log.getValue() == null ? Set.of()
                        : Arrays.stream(log.getValue().split(",")).map(String::trim).collect(Collectors.toSet());
                return !enabled.contains(handler.getKey());
            }
        }
        // Names under neither prefix always pass through.
        return false;
    }
}
