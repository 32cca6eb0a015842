/*
 * Declares an empty public class with no fields or methods.
 */
package org.keycloak.protocol.oid4vc.issuance;

public class OID4VCIssuerEndpoint {
}
