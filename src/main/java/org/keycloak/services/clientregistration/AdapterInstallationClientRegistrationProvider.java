/*
 * An empty class with no fields, methods or supertype declared.
 */
package org.keycloak.services.clientregistration;

public class AdapterInstallationClientRegistrationProvider {
}
