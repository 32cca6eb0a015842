/*
 * Declares an empty public class; it has no members or supertype.
 */
package org.keycloak.services.clientregistration;

public class ClientRegistrationService {
}
