package org.keycloak.representations;

/**
 * How to package a key in a downloaded keystore.
 */
public class KeyStoreConfig {

    public Boolean realmCertificate;
    public String storePassword;
    public String keyPassword;
    public String keyAlias;
    public String realmAlias;
    public String format;
}
