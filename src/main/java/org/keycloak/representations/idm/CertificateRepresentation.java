/*
 * A client's key pair and certificate as strings, with the key id.
 */
package org.keycloak.representations.idm;

public class CertificateRepresentation {

    public String privateKey;
    public String publicKey;
    public String certificate;
    public String kid;
}
