/*
 * An empty class with no fields, methods or endpoints.
 */
package org.keycloak.protocol.oid4vc;

public class OID4VCClientRegistrationProvider {
}
