/*
 * An empty class: it declares no fields, methods or supertype.
 */
package org.keycloak.protocol.saml.clientregistration;

public class EntityDescriptorClientRegistrationProvider {
}
