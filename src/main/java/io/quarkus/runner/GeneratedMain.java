/*
 * Stores the command-line arguments, joined by newlines, in a system property, then runs Quarkus
 * with them.
 */
package io.quarkus.runner;

import io.quarkus.runtime.Quarkus;

import org.keycloak.quarkus.runtime.configuration.KeycloakConfigSourceProvider;

public class GeneratedMain {

    public static void main(String[] args) {
        System.setProperty(KeycloakConfigSourceProvider.CLI_ARGS, String.join("\n", args));
        Quarkus.run(args);
    }
}
